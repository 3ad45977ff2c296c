// Stand-in for Baidu's map SDK class BaiduMap, for this project: keeps the overlays, map status and listeners; draws nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();
	private OnMarkerDragListener markerDragListener;
	LatLng center;
	float zoom;
	boolean myLocationEnabled;
	MyLocationConfiguration myLocationConfiguration;

	BaiduMap() {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build();
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		overlays.clear();
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) {
			center = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		markerDragListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// For tests: the overlays now on the map, in the order they were added.
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(overlays);
	}

	// For tests: the listener a marker drag is reported to.
	public OnMarkerDragListener getOnMarkerDragListener() {
		return markerDragListener;
	}
}
