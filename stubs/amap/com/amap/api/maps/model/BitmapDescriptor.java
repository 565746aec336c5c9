// Stand-in of the AMap SDK class BitmapDescriptor for this project: only remembers a drawable resource id (no drawing, nothing native).
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** The drawable resource id given to BitmapDescriptorFactory (stand-in accessor). */
	public int getResourceId() {
		return resourceId;
	}
}
