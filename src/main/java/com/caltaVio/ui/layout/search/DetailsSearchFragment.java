/*
 * Builds a details-search form whose spinners and checkbox lists are filled from server lookups,
 * restores earlier choices, and saves the new ones when the user confirms. initLayout first picks
 * the request names for the active tab. Each add* method then starts one DataProvider per control;
 * in its callback it builds parallel key and display arrays, preselects the stored key and records
 * the keys in detailsKeysMap. Controls with no request name, or whose response lacks its fields,
 * are hidden. The OK handler reads the visible controls back through detailsKeysMap, writes key
 * and display values under tab-suffixed names, builds a summary of label/value lines and returns
 * to HomeFragment, while Clear blanks those names and reloads this fragment.
 */
package com.caltaVio.ui.layout.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.data.env.SearchKeys;
import com.caltaVio.ui.component.MultiSelectionSpinner;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.util.AppController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener only to keep the seat-count range ordered; both seat spinners
 * register this fragment as their listener.
 */
public class DetailsSearchFragment extends AbstractLayoutFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Prefix, followed by the active tab, of the stored summary string that
	 * setSelectedDetailsSearch builds and the OK and Clear handlers reset.
	 */
	public static final String SELECTED_DETAILS_SEARCH_PREFRIX = "selected_details_search_";

	/**
	 * Ids of the single-choice spinners; index i matches singleRequests[i] and the i-th entries of
	 * SearchKeys.single_details_keys and single_details_displayed.
	 */
	private static final int[] singleChoiseSpinnerIds = { R.id.spin_vehicle_owners, R.id.spin_offers_business,
			R.id.spin_vat, R.id.spin_damaged, R.id.spin_door_count, R.id.spin_emission_class,
			R.id.spin_emissions_sticker, R.id.spin_vendor, R.id.spin_ads_online };
	/**
	 * Index i lines up with multipleChoiseRequests[i] and the i-th entries of
	 * SearchKeys.multiple_details_keys and multiple_details_displayed.
	 */
	private static final int[] multipleChoiseSpinnerIds = { R.id.spin_gear_box, R.id.spin_climate_control,
			R.id.spin_colour, R.id.spin_subcategory };
	private static final String[] multipleChoiseRequests = { Requests.GEARBOX, Requests.CLIMATE_CONTROL,
			Requests.EXTERIOR_COLOUR, Requests.SUBCATEGORY };
	/**
	 * Each id is a LinearLayout that receives one inflated checkbox row per field; index i matches
	 * checkBoxViewRequests[i].
	 */
	private static final int[] checkBoxViewIds = { R.id.details_features, R.id.details_exterior_features,
			R.id.details_security_type, R.id.details_sports, R.id.details_special_vehicles };

	/**
	 * Maps a request name, "condition", or a seat name with _FROM/_TO to the key array whose
	 * indexes match the control's item positions; the OK handler turns a selected position into a
	 * key through it. It is filled asynchronously, so an entry exists only once its response has
	 * arrived.
	 */
	private HashMap<String, String[]> detailsKeysMap;
	/**
	 * Initial values; specialHandlingMotorBikeTab always replaces this array and
	 * checkBoxViewRequests before any request goes out. An empty entry means the matching control
	 * is hidden and no request is sent.
	 */
	private String[] singleRequests = { Requests.NO_OWNERS, Requests.DAMAGED_OPTIONS, Requests.VAT,
			Requests.DAMAGED_OPTIONS, Requests.DOOR_COUNT, Requests.EMISSION_CLASS, Requests.EMISSION_STICKER,
			Requests.VENDORS, Requests.ADD_ONLINE };
	private String[] checkBoxViewRequests = { Requests.FEATURES, Requests.EXTERIOR_FEATURES, Requests.SECURITY_TYPE,
			Requests.SPORTS, Requests.SPECIAL_VEHICLES };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.details_search_layout, container, false);
		// Records which fragment is showing in a static field on MainActivity.
		MainActivity.fragmentClassName = this.getClass().getName();
		initLayout(view);
		return view;
	}

	private void initLayout(View view) {

		// Recreated on every view creation, so keys gathered for an earlier view are dropped.
		detailsKeysMap = new HashMap<String, String[]>();
		// Must run before the add* calls, which read singleRequests and checkBoxViewRequests to
		// decide what to request or hide.
		specialHandlingMotorBikeTab();

		addConditionView(view);
		addSingleSpinnerViews(view);
		addMultipleSpinnerViews(view);
		addCheckBoxViews(view);
		addRangeView(view);
		setButtons(view);

	}

	/**
	 * On the "motorcycle" tab the emission class and sticker spinners (single indexes 5 and 6) and
	 * the security and sports checkbox sections (indexes 2 and 3) get empty request names, so
	 * those controls are hidden; any other tab gets the full lists.
	 */
	private void specialHandlingMotorBikeTab() {
		if (activeTab.equals("motorcycle")) {
			singleRequests = new String[] { Requests.NO_OWNERS, Requests.DAMAGED_OPTIONS, Requests.VAT,
					Requests.DAMAGED_OPTIONS, Requests.DOOR_COUNT, "", "", Requests.VENDORS, Requests.ADD_ONLINE };
			checkBoxViewRequests = new String[] { Requests.FEATURES, Requests.EXTERIOR_FEATURES, "", "",
					Requests.SPECIAL_VEHICLES };
		} else {
			singleRequests = new String[] { Requests.NO_OWNERS, Requests.DAMAGED_OPTIONS, Requests.VAT,
					Requests.DAMAGED_OPTIONS, Requests.DOOR_COUNT, Requests.EMISSION_CLASS, Requests.EMISSION_STICKER,
					Requests.VENDORS, Requests.ADD_ONLINE };
			checkBoxViewRequests = new String[] { Requests.FEATURES, Requests.EXTERIOR_FEATURES, Requests.SECURITY_TYPE,
					Requests.SPORTS, Requests.SPECIAL_VEHICLES };
		}
	}

	/**
	 * Requests the seat-count choices once and fills the from and to spinners from the response's
	 * "from" and "to" objects. This callback is the only place that enables the OK and Clear
	 * buttons and shows the section titles.
	 */
	private void addRangeView(final View view) {

		DataProvider provider = new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT, new DataConsumer() {

			@Override
			public void setData(List<JSONObject> results) {
				// Only the first result object is read.
				if (results != null && !results.isEmpty()) {

					JSONObject data = results.get(0);

					try {
						// If either bound is absent, the whole range row, the from spinner's
						// grandparent, is hidden instead.
						if (!data.isNull("from") && !data.isNull("to")) {

							JSONObject fromobject = data.getJSONObject("from");
							if (fromobject != null && fromobject.getJSONArray("fields") != null) {

								JSONArray fromFields = fromobject.getJSONArray("fields");
								// One extra slot so position 0 is the "any" entry with an empty
								// key. Example: fields
								// [{key:"2",displayed:"2"},{key:"5",displayed:"5"}] give keys
								// ["","2","5"] and displayed [any,"2","5"].
								String[] keys = new String[fromFields.length() + 1];
								String[] displayed = new String[fromFields.length() + 1];
								keys[0] = "";
								displayed[0] = getResources().getString(R.string.any);
								for (int i = 0; i < fromFields.length(); i++) {

									keys[i + 1] = fromFields.getJSONObject(i).get("key").toString();
									displayed[i + 1] = fromFields.getJSONObject(i).get("displayed").toString();
								}

								// Restores the key saved by the OK handler: a stored "5" matches
								// keys[2], so position 2 is preselected; no match or no stored key
								// leaves position 0.
								int selectedPosition = 0;
								String selectedKey = get("selected_numSeats_from_key_" + activeTab);
								if (selectedKey != null && !selectedKey.isEmpty())
									for (int j = 0; j < keys.length; j++) {
										if (selectedKey.equals(keys[j])) {
											selectedPosition = j;
											break;
										}
									}

								Spinner fromSpinner = ((Spinner) view.findViewById(R.id.spin_number_seats_from));
								configSpinnerSingleChoise(fromSpinner, displayed, selectedPosition);
								// Stored under NUMBER_SEATS plus "_FROM" so the OK handler can map
								// the spinner position back to a key.
								detailsKeysMap.put(Requests.NUMBER_SEATS + "_FROM", keys);
								// special layout for the from and to spinners.
								// in case the selection of one is greater than
								// the
								// other
								fromSpinner.setOnItemSelectedListener(DetailsSearchFragment.this);
							}

							JSONObject toObject = data.getJSONObject("to");
							if (toObject != null && toObject.getJSONArray("fields") != null) {

								JSONArray toFields = toObject.getJSONArray("fields");
								String[] keys = new String[toFields.length() + 1];
								String[] displayed = new String[toFields.length() + 1];
								keys[0] = "";
								displayed[0] = getResources().getString(R.string.any);
								for (int i = 0; i < toFields.length(); i++) {

									keys[i + 1] = toFields.getJSONObject(i).get("key").toString();
									displayed[i + 1] = toFields.getJSONObject(i).get("displayed").toString();
								}

								int selectedPosition = 0;
								String selectedKey = get("selected_numSeats_to_key_" + activeTab);
								if (selectedKey != null && !selectedKey.isEmpty())
									for (int j = 0; j < keys.length; j++) {
										if (selectedKey.equals(keys[j])) {
											selectedPosition = j;
											break;
										}
									}

								Spinner toSpinner = ((Spinner) view.findViewById(R.id.spin_number_seats_to));

								// special layout for the from and to spinners.
								// in case the selection of one is greater than
								// the
								// other
								toSpinner.setOnItemSelectedListener(DetailsSearchFragment.this);

								configSpinnerSingleChoise(toSpinner, displayed, selectedPosition);
								detailsKeysMap.put(Requests.NUMBER_SEATS + "_TO", keys);
							}
						} else {
							(((View) view.findViewById(R.id.spin_number_seats_from).getParent()
									.getParent())).setVisibility(View.GONE);
						}

						// Reached only after a non-empty response parses this far; an exception
						// above skips enabling the buttons.
						view.findViewById(R.id.details_search_ok).setEnabled(true);
						view.findViewById(R.id.details_search_clear).setEnabled(true);
						// Runs here, after the seat row is set up; which titles appear depends on
						// which sibling controls are shown at this moment.
						showTitleSections(view);
					} catch (Throwable t) {

						t.printStackTrace();
					}
				}

				else {
					// Shown when the response list is null or empty.
					message(getResources().getString(R.string.no_data_retrieved));
				}

			}

			@Override
			public void fail(String message) {
				// Any fetch failure shows the disconnect dialog.
				showDisconnectInternetDialog();
			}
		});
		// The URL combines the request name, the active tab and the language; the provider caches
		// the result with PERMANENT.
		provider.execute(AppController.buildEncodedURL(Requests.NUMBER_SEATS, activeTab, active_lang));

	}

	/**
	 * Condition needs no request: its two keys are fixed, "" for any and "NEW".
	 */
	private void addConditionView(View view) {

		String[] keys = { "", "NEW" };
		String[] displayed = { getResources().getString(R.string.any), getResources().getString(R.string.details_new) };
		Spinner spinner = ((Spinner) view.findViewById(R.id.spin_condition));

		int selectedPosition = 0;
		// Stored under "selected_condition_key_" plus the tab; for example a stored "NEW" selects
		// position 1.
		String selectedKey = get("selected_condition_key_" + activeTab);
		if (selectedKey != null && !selectedKey.isEmpty())
			for (int j = 0; j < keys.length; j++) {
				if (selectedKey.equals(keys[j])) {
					selectedPosition = j;
					break;
				}
			}
		configSpinnerSingleChoise(spinner, displayed, selectedPosition);
		detailsKeysMap.put("condition", keys);
	}

	/**
	 * Starts one request per single-choice spinner whose request name is non-empty; each callback
	 * fills only its own spinner, so they may finish in any order.
	 */
	private void addSingleSpinnerViews(final View view) {

		for (int i = 0; i < singleChoiseSpinnerIds.length; i++) {

			// Captured in a final local so the callback, run later, still knows which spinner and
			// key slot it serves.
			final Integer singleIndex = i;
			if (singleRequests[singleIndex] != null && !singleRequests[singleIndex].isEmpty()) {

				DataProvider providerSingleChoise = new DataProvider(view.getContext(),
						DataProvider.CacheType.PERMANENT, new DataConsumer() {

							@Override
							public void setData(List<JSONObject> results) {
								if (results != null && !results.isEmpty()) {

									JSONObject data = results.get(0);
									try {
										if (!data.isNull("fields")) {
											JSONArray fields = data.getJSONArray("fields");
											String[] keys = new String[fields.length() + 1];
											String[] displayed = new String[fields.length() + 1];
											keys[0] = "";
											displayed[0] = getResources().getString(R.string.any);
											for (int i = 0; i < fields.length(); i++) {
												keys[i + 1] = fields.getJSONObject(i).get("key").toString();
												displayed[i + 1] = fields.getJSONObject(i).get("displayed").toString();
											}

											int selectedPosition = 0;
											// The stored key is read from the SearchKeys entry at
											// the same index, suffixed with the tab, which is what
											// the OK handler writes.
											String selectedKey = get(SearchKeys.single_details_keys[singleIndex]
													+ activeTab);
											if (selectedKey != null && !selectedKey.isEmpty())
												for (int j = 0; j < keys.length; j++) {
													if (selectedKey.equals(keys[j])) {
														selectedPosition = j;
														break;
													}
												}

											configSpinnerSingleChoise(
													(Spinner) view.findViewById(singleChoiseSpinnerIds[singleIndex]),
													displayed, selectedPosition);
											// Keyed by request name, so the OK handler looks it up
											// with singleRequests[i].
											detailsKeysMap.put(singleRequests[singleIndex], keys);
										} else {
											(((View) view.findViewById(singleChoiseSpinnerIds[singleIndex]).getParent())).
											setVisibility(View.GONE);
										}
									} catch (Throwable t) {
										t.printStackTrace();
									}
								}

								else {
									message(getResources().getString(R.string.no_data_retrieved));
								}

							}

							@Override
							public void fail(String message) {
								showDisconnectInternetDialog();
							}
						});
				providerSingleChoise.execute(AppController.buildEncodedURL(
						singleRequests[singleIndex], activeTab, active_lang));

			} else {
				((View) view.findViewById(singleChoiseSpinnerIds[singleIndex]).getParent()).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same scheme as the single spinners, except the key array has no "any" slot: item position i
	 * maps straight to keys[i].
	 */
	private void addMultipleSpinnerViews(final View view) {

		for (int i = 0; i < multipleChoiseSpinnerIds.length; i++) {

			final Integer mIndex = i;
			if (multipleChoiseRequests[mIndex] != null && !multipleChoiseRequests[mIndex].isEmpty()) {

				DataProvider providerMultipleChoise = new DataProvider(view.getContext(),
						DataProvider.CacheType.PERMANENT, new DataConsumer() {

							@Override
							public void setData(List<JSONObject> results) {
								if (results != null && !results.isEmpty()) {

									JSONObject data = results.get(0);
									try {
										if (!data.isNull("fields")) {
											JSONArray fields = data.getJSONArray("fields");
											String[] keys = new String[fields.length()];
											String[] displayed = new String[fields.length()];
											for (int i = 0; i < fields.length(); i++) {
												keys[i] = fields.getJSONObject(i).get("key").toString();
												displayed[i] = fields.getJSONObject(i).get("displayed").toString();
											}

											MultiSelectionSpinner spinner = ((MultiSelectionSpinner) view
													.findViewById(multipleChoiseSpinnerIds[mIndex]));
											spinner.setItems(displayed);
											// The title is the text of the first child of the
											// spinner's parent LinearLayout, the row's label.
											spinner.setTitle(((TextView) ((LinearLayout) spinner.getParent())
													.getChildAt(0)).getText());
											// Restores from the stored display string, not from
											// keys, split on commas. An empty stored value splits
											// into one empty string, so the length check passes
											// and setSelection receives that single entry.
											String[] selectedItems = get(
													SearchKeys.multiple_details_displayed[mIndex] + activeTab).split(
													",");
											if (selectedItems.length > 0) {
												spinner.setSelection(selectedItems);
												spinner.setInitialItem(get(SearchKeys.multiple_details_displayed[mIndex] + activeTab));
											}
											detailsKeysMap.put(multipleChoiseRequests[mIndex], keys);
										} else {
											((View) view.findViewById(multipleChoiseSpinnerIds[mIndex]).getParent())
											.setVisibility(View.GONE);
										}
									} catch (Throwable t) {
										t.printStackTrace();
									}

								}

								else {
									message(getResources().getString(R.string.no_data_retrieved));
								}
							}

							@Override
							public void fail(String message) {
								showDisconnectInternetDialog();
							}
						});
				providerMultipleChoise.execute(AppController.buildEncodedURL(
						multipleChoiseRequests[mIndex], activeTab, active_lang));
			} else {
				((View) view.findViewById(multipleChoiseSpinnerIds[mIndex]).getParent()).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each response becomes one inflated checkbox row per field, added to the section in field
	 * order, so the rows added here line up with keys in the same order.
	 */
	private void addCheckBoxViews(final View view) {
		for (int i = 0; i < checkBoxViewIds.length; i++) {

			final Integer cIndex = i;
			if (checkBoxViewRequests[cIndex] != null && !checkBoxViewRequests[cIndex].isEmpty()) {

				DataProvider providerCheckBox = new DataProvider(view.getContext(), DataProvider.CacheType.PERMANENT,
						new DataConsumer() {

							@Override
							public void setData(List<JSONObject> results) {
								if (results != null && !results.isEmpty()) {

									JSONObject data = results.get(0);
									LinearLayout section = null;
									try {
										// The section is looked up through context rather than
										// through the inflated view.
										section = (LinearLayout) context.findViewById(checkBoxViewIds[cIndex]);
										if (!data.isNull("fields")) {
											JSONArray fields = data.getJSONArray("fields");
											String[] keys = new String[fields.length()];

											// One stored key list, "selected_features_key_" plus
											// the tab, is read for every section; a row starts
											// checked when its key appears in it.
											String[] selectedItems = get("selected_features_key_" + activeTab)
													.split(",");

											for (int i = 0; i < fields.length(); i++) {
												keys[i] = fields.getJSONObject(i).get("key").toString();

												View v = getLayoutInflater(getArguments()).inflate(
														R.drawable.details_search_check_row, null);
												((TextView) v.findViewById(R.id.text_item)).setText(fields
														.getJSONObject(i).get("displayed").toString());
												for (String key : selectedItems) {
													if (key.equals(keys[i])) {
														((CheckBox) v.findViewById(R.id.checkBox_item)).setChecked(true);
														break;
													}
												}

												section.addView(v);
											}
											detailsKeysMap.put(checkBoxViewRequests[cIndex], keys);
										} else {
											(section).setVisibility(View.GONE);
										}
									} catch (Throwable t) {
										t.printStackTrace();
									}

								}

								else {
									message(getResources().getString(R.string.no_data_retrieved));
								}
							}

							@Override
							public void fail(String message) {
								showDisconnectInternetDialog();
							}
						});
				providerCheckBox
				.execute(AppController.buildEncodedURL(checkBoxViewRequests[cIndex], activeTab, active_lang));
			} else {
				// With no request name, the section layout itself is hidden.
				view.findViewById(checkBoxViewIds[cIndex]).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Binds items to a plain ArrayAdapter and selects a position.
	 */
	private void configSpinnerSingleChoise(final Spinner spin, final String[] items, final int selectedPosition) {

		ArrayAdapter<String> dataSet = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
		dataSet.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(dataSet);
		// The selection is posted to the spinner's queue, so it is applied on a later pass of the
		// UI thread rather than during the current setup.
		spin.post(new Runnable() {
			@Override
			public void run() {
				spin.setSelection(selectedPosition);
			}
		});
	}

	/**
	 * Wires the OK, cancel and clear buttons.
	 */
	private void setButtons(final View view) {
		Button okBtn = (Button) view.findViewById(R.id.details_search_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// cleaning the previous details_search values so we would know
				// which ones are selected now
				set(SELECTED_DETAILS_SEARCH_PREFRIX + activeTab, "");

				// Each visible single spinner stores its display text and key; position 0 ("any")
				// stores an empty key and adds no summary line. Hidden spinners are skipped and
				// keep their earlier stored values.
				for (int i = 0; i < singleChoiseSpinnerIds.length; i++) {
					if (singleRequests[i] != null && !singleRequests[i].isEmpty()) {
						Spinner spinner = (Spinner) view.findViewById(singleChoiseSpinnerIds[i]);
						// isShown is false when the spinner or any ancestor is not visible, which
						// covers rows hidden during setup.
						if (spinner.isShown()) {
							// Looks up the keys by request name and indexes them with the selected
							// position.
							String selectedKey = detailsKeysMap.get(singleRequests[i])[spinner
							                                                           .getSelectedItemPosition()];
							set(SearchKeys.single_details_displayed[i] + activeTab, spinner.getSelectedItem()
									.toString());
							set(SearchKeys.single_details_keys[i] + activeTab, selectedKey);

							if (spinner.getSelectedItemPosition() > 0) {
								setSelectedDetailsSearch(spinner, spinner.getSelectedItem().toString());
							}
						}
					}
				}

				// Keys are joined with a trailing comma: selected indices [0,2] over keys [A,B,C]
				// give "A,C,".
				for (int i = 0; i < multipleChoiseSpinnerIds.length; i++) {
					MultiSelectionSpinner spinner = (MultiSelectionSpinner) view
							.findViewById(multipleChoiseSpinnerIds[i]);
					if (spinner.isShown()) {
						List<Integer> ids = spinner.getSelectedIndicies();
						StringBuilder selectedKey = new StringBuilder();
						final String[] keys = detailsKeysMap.get(multipleChoiseRequests[i]);
						for (int j = 0; j < ids.size(); j++) {
							selectedKey.append(keys[ids.get(j)]);
							selectedKey.append(",");
						}

						// The display string is saved as-is; addMultipleSpinnerViews later splits
						// it to restore the selection.
						String display = spinner.getSelectedItemsAsString();
						set(SearchKeys.multiple_details_displayed[i] + activeTab, display);
						set(SearchKeys.multiple_details_keys[i] + activeTab, selectedKey.toString());

						if (display != null && !display.isEmpty()) {
							setSelectedDetailsSearch(spinner, display);
						}
					}
				}

				// Checked boxes from all visible sections merge into one key list and one display
				// list; isFirst is shared across sections, so commas sit only between entries,
				// e.g. "A,B" with no trailing comma.
				StringBuilder selectedKey = new StringBuilder();
				StringBuilder display = new StringBuilder();
				boolean isFirst = true;
				for (int i = 0; i < checkBoxViewIds.length; i++) {

					if (checkBoxViewRequests[i] != null && !checkBoxViewRequests[i].isEmpty()) {
						LinearLayout section = (LinearLayout) context.findViewById(checkBoxViewIds[i]);
						if (section.isShown()) {
							String[] keys = detailsKeysMap.get(checkBoxViewRequests[i]);
							for (int j = 0; j < section.getChildCount(); j++) {

								CheckBox checkBoxItem = ((CheckBox) section.getChildAt(j)
										.findViewById(R.id.checkBox_item));
								if (checkBoxItem.isChecked()) {
									if (!isFirst) {
										selectedKey.append(",");
										display.append(",");
									}
									// keys[j] relies on child j of the section being the row built
									// from field j.
									selectedKey.append(keys[j]);
									display.append(((TextView) (section.getChildAt(j)).findViewById(R.id.text_item))
											.getText().toString());

									isFirst = false;
								}
							}
						}
					}
				}
				set("selected_features_key_" + activeTab, selectedKey.toString());
				set("selected_features_displayed_" + activeTab, display.toString());
				// One summary line, under the features label, covers every checkbox section.
				if (display != null && !display.toString().isEmpty()) {
					setSelectedDetailsSearch(getResources().getString(R.string.details_features), display.toString());
				}

				Spinner fromSpinner = ((Spinner) view.findViewById(R.id.spin_number_seats_from));
				Spinner toSpinner = ((Spinner) view.findViewById(R.id.spin_number_seats_to));
				// Saved only when both seat spinners are shown; positions map to keys through the
				// _FROM and _TO arrays.
				if (fromSpinner.isShown() && toSpinner.isShown()) {
					set("selected_numSeats_from_displayed_" + activeTab, fromSpinner
							.getSelectedItem().toString());
					set("selected_numSeats_to_displayed_" + activeTab, toSpinner
							.getSelectedItem().toString());
					String[] from_keys = detailsKeysMap.get(Requests.NUMBER_SEATS + "_FROM");
					String[] to_keys = detailsKeysMap.get(Requests.NUMBER_SEATS + "_TO");
					set("selected_numSeats_from_key_" + activeTab,
							from_keys[fromSpinner.getSelectedItemPosition()]);
					set("selected_numSeats_to_key_" + activeTab,
							to_keys[toSpinner.getSelectedItemPosition()]);

					// Position 0 counts as no bound, so "any" to "5" becomes the to-text plus "
					// 5".
					String number_seats = formatDisplayedRange(
							(fromSpinner.getSelectedItemPosition() > 0) ? fromSpinner.getSelectedItem().toString()
									: "", (toSpinner.getSelectedItemPosition() > 0) ? toSpinner.getSelectedItem()
											.toString() : "");
									if (!number_seats.isEmpty())
										setSelectedDetailsSearch(getResources().getString(R.string.details_number_seats),
												number_seats);
				}

				// Condition stores "" or "NEW" through the fixed keys.
				Spinner spinner = (Spinner) view.findViewById(R.id.spin_condition);
				if (spinner.isShown()) {
					set("selected_condition_displayed_" + activeTab, spinner.getSelectedItem().toString());
					String[] keys = detailsKeysMap.get("condition");
					set("selected_condition_key_" + activeTab, keys[spinner.getSelectedItemPosition()]);

					// set the main page names for the selected details search
					if (spinner.getSelectedItemPosition() > 0) {
						setSelectedDetailsSearch(spinner, spinner.getSelectedItem().toString());
					}
				}

				// Returns to HomeFragment after all values are stored.
				switchLayout(HomeFragment.class.getName());

			}
		});
		Button cancelBtn = (Button) view.findViewById(R.id.details_search_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel leaves every stored value unchanged.
				switchLayout(HomeFragment.class.getName());
			}
		});

		Button clearBtn = (Button) view.findViewById(R.id.details_search_clear);
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Pairs key name i with display name i and blanks both for the active tab, then
				// clears the summary.
				List<String> detailsKeys = formatDetailsSearchKeys();
				List<String> detailsValues = formatDetailsSearchDisplayedValues();
				for (int i = 0; i < detailsKeys.size(); i++) {
					set(detailsKeys.get(i) + activeTab, "");
					set(detailsValues.get(i) + activeTab, "");
				}

				set(SELECTED_DETAILS_SEARCH_PREFRIX + activeTab, "");

				// Reopens this fragment so its controls are rebuilt from the now-empty values.
				switchLayout(DetailsSearchFragment.class.getName(), true, false);
			}
		});
	}

	/**
	 * The label is the text of the first child of the control's parent, the row title.
	 */
	private void setSelectedDetailsSearch(View selectedItem, String display) {
		String label = (((TextView) ((ViewGroup) selectedItem.getParent()).getChildAt(0)).getText().toString());

		setSelectedDetailsSearch(label, display);
	}

	/**
	 * Appends "label : display\n" to the stored summary. Example: an empty summary with label
	 * "Doors" and display "4" becomes "Doors : 4\n".
	 */
	private void setSelectedDetailsSearch(String label, String display) {
		StringBuilder detailsSearchSelected = new StringBuilder(get(SELECTED_DETAILS_SEARCH_PREFRIX + activeTab));
		detailsSearchSelected.append(label);
		detailsSearchSelected.append(" : ");
		detailsSearchSelected.append(display);
		detailsSearchSelected.append("\n");
		set(SELECTED_DETAILS_SEARCH_PREFRIX + activeTab, detailsSearchSelected.toString());
	}

	/**
	 * Examples: ("", "5") gives toText + " 5"; ("2", "") gives fromText + " 2"; ("2", "5") gives
	 * "2 - 5"; both empty give "".
	 */
	private String formatDisplayedRange(String numSeats1, String numSeats2) {
		String range = "";
		if (numSeats1.equals("") && !numSeats2.equals("")) {
			range = getResources().getString(R.string.toText) + " " + numSeats2;
		} else if (!numSeats1.equals("") && numSeats2.equals("")) {
			range = getResources().getString(R.string.fromText) + " " + numSeats1;
		} else if (!numSeats1.equals("") && !numSeats2.equals("")) {
			range = numSeats1 + " - " + numSeats2;
		}
		return range;
	}

	/**
	 * Returns the display-value names in the order the clear handler pairs them with the key
	 * names: single, multiple, features, seats from, seats to, condition.
	 */
	protected List<String> formatDetailsSearchDisplayedValues() {
		LinkedList<String> values = new LinkedList<String>();
		values.addAll(Arrays.asList(SearchKeys.single_details_displayed));
		values.addAll(Arrays.asList(SearchKeys.multiple_details_displayed));
		values.add("selected_features_displayed_");
		values.add("selected_numSeats_from_displayed_");
		values.add("selected_numSeats_to_displayed_");
		values.add("selected_condition_displayed_");

		return values;
	}

	/**
	 * Each title is taken as the first child of its LinearLayout, so the scan starts at child 1;
	 * the title is made visible when any later sibling is shown. Titles are only turned on here,
	 * never hidden.
	 */
	private void showTitleSections(View view) {
		int[] titleIds = { R.id.details_search_interior_title, R.id.details_search_exterior_title,
				R.id.details_search_security_title, R.id.details_search_sport_title,
				R.id.details_search_limit_search_title, R.id.details_search_special_vehicles_title };
		for (int i = 0; i < titleIds.length; i++) {
			RelativeLayout sectionTitle = ((RelativeLayout) view.findViewById(titleIds[i]));
			LinearLayout parent = (LinearLayout) sectionTitle.getParent();
			boolean isTitleGone = true;
			for (int j = 1; j < parent.getChildCount(); j++) {
				if (parent.getChildAt(j).isShown()) {
					isTitleGone = false;
					break;
				}
			}
			if (!isTitleGone) {
				sectionTitle.setVisibility(View.VISIBLE);
			}
		}
		
		// The motorcycle tab relabels the interior section.
		if (activeTab.equals("motorcycle")) {
			((TextView) view.findViewById(R.id.interior_text_title)).setText(context.getResources().getString(
					R.string.interior_title_bike));
		}
	}
	/**
	 * Keeps the seat range ordered by position: with from at 3 and to at 1 the two are swapped to
	 * from 1 and to 3. A to position of 0 ("any") never triggers a swap. After a swap to is no
	 * longer below from, so the callbacks set off by setSelection change nothing further.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		Spinner fromSpin = ((Spinner) getActivity().findViewById(R.id.spin_number_seats_from));
		Spinner toSpin = ((Spinner) getActivity().findViewById(R.id.spin_number_seats_to));
		int fromPosition = fromSpin.getSelectedItemPosition();
		int toPosition = toSpin.getSelectedItemPosition();
		if (toPosition < fromPosition && toPosition > 0 ) {
			fromSpin.setSelection(toPosition);
			toSpin.setSelection(fromPosition);
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		//do nothing
	}
}
