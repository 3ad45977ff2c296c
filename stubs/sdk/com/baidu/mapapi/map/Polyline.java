// Stand-in for Baidu's map SDK class Polyline, for this project: a line through points on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {

	final List<LatLng> points;
	final int width;
	final int color;

	Polyline(List<LatLng> points, int width, int color) {
		this.points = new ArrayList<LatLng>(points);
		this.width = width;
		this.color = color;
	}
}
