// Stand-in for Google Play services' maps (com.google.android.gms.maps), which no package registry
// serves: only the members this app calls, with no real map behind them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: a new target, a new zoom, or both.
 */
public final class CameraUpdate {

	/**
	 * Null keeps the target.
	 */
	final LatLng target;
	
	/**
	 * NaN keeps the zoom.
	 */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
