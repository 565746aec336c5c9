// Stand-in of the AMap SDK class CameraPosition for this project: where the camera looks and how far in (no drawing, nothing native).
package com.amap.api.maps.model;

public final class CameraPosition {

	/** Null until a target has been set. */
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
