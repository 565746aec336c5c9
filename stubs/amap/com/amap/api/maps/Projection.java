// Stand-in of the AMap SDK class Projection for this project: the visible box is worked out from the camera alone (no drawing, nothing native).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {

	private final LatLng target;
	private final float zoom;

	Projection(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/**
	 * A square of half-size 180 / 2^zoom degrees around the camera target. With no target yet the
	 * box is empty.
	 */
	public VisibleRegion getVisibleRegion() {
		if (target == null) {
			return new VisibleRegion(new LatLngBounds(null, null));
		}
		double half = 180 / Math.pow(2, zoom);
		LatLng southwest = new LatLng(target.latitude - half, target.longitude - half);
		LatLng northeast = new LatLng(target.latitude + half, target.longitude + half);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
