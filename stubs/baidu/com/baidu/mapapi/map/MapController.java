/*
 * Stand-in for the Baidu map SDK's MapController (not served by any registry here): moves its
 * MapView's centre and zoom.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(float zoom) {
		mapView.moveTo(mapView.getMapCenter(), zoom);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	/** Moves once the caller's turn on the main looper is over, as the SDK's animation ends later. */
	public void animateTo(final GeoPoint point) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				setCenter(point);
			}
		});
	}

	// Map items take no taps here.
	public void enableClick(boolean enable) {
	}
}
