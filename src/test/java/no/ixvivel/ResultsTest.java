/*
 * Exercises the result list on a tall screen, so that a page of ten rows is laid out as children.
 * The tests cover paging by scrolling to the bottom, the count line, the sort dialog, multi-park
 * mode and the failure dialog when the backend stops. The static helpers list, text, openResults,
 * choiceDialog and id are shared with other test classes, as LanguageTest does with openResults.
 * Each helper waits with App.until instead of assuming the screen is ready.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.caltaVio.data.AutosPark;

/** The result list: pages, count, sort dialog and multi-park; on a screen tall enough for several rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class ResultsTest {

	@After
	public void stop() {
		// No backend stop follows here: these tests mark nothing sold, and the failing-backend
		// test calls App.backend() again itself.
		App.stop();
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.Listing_Content);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the home search button once its count is shown, and waits for the first rows. */
	static ListView openResults(Activity a) {
		// A digit on the button means the backend count has come back, so the tap starts a search
		// with criteria already counted.
		App.until(() -> text(a, R.id.SearchResultBtn).matches(".*\\d.*"));
		a.findViewById(R.id.SearchResultBtn).performClick();
		App.until(() -> list(a) != null && list(a).getCount() > 0);
		return list(a);
	}

	/** The latest dialog that offers a list of choices, once it shows. */
	static AlertDialog choiceDialog() {
		// The list view check tells a choice dialog apart from a plain message dialog, such as the
		// failure one.
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String id(ListView list, int row) {
		// optString gives an empty string when a row has no id, so a missing id never throws.
		return ((JSONObject) list.getItemAtPosition(row)).optString("id");
	}

	/** True when the page's mileages run in the given direction. */
	private static boolean sortedByKm(ListView list, boolean descending) {
		// Starts from the loosest bound so the first row always passes: Integer.MAX_VALUE when
		// descending, -1 when ascending.
		int previous = descending ? Integer.MAX_VALUE : -1;
		for (int row = 0; row < list.getCount(); row++) {
			// Every non-digit is stripped, so a mileage such as "30 000 km" parses as 30000.
			int km = Integer.parseInt(((JSONObject) list.getItemAtPosition(row)).optString("km").replaceAll("\\D", ""));
			// Equal neighbours pass in either direction; only a step the wrong way fails.
			if (descending ? km > previous : km < previous)
				return false;
			previous = km;
		}
		// A page counts as sorted only when it is full, so the wait goes on while the sorted first
		// page of ten is still loading.
		return list.getCount() == 10;
	}

	@Test
	public void showsTheFirstPageWithTheCountAndLoadsTheNextPagesAtTheBottom() throws Exception {
		Mobile24Activity activity = App.start();
		ListView list = openResults(activity);

		assertEquals(10, list.getCount());
		App.until(() -> text(activity, R.id.list_count_text).equals("22 vehicles"));
		// Pages come ten at a time: selecting row 9 loads rows 10 to 19, selecting row 19 loads
		// the last two of the 22.
		list.setSelection(9);
		App.until(() -> list.getCount() == 20);
		list.setSelection(19);
		App.until(() -> list.getCount() == 22);
		Set<String> ids = new HashSet<String>();
		for (int row = 0; row < 22; row++)
			ids.add(id(list, row));
		// Twenty-two distinct ids show that no page was appended twice.
		assertEquals(22, ids.size());

		// Back from another screen, with no row to return to, the list pages from its first page.
		App.tapDrawer(activity, 2);
		DetailsTest.back(activity);
		// A count of 10 shows the list started again from its first page rather than keeping the
		// 22 rows.
		App.until(() -> list(activity) != null && list(activity).getCount() == 10);
		ListView back = list(activity);
		back.setSelection(9);
		App.until(() -> back.getCount() == 20);
	}

	@Test
	public void sortDialogSetsTheFieldAndEachPickFlipsTheOrder() throws Exception {
		Mobile24Activity activity = App.start();
		ListView list = openResults(activity);

		App.header(R.id.Header_SortBtn).performClick();
		AlertDialog dialog = choiceDialog();
		// Five sort fields, with price checked before any pick.
		assertEquals(5, dialog.getListView().getCount());
		assertEquals("Price", dialog.getListView().getItemAtPosition(0));
		assertEquals(0, dialog.getListView().getCheckedItemPosition());
		assertEquals("Mileage", dialog.getListView().getItemAtPosition(2));
		// The first pick of mileage sorts descending; picking the same field again flips it to
		// ascending.
		dialog.getListView().performItemClick(null, 2, 2);
		App.until(() -> sortedByKm(list, true));

		App.header(R.id.Header_SortBtn).performClick();
		dialog = choiceDialog();
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		dialog.getListView().performItemClick(null, 2, 2);
		App.until(() -> sortedByKm(list, false));
	}

	private static View row(ListView list, int row, int id) {
		// Idles first so the list has laid out; only visible rows have children, hence the offset
		// by the first visible position.
		App.idle();
		return list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
	}

	@Test
	public void multiParkSavesTheCheckedRowsUnparksTheUncheckedAndCancelKeepsAll() throws Exception {
		Mobile24Activity activity = App.start();
		ListView list = openResults(activity);
		AutosPark park = AutosPark.getInstnace(activity);
		String first = id(list, 0), second = id(list, 1);

		App.header(R.id.Header_MultipleParkBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.park_container).getVisibility());
		// The mode shows the check container and disables its own header button until it is saved
		// or cancelled.
		assertFalse(App.header(R.id.Header_MultipleParkBtn).isEnabled());
		row(list, 0, R.id.park_check_list).performClick();
		// Scrolls far enough to load the second page and checks row 15, so the save must cover row
		// 0 once it is out of view too.
		list.setSelection(9);
		App.until(() -> list.getCount() == 20);
		list.setSelection(15);
		row(list, 15, R.id.park_check_list).performClick();
		assertTrue("the first row is out of view", list.getFirstVisiblePosition() > 0);
		String sixteenth = id(list, 15);
		activity.findViewById(R.id.save_multiple_park).performClick();
		assertEquals(View.VISIBLE, row(list, 15, R.id.parked_img_list).getVisibility());
		// Both checked rows are stored as parked, including row 0 that is no longer visible.
		assertTrue(park.isParked(first) && park.isParked(sixteenth));
		assertEquals(View.GONE, activity.findViewById(R.id.park_container).getVisibility());
		list.setSelection(0);
		assertEquals(View.VISIBLE, row(list, 0, R.id.parked_img_list).getVisibility());

		App.header(R.id.Header_MultipleParkBtn).performClick();
		// Reopening the mode checks rows already parked; unchecking row 0 and saving unparks it,
		// while row 15, left checked, stays parked.
		assertTrue(((android.widget.CheckBox) row(list, 0, R.id.park_check_list)).isChecked());
		row(list, 0, R.id.park_check_list).performClick();
		activity.findViewById(R.id.save_multiple_park).performClick();
		assertEquals(View.GONE, row(list, 0, R.id.parked_img_list).getVisibility());
		assertFalse(park.isParked(first));
		assertTrue("untouched, it stays parked", park.isParked(sixteenth));

		App.header(R.id.Header_MultipleParkBtn).performClick();
		row(list, 0, R.id.park_check_list).performClick();
		row(list, 1, R.id.park_check_list).performClick();
		// Cancel discards the checks just made on rows 0 and 1: neither is parked, row 15 keeps
		// its park, and the header button is enabled again.
		activity.findViewById(R.id.cancel_multiple_park).performClick();
		assertEquals(View.GONE, row(list, 0, R.id.parked_img_list).getVisibility());
		assertEquals(View.GONE, row(list, 1, R.id.parked_img_list).getVisibility());
		assertFalse(park.isParked(first) || park.isParked(second));
		assertTrue(park.isParked(sixteenth));
		assertTrue(App.header(R.id.Header_MultipleParkBtn).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.park_container).getVisibility());
	}

	@Test
	public void aFailingBackendShowsTheFailureDialog() throws Exception {
		Mobile24Activity activity = App.start();
		openResults(activity);
		App.header(R.id.Header_SortBtn).performClick();
		AlertDialog sort = choiceDialog();

		App.backend().stop();
		try {
			// Forgetting stored answers makes the pick of the fifth sort field ask the stopped
			// backend.
			App.forgetAnswers();
			sort.getListView().performItemClick(null, 4, 4);
			// Waits for a showing dialog other than the sort dialog, which is the failure dialog.
			App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != sort && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.fail_message), shadowOf(failure).getMessage().toString());
			failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			App.idle();
			assertFalse(failure.isShowing());
		} finally {
			// App.backend() is called whatever the outcome, so later tests find the backend
			// answering again.
			App.backend();
		}
	}
}
