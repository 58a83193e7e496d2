/*
 * Checks the drawer's sign-in item under Robolectric. signInItem reads the title at position 8,
 * tapSignInItem taps the same position and takes the latest alert dialog, and TaxTest.signIn fills
 * that dialog. The title "Sign in" or "Sign out" is read as the sign-in state. newStart restarts
 * the app to check whether a sign-in outlives the process, which it must only when remember-me was
 * ticked.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.caltaVio.ui.component.NavDrawerItem;


import no.ixvivel.ui.component.tax.Alternative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void signedOut() throws Exception {
		App.forgetSignIn();
	}

	@After
	public void tearDown() throws Exception {
		App.stop();
		App.forgetSignIn();
	}

	/** The drawer's sign-in item, which the drawer refreshes as it opens. */
	static String signInItem(Mobile24Activity activity) {
		ListView drawer = App.openDrawer(activity);
		// Position 8 is also the one tapSignInItem taps, so both must change together if the
		// drawer's order changes.
		String title = ((NavDrawerItem) drawer.getAdapter().getItem(8)).getTitle();
		App.closeDrawer(activity);
		return title;
	}

	static AlertDialog tapSignInItem(Mobile24Activity activity) {
		App.tapDrawer(activity, 8);
		// The result is the sign-in dialog only when the tap opens one; when signed in, the tap
		// turns the item back to "Sign in" and the returned value goes unused.
		return TaxTest.dialog();
	}

	/** The app's process ends and the app starts again. */
	static Mobile24Activity newStart() throws Exception {
		App.stop();
		App.forgetSignIn();
		return App.start();
	}

	@Test
	public void signInFromTheDrawerIsRememberedWhenAskedAndSignOutForgetsIt() throws Exception {
		Mobile24Activity activity = App.start();
		assertEquals("Sign in", signInItem(activity));

		AlertDialog empty = tapSignInItem(activity);
		// An empty password and then a wrong one each bring up a new dialog instance, and
		// loginData stays null, so a refused sign-in stores nothing.
		TaxTest.signIn(empty, "demo", "");
		AlertDialog refused = TaxTest.dialog();
		assertNotSame("empty fields bring the dialog back", empty, refused);
		TaxTest.signIn(refused, "demo", "wrong");
		AlertDialog again = TaxTest.dialog();
		assertNotSame("a refused password brings the dialog back", refused, again);
		assertTrue(again.isShowing());
		assertNull(Alternative.loginData);

		((CheckBox) again.findViewById(R.id.remmber_me_check)).setChecked(true);
		TaxTest.signIn(again, "demo", "demo123");
		assertEquals("Sign out", signInItem(activity));

		activity = newStart();
		assertEquals("remembered", "Sign out", signInItem(activity));
		tapSignInItem(activity);
		assertEquals("Sign in", signInItem(activity));
		assertEquals("forgotten", "Sign in", signInItem(newStart()));
	}

	@Test
	public void aSignInThatIsNotRememberedEndsWithTheProcess() throws Exception {
		Mobile24Activity activity = App.start();
		TaxTest.signIn(tapSignInItem(activity), "kari", "kari2024");
		assertEquals("Sign out", signInItem(activity));
		assertEquals("Sign in", signInItem(newStart()));
	}
}
