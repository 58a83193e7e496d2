package no.ixvivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.caltaVio.data.DataProvider;
import com.caltaVio.data.SavedSearch;
import com.caltaVio.ui.layout.AbstractLayoutFragment;

import backend.Backend;

/**
 * Starts the app as its host does, against the stand-in backend at the address of the app's own
 * settings, and waits for the answers that its background tasks hand to the main looper.
 */
final class App {

	/**
	 * The address comes from the app's own string resources, so the backend listens where the app
	 * sends its requests. DetailsTest calls this again in a finally block after stopping the
	 * backend.
	 */
	static Backend backend() {
		Context context = RuntimeEnvironment.getApplication();
		return Backend.start(context.getString(R.string.server_domain) + context.getString(R.string.server_name));
	}

	/**
	 * Only one activity is tracked. restart() swaps it, and stop() sets it to null, so a second
	 * stop() does nothing.
	 */
	private static ActivityController<Mobile24Activity> controller;

	/**
	 * Starts the app afresh: the stores of an earlier start are closed and the criteria that the
	 * app keeps in static fields for the life of its process are cleared.
	 */
	static Mobile24Activity start() {
		backend();
		stop();
		// These static fields outlive the activity within one test process. Without these resets,
		// a tab, language or cache from an earlier test would carry into this one.
		AbstractLayoutFragment.cache.clear();
		AbstractLayoutFragment.activeTab = AbstractLayoutFragment.AUTO_TAB;
		AbstractLayoutFragment.active_lang = null;
		DataProvider.clearMessages();
		controller = Robolectric.buildActivity(Mobile24Activity.class).setup();
		com.caltaVio.ui.layout.HistoryFragment.loadHistory(); // as the start of a new process
		idle();
		return controller.get();
	}

	/** Ends the running activity as the host does, which closes its stores. */
	static void stop() {
		if (controller != null) {
			controller.pause().stop().destroy();
			// Closed after destroy. It needs controller.get(), so it must run before controller is
			// set to null.
			SavedSearch.getInstnace(controller.get()).close();
			controller = null;
		}
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	static void until(BooleanSupplier condition) {
		// This uses wall-clock time, not the looper's clock. Background requests run on real
		// threads, and the 20 ms sleep gives them time to post their answers between idles.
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
		// There is no condition, so this always runs the looper for about 500 ms of real time.
		// Requests slower than that are not awaited; use until() for those.
		long end = System.currentTimeMillis() + 500;
		until(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Restarts the app as the host does when the running activity finishes and starts the intent
	 * it hands over: the running one pauses, the new one starts, then the old one ends.
	 */
	static Mobile24Activity restart(android.content.Intent intent) {
		// The order is pause, set up the new activity, then stop and destroy the old one. There
		// must be a running controller, so start() has to come first.
		ActivityController<Mobile24Activity> old = controller;
		old.pause();
		controller = Robolectric.buildActivity(Mobile24Activity.class, intent).setup();
		old.stop().destroy();
		idle();
		return controller.get();
	}

	/** Forgets the answers that DataProvider keeps in memory for the life of its process. */
	static void forgetAnswers() throws ReflectiveOperationException {
		// These names must match DataProvider's fields, or getDeclaredField throws
		// NoSuchFieldException. get(null) works only because both maps are static.
		for (String name : new String[] { "cache", "temporaryCacheTimestamps" }) {
			java.lang.reflect.Field field = DataProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			((java.util.Map<?, ?>) field.get(null)).clear();
		}
	}

	/** The app goes to the background (another activity in front) and comes back to the front. */
	static void resumeAgain() {
		controller.pause().stop().restart().start().resume();
		idle();
	}

	/** Forgets the signed-in user that the app keeps in static fields for the life of its process. */
	static void forgetSignIn() throws ReflectiveOperationException {
		no.ixvivel.ui.component.tax.Alternative.loginData = null;
		java.lang.reflect.Field field = no.ixvivel.ui.component.tax.AuthenticationTax.class.getDeclaredField("authentication");
		field.setAccessible(true);
		// The target is null because the field is static.
		field.set(null, null);
	}

	/** Taps the drawer row at position and lets its requests answer. */
	static void tapDrawer(Mobile24Activity activity, int position) {
		android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.left_drawer);
		// getView builds a fresh row. The position is passed as both the position and the id.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle();
	}

	/** A button of the action bar's header, as the current page shows it. */
	static android.view.View header(int id) {
		// optionsMenu is a static field, so this only works once the action bar menu has been
		// created.
		return com.caltaVio.MainActivity.optionsMenu.findItem(R.id.Header_item1).getActionView().findViewById(id);
	}

	/**
	 * Opens the drawer with the action bar's home button and lets it slide open; opening it
	 * refreshes its counters and sign-in item.
	 */
	static android.widget.ListView openDrawer(Mobile24Activity activity) {
		// Closing first makes the home button open the drawer rather than toggle it shut.
		closeDrawer(activity); // if still open from before
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		return slideDrawer(activity, true);
	}

	static void closeDrawer(Mobile24Activity activity) {
		((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(activity.findViewById(R.id.left_drawer));
		slideDrawer(activity, false);
	}

	/** Lets the drawer's slide run (its scroller moves on computeScroll as the clock goes on). */
	private static android.widget.ListView slideDrawer(Mobile24Activity activity, boolean open) {
		android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
		android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.left_drawer);
		// This takes at most 100 steps of 20 ms of looper time. If the drawer never reaches the
		// wanted state, it returns anyway and does not fail.
		for (int i = 0; i < 100 && layout.isDrawerOpen(drawer) != open; i++) {
			layout.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
		return drawer;
	}
}
