// Stand-in of the AMap SDK class LatLngBounds for this project: a latitude/longitude box (no drawing, nothing native).
package com.amap.api.maps.model;

public final class LatLngBounds {

	/** Both null for an empty box. */
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** Edges count as inside; an empty box holds nothing. The box does not wrap at 180°. */
	public boolean contains(LatLng point) {
		if (southwest == null || northeast == null || point == null) {
			return false;
		}
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}
}
