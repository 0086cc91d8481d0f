/*
 * Stand-in for the Baidu map SDK (not served by any registry here): the engine's listener for
 * network and key-permission states.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
