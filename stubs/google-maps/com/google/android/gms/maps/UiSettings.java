/*
 * Stand-in for the Google Maps Android API's UiSettings (not served by any registry here): whether
 * dragging pans the map and whether a my-location button is offered (none is drawn here).
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean scrollGestures = true;
	private boolean myLocationButton = true;

	UiSettings() {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGestures;
	}

	/**
	 * The flag is only stored; the SDK also has isMyLocationButtonEnabled.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}
}
