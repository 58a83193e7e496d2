/*
 * Exercises saving a search from the header's save button and the my-searches dialog from drawer
 * item 3, working through the app's dialogs and the SavedSearch store. The save helper reads the
 * store's count and the dialog's mode before pressing OK. It then waits until the name is stored
 * and, for a new search, the count has grown. The other helpers read dialog titles, the name field
 * and the dialog rows as "name : count" strings.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.caltaVio.MainActivity;
import com.caltaVio.data.SavedSearch;
import com.caltaVio.ui.layout.SaveSearchListFragment;

/** Saving a search (header save button) and my searches (drawer item 3). */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchTest {

	/**
	 * Assigned by each test from App.start(); every helper reads its views and the store through
	 * it.
	 */
	private Mobile24Activity activity;

	@After
	public void tearDown() {
		App.stop();
		App.backend().stop(); // drops the sold marks of a test; the next start loads the data afresh
	}

	@Test
	public void savesTheSearchFromHomeAndFromTheResultListWithANameMadeFromTheCriteria() {
		activity = App.start();
		typeVariant("BMW");
		AlertDialog dialog = openSaveDialog();
		// A search not saved before opens the save-search dialog, with the name taken from the
		// criteria, here the typed variant.
		assertEquals(activity.getString(R.string.save_search), title(dialog));
		assertEquals("BMW", name(dialog).getText().toString());
		save(dialog);

		typeVariant("Golf");
		// Saving also works from the result list; the wait for its three rows makes sure the list
		// is the one for the second variant.
		activity.findViewById(R.id.SearchResultBtn).performClick();
		App.until(() -> activity.findViewById(R.id.Listing_Content) != null && ((ListView) activity.findViewById(R.id.Listing_Content)).getCount() == 3);
		dialog = openSaveDialog();
		assertEquals("Golf", name(dialog).getText().toString());
		save(dialog);

		// Rows come in saving order, each with the count the backend gave for its criteria.
		assertEquals(Arrays.asList("BMW : 3 vehicles", "Golf : 3 vehicles"), rows(mySearches()));
	}

	@Test
	public void saveDialogAsksForCriteriaAndANameAndSwitchesToUpdateOrReplace() {
		activity = App.start();
		App.header(R.id.Header_SaveBtn).performClick();
		// With no criteria set, the save button only shows a toast and opens no dialog.
		assertEquals(activity.getString(R.string.select_search_criteria), ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		typeVariant("BMW");
		save(openSaveDialog());
		AlertDialog dialog = openSaveDialog(); // the same criteria: update the saved one
		assertEquals(activity.getString(R.string.update_search), title(dialog));
		assertEquals("BMW", name(dialog).getText().toString());
		// Renaming in update mode keeps a single stored search under the new name rather than
		// adding one.
		name(dialog).setText("Bavarian");
		save(dialog);
		assertEquals(Arrays.asList("Bavarian : 3 vehicles"), rows(mySearches()));
		// Dismisses the my-searches dialog that the row check above left showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		typeVariant("Golf");
		dialog = openSaveDialog();
		name(dialog).setText("Bavarian");
		// A name that another saved search already has turns the dialog into replace mode and
		// renames the OK button.
		assertEquals(activity.getString(R.string.replace_search), title(dialog));
		assertEquals(activity.getString(R.string.replace), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		name(dialog).setText("");
		// Emptying the name turns it back to save mode; OK then only shows the insert-name toast
		// and stores nothing.
		assertEquals(activity.getString(R.string.save_search), title(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(activity.getString(R.string.insert_search_name), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Bavarian : 3 vehicles"), rows(mySearches()));
	}

	@Test
	public void aSearchIsNotStoredWhenTheBackendFails() throws Exception {
		activity = App.start();
		typeVariant("BMW");
		App.forgetAnswers(); // as a later start of the app, which asks the backend again
		App.backend().stop();
		AlertDialog dialog = openSaveDialog();
		// OK with the backend stopped must raise the fail message in a dialog of its own.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.fail_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The backend answers again from here; the no-searches toast shows that the failed save
		// left nothing stored.
		App.backend();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		App.tapDrawer(activity, 3);
		assertEquals(activity.getString(R.string.no_searches), ShadowToast.getTextOfLatestToast());

		// An update under a new name that fails keeps the search under its old name.
		save(openSaveDialog());
		App.forgetAnswers();
		App.backend().stop();
		AlertDialog update = openSaveDialog();
		// The same criteria open the update dialog, and the rename is sent while the backend is
		// down again.
		name(update).setText("Bavarian");
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != update && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		App.backend();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(Arrays.asList("BMW : 3 vehicles"), rows(mySearches()));
	}

	@Test
	public void mySearchesListsTheSavedOnesViewsOneWithItsTabAndDeletesOne() {
		activity = App.start();
		App.tapDrawer(activity, 3);
		// Before any save, drawer item 3 gives the no-searches toast instead of a dialog.
		assertEquals(activity.getString(R.string.no_searches), ShadowToast.getTextOfLatestToast());

		// One bike search and one auto search, so the dialog holds searches from both tabs.
		activity.findViewById(R.id.BikeTab).performClick();
		typeVariant("Honda");
		save(openSaveDialog());
		activity.findViewById(R.id.AutoTab).performClick();
		typeVariant("BMW");
		save(openSaveDialog());

		AlertDialog dialog = mySearches();
		// Saving order again: the bike search first, with its two vehicles.
		assertEquals(Arrays.asList("Honda : 2 vehicles", "BMW : 3 vehicles"), rows(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // view the checked first one
		App.until(() -> activity.findViewById(R.id.Listing_Content) != null && ((ListView) activity.findViewById(R.id.Listing_Content)).getCount() == 2);
		// Viewing the bike search switches to its own tab and lists its two rows.
		assertTrue(title((ListView) activity.findViewById(R.id.Listing_Content), 0).startsWith("Honda"));

		dialog = mySearches();
		// Checks the second row; the negative button then deletes it, leaving only the bike
		// search.
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		dialog = mySearches();
		assertEquals(Arrays.asList("Honda : 2 vehicles"), rows(dialog));
	}

	@Test
	public void aChangedSearchShowsItsNewAndSoldCountsAndItsNewIconListsTheNewOnes() throws Exception {
		activity = App.start();
		typeVariant("BMW");
		save(openSaveDialog());
		Thread.sleep(1100); // saved a second later: the inserted dates differ
		typeVariant("Golf");
		save(openSaveDialog());
		App.backend().setSold("100009", false); // a new BMW
		App.backend().setSold("100006", true); // a BMW sold
		App.forgetAnswers(); // as a later start of the app, which asks the backend again

		AlertDialog dialog = mySearches();
		// Waits for the counts refreshed from the backend. The first search gains one new and one
		// sold vehicle, so its total stays at 3 + 1 − 1 = 3; the second search is unchanged.
		App.until(() -> rows(dialog).get(0).contains("new"));
		assertEquals(Arrays.asList("BMW : 3 vehicles ( 1 new, 1 sold )", "Golf : 3 vehicles"), rows(dialog));
		View bmw = row(dialog, 0);
		// Only a search with new vehicles shows the new icon.
		assertEquals(View.VISIBLE, bmw.findViewById(R.id.new_icon).getVisibility());
		assertEquals(View.GONE, row(dialog, 1).findViewById(R.id.new_icon).getVisibility());

		bmw.findViewById(R.id.new_icon).performClick();
		// Tapping the icon closes the dialog and opens the saved-search list fragment with just
		// the one new vehicle.
		assertFalse(dialog.isShowing());
		App.until(() -> activity.findViewById(R.id.Listing_Content) != null && ((ListView) activity.findViewById(R.id.Listing_Content)).getCount() > 0);
		assertEquals(SaveSearchListFragment.class.getName(), MainActivity.fragmentClassName);
		ListView list = (ListView) activity.findViewById(R.id.Listing_Content);
		assertEquals(1, list.getCount());
		assertTrue(title(list, 0).startsWith("BMW X5"));
		App.until(() -> ((TextView) activity.findViewById(R.id.list_count_text)).getText().length() > 0);
		assertEquals("1 vehicle", ((TextView) activity.findViewById(R.id.list_count_text)).getText().toString());

		// stored again with the new answer, under its first date: still the oldest, nothing new
		App.idle();
		assertEquals(Arrays.asList("BMW : 3 vehicles", "Golf : 3 vehicles"), rows(mySearches()));
	}

	// ------------------------------------------------------------------ the user's taps

	/** Opens the variant field on home and types into it. */
	private void typeVariant(String text) {
		// The variant row must be tapped before its field is shown to type into; the idle lets the
		// app act on the text before the next step.
		App.until(() -> activity.findViewById(R.id.Search_Variant) != null);
		activity.findViewById(R.id.Search_Variant).performClick();
		((EditText) activity.findViewById(R.id.editable_Variant)).setText(text);
		App.idle();
	}

	private AlertDialog openSaveDialog() {
		App.header(R.id.Header_SaveBtn).performClick();
		// May return null or an earlier dialog when no criteria are set; callers that expect the
		// save dialog set criteria first.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses OK and waits until the backend's digest answered and the search is stored. */
	private void save(AlertDialog dialog) {
		// Name, count and mode are read before OK, because the press changes the store that the
		// wait below compares against.
		String name = name(dialog).getText().toString();
		int count = SavedSearch.getInstnace(activity).getCount();
		boolean update = title(dialog).equals(activity.getString(R.string.update_search));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// An update keeps the count, so only the name is waited for; a new save must also raise
		// the count.
		App.until(() -> SavedSearch.getInstnace(activity).isSaved(name) && (update || SavedSearch.getInstnace(activity).getCount() > count));
	}

	private AlertDialog mySearches() {
		App.tapDrawer(activity, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the dialog found is the my-searches one and not an earlier
		// dialog.
		assertEquals(activity.getString(R.string.my_searches), title(dialog));
		return dialog;
	}

	private static String title(AlertDialog dialog) {
		// String.valueOf turns a missing title into the text "null" rather than throwing.
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	private static EditText name(AlertDialog dialog) {
		// The save dialog's custom view is the name field itself.
		return (EditText) shadowOf(dialog).getView();
	}

	private static View row(AlertDialog dialog, int position) {
		ListView rows = dialog.getListView();
		// Each row is built fresh from the adapter, so its texts reflect the latest data.
		return rows.getAdapter().getView(position, null, rows);
	}

	/** The rows of the my-searches dialog: name and count. */
	private static List<String> rows(AlertDialog dialog) {
		List<String> rows = new ArrayList<String>();
		for (int position = 0; position < dialog.getListView().getAdapter().getCount(); position++) {
			View row = row(dialog, position);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " : " + ((TextView) row.findViewById(R.id.search_counter)).getText());
		}
		return rows;
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.Listing_Title)).getText().toString();
	}
}
