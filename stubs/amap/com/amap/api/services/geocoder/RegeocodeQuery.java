// Stand-in of the AMap search SDK class RegeocodeQuery for this project (no server, nothing native).
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint point;

	/** The radius (metres) and coordinate type are accepted and ignored. */
	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
