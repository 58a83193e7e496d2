/*
 * Drives the detailed search screen in a freshly started app. Each test opens the screen from its
 * home row, waits until the backend has filled the feature sections and the vendor spinner, and
 * then makes choices. Pressing OK returns to home, where the result button shows the count and
 * Selected_details_search lists the choices. Reopening the screen, or pressing clear, shows what
 * the screen remembered. The field a holds the current activity, and tearDown ends it through
 * App.stop so that the next start begins with no stores open.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The detailed search: its sections from the backend, the choices, the summary on home, clear. */
@RunWith(RobolectricTestRunner.class)
public class DetailsSearchTest {

	/**
	 * Set by each test from App.start before any helper runs; every helper reads it, so calling
	 * one earlier throws a NullPointerException.
	 */
	private Mobile24Activity a;

	@After
	public void tearDown() {
		App.stop();
	}

	/** Opens the detailed search from its home row and waits until its sections are filled. */
	private void open() {
		a.findViewById(R.id.Search_details).performClick();
		filled();
	}

	/**
	 * Waits in three steps: an idle so the first requests can answer, a poll until OK is enabled
	 * and both feature sections and the vendor spinner are filled, then another idle so late
	 * answers settle before a test changes anything.
	 */
	private void filled() {
		App.idle();
		// The vendor spinner counts as loaded only when it has more than one entry, that is, more
		// than its first entry.
		App.until(() -> a.findViewById(R.id.details_search_ok) != null && a.findViewById(R.id.details_search_ok).isEnabled()
				&& ((LinearLayout) a.findViewById(R.id.details_features)).getChildCount() > 0
				&& ((LinearLayout) a.findViewById(R.id.details_exterior_features)).getChildCount() > 0
				&& ((Spinner) a.findViewById(R.id.spin_vendor)).getCount() > 1);
		App.idle();
	}

	/** Presses OK and waits for the home screen's count. */
	private void ok(String count) {
		a.findViewById(R.id.details_search_ok).performClick();
		// Compares the button text exactly, so the caller must give the singular or plural form
		// the app shows, as in "1 vehicle" against "5 vehicles".
		App.until(() -> a.findViewById(R.id.SearchResultBtn) != null
				&& ((Button) a.findViewById(R.id.SearchResultBtn)).getText().toString().equals(count));
	}

	private Spinner spinner(int id) {
		return (Spinner) a.findViewById(id);
	}

	private CheckBox box(int section, int row) {
		// Rows are child views counted from zero in the order the section was filled; the check
		// box sits inside each row under checkBox_item.
		return (CheckBox) ((LinearLayout) a.findViewById(section)).getChildAt(row).findViewById(R.id.checkBox_item);
	}

	/** Taps a several-choice spinner and checks the row in the dialog it opens. */
	private void choose(int id, int row) {
		a.findViewById(id).performClick();
		// The spinner's click opens an AlertDialog, and the latest one is taken to be it;
		// clickOnItem ticks the row and the positive button confirms the choice.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private String summary() {
		return ((TextView) a.findViewById(R.id.Selected_details_search)).getText().toString();
	}

	@Test
	public void choicesAreStoredSummarisedAndSentWithTheCount() {
		a = App.start();
		open();
		spinner(R.id.spin_vehicle_owners).setSelection(2);
		choose(R.id.spin_gear_box, 1);
		assertEquals("Automatic", spinner(R.id.spin_gear_box).getSelectedItem());
		box(R.id.details_features, 2).performClick();
		box(R.id.details_exterior_features, 1).performClick();
		spinner(R.id.spin_number_seats_from).setSelection(4);
		ok("5 vehicles");
		// Each summary line ends with a newline, and several features are joined by a comma with
		// no space.
		assertEquals("Previous owners : max. 2 owners\nGearbox : Automatic\nFeatures : Navigation system,Tow bar\n"
				+ "Number of seats : from 5\n", summary());

		open();
		assertEquals(2, spinner(R.id.spin_vehicle_owners).getSelectedItemPosition());
		assertEquals("Automatic", spinner(R.id.spin_gear_box).getSelectedItem());
		assertTrue(box(R.id.details_features, 2).isChecked() && box(R.id.details_exterior_features, 1).isChecked());
		assertFalse(box(R.id.details_features, 0).isChecked());
		assertEquals(4, spinner(R.id.spin_number_seats_from).getSelectedItemPosition());
	}

	@Test
	public void clearEmptiesTheChoices() {
		a = App.start();
		open();
		spinner(R.id.spin_condition).setSelection(1);
		choose(R.id.spin_colour, 1);
		ok("1 vehicle");
		// Condition was set before colour, yet Colour comes first here, so the summary follows the
		// screen's own section order rather than the order of the choices.
		assertEquals("Colour : White\nCondition : New\n", summary());

		open();
		a.findViewById(R.id.details_search_clear).performClick();
		// Clear refills the sections, so the test waits for them again before reading the
		// controls.
		filled();
		assertEquals(0, spinner(R.id.spin_condition).getSelectedItemPosition());
		// After clear, the several-choice spinner shows an empty string rather than a placeholder.
		assertEquals("", spinner(R.id.spin_colour).getSelectedItem());
		ok("22 vehicles");
		assertEquals("", summary());
	}

	@Test
	public void motorcycleTabHidesTheSectionsItBlanks() {
		a = App.start();
		a.findViewById(R.id.BikeTab).performClick();
		open();
		// isShown is false when the view or any of its parents is not visible, so this check
		// covers both hidden fields and hidden sections.
		for (int id : new int[] { R.id.spin_emission_class, R.id.spin_emissions_sticker, R.id.spin_door_count,
				R.id.spin_climate_control, R.id.spin_number_seats_from, R.id.details_security_type, R.id.details_sports,
				R.id.details_search_security_title, R.id.details_search_sport_title })
			assertFalse(a.findViewById(id).isShown());
		assertEquals(View.VISIBLE, a.findViewById(R.id.details_search_interior_title).getVisibility());
		assertEquals("Equipment", ((TextView) a.findViewById(R.id.interior_text_title)).getText().toString());

		spinner(R.id.spin_vendor).setSelection(2);
		ok("1 vehicle");
		assertEquals("Seller : Private seller\n", summary());
	}
}
