// Stand-in for Baidu's map SDK class LatLng, for this project: a point given by latitude and longitude.
package com.baidu.mapapi.model;

public class LatLng {

	private final double latitude;
	private final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// Callers strip the spaces and cut the values out between "latitude:" and ",longitude".
	@Override
	public String toString() {
		return "latitude: " + latitude + ", longitude: " + longitude;
	}
}
