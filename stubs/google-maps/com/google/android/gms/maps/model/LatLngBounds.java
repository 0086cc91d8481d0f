/*
 * Stand-in for the Google Maps Android API's LatLngBounds (not served by any registry here): the
 * smallest latitude/longitude box holding the points given to its Builder.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public static final class Builder {
		private double south = Double.NaN, west, north, east;

		public Builder include(LatLng p) {
			if (Double.isNaN(south)) {
				south = north = p.latitude;
				west = east = p.longitude;
			} else {
				south = Math.min(south, p.latitude);
				north = Math.max(north, p.latitude);
				// Plain min/max; the SDK may cross the 180th meridian when that gives a narrower
				// box.
				west = Math.min(west, p.longitude);
				east = Math.max(east, p.longitude);
			}
			return this;
		}

		/** Throws IllegalStateException when no point was included. */
		public LatLngBounds build() {
			if (Double.isNaN(south)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
