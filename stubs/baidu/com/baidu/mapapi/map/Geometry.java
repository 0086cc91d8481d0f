/*
 * Stand-in for the Baidu map SDK's Geometry (not served by any registry here): a polyline's points.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {

	GeoPoint[] points = new GeoPoint[0];

	public void setPolyLine(GeoPoint[] points) {
		this.points = points.clone();
	}

	public GeoPoint[] getPoints() {
		return points.clone();
	}
}
