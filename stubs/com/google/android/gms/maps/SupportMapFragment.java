// Stand-in for Google Play services' maps (com.google.android.gms.maps), which no package registry
// serves: only the members this app calls, with no real map behind them.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment whose view is a plain TextView listing what its GoogleMap was told, updated on every
 * change.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private TextView view;

	/**
	 * Never null here; the real one is null until the map is ready.
	 */
	public final GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap(this);
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = new TextView(inflater.getContext());
		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	void refresh() {
		if (view != null)
			view.setText(getMap().describe());
	}
}
