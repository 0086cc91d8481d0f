/*
 * Stand-in for the Google Maps Android API's BitmapDescriptorFactory (not served by any registry
 * here).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/**
	 * This needs no map initialisation first, unlike the SDK factory.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
