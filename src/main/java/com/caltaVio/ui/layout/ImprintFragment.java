/*
 * Fetches the imprint record for the active language through a DataProvider and builds a
 * label/value table from it. When the record has coordinates, it places a marker on the embedded
 * map; otherwise it hides the map container. The map handle and the map type position are static,
 * so they are shared by every instance, and configureMap overwrites the handle each time it runs.
 * When the view is destroyed, the map fragment found by R.id.map is removed.
 */
package com.caltaVio.ui.layout;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.util.AppController;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ImprintFragment extends AbstractLayoutFragment {

	/**
	 * Reassigned by both configureMap overloads from the map fragment currently found under
	 * R.id.map.
	 */
	public static GoogleMap map;
	/**
	 * Passed to setMapTypePosition whenever a marker is placed; nothing in this class assigns it.
	 */
	public static int mapPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_layout, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The request starts only after the view exists, because setData looks up the imprint
		// table and the map container inside it.
		loadInfoData(view);
		MainActivity.fragmentClassName = this.getClass().getName();
	}

	private void loadInfoData(final View view) {
		new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {

			@Override
			public void setData(final List<JSONObject> list) {
				// Only the first object of the answer is read; a null or empty answer shows a
				// message instead of the table.
				if (list != null && !list.isEmpty()) {
					try {
						LinearLayout imprintTable = (LinearLayout) view.findViewById(R.id.imprint_table);
						imprintTable.setVisibility(View.VISIBLE);
						JSONObject imprintObj = list.get(0);
						String[] imprintItems = getResources().getStringArray(R.array.imprint_items);
						// Labels and keys are paired by index, so the keys array must be at least
						// as long as the labels array. A shorter keys array, or a key missing from
						// the record, throws inside the loop. The catch below swallows it, so rows
						// added before that point stay and the map step is skipped.
						final String[] imprintItemKeys = getResources().getStringArray(R.array.imprint_items_keys);

						for (int i = 0; i < imprintItems.length; i++) {
							// The row is inflated without a parent; imprintTable.addView attaches
							// it afterwards.
							View row = getLayoutInflater(getArguments()).inflate(R.drawable.imprint_item_row, null);
							((TextView) row.findViewById(R.id.imprint_label)).setText(imprintItems[i] + ": ");
							((TextView) row.findViewById(R.id.imprint_value)).setText(imprintObj
									.getString(imprintItemKeys[i]));
							// Every even row is tinted: rows 0, 2 and 4 are gray, while rows 1 and
							// 3 keep the default background.
							if (i % 2 == 0) {
								row.setBackgroundColor(getResources().getColor(R.color.gray_details));
							}
							imprintTable.addView(row);
						}
						// Both fields must be present and not JSON null; if either is missing, the
						// whole map container is hidden rather than showing an empty map.
						if (!imprintObj.isNull("latitude") && !imprintObj.isNull("longitude")) {
							double lat = imprintObj.getDouble("latitude");
							double lng = imprintObj.getDouble("longitude");
							configureMap(lat, lng);
						} else {
							view.findViewById(R.id.map_container).setVisibility(View.GONE);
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
		}).execute(AppController.buildEncodedURL(Requests.imprint, active_lang));

	}

	private void configureMap(double latitude, double longitude) {
		// getMap can return null while the map is not available, and the check below then places
		// nothing.
		map = ((SupportMapFragment) this.context.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// A latitude or longitude of 0 places no marker; any other point does.
		if (map != null && latitude != 0 && longitude != 0) {
			LatLng location = new LatLng(latitude, longitude);
			map.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.defaultMarker(30)));

			// The camera jumps straight to zoom 15 on the marker, then animates out to zoom 10
			// over 2000 ms.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

			setMapTypePosition(map, mapPosition);
		}
	}

	/**
	 * Geocodes a free-text address into at most 50 matches, adding a marker for each and moving
	 * the camera each time, so the camera ends on the last match. An empty address or a null map
	 * does nothing. An IOException from the geocoder is printed and leaves any markers already
	 * added.
	 */
	private void configureMap(String address) {
		map = ((SupportMapFragment) this.context.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (map != null && !address.isEmpty()) {
			Geocoder geocoder = new Geocoder(this.context);
			try {
				List<Address> adresses = geocoder.getFromLocationName(address, 50);
				Iterator<Address> i = adresses.iterator();
				while (i.hasNext()) {
					Address add = i.next();
					double longitude = add.getLongitude();
					double latitude = add.getLatitude();
					LatLng location = new LatLng(latitude, longitude);
					map.addMarker(new MarkerOptions().position(location).icon(BitmapDescriptorFactory.defaultMarker(30)));

					map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
					map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

					setMapTypePosition(map, mapPosition);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// The map fragment is looked up through the activity's fragment manager and removed
			// through this fragment's manager; the catch below covers the commit failing.
			SupportMapFragment f = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(
					R.id.map);
			if (f != null) {
				getFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (IllegalStateException e) {
			// removing the map fragment may fail once the state is saved; ignored
		}
	}
}
