/*
 * Drives the park list and the history of seen vehicles through the app's own views, as a user
 * would. Each test starts the app, searches, opens rows of the result list, and then reads the
 * drawer lists and their counters back. The private helpers wrap the taps (search, see, park) and
 * the reads (counters, titles, text). Each tap helper waits with App.until for the screen it needs
 * before it acts, so calls must follow the screen order a user would take. The three drawer
 * counters come back as one string in park, history and saved-search order, e.g. "2 2 0".
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** The park list (drawer item 1) and the history of seen vehicles (drawer item 2). */
@RunWith(RobolectricTestRunner.class)
public class ParkHistoryTest {

	/**
	 * Assigned by each test from App.start(); every helper reads its views through it, so a test
	 * must set it before calling any helper.
	 */
	private Mobile24Activity activity;

	@After
	public void tearDown() {
		App.stop();
		App.backend().stop(); // drops the sold marks of a test; the next start loads the data afresh
	}

	@Test
	public void parkListShowsTheParkedNewestFirstOpensOneAndClears() {
		activity = App.start();
		search();
		// Titles are read before parking because they become the expected park entries: row 1 is
		// parked first, row 3 second.
		String first = title(list(), 1), second = title(list(), 3);
		park(1);
		park(3);
		// Each park also opens the row's details, so the two parked vehicles count as two seen
		// ones as well: "2 2 0".
		assertEquals("2 2 0", counters());

		App.tapDrawer(activity, 1);
		ListView park = (ListView) activity.findViewById(R.id.Listing_park);
		// Newest first: row 3 was parked last, so its title heads the park list.
		assertEquals(Arrays.asList(second, first), titles(park));
		// Position 1 is the older entry, row 1 of the results; the details title only has to be
		// the ending of the list title.
		park.performItemClick(null, 1, 1);
		App.until(() -> text(R.id.title_detailes).length() > 0);
		assertTrue(first.endsWith(text(R.id.title_detailes)));

		activity.onBackPressed();
		// The clear button is waited for because it only exists once back has rebuilt the park
		// list screen.
		App.until(() -> activity.findViewById(R.id.clear_park_btn) != null);
		App.idle(); // the refresh from the backend lands
		activity.findViewById(R.id.clear_park_btn).performClick();
		assertEquals(0, titles((ListView) activity.findViewById(R.id.Listing_park)).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_park_id).getVisibility());
		// Clearing parked vehicles leaves the history at 2, since the two details visits stay
		// seen.
		assertEquals("0 2 0", counters());
	}

	@Test
	public void parkListDropsWhatTheBackendNoLongerHasAndKeepsItsStoreWhenTheBackendFails() throws Exception {
		activity = App.start();
		search();
		String first = title(list(), 1), second = title(list(), 3);
		// The backend id of the second parked row, kept so the backend can mark that vehicle sold
		// further down.
		String secondId = ((JSONObject) list().getAdapter().getItem(3)).getString("id");
		park(1);
		park(3);

		App.idle(); // the list's pictures have loaded
		App.forgetAnswers(); // as a later start of the app, which asks the backend again
		App.backend().stop();
		App.tapDrawer(activity, 1);
		// With stored answers forgotten and the backend stopped, opening the park list must show
		// the fail message while the stored list still shows both entries, newest first.
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& activity.getString(R.string.fail_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(Arrays.asList(second, first), titles((ListView) activity.findViewById(R.id.Listing_park)));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Marks the second parked vehicle sold; going to another drawer item and back makes the
		// park list load again and drop it.
		App.backend().setSold(secondId, true);
		App.tapDrawer(activity, 0);
		App.tapDrawer(activity, 1);
		App.until(() -> titles((ListView) activity.findViewById(R.id.Listing_park)).size() == 1);
		assertEquals(Arrays.asList(first), titles((ListView) activity.findViewById(R.id.Listing_park)));
		// Two parked minus one sold gives 1 in the park counter; history keeps its 2.
		assertEquals("1 2 0", counters());

		// The header clear button empties the park list as the in-list clear button does in the
		// previous test.
		App.header(R.id.Header_ClearBtn).performClick();
		assertEquals(0, titles((ListView) activity.findViewById(R.id.Listing_park)).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_park_id).getVisibility());
		assertEquals("0 2 0", counters());
	}

	@Test
	public void historyKeepsTheTenLastSeenNewestFirstEachOnceOpensOneAndClears() {
		// Ten autos are seen, then one bike, then auto row 5 again. History holds ten at most, so
		// auto row 0, the oldest, falls out, and row 5 moves to the top instead of appearing
		// twice.
		activity = App.start();
		search();
		List<String> autos = titles(list());
		for (int row = 0; row < 10; row++)
			see(row);
		// Back to home and idle so the bike tab is tapped on the home screen, not on the result
		// list.
		activity.onBackPressed(); // home
		App.idle();
		activity.findViewById(R.id.BikeTab).performClick();
		search();
		String bike = title(list(), 0);
		see(0);
		activity.onBackPressed();
		App.idle();
		activity.findViewById(R.id.AutoTab).performClick();
		search();
		see(5);

		App.tapDrawer(activity, 2);
		ListView history = (ListView) activity.findViewById(R.id.Listing_park);
		// Expected order: auto row 5, the bike, then auto rows 9 down to 1 without 5, which is ten
		// titles in all.
		List<String> expected = new ArrayList<String>(Arrays.asList(autos.get(5), bike));
		for (int row = 9; row > 0; row--)
			if (row != 5)
				expected.add(autos.get(row));
		assertEquals(expected, titles(history));
		assertEquals("0 10 0", counters());
		// Position 1 is the bike, opened from the history list.
		history.performItemClick(null, 1, 1);
		App.until(() -> text(R.id.title_detailes).length() > 0);
		assertTrue(bike.endsWith(text(R.id.title_detailes)));

		App.tapDrawer(activity, 2);
		App.header(R.id.Header_ClearBtn).performClick();

		assertEquals(0, titles((ListView) activity.findViewById(R.id.Listing_park)).size());
		// An empty history reuses the park list's empty view, with the no-vehicle text in it.
		assertEquals(activity.getString(R.string.no_vehicle_found), text(R.id.no_park_id));
		assertEquals("0 0 0", counters());
	}

	// ------------------------------------------------------------------ the user's taps

	/** Taps the home screen's search button and waits for the result list. */
	private void search() {
		// A digit on the enabled button means the backend's count has reached it, so the tap
		// happens only after that.
		App.until(() -> activity.findViewById(R.id.SearchResultBtn) != null && activity.findViewById(R.id.SearchResultBtn).isEnabled()
				&& text(R.id.SearchResultBtn).matches(".*\\d.*"));
		activity.findViewById(R.id.SearchResultBtn).performClick();
		App.until(() -> list() != null && list().getCount() > 0);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.Listing_Content);
	}

	/** Opens the details of a row of the result list, then goes back to the list. */
	private void see(int row) {
		// Waits for the row itself, since the list may still be filling after back or a page load.
		App.until(() -> list() != null && list().getCount() > row);
		list().performItemClick(null, row, row);
		App.until(() -> activity.findViewById(R.id.title_detailes) != null && text(R.id.title_detailes).length() > 0);
		// Back returns to the result list so the next call can tap another row.
		activity.onBackPressed();
	}

	/** Opens the details of a row and taps the header's park button there. */
	private void park(int row) {
		App.until(() -> list() != null && list().getCount() > row);
		list().performItemClick(null, row, row);
		App.until(() -> activity.findViewById(R.id.title_detailes) != null && text(R.id.title_detailes).length() > 0);
		// The park button sits in the header of the details screen, so the row's details must be
		// open before it is tapped.
		App.header(R.id.Header_ParkBtn).performClick();
		activity.onBackPressed();
	}

	/** The park, history and saved-search counters of the drawer, which refreshes them as it opens. */
	private String counters() {
		// Drawer rows 1 to 3 are park, history and saved searches; row 0 is skipped. Each row view
		// is built from the adapter, so the counter text is the one the drawer just refreshed.
		ListView drawer = App.openDrawer(activity);
		StringBuilder counters = new StringBuilder();
		for (int position = 1; position <= 3; position++)
			counters.append(position > 1 ? " " : "").append(
					((TextView) drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.counter)).getText());
		return counters.toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.Listing_Title)).getText().toString();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Builds every row from the adapter rather than reading the list's children, so rows out
		// of view are counted too.
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			titles.add(title(list, row));
		return titles;
	}
}
