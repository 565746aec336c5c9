// Stand-in of the AMap SDK class BitmapDescriptorFactory for this project: nothing is loaded or decoded (no drawing, nothing native).
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
