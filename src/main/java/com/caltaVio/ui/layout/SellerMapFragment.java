package com.caltaVio.ui.layout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows the seller of the auto opened in the details page on a map, from the coordinates
 * DetailsFragment stores per tab; the map fragment is removed again when the view is destroyed.
 */
public class SellerMapFragment extends AbstractLayoutFragment {

	/**
	 * Static, so MainActivity and the map type dialog reach the map shown; null while no seller
	 * map is on screen.
	 */
	public static GoogleMap map;
	
	/**
	 * Index into R.array.map_type chosen in the map type dialog; it outlives the fragment.
	 */
	public static int mapPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// map_layout holds both the map and the imprint table.
		View view = inflater.inflate(R.layout.map_layout, container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MainActivity.fragmentClassName = this.getClass().getName();
		// The layout is shared with the imprint page; only its map is used here.
		View imprintTable = view.findViewById(R.id.imprint_table);
		if (imprintTable != null)
			imprintTable.setVisibility(View.GONE);
		try {
			// The values are the seller's coordinates as text, e.g. "59.91" and "10.75".
			double latitude = Double.parseDouble(get("selected_latitude_" + activeTab));
			double longitude = Double.parseDouble(get("selected_longitude_" + activeTab));
			configureMap(latitude, longitude);
		} catch (NumberFormatException e) {
			view.findViewById(R.id.map_container).setVisibility(View.GONE);
			message(getResources().getString(R.string.no_location));
		}
	}

	private void configureMap(double latitude, double longitude) {
		// getMap can return null while the map is not ready; the marker and camera are then
		// skipped, but the header is still rebuilt.
		map = ((SupportMapFragment) context.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (map != null) {
			LatLng location = new LatLng(latitude, longitude);
			// Hue 30 on the 0-360 scale, the orange default marker.
			MarkerOptions marker = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.defaultMarker(30));
			// DetailsFragment stores the seller's city next to the coordinates.
			String city = get("selected_city_" + activeTab);
			// An empty city leaves the marker without a title.
			if (!city.isEmpty())
				marker.title(city);
			map.addMarker(marker);

			// Jumps to zoom 15 first, then animates out to zoom 10 over 2000 ms, as the imprint
			// map does.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
			map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

			// Applies the type last chosen, which mapPosition keeps across fragments.
			setMapTypePosition(map, mapPosition);
		}
		// The header was built while the map was still null; rebuilt now, it shows the map type
		// button.
		context.switchHeaderIcons(SellerMapFragment.class.getName());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map goes with the view, so the map type dialog cannot reach a removed map.
		map = null;
		// getActivity() can be null after detach; only IllegalStateException is caught.
		try {
			SupportMapFragment f = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(
					R.id.map);
			if (f != null) {
				// Removed so the map fragment with the id R.id.map does not stay behind once this
				// view is gone.
				getFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch (IllegalStateException e) {
			// removing the map fragment may fail once the state is saved; ignored
		}
	}
}
