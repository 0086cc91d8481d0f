/*
 * Stand-in for the Baidu map SDK's MyLocationOverlay (not served by any registry here): draws the
 * phone's position from its LocationData as a dot.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public LocationData getMyLocation() {
		return data;
	}

	// No compass sensor is read here.
	public void enableCompass() {
	}

	// A tap handler the app overrides; this stand-in sends no taps to it.
	protected boolean dispatchTap() {
		return false;
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		if (data == null || (data.latitude == 0 && data.longitude == 0)) {
			return;
		}
		// Only a fixed-size dot is drawn. Accuracy and direction from the LocationData are
		// ignored, while the Baidu SDK also draws an accuracy circle around the position.
		Point p = mapView.toPixels(new GeoPoint((int) (data.latitude * 1E6), (int) (data.longitude * 1E6)));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff2a7de1);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
