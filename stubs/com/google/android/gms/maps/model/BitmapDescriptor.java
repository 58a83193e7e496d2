// Stand-in for Google Play services' maps (com.google.android.gms.maps), which no package registry
// serves: only the members this app calls, with no real map behind them.
package com.google.android.gms.maps.model;

/**
 * A marker picture; here only the hue of a default marker.
 */
public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
