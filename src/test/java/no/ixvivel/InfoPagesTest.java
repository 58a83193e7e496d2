/*
 * Opens the customer support, imprint and info pages from drawer rows 4, 5 and 6 and checks their
 * rows, contact actions, map and the error shown when the server cannot be reached. Customer
 * support mails attach a zip that the entries helper opens, checking its device info and listing
 * its entry names in sorted order. Some tests change what the backend answers with withoutInfo or
 * stop it altogether, and tearDown resets the backend and DataProvider's remembered answers
 * afterwards so that the next test fetches afresh. Each test waits on the drawer tap, which idles
 * until the page's requests have answered.
 */
package no.ixvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Customer support, imprint and info, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

	@After
	public void tearDown() throws Exception {
		App.stop();
		// Calls withoutInfo with no names after the test that passed some, and forgetAnswers drops
		// the info that this test fetched, so the next test asks the backend again.
		App.backend().withoutInfo();
		App.forgetAnswers();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The names of the zip that the mail attaches, sorted, after checking its device info. */
	private static List<String> entries(Intent mail) throws Exception {
		// The mail's stream extra is a file URI whose path is opened here as a zip.
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip.getPath())) {
			for (ZipEntry entry : Collections.list(file.entries()))
				names.add(entry.getName());
			// device.inf must name the device product after "Model:"; the check runs before the
			// file closes.
			String device = new String(file.getInputStream(file.getEntry("device.inf")).readAllBytes());
			assertTrue(device, device.contains("Model:" + Build.PRODUCT));
		}
		// Sorting makes the comparison independent of the order the zip stores its entries.
		Collections.sort(names);
		return names;
	}

	@Test
	public void customerSupportCallsAndMailsWithTheLogsAndDeviceInfoZipped() throws Exception {
		Mobile24Activity activity = App.start();
		App.tapDrawer(activity, 4);

		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.customer_layout);
		// The four rows come from the backend's answer, and row 0 and row 3 are checked by title.
		assertEquals(4, rows.getChildCount());
		assertEquals("Private customers", text(rows.getChildAt(0), R.id.customer_title));
		assertEquals("Press", text(rows.getChildAt(3), R.id.customer_title));

		rows.getChildAt(0).findViewById(R.id.customer_phone).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number is taken as given, with its spaces and plus sign, into a tel: URI.
		assertEquals("tel:+47 22 00 24 24", call.getDataString());

		for (int tap = 0; tap < 2; tap++) {
			rows.getChildAt(1).findViewById(R.id.customer_email).performClick();
			// Each pass consumes one chooser intent, so the second pass reads the second mail.
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals("Choose an e-mail app", chooser.getStringExtra(Intent.EXTRA_TITLE));
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals("forhandler@mobile24.example.no", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertEquals(Build.MODEL + "-Mobile24_mobile24", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			// the second mail zips the logs again, not the first zip
			assertEquals("[device.inf, err.txt, logs.txt]", entries(mail).toString());
		}
	}

	@Test
	public void customerSupportWithoutNumberOrAddressOnlySaysSo() {
		Mobile24Activity activity = App.start();
		App.tapDrawer(activity, 4);
		// Row 3, titled Press, has neither a number nor an address.
		View press = ((LinearLayout) activity.findViewById(R.id.customer_layout)).getChildAt(3);

		press.findViewById(R.id.customer_phone).performClick();
		assertEquals("No phone number available.", ShadowToast.getTextOfLatestToast());
		press.findViewById(R.id.customer_email).performClick();
		assertEquals("No e-mail address available.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private static String map(Mobile24Activity activity) {
		// The map fragment's view shows its state as text in its first child, which this helper
		// reads.
		View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		return ((TextView) ((ViewGroup) map).getChildAt(0)).getText().toString();
	}

	@Test
	public void imprintShowsItsRowsAndTheCompanyOnTheMap() {
		Mobile24Activity activity = App.start();
		App.tapDrawer(activity, 5);

		LinearLayout rows = (LinearLayout) activity.findViewById(R.id.imprint_table);
		assertEquals(6, rows.getChildCount());
		assertEquals("Company: ", text(rows.getChildAt(0), R.id.imprint_label));
		assertEquals("mobile24 AS", text(rows.getChildAt(0), R.id.imprint_value));
		assertEquals("999 888 777", text(rows.getChildAt(5), R.id.imprint_value));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.map_container).getVisibility());
		// The marker has no title, so its text shows "(no title)" before the coordinates.
		assertTrue(map(activity), map(activity).contains("Marker: (no title) at 59.911, 10.748"));
	}

	@Test
	public void imprintWithoutCoordinatesHidesTheMap() throws Exception {
		// Clears remembered answers before the start, so the imprint is fetched after the
		// coordinates have been removed.
		App.forgetAnswers();
		App.backend().withoutInfo("imprint.latitude", "imprint.longitude");
		Mobile24Activity activity = App.start();
		App.tapDrawer(activity, 5);

		assertEquals(6, ((LinearLayout) activity.findViewById(R.id.imprint_table)).getChildCount());
		// All six imprint rows stay, while the map is hidden for lack of coordinates.
		assertEquals(View.GONE, activity.findViewById(R.id.map_container).getVisibility());
	}

	@Test
	public void infoShowsTheTwoParagraphs() {
		Mobile24Activity activity = App.start();
		App.tapDrawer(activity, 6);

		assertEquals("About mobile24", text(activity.getWindow().getDecorView(), R.id.info_title1));
		assertEquals("Tax calculator", text(activity.getWindow().getDecorView(), R.id.info_title2));
		assertTrue(text(activity.getWindow().getDecorView(), R.id.info_content2).startsWith("For every vehicle"));
	}

	@Test
	public void infoPagesSayWhenTheServerCannotBeReached() throws Exception {
		Mobile24Activity activity = App.start();
		// Answers fetched during the start are dropped, so each page must ask the stopped backend.
		App.forgetAnswers();
		App.backend().stop();

		for (int position : new int[] { 4, 5, 6 }) {
			App.tapDrawer(activity, position);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("No connection to the server. Please check your internet connection.",
					shadowOf(dialog).getMessage().toString());
			// Dismissing each dialog means the next pass's latest dialog is the one its own tap
			// opened.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}
}
