/*
 * Serves as the shared base for layout fragments and keeps its state in static fields. That state
 * includes a string cache of the user's search selections, a registry of fragment instances used
 * to switch screens, and the activity used for every dialog. A save goes through showSaveDialog,
 * then checkMapItems and the name dialog. saveSearch then stamps the tab, language and date, and
 * updateSearch sends a digest request whose parameters follow the order of getSearchKeys. A
 * successful response is stored through SavedSearch, and any search it replaces is deleted only
 * after that.
 */
package com.caltaVio.ui.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.data.SavedSearch;
import com.caltaVio.data.env.SearchKeys;
import com.caltaVio.ui.component.SaveSearchComponent;
import com.caltaVio.util.AppController;
import com.google.android.gms.maps.GoogleMap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractLayoutFragment extends Fragment {

	/**
	 * Set by showSaveDialog when an existing saved search matches the current selection, and reset
	 * each time the dialog opens, so the flags describe only the latest dialog.
	 */
	private boolean isUpdated = false;
	private String keyUpdated = "";
	/** The saved search that each new name replaces, deleted once the new one is stored. */
	private final Map<String, String> replacedKeys = new HashMap<String, String>();
	
	protected static int count;

	public static final String list_search_name = "map_search_name";
	public static final String BIKE_TAB = "motorcycle";
	public static final String AUTO_TAB = "autos";

	/**
	 * Reassigned by every constructor from MainActivity.mainActivity. Dialogs, toasts, SavedSearch
	 * and fragment transactions all use it.
	 */
	public static MainActivity context;

	public static String active_lang;

	/**
	 * Keyed by class name, so a newer instance of the same fragment class replaces the older one
	 * in the registry.
	 */
	private static Map<String, AbstractLayoutFragment> layouts = new LinkedHashMap<String, AbstractLayoutFragment>();

	/**
	 * Keys are a search-key prefix followed by the tab name, e.g. "selected_make_key_" + "autos"
	 * gives "selected_make_key_autos".
	 */
	public static Map<String, String> cache = new HashMap<String, String>();

	public static String activeTab = AUTO_TAB;

	public AbstractLayoutFragment() {
		context = MainActivity.mainActivity;
		layouts.put(this.getClass().getName(), this);
	}

	public void set(String key, String value) {
		cache.put(key, value);
	}

	/**
	 * A missing key yields "" rather than null, so callers such as checkMapItems can call isEmpty
	 * directly on the result.
	 */
	public static String get(String key) {
		String value = cache.get(key);
		if (value == null) {
			value = "";
		}
		return value;
	}

	protected void remove(String key) {
		cache.remove(key);
	}

	/***
	 * SAVE SEARCH
	 * */
	public void saveSearch(final String key, Map<String, String> savedMap) {
		
		// The passed map is modified; when showSaveDialog passes the shared cache, active_tab and
		// active_lang end up stored in the cache itself.
		savedMap.put("active_tab", activeTab);
		savedMap.put("active_lang", active_lang);
		
		// Month/day/year with 24-hour time, in the device's default time zone and locale.
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date today = Calendar.getInstance().getTime();
		
		String insertedDate = df.format(today);
	
		updateSearch(key, savedMap, insertedDate);
	}
	
	
	public void updateSearch(final String key, Map<String, String> savedMap, final String insertedDate){
		final JSONObject jsonObject = new JSONObject();
		try {
			// The JSON snapshot takes every entry of the map, including ones that are not search
			// keys. It is what SavedSearch stores and what loadSearch later parses back.
			for (Map.Entry<String, String> entry : savedMap.entrySet()) {
				jsonObject.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		// The request parameters are positional: the tab, the language, the type, and then one
		// value per search key in getSearchKeys order, with "" for any key that is missing. For
		// example, tab "autos" gives type "Car".
		LinkedList<Object> requestValues = new LinkedList<>();
		
		String savedActiveTab = savedMap.get("active_tab");
		requestValues.add(savedActiveTab);
		requestValues.add(savedMap.get("active_lang"));
		requestValues.add(getTabType(savedActiveTab));

		List<String> searchKeys = getSearchKeys();
		for (String searchKey : searchKeys) {
			// The values are looked up with the map's saved tab, not the current activeTab, so a
			// snapshot taken on the bike tab reads the keys ending in "motorcycle".
			String value = savedMap.get(searchKey + savedActiveTab);
			if (value == null) {
				value = "";
			}
			requestValues.add(value);
		}

		DataConsumer consumer = new DataConsumer() {

			@Override
			public void setData(List<JSONObject> list) {
				// A null or empty response stores nothing and shows no dialog, and any pending
				// replacedKeys entry stays in place.
				if (list != null && !list.isEmpty()) {
					JSONObject jsonResponse = list.get(0);
					try {
						// The first response object must contain count, digest and ids. If any of
						// them is missing, the resulting exception is caught below, nothing is
						// saved and the old search is kept.
						SavedSearch
								.getInstnace(context)
								.saveSearch(key, jsonObject.toString(),
										jsonResponse.getInt("count"),
										jsonResponse.getString("digest"),
										jsonResponse.getString("ids"),
										insertedDate);
						// The entry is removed here so that a replaced search is deleted at most
						// once.
						String replacedKey = replacedKeys.remove(key);
						if (replacedKey != null) {
							deleteSearch(replacedKey);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void fail(String message) {
				// A failed request leaves the old search and its replacedKeys entry untouched.
				showDisconnectInternetDialog();
			}
		};

		new DataProvider(context, DataProvider.CacheType.TEMPORARY, false, consumer)
				.execute(AppController.buildEncodedURL(Requests.digest,
						requestValues.toArray()));
	}

	/***
	 * LOAD SEARCH
	 * */
	public Map<String, String> loadSearch(String savedSearch) {
		Map<String, String> savedMap = new HashMap<String, String>();
		// Null or empty input gives an empty map. Invalid JSON is only printed, and the method
		// returns whatever was collected before the error.
		if (savedSearch != null && !savedSearch.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(savedSearch);
				Iterator<String> keys = jsonObject.keys();
				String name = null;
				while (keys.hasNext()) {
					name = keys.next();
					savedMap.put(name, jsonObject.getString(name));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return savedMap;
	}

	public Map<String, String> getAllSearches() {
		return SavedSearch.getInstnace(context).getSavedSearches();
	}
	
	public LinkedList<SaveSearchComponent> getSavedSearchesWithDigest() {
		return SavedSearch.getInstnace(context).getSavedSearchesWithDigest();
	}

	public void deleteSearch(String key) {
		SavedSearch.getInstnace(context).deleteSearch(key);
	}

	public Fragment getLayout(String fragmentClassName) {
		return layouts.get(fragmentClassName);
	}

	public void switchLayout(String fragmentClassName, boolean clear,
			boolean addToBack) {
		// The target fragment must already be in the registry; otherwise null is handed to the
		// transaction.
		AbstractLayoutFragment fragment = layouts.get(fragmentClassName);
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Detaching and then attaching the same fragment rebuilds its view in place without
		// touching the back stack or the header icons.
		if (clear) {
			transaction.detach(fragment);
			transaction.attach(fragment);
			transaction.commit();
		} else {
			// Going home while the back stack has entries pops all of them instead of replacing
			// the content. The empty transaction is still committed below.
			if (fragmentClassName.equals(HomeFragment.class.getName())
					&& fm.getBackStackEntryCount() > 0) {
				fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			else {
				transaction.replace(R.id.Content, fragment);
			}

			// Home is never added to the back stack, so pressing back never returns to it as an
			// extra entry.
			if (!fragmentClassName.equals(HomeFragment.class.getName())
					&& addToBack) {
				transaction.addToBackStack(fragmentClassName);
			}
			transaction.commit();
			context.switchHeaderIcons(fragmentClassName);
		}
	}

	public void switchLayout(String fragmentClassName) {
		// By default the content is replaced and the step is added to the back stack.
		switchLayout(fragmentClassName, false, true);
	}

	/***
	 * OPEN SAVE DIALOG
	 * */
	private static AlertDialog dialog;

	public void showSaveDialog() {
		
		keyUpdated = "";
		isUpdated = false;
		
		// With null, checkMapItems only asks whether the current tab has any non-empty selection.
		if (checkMapItems(null)) {
			AlertDialog.Builder bulider = new AlertDialog.Builder(context);

			final AlertDialog alert = bulider.create();
			
			alert.setTitle(context.getResources().getString(R.string.save_search));
			alert.setMessage(context.getResources().getString(R.string.name_your_search_as));

			// Set an EditText view to get user input
			final EditText input = new EditText(context);
			
			input.setText(generateSearchName());
			
			final Map<String, String> allsearches = getAllSearches();
			
			// A saved search counts as matching when checkMapItems finds no difference from it. If
			// several saved searches match, the last one iterated decides the name and the update
			// mode.
			for (Map.Entry<String, String> entry : allsearches.entrySet()) {
				if (!checkMapItems(loadSearch(entry.getValue()))) {
					alert.setTitle(context.getResources().getString(R.string.update_search));
					input.setText(entry.getKey());
					keyUpdated = entry.getKey();
					isUpdated = true;
				}
			}
			input.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// In update mode the title stays "update". Otherwise typing an existing name
					// switches the title and the button to "replace", and typing a new name
					// switches them back.
					if (allsearches.get(s.toString()) != null && !isUpdated) {
						alert.setTitle(context.getResources().getString(R.string.replace_search));
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getResources().getString(R.string.replace));
					}
					else if(!isUpdated) {
						alert.setTitle(context.getResources().getString(R.string.save_search));
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setText(context.getResources().getString(R.string.ok));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

			});

			alert.setView(input);

			alert.setButton(context.getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							String value = input.getText().toString();
							// The value is never null here because toString always returns a
							// string, so only the empty check matters.
							if (value != null && !value.isEmpty()) {
								// In update mode under a new name the old entry is deleted only
								// once the new one is stored (see updateSearch).
								if (isUpdated && !keyUpdated.equals(value)) {
									replacedKeys.put(value, keyUpdated);
								}
								// The shared cache itself is saved, so the stored snapshot covers
								// every cached key for both tabs.
								saveSearch(value, cache);
							}
							else {
								// An empty name shows a hint and reopens the dialog if the click
								// has closed it.
								message(context.getResources().getString(R.string.insert_search_name));
								
								if (!alert.isShowing()) {
									alert.show();
								}
							}
						}
					});

			alert.setButton2(context.getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							alert.cancel();
						}
					});

			alert.show();
		} else {
			message(context.getResources().getString(R.string.select_search_criteria));
		}
	}

	private String generateSearchName() {
		StringBuilder name = new StringBuilder();
		List<String> searchKeys = getSearchKeys();
		String value = null;
		// "-" goes only between non-empty values, e.g. "BMW-X5".
		boolean hasValue = false;
		for (int i = 0; i < searchKeys.size(); i++) {
			// Values are read for the current activeTab only.
			value = get(searchKeys.get(i) + activeTab);
			if (value != null && !value.isEmpty()) {
				if (hasValue) {
					name.append("-");
				}
				name.append(value);
				hasValue = true;
			}
		}
		return name.toString();
	}

	/**
	 * updateSearch and getAllSearchValues turn these keys into positional request values, so the
	 * order here fixes the order of the request parameters.
	 */
	public List<String> getSearchKeys() {
		LinkedList<String> keys = new LinkedList<String>();

		keys.add("selected_make_key_");
		keys.add("selected_model_key_");
		keys.add("selected_Variant_");
		keys.add("selected_from_key_price_");
		keys.add("selected_to_key_price_");
		keys.add("selected_from_key_reg_");
		keys.add("selected_to_key_reg_");
		keys.add("selected_from_key_power_");
		keys.add("selected_to_key_power_");
		keys.add("selected_from_key_mileage_");
		keys.add("selected_to_key_mileage_");
		keys.add("selected_country_key_");
		keys.add("selected_zip_");
		keys.add("selected_radius_key_");
		keys.add("selected_from_key_cubic_");
		keys.add("selected_to_key_cubic_");
		keys.add("selected_search_id_");
		keys.add("selected_search_fuel_key_");

		keys.addAll(formatDetailsSearchKeys());

		return keys;
	}

	/**
	 * With null, the method reports whether anything is selected on the current tab. With a saved
	 * map, it reports whether the saved search differs from the current selection.
	 */
	private boolean checkMapItems(Map<String, String> savedCache) {
		List<String> searchKeys = getSearchKeys();
		if (savedCache == null) {
			for (int i = 0; i < searchKeys.size(); i++) {
				String value = get(searchKeys.get(i) + activeTab);
				if (value != null && !value.isEmpty()) {
					return true;
				}
			}
		} else {
			String savedActiveTab = savedCache.get("active_tab");
			for (int i = 0; i < searchKeys.size(); i++) {
				String value = savedCache
						.get(searchKeys.get(i) + savedActiveTab);
				// Because && binds tighter than ||, the test reads as: the saved value is
				// non-empty and differs from the current one, or the saved value is missing and
				// the current one is not empty. A saved "" against a current "BMW" therefore
				// counts as no difference.
				if (value != null
						&& !value.isEmpty()
						&& !value.equals(get(searchKeys.get(i) + activeTab))
						|| value == null
						&& !get(searchKeys.get(i) + activeTab).isEmpty()) {
					return true;
				}
			}
		}
		// false means nothing is selected in the null mode, or that the saved search matches the
		// current selection in the compare mode.
		return false;
	}

	protected static void message(String message) {
		Toast toast = Toast.makeText(context, message,
				Toast.LENGTH_LONG);
		toast.show();
	}

	public LinkedList<Object> getAllSearchValues() {

		LinkedList<Object> allKeys = new LinkedList<Object>();

		// The prefix has five entries (tab, language, type, sort field and sort order), whereas
		// updateSearch sends only the first three before the search values.
		Object[] defaultKeys = getDefaultValues();

		for (Object key : defaultKeys) {
			allKeys.add(key);
		}

		List<String> searchKeys = getSearchKeys();
		// values
		for (String key : searchKeys) {
			allKeys.add(get(key + activeTab));
		}

		return allKeys;
	}

	protected Object[] getDefaultValues() {

		Object[] defaultArray = new Object[5];

		defaultArray[0] = activeTab;
		defaultArray[1] = active_lang;

		// This repeats the mapping in getTabType.
		if (activeTab.equals(AUTO_TAB)) {
			defaultArray[2] = "Car";
		} else if (activeTab.equals(BIKE_TAB)) {
			defaultArray[2] = "Motorbike";
		} else {
			defaultArray[2] = "!new type!";
		}

		defaultArray[3] = get("selected_sort_field_" + activeTab);
		defaultArray[4] = get("selected_sort_order_" + activeTab);

		return defaultArray;
	}

	public String getTabType(String activeTab) {

		String type;

		if (activeTab.equals(AUTO_TAB)) {
			type = "Car";
		} else if (activeTab.equals(BIKE_TAB)) {
			type = "Motorbike";
		} else {
			type = "!new type!";
		}
		return type;
	}

	/**
	 * CLEAR_ALL
	 */
	public static final void clearAllSelectedData() {

		// After the cache is cleared, get returns "" for these keys, so both fields are emptied.
		// The views must exist in the activity's current layout, or the cast call fails.
		cache.clear();
		
		((EditText) context.findViewById(R.id.editable_Variant)).setText(get("selected_Variant_"
				+ activeTab));
		((EditText) context.findViewById(R.id.editable_search_Id)).setText(get("selected_search_id_"
				+ activeTab));
		
	}

	/***
	 * MAP TYPE
	 * */
	public void displayMapTypeList() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		CharSequence map_type[] = getResources().getStringArray(R.array.map_type);

		builder.setTitle(getResources().getString(R.string.display_by));
		// The list opens on the position stored in SellerMapFragment.mapPosition, and a new choice
		// is written back there so it survives the dialog.
		builder.setSingleChoiceItems(map_type, SellerMapFragment.mapPosition,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						SellerMapFragment.mapPosition = pos;
						setMapTypePosition(SellerMapFragment.map, pos);
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void setMapTypePosition(GoogleMap map, int pos) {

		// Positions outside 0 to 3 leave the map type unchanged.
		switch (pos) {

		
			case 0:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
				
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;

			case 2:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;

			case 3:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
		}
	}

	/**
	 * Both views must exist in the given view, or setVisibility is called on null.
	 */
	protected void hideAllInfoLayouts(View view) {
		View infoCompany_layout = view
				.findViewById(R.id.infoCompany_layout);
		infoCompany_layout.setVisibility(View.GONE);

		View customer_layout = view
				.findViewById(R.id.customer_layout);
		customer_layout.setVisibility(View.GONE);

	}
	
	protected void showDisconnectInternetDialog() {
		try {
			// Nothing is shown when no activity has been recorded yet.
			if (context != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setMessage(context.getResources().getString(R.string.fail_message));
				builder.setPositiveButton((getResources()
						.getString(R.string.ok)),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				// One static dialog is reused so repeated failures show at most one dialog at a
				// time; one built for an earlier activity (before a restart) is built anew.
				if (dialog == null || dialog.getOwnerActivity() != context) {
					dialog = builder.create();
					dialog.setOwnerActivity(context);
				}
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys run in this order: the single detail keys, then the multiple detail keys, then the four
	 * fixed keys below, which all follow the main keys in getSearchKeys.
	 */
	protected List<String> formatDetailsSearchKeys() {
		LinkedList<String> keys = new LinkedList<String>();

		keys.addAll(Arrays.asList(SearchKeys.single_details_keys));
		keys.addAll(Arrays.asList(SearchKeys.multiple_details_keys));

		keys.add("selected_features_key_");

		keys.add("selected_numSeats_from_key_");
		keys.add("selected_numSeats_to_key_");
		keys.add("selected_condition_key_");

		return keys;
	}
}
