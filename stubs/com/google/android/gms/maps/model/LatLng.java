// Stand-in for Google Play services' maps (com.google.android.gms.maps), which no package registry
// serves: only the members this app calls, with no real map behind them.
package com.google.android.gms.maps.model;

/**
 * A point in degrees.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Kept as given; Google Maps clamps latitude and wraps longitude.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
