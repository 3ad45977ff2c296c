// Stand-in for Baidu's map SDK class UiSettings, for this project: the map's gesture and compass switches.
package com.baidu.mapapi.map;

public class UiSettings {

	boolean compassEnabled;
	boolean rotateGesturesEnabled;
	boolean zoomGesturesEnabled;
	boolean scrollGesturesEnabled;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}
}
