/*
 * Stand-in for the Google Maps Android API's CameraUpdateFactory (not served by any registry here).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, 0, 0);
	}

	/** Fits the bounds in the map view less padding pixels on each side. */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding, 0);
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, null, 0, 1);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, null, 0, -1);
	}
}
