// Stand-in of the AMap search SDK class LatLonPoint for this project: a plain point in degrees (no server, nothing native).
package com.amap.api.services.core;

public final class LatLonPoint {

	private final double latitude;
	private final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
