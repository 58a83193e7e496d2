package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.ui.component.AutosList;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment represent Last seen autos list.
 */
public class HistoryFragment extends AbstractLayoutFragment {

	// model
	private static List<JSONObject> autos;
	/**
	 * The list is static, so every instance, and the static methods below, share one history and
	 * one adapter.
	 */
	private static AutosList adapter;
	private static List<JSONObject> lastSeenAutos;

	// final fields
	private static final int MAx_SEEN = 10;

	/**
	 * Create fragment and load seen autos from the shared cache.
	 */
	public HistoryFragment() {
		// The stored history is read once; a later instance keeps the shared list, which also
		// holds the autos seen since the last save.
		if (lastSeenAutos == null) {
			loadHistory();
		}
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity.fragmentClassName = this.getClass().getName();
		// The adapter is built in initLayout during onCreateView, which runs before this method,
		// so it is not null here.
		adapter.notifyDataSetChanged();
	}
    /**
     * Save list of seen items in the shared cache.
     */
	@Override
	public void onDestroy() {
		saveHistory();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.park_layout, container, false);
        initLayout(view);
		return view;
	} 
	protected void initLayout(View view) {
		autos = new LinkedList<JSONObject>();
		AbstractListingFragment.listPosition = -1;

		adapter = new AutosList(context, autos);
		final ListView autosViewList = (ListView) view.findViewById(R.id.Listing_park);
		autosViewList.setAdapter(adapter);
		
		//Hide title
		view.findViewById(R.id.park_title).setVisibility(View.GONE);

		autosViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject item = adapter.getItem(position);
				try {
					String autoId = item.getString("id");
					set("lastAutoId", autoId);
					((DetailsFragment)(getLayout(DetailsFragment.class.getName()))).setListType("");
					switchLayout(DetailsFragment.class.getName());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}

		});
		// The adapter shows a copy of the history. Later calls to addToAutosSeen only appear once
		// initLayout runs again.
		autos.clear();
		for (JSONObject auto : lastSeenAutos) {
			autos.add(auto);
		}

		// The empty-state view is only ever made visible here. Otherwise it keeps the visibility
		// set in park_layout.
		if (autos.isEmpty()) {
			view.findViewById(R.id.no_park_id).setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
		// This only wires the clear button. Nothing is removed until the button is clicked.
		clearHistory(view);
	}
	/**
	 * Add new seen item to the front of the list of seen items,
	 * keeping at most MAx_SEEN items.
	 * @param auto seen auto
	 * @throws JSONException 
	 */
	public static void addToAutosSeen(JSONObject auto) throws JSONException {
		// The list is null when no instance has been constructed yet.
		if (lastSeenAutos == null) {
			loadHistory();
		}

		// Ids are kept unique, so removing the first match is enough. A missing "id" throws
		// JSONException to the caller.
		for (int k = 0; k < lastSeenAutos.size(); k++) {
			if (lastSeenAutos.get(k).getString("id").equals(auto.getString("id"))) {
				lastSeenAutos.remove(k);
				break;
			}
		}
		// Newest entries go first; the oldest sit at the tail.
		lastSeenAutos.add(0, auto);
		if (lastSeenAutos.size() > MAx_SEEN) {
			// Trims from the tail. For example, 11 entries lose the last one and 10 remain.
			int toRemove = lastSeenAutos.size() - MAx_SEEN;
			for (int i = 0; i < toRemove; i++) {
				lastSeenAutos.remove(lastSeenAutos.size() - 1);
			}
		}
	}
	/**
	 * Clear list of seen items.
	 */
	public static void clearAutosSeen() {
		// Needs initLayout to have run, since autos and adapter are only set there, and needs
		// no_park_id in the current activity.
		lastSeenAutos.clear();
		autos.clear();
		adapter.notifyDataSetChanged();
		TextView noHistory = (TextView)context.findViewById(R.id.no_park_id);
		noHistory.setVisibility(View.VISIBLE);
		noHistory.setText(context.getResources().getString(R.string.no_vehicle_found));
	}
	/**
	 * Save list of seen autos in the shared cache using key <b>History</b>
	 */
	public void saveHistory() {
		// Order is kept newest first. Nothing is persisted until onDestroy calls this.
		JSONArray jsonArray = new JSONArray();

		for (JSONObject auto : lastSeenAutos) {
			jsonArray.put(auto);
		}

		set("History", jsonArray.toString());

	}
	/**
	 * Load list of seen autos from the shared cache using key <b>History</b>
	 */
	public static void loadHistory() {
		String autosJson = get("History");
		// Replaces the current list, dropping any unsaved entries. If the stored text is not valid
		// JSON, the constructor throws and the list stays empty.
		lastSeenAutos = new LinkedList<JSONObject>();

		if (autosJson != null && !autosJson.isEmpty()) {
			try {
				JSONArray jsonArray = new JSONArray(autosJson);

				for (int i = 0; i < jsonArray.length(); i++) {
					lastSeenAutos.add((JSONObject) jsonArray.get(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * Get Count of seen items
	 * @return number of seen items, 0 if history is not loaded
	 */
	public static int getCount() {
		// This is null only before the first load.
		if (lastSeenAutos == null) {
			return 0;
		} else {
			return lastSeenAutos.size();
		}
	}

	/**
	 * Set up the button to clear history.
	 * @param view
	 */
	private void clearHistory(View view) {
		Button clearBtn = (Button) view.findViewById(R.id.clear_park_btn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				clearAutosSeen();
			}
		});
	}
}
