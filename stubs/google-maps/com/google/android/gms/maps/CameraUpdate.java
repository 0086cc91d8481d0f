/*
 * Stand-in for the Google Maps Android API's CameraUpdate (not served by any registry here): a
 * camera move to a point (zoom kept), onto bounds (zoom fitted in Web Mercator) or a zoom step.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	private final LatLng target;
	private final LatLngBounds bounds;
	private final int padding;
	private final float zoomBy;

	CameraUpdate(LatLng target, LatLngBounds bounds, int padding, float zoomBy) {
		this.target = target;
		this.bounds = bounds;
		this.padding = padding;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition from, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target != null ? target : from.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, from.zoom + zoomBy)));
		}
		LatLng sw = bounds.southwest, ne = bounds.northeast;
		double dx = (ne.longitude - sw.longitude) / 360 * 256, dy = (y(sw.latitude) - y(ne.latitude)) * 256;
		double fit = Math.min((width - 2 * padding) / dx, (height - 2 * padding) / dy);
		float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
		return new CameraPosition(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom);
	}

	/** Web Mercator y at zoom 0, 0 (north) to 1 (south). */
	static double y(double latitude) {
		double s = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
