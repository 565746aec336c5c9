// Stand-in of the AMap SDK class CameraUpdate for this project: a new camera target or zoom, or both (no drawing, nothing native).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	/** Null when the update keeps the current value. */
	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
