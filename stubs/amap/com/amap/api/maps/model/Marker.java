// Stand-in of the AMap SDK class Marker for this project: it only holds what is set on it (no drawing, nothing native).
package com.amap.api.maps.model;

public final class Marker {

	private final String title;
	private LatLng position;
	private String snippet;
	private BitmapDescriptor icon;
	private Object object;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
