// Stand-in of the AMap SDK class MarkerOptions for this project: only the title is kept (no drawing, nothing native).
package com.amap.api.maps.model;

public final class MarkerOptions {

	String title;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	/** Accepted and ignored. */
	public MarkerOptions setFlat(boolean flat) {
		return this;
	}

	/** Accepted and ignored: positions are stored exactly as given, never converted. */
	public MarkerOptions setGps(boolean gps) {
		return this;
	}
}
