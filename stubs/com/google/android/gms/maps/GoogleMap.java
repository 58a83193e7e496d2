// Stand-in for Google Play services' maps (com.google.android.gms.maps), which no package registry
// serves: only the members this app calls, with no real map behind them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what it is told (markers, camera, map type) and has its SupportMapFragment show it as
 * text. Camera moves take effect at once; an animation's callback is told it finished.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final SupportMapFragment fragment;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private int mapType = MAP_TYPE_NORMAL;
	private CameraUpdate camera = new CameraUpdate(null, 2);

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
		fragment.refresh();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		fragment.refresh();
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraUpdate(update.target != null ? update.target : camera.target,
				Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
		fragment.refresh();
	}

	/**
	 * Moves at once and calls onFinish before returning, unlike Google Maps, which animates and
	 * calls it when the animation ends.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}

	/**
	 * What the map was told, one fact a line.
	 */
	String describe() {
		StringBuilder text = new StringBuilder("Map (stand-in)\n");
		text.append("Map type: ").append(typeName(mapType)).append('\n');
		text.append("Zoom: ").append(camera.zoom).append('\n');
		if (camera.target != null)
			text.append("Camera at: ").append(camera.target.latitude).append(", ").append(camera.target.longitude).append('\n');
		for (MarkerOptions marker : markers) {
			text.append("Marker: ").append(marker.getTitle() != null ? marker.getTitle() : "(no title)");
			if (marker.getPosition() != null)
				text.append(" at ").append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude);
			text.append('\n');
		}
		return text.toString();
	}

	private static String typeName(int type) {
		switch (type) {
		case MAP_TYPE_NONE:
			return "none";
		case MAP_TYPE_NORMAL:
			return "normal";
		case MAP_TYPE_SATELLITE:
			return "satellite";
		case MAP_TYPE_TERRAIN:
			return "terrain";
		case MAP_TYPE_HYBRID:
			return "hybrid";
		default:
			return String.valueOf(type);
		}
	}
}
