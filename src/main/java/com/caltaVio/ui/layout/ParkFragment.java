/*
 * Shows the autos stored by AutosPark in reverse of their stored order, asks the server for fresh
 * data on those ids, and rewrites the store from the answer. The adapter and the autos list are
 * static so that the static clearList can reach them. initLayout, run from onCreateView, must
 * therefore run before onViewCreated or clearList uses them.
 */
package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.AutosPark;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.component.AutosList;
import com.caltaVio.util.AppController;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkFragment extends AbstractLayoutFragment {
	/**
	 * Assigned in initLayout; onViewCreated and clearList rely on it already being set.
	 */
	private static AutosList adapter;
	/**
	 * Backs the adapter; the code clears and refills it in place rather than replacing it, so the
	 * adapter keeps seeing the same list.
	 */
	private static List<JSONObject> autos;
	public static int counter = 0;

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This is safe to call because onCreateView has already run initLayout and created the
		// adapter.
		adapter.notifyDataSetChanged();
		MainActivity.fragmentClassName = this.getClass().getName();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.park_layout, container, false);
		initLayout(root);
		return root;
	}

	protected void initLayout(final View view) {
		// Resets the shared listing position to -1.
		AbstractListingFragment.listPosition = -1;
		autos = new LinkedList<JSONObject>();
		adapter = new AutosList(context, autos);
		ListView autosViewList = (ListView) view.findViewById(R.id.Listing_park);
		autosViewList.setAdapter(adapter);
		autosViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				JSONObject item = adapter.getItem(position);
				try {
					String autoId = item.getString("id");
					set("lastAutoId", autoId);
					((DetailsFragment) getLayout(DetailsFragment.class.getName())).setListType("");
					switchLayout(DetailsFragment.class.getName());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		List<String> autosJson = AutosPark.getInstnace(view.getContext()).getParkedAutos();
		List<String> sortedIds = new LinkedList<String>();
		autos.clear();
		int parkSize = autosJson.size();
		for (int i = 0; i < parkSize; i++) {
			try {
				// Reads the stored entries back to front: with three entries it reads indices 2, 1
				// and then 0. An entry that fails to parse is skipped in both autos and sortedIds,
				// so the two stay aligned.
				JSONObject auto = new JSONObject(autosJson.get(parkSize - i - 1));
				autos.add(auto);
				sortedIds.add(auto.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With nothing parked, the empty notice is shown and no request is sent.
		if (autos.isEmpty()) {
			view.findViewById(R.id.no_park_id).setVisibility(View.VISIBLE);
		} else {
			updateParkList(view, sortedIds);
		}
		adapter.notifyDataSetChanged();
		// The clear button is wired on every layout init, whether or not the park is empty.
		clearPark(view);
	}

	/**
	 * Adds one "&id=%s" per auto. With three autos, the values are the defaults, then "3", then
	 * the three ids in display order, matching the placeholders by position.
	 */
	private void updateParkList(final View view, final List<String> sortedIds) {
		String request = Requests.list;
		for (int i = 0; i < autos.size(); i++) {
			request += "&id=%s";
		}
		LinkedList<Object> allKeys = new LinkedList<Object>();
		Object[] defaultKeys = getDefaultValues();
		for (Object defaulKey : defaultKeys) {
			allKeys.add(defaulKey);
		}
		allKeys.add(String.valueOf(sortedIds.size()));
		allKeys.addAll(sortedIds);
		new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {
			@Override
			public void setData(final List<JSONObject> list) {
				if (list != null && !list.isEmpty()) {
					JSONObject jsonResponse = list.get(0);
					try {
						if (jsonResponse.has("autos")) {
							autos.clear();

							// Indexes the answer by id, so the server order does not matter; if an
							// id appears twice, the later entry wins.
							Map<String, JSONObject> autosMap = new HashMap<String, JSONObject>();

							JSONArray autosJson = jsonResponse.getJSONArray("autos");

							for (int i = 0; i < autosJson.length(); i++) {
								JSONObject auto = autosJson.getJSONObject(i);
								autosMap.put(auto.getString("id"), auto);
							}
							for (int i = 0; i < sortedIds.size(); i++) {
								JSONObject autoFound = autosMap.get(sortedIds.get(i));
								if (autoFound != null) {
									autos.add(autoFound);
								}
							}
							// Clears the stored park, once the answer is read, before re-parking,
							// so autos the server no longer returns are dropped; the displayed
							// order follows sortedIds, not the server order.
							AutosPark.getInstnace(context).unparkAll();
							// Parks from last to first: for the display list [A, B, C] it parks C,
							// then B, then A.
							parkAllwithReversedSort(autos);
							adapter.notifyDataSetChanged();
						} else {
							message(getResources().getString(R.string.no_vehicle_found));
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else {
					message(getResources().getString(R.string.no_data_retrieved));
				}
			}

			@Override
			public void fail(final String message) {
				showDisconnectInternetDialog();
			}
		}).execute(AppController.buildEncodedURL(request, allKeys.toArray()));
	}

	/**
	 * Static, so it relies on the static context and the adapter set by initLayout. It empties the
	 * store and the shown list, then shows the empty notice.
	 */
	static public void clearList() {
		AutosPark.getInstnace(context).unparkAll();
		autos.clear();
		adapter.notifyDataSetChanged();
		context.findViewById(R.id.no_park_id).setVisibility(View.VISIBLE);
	}

	private void clearPark(final View v) {
		Button clearBtn = (Button) v.findViewById(R.id.clear_park_btn);

		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				clearList();
			}

		});
	}

	/**
	 * Throws JSONException if an auto lacks "id", which stops the re-parking partway through.
	 */
	private void parkAllwithReversedSort(final List<JSONObject> autos) throws JSONException {
		int autosSize = autos.size();
		for (int i = 0; i < autosSize; i++) {
			JSONObject auto = autos.get(autosSize - i - 1);
			AutosPark.getInstnace(context).park(auto.getString("id"), auto.toString());
		}
	}
}
