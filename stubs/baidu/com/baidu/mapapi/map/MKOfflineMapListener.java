/*
 * Stand-in for the Baidu map SDK's MKOfflineMapListener (not served by any registry here): type 0
 * is a download update (state = city id), type 6 new packages imported (state = their count).
 */
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
