/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry here): a fix in
 * degrees with its accuracy radius in metres and direction of travel in degrees.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

	private final double latitude, longitude;
	private final float radius, direction;

	BDLocation(Location fix) {
		latitude = fix.getLatitude();
		longitude = fix.getLongitude();
		radius = fix.getAccuracy();
		direction = fix.getBearing();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	/** The direction, under the SDK's own spelling. */
	public float getDerect() {
		return direction;
	}
}
