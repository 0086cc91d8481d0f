/*
 * Stand-in for the Baidu map SDK's MKMapStatusChangeListener (not served by any registry here):
 * told after the map's centre or zoom changed.
 */
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {
	void onMapStatusChange(MKMapStatus status);
}
