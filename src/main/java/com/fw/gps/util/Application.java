/*
 * Application object for the whole process: it installs the crash handler, starts the map engine
 * manager, and keeps static access to itself, its context and a cached device list. onCreate must
 * run before getInstance, getContext or GetDeviceListArray are useful, since each reads a static
 * that it sets. The device list is kept both in memory and as a JSON string in AppData;
 * GetDeviceListArray loads it lazily and SetDeviceListArray updates both copies.
 */
package com.fw.gps.util;

import android.content.Context;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application {

	/**
	 * Callback for the map engine. Network codes 2 and 3 show a toast and other codes are ignored;
	 * permission code 300 shows a toast and clears m_bKeyRight.
	 */
	public static class MyGeneralListener implements MKGeneralListener {
		
		@Override
		public void onGetNetworkState(int iError) {
			if (iError == 2) {
				CToast.makeText(Application.getInstance().getApplicationContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			}
			else if (iError == 3) {
				CToast.makeText(Application.getInstance().getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				CToast.makeText(Application.getInstance().getApplicationContext(), "可能因为某些原因导致地图key错误，请联系开发人员修正！",
						Toast.LENGTH_LONG).show();
				Application.getInstance().m_bKeyRight  = false;
			}
		}
	}
	private static JSONArray _deviceListArray;
	private static Application mInstance = null;
	private static Context context;
	public boolean m_bKeyRight = true;	
    public BMapManager mBMapManager = null;
    /**
     * Parses the "arr" array of the stored string on first use. If parsing fails, the cache stays
     * null, null is returned, and the next call tries again.
     */
    public static JSONArray GetDeviceListArray(){
		if (_deviceListArray == null) {
			try {
				_deviceListArray = new JSONObject(AppData.GetInstance(mInstance).getDeviceListArray()).getJSONArray("arr");
			} catch (JSONException e) {
					e.printStackTrace();
			}
		}
		return _deviceListArray;
	}
	
	/**
	 * The caller passes the array and its source JSON string as a matching pair; the array feeds
	 * the cache and the string is persisted for the next cold start.
	 */
	public void SetDeviceListArray(JSONArray mDeviceListArray,String json){
		_deviceListArray = mDeviceListArray;
	    AppData.GetInstance(mInstance).setDeviceListArray(json);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because initEngineManager's listener and toasts reach the app through
		// getInstance.
		mInstance = this;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		initEngineManager(this);	
		// getContext returns null until this line has run.
		context = getApplicationContext();
	}
	public static Context getContext() {
		return context;
	}
	/**
	 * Keeps an existing manager but calls init on every call, each time with a new listener; a
	 * false return only shows a toast.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);			
		}
		if (!mBMapManager.init(new MyGeneralListener())) {
          CToast.makeText(Application.getInstance().getApplicationContext(), "BMapManager  初始化错误!",
						Toast.LENGTH_LONG).show();

		}
	}
	public static Application getInstance() {
		return mInstance;
	}
	
}
