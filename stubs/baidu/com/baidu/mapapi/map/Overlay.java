/*
 * Stand-in for the Baidu map SDK's Overlay (not served by any registry here): something the MapView
 * draws over the map.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {
	abstract void draw(Canvas canvas, MapView mapView);
}
