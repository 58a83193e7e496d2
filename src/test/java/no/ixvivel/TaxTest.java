/*
 * Tests the tax parts of a vehicle's details page: normal tax rows, a separate page for each error
 * code, manual tax through a list of reference models, the KW/HK editor on the power tax row, and
 * alternative tax, which needs a sign-in, an upgraded account and a wizard. The static helpers
 * drive the UI as a user would. details opens a vehicle by id, rows flattens the tax table, dialog
 * takes the latest alert dialog, and signIn fills and confirms it. AlertWizardPage finds the
 * wizard page in view, and startedWizard builds the wizard from the intent the host recorded.
 * Teardown stops the app, resets backend upgrades and forgets the sign-in, so an upgrade granted
 * in one test does not reach the next.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.DetailsFragment;
import com.caltaVio.ui.layout.ListingFragment;

import no.ixvivel.ui.component.tax.Normal;
import no.ixvivel.ui.layout.AlternativeWizard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaxTest {

	@Before
	public void signedOut() throws Exception {
		App.forgetSignIn();
	}

	@After
	public void tearDown() throws Exception {
		App.stop();
		App.backend().resetUpgrades();
		App.forgetSignIn();
	}

	// ------------------------------------------------------------------ what the user sees and taps

	/** Opens the details page of a vehicle as a tap on its row in the result list does. */
	static View details(Mobile24Activity activity, String id) {
		// The fragment in R.id.Content is the home layout; the vehicle id reaches the details page
		// only through set with DetailsFragment.LAST_AUTO_ID.
		AbstractLayoutFragment home = (AbstractLayoutFragment) activity.getSupportFragmentManager().findFragmentById(R.id.Content);
		home.set(DetailsFragment.LAST_AUTO_ID, id);
		DetailsFragment page = (DetailsFragment) home.getLayout(DetailsFragment.class.getName());
		// List type, a count of "1" and an offset of -1 are set on the page before the switch, as
		// a tap on a result row would set them.
		page.setListType(ListingFragment.class.getName());
		page.setListAutosCount("1");
		page.setOffset(-1);
		home.switchLayout(DetailsFragment.class.getName());
		// Waits until the page has a view, a title view and a non-empty title, so callers get a
		// page whose vehicle has loaded.
		App.until(() -> page.getView() != null && page.getView().findViewById(R.id.DetailsTab_Title) != null
				&& text(page.getView(), R.id.DetailsTab_Title).length() > 0);
		return page.getView();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static boolean shown(View view, int id) {
		return view.findViewById(id).isShown();
	}

	/** The tax rows, as "label: value" lines. */
	static String rows(View view) {
		TableLayout table = (TableLayout) view.findViewById(R.id.tax_info);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			// Cell 0 and cell 1 are joined with no separator, so the ": " in the asserted lines
			// must come from the cell texts; "Power tax: " plus "kr 15 890" gives "Power tax: kr
			// 15 890" and a newline.
			rows.append(((TextView) row.getChildAt(0)).getText()).append(((TextView) row.getChildAt(1)).getText()).append("\n");
		}
		return rows.toString();
	}

	static AlertDialog dialog() {
		// Robolectric's shadow returns the latest alert dialog or null; tests compare instances to
		// tell a fresh dialog from one already seen.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		// Idling after the click lets posted work and background answers run before the caller
		// asserts.
		dialog.getButton(button).performClick();
		App.idle();
	}

	static void signIn(AlertDialog dialog, String user, String password) {
		((TextView) dialog.findViewById(R.id.username_edit)).setText(user);
		((TextView) dialog.findViewById(R.id.password_edit)).setText(password);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps a row of the page that the wizard shows, then its next (or finish) button. */
	static void pickAndGoOn(AlertWizardPage page, int row) {
		// The row view is built fresh from the adapter, and the row index is passed as both
		// position and id.
		page.list.performItemClick(page.list.getAdapter().getView(row, null, page.list), row, row);
		App.idle();
		// The wizard's next button turns into "Finish" on the last page, so the same call also
		// sends the last pick.
		page.wizard.findViewById(R.id.next_button).performClick();
		App.idle();
	}

	static final class AlertWizardPage {
		final AlternativeWizard wizard;
		final ListView list;

		AlertWizardPage(AlternativeWizard wizard) {
			this.wizard = wizard;
			ViewPager pager = (ViewPager) wizard.findViewById(R.id.pager);
			ListView shown = null;
			// A ViewPager keeps neighbouring pages as children; the one in view has its left edge
			// at currentItem times the pager width, e.g. item 1 at width 480 starts at 480. If no
			// child matches, list stays null.
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
					shown = (ListView) pager.getChildAt(i).findViewById(android.R.id.list);
			list = shown;
		}
	}

	/** The wizard that a tap on the alternative tax button started, as the host starts it. */
	static AlternativeWizard startedWizard(Mobile24Activity activity) {
		// getNextStartedActivity takes the intent off the host's queue, so a second call returns
		// the next intent or null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlternativeWizard.class.getName(), intent.getComponent().getClassName());
		// setup runs the wizard through create, start and resume with the host's intent.
		AlternativeWizard wizard = Robolectric.buildActivity(AlternativeWizard.class, intent).setup().get();
		App.idle();
		return wizard;
	}

	// ------------------------------------------------------------------ normal tax

	@Test
	public void normalTaxShowsThePriceAndTheTaxRowsOfARowOfTheResultList() {
		// Reaches the details page the long way: wait for the search button, open the result list,
		// tap its first row, then wait for tax rows.
		Mobile24Activity activity = App.start();
		App.until(() -> activity.findViewById(R.id.SearchResultBtn).isEnabled());
		activity.findViewById(R.id.SearchResultBtn).performClick();
		App.until(() -> ((ListView) activity.findViewById(R.id.Listing_Content)).getChildCount() > 0);
		ListView list = (ListView) activity.findViewById(R.id.Listing_Content);
		list.performItemClick(list.getChildAt(0), 0, 0);
		App.until(() -> activity.findViewById(R.id.tax_info) != null && rows(activity.findViewById(R.id.Content)).length() > 0);

		View page = activity.findViewById(R.id.Content);
		assertEquals("Ford Focus", text(page, R.id.DetailsTab_Title));
		assertEquals("kr 56 950", text(page, R.id.tax_estimate_price));
		// The total is the price plus the charges: 119 000 + 56 950 = 175 950.
		assertEquals("Price kr 119 000 + charges kr 56 950 = kr 175 950", text(page, R.id.tax_price));
		assertEquals("VAT: kr 34 710\nPower tax: kr 15 890\nCO2 tax: kr 21 000\nWeight tax: kr 3 825\nNOx tax: kr 3 375\n"
				+ "Use deduction: 55 %\nScrap deposit fee: kr 2 400\n", rows(page));
		assertTrue(shown(page, R.id.alternative_tax_btn));
		assertFalse(shown(page, R.id.manual_tax_btn));
		assertFalse(shown(page, R.id.alternative_message));
	}

	@Test
	public void eachErrorCodeOfTheNormalTaxShowsItsOwnPage() throws Exception {
		// Each id opens a vehicle whose normal tax hits a different error case, each on a freshly
		// started app.
		View needsReference = details(App.start(), "100005");
		assertEquals("Power tax: kr 42 890\n", rows(needsReference));
		assertTrue(shown(needsReference, R.id.manual_tax_btn));
		assertTrue(shown(needsReference, R.id.alternative_tax_btn));
		assertFalse(shown(needsReference, R.id.tax_estimate_price));

		View cantCompute = details(App.start(), "100014");
		assertEquals("The price can't be calculated.", text(cantCompute, R.id.tax_estimate_price));
		assertEquals("", rows(cantCompute));
		assertFalse(shown(cantCompute, R.id.alternative_tax_btn));

		View taxi = details(App.start(), "100015");
		assertEquals("Taxi: kr 133 863", text(taxi, R.id.tax_estimate_price));
		assertFalse("isAlterTaxi is false", shown(taxi, R.id.alternative_tax_btn));

		View reRegistered = details(App.start(), "100018");
		assertEquals("Registered in Norway before: no new registration tax is due on re-registration.", text(reRegistered, R.id.tax_re_registration));
		assertTrue(shown(reRegistered, R.id.alternative_tax_btn));

		// a vehicle sold meanwhile (-1): the page keeps what it showed
		String before = rows(reRegistered);
		// buildNormalTax is called directly on the already shown view with id 100009; rows and
		// title are compared before and after.
		new Normal().buildNormalTax(reRegistered, new JSONObject().put("id", "100009").put("kw", "230 KW (313 HK)"), "autos", "eng");
		App.idle();
		assertEquals(before, rows(reRegistered));
		assertEquals("Ford Mondeo", text(reRegistered, R.id.DetailsTab_Title));
	}

	// ------------------------------------------------------------------ manual tax

	@Test
	public void manualTaxListsTheReferenceModelsAndRecomputesWithThePickedOne() {
		View page = details(App.start(), "100005");
		page.findViewById(R.id.manual_tax_btn).performClick();
		App.until(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
		ListView list = dialog().getListView();
		// The dialog's list holds three reference models; the one at index 1 is picked.
		assertEquals(3, list.getAdapter().getCount());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("2.0 TDI 190 hk 4Motion", text(second, R.id.manual_version));
		assertEquals("Tiguan", text(second, R.id.manual_model));

		list.performItemClick(second, 1, 1);
		// Before the pick the rows hold only power tax, so a "Weight tax" row shows that the
		// recomputed result has arrived.
		App.until(() -> rows(page).contains("Weight tax"));
		assertFalse(dialog().isShowing());
		assertEquals("kr 322 134", text(page, R.id.tax_estimate_price));
		assertEquals("VAT: kr 139 747\nPower tax: kr 130 390\nCO2 tax: kr 79 800\nWeight tax: kr 28 161\nNOx tax: kr 4 875\n"
				+ "Use deduction: 26 %\nScrap deposit fee: kr 2 400\n", rows(page));
	}

	@Test
	public void whenTheBackendFailsTheManualListAndTheSignInStayAsTheyWere() throws Exception {
		Mobile24Activity activity = App.start();
		View page = details(activity, "100005");
		// Cached answers are dropped before the backend stops, so both taps below must reach the
		// failing backend.
		App.forgetAnswers();
		App.backend().stop();
		try {
			page.findViewById(R.id.manual_tax_btn).performClick();
			App.idle();
			// The manual button may show no dialog or a dialog without a list; either passes.
			assertTrue("no list without an answer", dialog() == null || dialog().getListView() == null);

			page.findViewById(R.id.alternative_tax_btn).performClick();
			AlertDialog signIn = dialog();
			signIn(signIn, "kari", "kari2024");
			// Waits for a different dialog that has a username field, which is the sign-in asked
			// again after the failure.
			App.until(() -> dialog() != signIn && dialog().findViewById(R.id.username_edit) != null);
			assertTrue("the sign-in comes back", dialog().isShowing());
			assertNull(no.ixvivel.ui.component.tax.Alternative.loginData);
		} finally {
			// In finally, so it runs even when an assertion above fails.
			App.backend();
		}
	}

	// ------------------------------------------------------------------ KW editor

	/** The tax row that starts with the label. */
	static View taxRow(View page, String label) {
		TableLayout table = (TableLayout) page.findViewById(R.id.tax_info);
		// Matches on the label prefix only; when no row matches, the AssertionError names the
		// label.
		for (int i = 0; i < table.getChildCount(); i++)
			if (((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText().toString().startsWith(label))
				return table.getChildAt(i);
		throw new AssertionError("no row " + label);
	}

	@Test
	public void aTapOnThePowerTaxRowEditsKwAndHkInStepAndRecomputesWithTheNewPower() throws Exception {
		View page = details(App.start(), "100001");
		assertTrue(rows(page).contains("Power tax: kr 258 390"));

		taxRow(page, "Power tax").performClick();
		AlertDialog editor = dialog();
		TextView kw = (TextView) editor.findViewById(R.id.kw_editor_kw_edit);
		TextView hk = (TextView) editor.findViewById(R.id.kw_editor_hk_edit);
		// The asserted pairs fit about 1.36 HK per KW with rounding: 180 × 1.36 ≈ 245, 204 / 1.36
		// = 150, 100 × 1.36 = 136.
		assertEquals("180", kw.getText().toString());
		assertEquals("245", hk.getText().toString());
		hk.setText("204");
		assertEquals("150", kw.getText().toString());
		hk.setText("2"); // 1 KW, which is 1 HK: the HK typed stays
		assertEquals("1", kw.getText().toString());
		assertEquals("2", hk.getText().toString());
		kw.setText("100");
		assertEquals("136", hk.getText().toString());
		// OK applies 100 KW, and the power tax is recomputed from 258 390 to 27 890.
		press(editor, DialogInterface.BUTTON_POSITIVE);
		App.until(() -> rows(page).contains("Power tax: kr 27 890"));

		taxRow(page, "Power tax").performClick();
		AlertDialog again = dialog();
		assertNotSame(editor, again);
		assertEquals("100", ((TextView) again.findViewById(R.id.kw_editor_kw_edit)).getText().toString());
		((TextView) again.findViewById(R.id.kw_editor_kw_edit)).setText("150");
		// Cancel drops the typed 150, so the row keeps the value from 100 KW.
		press(again, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(rows(page).contains("Power tax: kr 27 890"));

		taxRow(page, "Power tax").performClick(); // OK on a cleared KW field keeps the power
		AlertDialog cleared = dialog();
		((TextView) cleared.findViewById(R.id.kw_editor_kw_edit)).setText("0");
		((TextView) cleared.findViewById(R.id.kw_editor_kw_edit)).setText("");
		press(cleared, DialogInterface.BUTTON_POSITIVE);
		assertTrue(rows(page).contains("Power tax: kr 27 890"));
		taxRow(page, "Power tax").performClick();
		// The reopened editor still shows 100, so neither the cancel nor the cleared OK changed
		// the stored power.
		assertEquals("100", ((TextView) dialog().findViewById(R.id.kw_editor_kw_edit)).getText().toString());
	}

	// ------------------------------------------------------------------ alternative tax

	@Test
	public void alternativeTaxWalksTheWizardAndShowsTheResultOnTheDetailsPage() {
		// The upgrade is granted before start; teardown resets it.
		App.backend().upgrade("kari");
		Mobile24Activity activity = App.start();
		View page = details(activity, "100001");
		page.findViewById(R.id.alternative_tax_btn).performClick();
		signIn(dialog(), "kari", "kari2024");
		// The wizard is not started directly; the test waits until the host has recorded a started
		// activity.
		App.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		AlternativeWizard wizard = startedWizard(activity);

		pickAndGoOn(new AlertWizardPage(wizard), 1); // Golf GTI
		pickAndGoOn(new AlertWizardPage(wizard), 1); // Sunroof
		AlertWizardPage last = new AlertWizardPage(wizard);
		assertEquals("Finish", text(wizard, R.id.next_button));
		pickAndGoOn(last, 1); // the new Golf GTI
		// The result dialog is told apart from others by its message starting with "Estimated".
		App.until(() -> dialog().isShowing() && String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Estimated"));
		String result = "Estimated alternative tax: kr 91 965\nYou save kr 127 196";
		assertEquals(result, shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// OK on the result closes the wizard.
		assertTrue(wizard.isFinishing());

		// The host is resumed so the details page picks up the result and shows it as the
		// alternative message.
		App.resumeAgain();
		assertEquals(result, text(activity.findViewById(R.id.Content), R.id.alternative_message));
		assertTrue(shown(activity.findViewById(R.id.Content), R.id.alternative_message));
	}

	@Test
	public void alternativeTaxNeedsAnUpgradedUserAndDataForTheVehicle() throws Exception {
		Mobile24Activity activity = App.start();
		View page = details(activity, "100001");
		page.findViewById(R.id.alternative_tax_btn).performClick();
		// The account signs in but is not upgraded, so an upgrade question follows instead of the
		// wizard.
		signIn(dialog(), "demo", "demo123");
		AlertDialog upgrade = dialog();
		assertEquals("The alternative tax needs an upgraded account. Upgrade now?", shadowOf(upgrade).getMessage().toString());
		press(upgrade, DialogInterface.BUTTON_NEGATIVE);
		page.findViewById(R.id.alternative_tax_btn).performClick();
		App.idle();
		// Declining is not remembered: the next tap asks again with a new dialog.
		assertNotSame("asked again on the next tap", upgrade, dialog());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertTrue(opened.getDataString().endsWith("/login.htm?source=upgrade"));
		// The view intent was already taken from the queue, so null here means no wizard was
		// started after it.
		assertNull("no wizard", shadowOf(activity).getNextStartedActivity());

		App.forgetSignIn();
		App.backend().upgrade("kari");
		// A second case in the same test: an upgraded account, but a vehicle with no alternative
		// data, which ends in a toast.
		page = details(App.start(), "100004"); // no alternative data for it
		page.findViewById(R.id.alternative_tax_btn).performClick();
		signIn(dialog(), "kari", "kari2024");
		App.until(() -> "The alternative tax can't be calculated for this vehicle.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theWizardWaitsForARequiredPickAndStaysWhenTheCalculationFails() throws Exception {
		App.backend().upgrade("kari");
		Mobile24Activity activity = App.start();
		details(activity, "100002").findViewById(R.id.alternative_tax_btn).performClick();
		signIn(dialog(), "kari", "kari2024");
		App.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		AlternativeWizard wizard = startedWizard(activity);
		View next = wizard.findViewById(R.id.next_button);
		// Next stays disabled until a model is picked on the first page.
		assertFalse("a model must be picked first", next.isEnabled());

		pickAndGoOn(new AlertWizardPage(wizard), 2); // e-Golf: no equipment page
		AlertWizardPage last = new AlertWizardPage(wizard);
		assertEquals("Finish", text(wizard, R.id.next_button));
		// On the last page Finish is disabled again until a pick is made.
		assertFalse(next.isEnabled());
		App.backend().stop();
		try {
			pickAndGoOn(last, 0);
			App.until(() -> "The alternative tax can't be calculated for this vehicle.".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(wizard.isFinishing());
			// After the failed calculation the wizard stays open and Finish is enabled again, so
			// the same picks can be sent once more.
			assertTrue("can be sent again", next.isEnabled());
			// No alternative result is stored under the vehicle id with the "_Alternative" suffix.
			assertNull(com.caltaVio.data.DataProvider.getMessage("100002_Alternative"));
		} finally {
			App.backend();
		}
	}

	/**
	 * Overload for activities, used for the wizard's button label, which is read from the activity
	 * and not from a page view.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
