/*
 * Exercises the home screen's search criteria and checks each choice in two places: on the row
 * that shows it and in the vehicle count the backend puts on the search button. Helpers wrap the
 * user's steps: tap a row, type into a field and press Done, pick from a list or spinner; count
 * then waits for the button text. list and spinner wait until the screen's adapter holds rows.
 * list also requires an adapter different from the previous one, so a make list is not mistaken
 * for the model list that replaces it. One test also runs a DataProvider directly, to show that an
 * error answer is reported as a failure and is not stored.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.DataStore;
import com.caltaVio.ui.layout.AbstractLayoutFragment;

/** The home screen with its criteria: tabs, variant and id, make and model, ranges, fuel, location, clear. */
@RunWith(RobolectricTestRunner.class)
public class SearchCriteriaTest {

	/**
	 * Assigned by each test from App.start(); every helper reads its views through it.
	 */
	private Mobile24Activity a;

	@After
	public void tearDown() {
		App.stop();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Button searchButton() {
		return (Button) a.findViewById(R.id.SearchResultBtn);
	}

	/** Waits until the search button shows the count that the backend gives. */
	private void count(String expected) {
		try {
			// Waits for the expected text; if the wait fails, assertEquals repeats the check so
			// the failure names the expected and the actual text.
			App.until(() -> searchButton().getText().toString().equals(expected));
		} catch (AssertionError e) {
			assertEquals(expected, searchButton().getText().toString());
		}
	}

	private void tap(int id) {
		a.findViewById(id).performClick();
	}

	/** The list of the screen just opened, once its rows have arrived. */
	private ListView list(int id, Object previousAdapter) {
		App.until(() -> {
			ListView list = (ListView) a.findViewById(id);
			// The previous adapter is passed so the wait skips the list still showing, e.g. the
			// makes after a pick, until the models have replaced it.
			return list != null && list.getAdapter() != null && list.getAdapter() != previousAdapter && list.getCount() > 0;
		});
		return (ListView) a.findViewById(id);
	}

	/** Taps a row of the make list (or model list) and returns that list. */
	private ListView pick(ListView list, int position) {
		// The position alone picks the row; the id argument is left at 0.
		list.performItemClick(null, position, 0);
		return list;
	}

	private Spinner spinner(int id) {
		App.until(() -> {
			Spinner spinner = (Spinner) a.findViewById(id);
			// Waits until the spinner has items, since some of its values, such as the first
			// mileage, come from the backend.
			return spinner != null && spinner.getAdapter() != null && spinner.getCount() > 0;
		});
		return (Spinner) a.findViewById(id);
	}

	private String row(Object item) {
		// List items are JSON objects; their "displayed" text is what the row shows, and optString
		// gives an empty string when it is absent.
		return ((org.json.JSONObject) item).optString("displayed");
	}

	/** Types into a home field as the user does: taps its row, types, and presses Done. */
	private void type(int row, int field, String value) {
		// The field shows only after its row is tapped; focus, text and the Done action follow the
		// order a keyboard would.
		tap(row);
		EditText edit = (EditText) a.findViewById(field);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.requestFocus();
		edit.setText(value);
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void tabsSwitchCaptionsBackgroundsAndTheirOwnCriteria() {
		a = App.start();
		count("22 vehicles");
		assertEquals("Make, model", text(R.id.Search_MakeModel));
		// The auto tab starts active, told by the drawable its background was created from.
		assertEquals(R.drawable.auto_active, shadowOf(a.findViewById(R.id.AutoTab).getBackground()).getCreatedFromResId());

		type(R.id.Search_Variant, R.id.editable_Variant, "golf");
		count("3 vehicles");
		// Typing narrows 22 vehicles to 3; Done hides the field and leaves the value on its
		// Selected row.
		assertEquals(View.GONE, a.findViewById(R.id.editable_Variant).getVisibility());
		assertEquals("golf", text(R.id.Selected_variant));

		tap(R.id.BikeTab);
		assertEquals("Make", text(R.id.Search_MakeModel));
		assertEquals("Cubic capacity", text(R.id.Search_fuel_Text));
		assertEquals(R.drawable.motorbike_active, shadowOf(a.findViewById(R.id.BikeTab).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.auto, shadowOf(a.findViewById(R.id.AutoTab).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_tab_active,
				shadowOf(a.findViewById(R.id.BikeTab_background).getBackground()).getCreatedFromResId());
		// The bike tab swaps captions and backgrounds and has its own criteria, still empty: 7
		// bikes.
		assertEquals("", text(R.id.Selected_variant));
		count("7 vehicles");

		// Leaving the field for another one refreshes the count as well.
		tap(R.id.Search_ID);
		a.findViewById(R.id.editable_search_Id).requestFocus();
		((EditText) a.findViewById(R.id.editable_search_Id)).setText("200003");
		// Tapping another row moves focus away from the id field, which applies it without Done.
		tap(R.id.Search_Variant);
		count("1 vehicle");
		assertEquals("200003", text(R.id.Selected_search_Id));

		tap(R.id.AutoTab);
		// Back on autos, the auto variant returns and the bike's id does not: each tab keeps its
		// own criteria.
		assertEquals("golf", text(R.id.Selected_variant));
		assertEquals("", text(R.id.Selected_search_Id));
		count("3 vehicles");
	}

	@Test
	public void noMatchDisablesTheSearchButtonUntilACountComesBack() {
		a = App.start();
		count("22 vehicles");
		type(R.id.Search_ID, R.id.editable_search_Id, "999999");
		// An id with no match shows "No results" and disables the search button; a matching id
		// enables it again.
		count("No results");
		assertFalse(searchButton().isEnabled());

		type(R.id.Search_ID, R.id.editable_search_Id, "100013");
		count("1 vehicle");
		assertTrue(searchButton().isEnabled());
	}

	@Test
	public void unreachableBackendShowsTheFailMessage() throws Exception {
		a = App.start();
		count("22 vehicles");
		// Forgotten answers make the tab switch ask the stopped backend rather than reuse a stored
		// count.
		App.forgetAnswers();
		App.backend().stop();
		try {
			tap(R.id.BikeTab);
			App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(a.getString(R.string.fail_message), shadowOf(dialog).getMessage().toString());
			assertEquals("22 vehicles", searchButton().getText().toString()); // the button keeps its text
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			App.until(() -> !dialog.isShowing());

			// A search screen whose list cannot be fetched says the same.
			tap(R.id.Search_Make);
			// The same dialog object is shown again, so its showing state is awaited instead of a
			// new dialog.
			App.until(() -> dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// So does the location screen, whose OK then keeps the location as it was.
			a.onBackPressed();
			// Back leaves the make screen for home before the location row is tapped.
			App.idle();
			tap(R.id.Search_location);
			App.until(() -> dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			tap(R.id.okRangeBtn);
			App.until(() -> a.findViewById(R.id.Selected_location) != null);
			assertEquals("", text(R.id.Selected_location));
		} finally {
			// Calls App.backend() again whatever happened, so the steps below and later tests find
			// the backend answering.
			App.backend();
		}

		// An error answer is a failure too, and is not stored to be read again.
		String url = "/master/autos/app/eng/no_such_list";
		// A one-element array lets the anonymous consumer record which callback ran.
		String[] answer = new String[1];
		// The permanent cache type is used, so the null read from DataStore afterwards shows the
		// error answer was not kept.
		new DataProvider(a, DataProvider.CacheType.PERMANENT, new DataConsumer() {
			public void setData(List<JSONObject> data) {
				answer[0] = "data";
			}

			public void fail(String message) {
				answer[0] = "fail";
			}
		}).execute(url);
		App.until(() -> answer[0] != null);
		assertEquals("fail", answer[0]);
		assertEquals(null, DataStore.getInstnace(a).getData(url));
	}

	@Test
	public void makeThenModelWithItsSubgroups() {
		a = App.start();
		tap(R.id.Search_Make);
		// The first list has no previous adapter to skip.
		ListView makes = list(R.id.Listing_Content, null);
		assertEquals("Any", row(makes.getItemAtPosition(0)));
		assertEquals("Volkswagen", row(makes.getItemAtPosition(3)));
		// Row 3 of the makes opens that make's model list.
		pick(makes, 3);

		ListView models = list(R.id.Listing_Content, makes.getAdapter());
		assertEquals("Any", row(models.getItemAtPosition(0)));
		assertEquals("Golf", row(models.getItemAtPosition(1)));
		// A subgroup row is indented with a tab; picking it sets the make with that subgroup,
		// narrowing the count to one vehicle.
		assertEquals("\tGolf GTI", row(models.getItemAtPosition(2)));
		pick(models, 2);

		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("Volkswagen, Golf GTI", text(R.id.Selected_MakeModel));
		count("1 vehicle");
	}

	@Test
	public void makeAndModelRules() {
		a = App.start();
		// A make with one model has no "Any" row: its first row is the model, then its subgroups.
		tap(R.id.Search_Make);
		// Make row 11 has one model and one subgroup, hence two rows and no "Any" row.
		ListView makes = pick(list(R.id.Listing_Content, null), 11);
		ListView models = list(R.id.Listing_Content, makes.getAdapter());
		assertEquals(2, models.getCount());
		pick(models, 0);
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("Polestar, 2", text(R.id.Selected_MakeModel));
		tap(R.id.Search_Make);
		makes = pick(list(R.id.Listing_Content, null), 11);
		pick(list(R.id.Listing_Content, makes.getAdapter()), 1);
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("Polestar, Long Range", text(R.id.Selected_MakeModel));

		// Another make drops the model, even when its model step is left with Back.
		tap(R.id.Search_Make);
		// Make row 5 opens its model step; the two Backs leave the models and the makes, yet the
		// make alone is kept, with 3 vehicles.
		makes = pick(list(R.id.Listing_Content, null), 5);
		list(R.id.Listing_Content, makes.getAdapter());
		a.onBackPressed();
		a.onBackPressed();
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("BMW", text(R.id.Selected_MakeModel));
		count("3 vehicles");

		// "Any" model keeps the make only; "Any" make clears it.
		tap(R.id.Search_Make);
		makes = pick(list(R.id.Listing_Content, null), 5);
		// Model row 0 is "Any", which keeps the make without a model.
		pick(list(R.id.Listing_Content, makes.getAdapter()), 0);
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("BMW", text(R.id.Selected_MakeModel));
		tap(R.id.Search_Make);
		// Make row 0 "Any" clears the make, and the count returns to 22.
		pick(list(R.id.Listing_Content, null), 0);
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("", text(R.id.Selected_MakeModel));
		count("22 vehicles");

		// The motorcycle tab has no model step.
		tap(R.id.BikeTab);
		tap(R.id.Search_Make);
		// On bikes the make pick ends the step at once, with 2 vehicles.
		pick(list(R.id.Listing_Content, null), 1);
		App.until(() -> a.findViewById(R.id.Selected_MakeModel) != null);
		assertEquals("Honda", text(R.id.Selected_MakeModel));
		count("2 vehicles");
	}

	@Test
	public void priceRangeSwapsAnInvertedPairStoresItAndShowsItAgain() {
		a = App.start();
		tap(R.id.Search_Price);
		Spinner from = spinner(R.id.spinFrom), to = spinner(R.id.spinTo);
		from.setSelection(5);
		to.setSelection(2);
		App.idle();
		// From 5 and to 2 are swapped on the spot, so from ends at 2 and to at 5.
		assertEquals(2, from.getSelectedItemPosition());
		assertEquals(5, to.getSelectedItemPosition());
		tap(R.id.okRangeBtn);

		App.until(() -> a.findViewById(R.id.Selected_Price) != null);
		assertEquals("kr 50 000 - kr 150 000", text(R.id.Selected_Price));
		count("2 vehicles");

		tap(R.id.Search_Price);
		// Reopening the price screen shows the stored pair again.
		assertEquals(2, spinner(R.id.spinFrom).getSelectedItemPosition());
		assertEquals(5, spinner(R.id.spinTo).getSelectedItemPosition());
	}

	@Test
	public void rangesStoreOneBoundClearAndCancel() {
		a = App.start();
		tap(R.id.Search_registration);
		// Only a from bound is set, so the row shows "from" with that year alone.
		spinner(R.id.spinFrom).setSelection(19);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_reg) != null);
		assertEquals("from 2018", text(R.id.Selected_reg));

		// The first mileage of the backend is offered too.
		tap(R.id.Search_mileage);
		assertEquals("5 000 km", spinner(R.id.spinTo).getItemAtPosition(1));
		// Only a to bound for mileage; with the registration bound, 2 vehicles match.
		spinner(R.id.spinTo).setSelection(4);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_mileage) != null);
		assertEquals("to 30 000 km", text(R.id.Selected_mileage));
		count("2 vehicles");

		// Clear stores nothing until OK: Cancel keeps the stored bound, OK removes it.
		tap(R.id.Search_registration);
		spinner(R.id.spinFrom);
		tap(R.id.clearRangeBtn);
		// Clear resets the spinner to its first position at once, before any OK or Cancel.
		assertEquals(0, spinner(R.id.spinFrom).getSelectedItemPosition());
		tap(R.id.cancelRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_reg) != null);
		assertEquals("from 2018", text(R.id.Selected_reg));
		tap(R.id.Search_registration);
		spinner(R.id.spinFrom);
		tap(R.id.clearRangeBtn);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_reg) != null);
		assertEquals("", text(R.id.Selected_reg));
		// OK after clear removes the year bound; only the mileage bound stays, 3 vehicles.
		count("3 vehicles");

		tap(R.id.Search_power);
		spinner(R.id.spinFrom).setSelection(9);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_power) != null);
		assertEquals("from 220 (299) KW(HK)", text(R.id.Selected_power));
	}

	@Test
	public void motorcycleFuelRowChoosesTheCubicCapacity() {
		a = App.start();
		tap(R.id.BikeTab);
		// On bikes the fuel row opens a capacity range instead of the fuel list.
		tap(R.id.Search_fuel);
		Spinner from = spinner(R.id.spinFrom), to = spinner(R.id.spinTo);
		assertEquals("250 ccm", from.getItemAtPosition(3));
		from.setSelection(3);
		to.setSelection(6);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_fuel) != null);
		assertEquals("250 ccm - 650 ccm", text(R.id.Selected_fuel));
		count("3 vehicles");
		tap(R.id.AutoTab);
		// The bike's capacity bound does not show on the auto tab.
		assertEquals("", text(R.id.Selected_fuel));
	}

	@Test
	public void fuelsAreCheckedStoredAndCheckedAgain() {
		a = App.start();
		tap(R.id.Search_fuel);
		ListView fuels = list(R.id.Listing_fuel, null);
		fuels.performItemClick(null, 1, 0);
		// Clicks toggle checks on rows 1 and 2; the home row joins the checked fuels with commas
		// and no space.
		fuels.performItemClick(null, 2, 0);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_fuel) != null);
		assertEquals("Diesel,Electric", text(R.id.Selected_fuel));
		count("12 vehicles");

		tap(R.id.Search_fuel);
		fuels = list(R.id.Listing_fuel, null);
		assertFalse(fuels.isItemChecked(0));
		// Reopening checks the stored fuels again, leaving row 0 unchecked.
		assertTrue(fuels.isItemChecked(1) && fuels.isItemChecked(2));

		// A long choice is cut on the home row.
		for (int position = 0; position < fuels.getCount(); position++)
			if (!fuels.isItemChecked(position))
				fuels.performItemClick(null, position, 0);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_fuel) != null);
		// With every fuel checked the joined text is cut on the home row and ends with "...".
		assertEquals("Petrol,Diesel,Electric,Hybrid (petrol/electri...", text(R.id.Selected_fuel));
	}

	@Test
	public void locationKeepsCountryPostalCodeAndRadius() {
		a = App.start();
		tap(R.id.Search_location);
		spinner(R.id.spin_location).setSelection(1);
		// The radius spinner stays disabled until a postal code is entered.
		assertFalse(a.findViewById(R.id.spin_radius).isEnabled());
		((EditText) a.findViewById(R.id.edit_postal)).setText("0150");
		spinner(R.id.spin_radius).setSelection(2);
		assertEquals("50 km", spinner(R.id.spin_radius).getSelectedItem());
		tap(R.id.okRangeBtn);

		App.until(() -> a.findViewById(R.id.Selected_location) != null);
		// Country, postal code and radius are joined with commas, and the search matches 10
		// vehicles.
		assertEquals("Norway,0150,50 km", text(R.id.Selected_location));
		count("10 vehicles");

		tap(R.id.Search_location);
		assertEquals(1, spinner(R.id.spin_location).getSelectedItemPosition());
		assertEquals("0150", text(R.id.edit_postal));
		// The radius spinner may fill later, so its restored position is awaited rather than read
		// at once.
		App.until(() -> spinner(R.id.spin_radius).getSelectedItemPosition() == 2);
	}

	@Test
	public void locationDropsAnUnknownPostalCodeAnyCountryAndClear() {
		a = App.start();
		tap(R.id.Search_location);
		spinner(R.id.spin_location).setSelection(2);
		((EditText) a.findViewById(R.id.edit_postal)).setText("9999");
		App.idle();
		// An unknown postal code leaves the radius spinner empty, so OK keeps the country only and
		// stores an empty postal code.
		assertEquals(0, ((Spinner) a.findViewById(R.id.spin_radius)).getCount());
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_location) != null);
		assertEquals("Sweden", text(R.id.Selected_location));
		assertEquals("", AbstractLayoutFragment.get("selected_zip_autos"));

		// A postal code without a country shows with its radius alone.
		tap(R.id.Search_location);
		spinner(R.id.spin_location).setSelection(0);
		((EditText) a.findViewById(R.id.edit_postal)).setText("5003");
		spinner(R.id.spin_radius);
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_location) != null);
		assertEquals("5003,10 km", text(R.id.Selected_location));
		count("4 vehicles");

		tap(R.id.Search_location);
		spinner(R.id.spin_radius);
		tap(R.id.clearRangeBtn);
		// Clear empties the postal field at once; OK then drops the whole location, and the count
		// is back at 22.
		assertEquals("", text(R.id.edit_postal));
		tap(R.id.okRangeBtn);
		App.until(() -> a.findViewById(R.id.Selected_location) != null);
		assertEquals("", text(R.id.Selected_location));
		count("22 vehicles");
	}

	@Test
	public void headerClearDropsTheCriteriaOfBothTabs() {
		a = App.start();
		type(R.id.Search_Variant, R.id.editable_Variant, "golf");
		count("3 vehicles");
		tap(R.id.BikeTab);
		type(R.id.Search_Variant, R.id.editable_Variant, "honda");
		count("2 vehicles");

		a.invalidateOptionsMenu();
		// Rebuilds the options menu and idles before the header clear button is looked up and
		// checked visible.
		App.idle();
		View clear = App.header(R.id.Header_ClearBtn);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", text(R.id.Selected_variant));
		// One tap clears both tabs: bikes are back at 7, and autos at 22 after switching.
		count("7 vehicles");
		tap(R.id.AutoTab);
		assertEquals("", text(R.id.Selected_variant));
		count("22 vehicles");
	}
}
