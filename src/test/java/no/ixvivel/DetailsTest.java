/*
 * Drives the details page of a vehicle opened from the results list and checks what it shows and
 * leads to: the tables, the tabs, the image gallery and pager, the PDF and image downloads,
 * parking, previous and next, the seller's list and map, and calls and mails. Each test starts the
 * app, opens the results through ResultsTest.openResults and taps a row. Because the details load
 * in the background, every step waits through App.until or App.idle before asserting. The static
 * helpers turn views into plain text, consume started intents and build paths in the Download
 * folder. The last test stops the backend and restarts it in a finally block so that later tests
 * can reach it.
 */
package no.ixvivel;

import static no.ixvivel.ResultsTest.choiceDialog;
import static no.ixvivel.App.header;
import static no.ixvivel.ResultsTest.list;
import static no.ixvivel.ResultsTest.openResults;
import static no.ixvivel.ResultsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.caltaVio.data.AutosPark;
import com.caltaVio.ui.layout.HistoryFragment;

/** The details page of a vehicle and what it leads to: images, PDF, park, neighbours, seller, contact. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	@After
	public void stop() {
		App.stop();
	}

	/** The texts of a view and its children, one after another. */
	static String texts(View view) {
		// Walks the tree depth first and appends each TextView's text followed by a space, so a
		// label "Price" with a value "kr 149 000" reads "Price kr 149 000 ". Buttons are
		// TextViews, so their text counts too.
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** Taps a row of the shown list and waits for its details. */
	static void tapRow(Activity a, ListView list, int row) {
		// No row view is passed; the position and the id are both the row index.
		list.performItemClick(null, row, row);
		// Waits until the title is non-empty, then idles so that the rest of the page's answers
		// arrive too.
		App.until(() -> a.findViewById(R.id.title_detailes) != null && !text(a, R.id.title_detailes).isEmpty());
		App.idle();
	}

	static void back(Activity a) {
		a.onBackPressed();
		App.idle();
	}

	/** Taps a button of the latest dialog and lets it act. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		App.idle();
	}

	static void pick(AlertDialog dialog, int position) {
		dialog.getListView().performItemClick(null, position, position);
		App.idle();
	}

	/** The intent inside a chooser that the app started. */
	static Intent chosen(Activity a) {
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so each
		// call sees the next intent and a later call never sees this one again.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static File download(String name) {
		// Downloads are looked for directly under external storage in a Download folder, by the
		// file name the app gives them.
		return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
	}

	@Test
	public void showsTitleTablesWithUnitsFeaturesDescriptionTabsAndGoesIntoTheHistory() {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 1);

		assertEquals("2.0 TDCi Titanium", text(activity, R.id.title_detailes));
		assertTrue(texts(activity.findViewById(R.id.finance_table)).startsWith("Price kr 149 000 "));
		String technical = texts(activity.findViewById(R.id.tech_table));
		// The message argument prints the whole table text when the check fails.
		assertTrue(technical, technical.contains("Mileage 165 000 Power 132 KW (180 HK) Fuel Diesel Consumption urban 5.6 l/100 km "));
		assertTrue(technical, technical.contains("Consumption combined 4.7 l/100 km CO2 emissions 124 g/km Gearbox Automatic"));
		assertEquals("Interior Navigation system Cruise control ", texts(activity.findViewById(R.id.features_left_section)));
		assertEquals("Safety ABS ESP ", texts(activity.findViewById(R.id.features_right_section)));
		assertEquals("Returning to Norway.", text(activity, R.id.description_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.description_section).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.call_btn).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.email_btn).getVisibility());

		activity.findViewById(R.id.Details_ImgTab).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Details_ImgTabContent).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.Details_DetailTabContent).getVisibility());
		activity.findViewById(R.id.Details_SellerTab).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.Details_ImgTabContent).getVisibility());
		assertEquals("Göteborgs Bilhall AB\nKungsgatan 12, 41119 Göteborg", text(activity, R.id.seller_address));
		activity.findViewById(R.id.Details_DetailTab).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.Details_SellerTabContent).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Details_DetailTabContent).getVisibility());

		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		App.until(() -> activity.findViewById(R.id.Listing_park) != null);
		ListView history = (ListView) activity.findViewById(R.id.Listing_park);
		assertEquals(1, history.getCount());
		assertTrue(texts(history.getAdapter().getView(0, null, history)).startsWith("Ford Mondeo 2.0 TDCi Titanium "));
	}

	@Test
	public void aVehicleWithoutFeaturesShowsItsDescriptionAndASoldOneTheSoldMessage() throws Exception {
		Mobile24Activity activity = App.start();
		activity.findViewById(R.id.BikeTab).performClick();
		tapRow(activity, openResults(activity), 0);
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.features_left_section)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.description_section).getVisibility());
		assertEquals("Light and nimble.", text(activity, R.id.description_text));

		// a vehicle seen in an earlier session, sold since
		HistoryFragment.addToAutosSeen(new JSONObject("{'id':'100009','makeDisplay':'BMW','modelDisplay':'X5','typeA':'xDrive45e'}"));
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
		App.until(() -> activity.findViewById(R.id.Listing_park) != null);
		((ListView) activity.findViewById(R.id.Listing_park)).performItemClick(null, 0, 0);
		// Opening the sold vehicle both shows a toast and swaps the details container for the sold
		// text.
		App.until(() -> activity.getString(R.string.auto_sold_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sold_auto_text).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.details_container).getVisibility());
	}

	@Test
	public void galleryAndPagerFollowEachOtherAndTheBigPictureIsShownAndSaved() throws Exception {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 7);
		activity.findViewById(R.id.Details_ImgTab).performClick();
		App.idle();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerImageView);
		Gallery gallery = (Gallery) activity.findViewById(R.id.Details_ImgTabGallery);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, gallery.getCount());

		// Selecting in the gallery moves the pager; the next steps check the other direction,
		// pager to gallery.
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		App.idle();
		assertEquals(0, gallery.getSelectedItemPosition());
		pager.setCurrentItem(1);
		App.idle();
		assertEquals(1, gallery.getSelectedItemPosition());

		// Pager pages are tagged with their position as a string, so "1" is the second image.
		View page = pager.findViewWithTag("1");
		page.findViewById(R.id.Details_selectedImgGallery).performClick();
		ImageView zoom = (ImageView) page.findViewById(R.id.touched_img);
		// Waits until the large bitmap has loaded, which the test recognises by its width of 320
		// pixels.
		App.until(() -> ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth() == 320);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.Details_selectedImgGallery).getVisibility());

		activity.findViewById(R.id.download_imgBtn).performClick();
		App.until(() -> activity.getString(R.string.save_image).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// The saved file is named after the vehicle id and the image position, here 100023 and 1.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(download("100023-1.jpg").getPath()));
		assertEquals(320, BitmapFactory.decodeFile(download("100023-1.jpg").getPath()).getWidth());
		assertTrue(activity.findViewById(R.id.download_imgBtn).isEnabled());

		// A save that fails says so, and names no file.
		download("100023-0.jpg").mkdirs(); // a folder where the file would go
		pager.setCurrentItem(0);
		App.idle();
		activity.findViewById(R.id.download_imgBtn).performClick();
		App.until(() -> activity.getString(R.string.fail_message).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.findViewById(R.id.download_imgBtn).isEnabled());
	}

	@Test
	public void thePdfIsSavedAndOfferedAndFoundWhenAskedAgain() throws Exception {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 1);

		header(R.id.Header_downloadPdf).performClick();
		App.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.download_file).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Decoding in ISO-8859-1 maps each byte to one character, so the first four characters are
		// the file's first four bytes, the "%PDF" header.
		assertEquals("%PDF", new String(Files.readAllBytes(download("100018.pdf").toPath()), "ISO-8859-1").substring(0, 4));
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Pressing the dialog's positive button opens the saved file with a view intent typed as
		// PDF.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertEquals(download("100018.pdf").getPath(), open.getData().getPath());

		header(R.id.Header_downloadPdf).performClick();
		// With the file already present, the second tap shows the found-file dialog at once,
		// without waiting for a download.
		assertEquals(activity.getString(R.string.found_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void parkAndUnparkSwapTheHeaderButtons() {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 1);
		assertEquals(View.VISIBLE, header(R.id.Header_ParkBtn).getVisibility());
		assertEquals(View.GONE, header(R.id.Header_UnparkBtn).getVisibility());

		header(R.id.Header_ParkBtn).performClick();
		App.idle();
		assertEquals(activity.getString(R.string.park_auto), ShadowToast.getTextOfLatestToast());
		// Row 1 of the results is vehicle 100018, the same id as the PDF above.
		assertTrue(AutosPark.getInstnace(activity).isParked("100018"));
		assertEquals(View.GONE, header(R.id.Header_ParkBtn).getVisibility());
		assertEquals(View.VISIBLE, header(R.id.Header_UnparkBtn).getVisibility());

		header(R.id.Header_UnparkBtn).performClick();
		App.idle();
		assertFalse(AutosPark.getInstnace(activity).isParked("100018"));
		assertEquals(View.VISIBLE, header(R.id.Header_ParkBtn).getVisibility());
	}

	/**
	 * Waits for both the title and the counter, since either alone can change before the neighbour
	 * has fully loaded.
	 */
	private static void step(Activity a, int button, String title, String counter) {
		a.findViewById(button).performClick();
		App.until(() -> title.equals(text(a, R.id.title_detailes)) && counter.equals(text(a, R.id.footer_counter)));
	}

	@Test
	public void previousAndNextShowTheNeighboursOfTheSearchAndBackReturns() {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 1);
		// The counter reads position / total, so row 1 is the second of 22.
		assertEquals("2 / 22 vehicles", text(activity, R.id.footer_counter));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.prev_btn).getVisibility());

		step(activity, R.id.next_btn, "1.6 TDI Comfortline", "3 / 22 vehicles");
		back(activity);
		// Back returns to the vehicle shown before next, not to the list.
		App.until(() -> "2.0 TDCi Titanium".equals(text(activity, R.id.title_detailes)));
		step(activity, R.id.prev_btn, "1.0 EcoBoost Titanium", "1 / 22 vehicles");
		// The previous button is hidden on the first vehicle of the search.
		assertEquals(View.GONE, activity.findViewById(R.id.prev_btn).getVisibility());
	}

	@Test
	public void theSellerListHasTheSellersVehiclesAndTheirNeighbours() {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 1);
		activity.findViewById(R.id.Details_SellerTab).performClick();
		activity.findViewById(R.id.seller_list_layout).performClick();
		// Tapping the seller list opens a results list of that seller's vehicles only, in place of
		// the search's 22.
		App.until(() -> list(activity) != null && list(activity).getCount() == 3 && text(activity, R.id.list_count_text).equals("3 vehicles"));
		assertEquals("100018", ResultsTest.id(list(activity), 0));
		assertEquals("100023", ResultsTest.id(list(activity), 1));
		assertEquals("100008", ResultsTest.id(list(activity), 2));

		tapRow(activity, list(activity), 0);
		assertEquals("1 / 3 vehicles", text(activity, R.id.footer_counter));
		step(activity, R.id.next_btn, "2.0 TDI quattro S line", "2 / 3 vehicles");
		step(activity, R.id.next_btn, "330e iPerformance", "3 / 3 vehicles");
		assertEquals("no next on the last one", View.GONE, activity.findViewById(R.id.next_btn).getVisibility());
	}

	@Test
	public void theSellerMapMarksTheSellerAndTakesAMapTypeAndASellerWithoutPlaceSaysSo() {
		Mobile24Activity activity = App.start();
		ListView results = openResults(activity);
		tapRow(activity, results, 1);
		activity.findViewById(R.id.Details_SellerTab).performClick();
		activity.findViewById(R.id.seller_map_layout).performClick();
		App.until(() -> activity.findViewById(R.id.map_container) != null);
		// The map container's text includes its marker line, so texts can check the marker's title
		// and position.
		assertTrue(texts(activity.findViewById(R.id.map_container)).contains("Marker: Göteborg at 57.705, 11.964"));

		header(R.id.Header_mapBtn).performClick();
		// Item 2 of the map type dialog is the satellite type.
		pick(choiceDialog(), 2);
		assertTrue(texts(activity.findViewById(R.id.map_container)).contains("Map type: satellite"));

		// The first back leaves the map and the second leaves the details, so list finds the
		// results list again.
		back(activity);
		back(activity);
		tapRow(activity, list(activity), 0);
		activity.findViewById(R.id.Details_SellerTab).performClick();
		activity.findViewById(R.id.seller_map_layout).performClick();
		App.idle();
		// A seller with no place does not open the map: a toast appears and the seller tab stays
		// shown.
		assertEquals(activity.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Details_SellerTabContent).getVisibility());
	}

	@Test
	public void severalNumbersAndAddressesOfferAChoiceAndTheRecommendMailAndHomepageOpen() {
		Mobile24Activity activity = App.start();
		tapRow(activity, openResults(activity), 9);

		activity.findViewById(R.id.call_btn).performClick();
		AlertDialog calls = choiceDialog();
		assertEquals(3, calls.getListView().getCount());
		// Row 9's seller has three contacts, so a dialog of names is offered instead of calling or
		// mailing at once.
		assertEquals("Kari Hansen", calls.getListView().getItemAtPosition(2));
		pick(calls, 2);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:900 11 223", Uri(call));

		activity.findViewById(R.id.email_btn).performClick();
		AlertDialog mails = choiceDialog();
		assertEquals("Per Olsen", mails.getListView().getItemAtPosition(2));
		pick(mails, 2);
		Intent mail = chosen(activity);
		assertArrayEquals(new String[] { "per@oslobil.example.no" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Volkswagen Golf GTI 2.0 TSI GTI Performance", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.findViewById(R.id.recommended_auto_section).performClick();
		Intent recommend = chosen(activity);
		// The recommend mail has an empty recipient for the user to fill in, and its text ends
		// with the vehicle's link.
		assertArrayEquals(new String[] { "" }, recommend.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).endsWith("/auto/100001"));

		activity.findViewById(R.id.Details_SellerTab).performClick();
		activity.findViewById(R.id.seller_link).performClick();
		assertEquals("http://www.oslobil.example.no", Uri(shadowOf(activity).getNextStartedActivity()));
	}

	private static String Uri(Intent intent) {
		// Decodes only %20 so that numbers and links with spaces compare in their readable form;
		// no other escape is undone.
		return intent.getData().toString().replace("%20", " ");
	}

	@Test
	public void oneNumberOrAddressIsUsedAtOnceAndNoneSaysSo() {
		Mobile24Activity activity = App.start();
		ListView results = openResults(activity);
		tapRow(activity, results, 1);
		activity.findViewById(R.id.Details_SellerTab).performClick();
		activity.findViewById(R.id.seller_call_btn).performClick();
		// A seller with a single number is called straight away, with no choice dialog.
		assertEquals("tel:+46 31 123 45 67", Uri(shadowOf(activity).getNextStartedActivity()));
		activity.findViewById(R.id.seller_email_btn).performClick();
		assertArrayEquals(new String[] { "info@bilhall.example.se" }, chosen(activity).getStringArrayExtra(Intent.EXTRA_EMAIL));

		back(activity);
		// Row 3's vehicle has neither a mobile number nor an e-mail address, so each button only
		// shows a toast.
		tapRow(activity, list(activity), 3);
		activity.findViewById(R.id.call_btn).performClick();
		assertEquals(activity.getString(R.string.no_mobile), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.email_btn).performClick();
		assertEquals(activity.getString(R.string.no_email), ShadowToast.getTextOfLatestToast());
		// The earlier intents were consumed, so a null here shows that neither button started
		// anything.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aFailingBackendLeavesNoPdfAndSendsDetailsBackHome() throws Exception {
		Mobile24Activity activity = App.start();
		ListView results = openResults(activity);
		tapRow(activity, results, 1);

		// Stops the backend that the app is using; the finally block calls App.backend again so
		// later tests find it running.
		App.backend().stop();
		try {
			header(R.id.Header_downloadPdf).performClick();
			App.until(() -> activity.getString(R.string.fail_message).equals(ShadowToast.getTextOfLatestToast()));
			// After the failure the PDF button is enabled again, and no partial file is left
			// behind.
			assertTrue(header(R.id.Header_downloadPdf).isEnabled());
			assertFalse(download("100018.pdf").exists());

			back(activity);
			// Clears DataProvider's remembered answers so that the next details are requested from
			// the stopped backend instead of served from memory.
			App.forgetAnswers();
			list(activity).performItemClick(null, 4, 4);
			App.until(() -> activity.findViewById(R.id.SearchResultBtn) != null);
			// With no answer, the app returns to the home screen and says that no data was
			// retrieved.
			assertEquals(activity.getString(R.string.no_data_retrieved), ShadowToast.getTextOfLatestToast());
		} finally {
			App.backend();
		}
	}
}
