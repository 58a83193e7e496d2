package no.ixvivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Starts the app as its host does, against the stand-in backend at the address of the app's own
 * settings, and waits for the answers that its background tasks hand to the main looper.
 */
final class App {

	static Backend backend() {
		Context context = RuntimeEnvironment.getApplication();
		return Backend.start(context.getString(R.string.server_domain) + context.getString(R.string.server_name));
	}

	static Mobile24Activity start() {
		backend();
		Mobile24Activity activity = Robolectric.buildActivity(Mobile24Activity.class).setup().get();
		idle();
		return activity;
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the screen never showed what was awaited");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the running requests answer. */
	static void idle() {
		long end = System.currentTimeMillis() + 500;
		until(() -> System.currentTimeMillis() > end);
	}
}
