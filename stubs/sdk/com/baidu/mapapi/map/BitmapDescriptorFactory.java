// Stand-in for Baidu's map SDK class BitmapDescriptorFactory, for this project: makes BitmapDescriptors.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	// Callers use it in field initialisers, before any Context exists, so only the id is kept.
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
