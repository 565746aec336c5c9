// Stand-in of the AMap SDK class LatLng for this project: a plain latitude/longitude pair in degrees (no drawing, nothing native).
package com.amap.api.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
