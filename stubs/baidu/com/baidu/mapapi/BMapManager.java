/*
 * Stand-in for the Baidu map SDK's engine manager (not served by any registry here). There is no
 * engine or map key to check here: init reports success once it has a context and a listener.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private Context context;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(MKGeneralListener listener) {
		return context != null && listener != null;
	}
}
