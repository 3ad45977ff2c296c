// Stand-in for Baidu's map SDK class Marker, for this project: a pin with a position on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private LatLng position;
	final boolean draggable;
	final BitmapDescriptor icon;
	final int zIndex;

	Marker(LatLng position, BitmapDescriptor icon, int zIndex, boolean draggable) {
		this.position = position;
		this.icon = icon;
		this.zIndex = zIndex;
		this.draggable = draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	// A drag moves the marker here before the drag listener is told.
	public void setPosition(LatLng position) {
		this.position = position;
	}
}
