// Stand-in for Baidu's map SDK class BitmapDescriptor, for this project: names the drawable a marker shows.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resId;
	boolean recycled;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	public void recycle() {
		recycled = true;
	}
}
