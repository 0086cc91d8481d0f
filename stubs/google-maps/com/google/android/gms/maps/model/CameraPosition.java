/*
 * Stand-in for the Google Maps Android API's CameraPosition (not served by any registry here): the
 * point the camera looks at and its zoom.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	/**
	 * A null target is accepted here; the SDK throws.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
