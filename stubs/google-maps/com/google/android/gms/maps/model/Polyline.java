/*
 * Stand-in for the Google Maps Android API's Polyline (not served by any registry here): a line on
 * the map, kept with its points, colour and visibility.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		// The width in the options is dropped; the SDK's Polyline keeps it (getWidth).
		color = options.color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
