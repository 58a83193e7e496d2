package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The language of the drawer: chosen, stored, applied at the next start, and sent with requests. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

	/**
	 * Kept from before any test runs, because the tests set the default locale and the app sets it
	 * too on start.
	 */
	private final Locale device = Locale.getDefault();

	@After
	public void tearDown() {
		App.stop();
		// Put back so a language set here does not carry into the next test's start.
		Locale.setDefault(device);
	}

	/** The vehicle count of the home screen, as the backend words it in the language asked for. */
	private static String count(Mobile24Activity activity) {
		Button search = (Button) activity.findViewById(R.id.SearchResultBtn);
		// Waits for a number and a word, as in "22 vehicles" or "22 Fahrzeuge". Until the count
		// arrives, the button shows other text.
		App.until(() -> search.getText().toString().matches("\\d+ .*"));
		return search.getText().toString();
	}

	private static ListView languageDialog() {
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	private static void pick(ListView languages, int position) {
		// A click needs a row view. It is built from the adapter at the position, and the position
		// is passed as the id too.
		languages.performItemClick(languages.getAdapter().getView(position, null, languages), position, position);
	}

	@Test
	public void anotherLanguageRestartsTheAppInItAndStaysForTheNextStart() {
		Locale.setDefault(Locale.US);
		Mobile24Activity activity = App.start();
		assertEquals("22 vehicles", count(activity));
		// Opening one vehicle puts it in the history, which the German start below still lists as
		// one row.
		DetailsTest.tapRow(activity, ResultsTest.openResults(activity), 0); // seen before the switch

		App.tapDrawer(activity, 7);
		ListView languages = languageDialog();
		assertEquals("English", languages.getAdapter().getItem(languages.getCheckedItemPosition()));
		pick(languages, 1);
		assertTrue(activity.isFinishing());
		// The chosen language applies only in the activity started after the finish.
		activity = App.restart(shadowOf(activity).getNextStartedActivity());

		assertEquals("22 Fahrzeuge", count(activity));
		App.tapDrawer(activity, 2);
		assertEquals(1, ((ListView) activity.findViewById(R.id.Listing_park)).getCount());
		App.tapDrawer(activity, 6);
		assertEquals("Über mobile24", ((TextView) activity.findViewById(R.id.info_title1)).getText().toString());
		App.tapDrawer(activity, 7);
		assertEquals("Deutsch", languageDialog().getAdapter().getItem(languageDialog().getCheckedItemPosition()));

		// the next start of the app, on the same English device
		Locale.setDefault(Locale.US);
		// The stored German outweighs the English device, and the app sets the default locale to
		// it.
		activity = App.start();
		assertEquals("22 Fahrzeuge", count(activity));
		assertEquals("de", Locale.getDefault().getLanguage());
	}

	@Test
	public void withNoStoredLanguageTheDevicesIsMatchedOrAsked() {
		Locale.setDefault(Locale.GERMANY);
		assertEquals("22 Fahrzeuge", count(App.start()));

		// a language the app lacks: it asks, with English checked; keeping it restarts nothing
		Locale.setDefault(Locale.FRANCE);
		Mobile24Activity activity = App.start();
		ListView languages = languageDialog();
		assertEquals("English", languages.getAdapter().getItem(languages.getCheckedItemPosition()));
		pick(languages, 2);
		// Keeping the checked language neither finishes the activity nor starts another one.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("22 vehicles", count(activity));
	}
}
