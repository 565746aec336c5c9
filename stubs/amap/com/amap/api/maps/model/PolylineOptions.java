// Stand-in of the AMap SDK class PolylineOptions for this project: the points, colour and dash of one line (no drawing, nothing native).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {

	private final List<LatLng> points = new ArrayList<>();
	private int color = 0xFF000000;
	private boolean dottedLine;

	public PolylineOptions add(LatLng... more) {
		Collections.addAll(points, more);
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions setDottedLine(boolean dottedLine) {
		this.dottedLine = dottedLine;
		return this;
	}

	public List<LatLng> getPoints() {
		return Collections.unmodifiableList(points);
	}

	/** ARGB; opaque black unless color() was called. */
	public int getColor() {
		return color;
	}

	public boolean isDottedLine() {
		return dottedLine;
	}
}
