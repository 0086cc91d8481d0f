/*
 * Polls the server every five seconds for the newest warning and posts it as a status-bar
 * notification. onCreate builds a worker thread that only posts an empty message to mhandler and
 * sleeps; onStart starts it, and onDestroy interrupts it and clears notifications. When alarm
 * alerts are enabled, mhandler sends a GetNewWarn request with alarmId as LastID and registers
 * this service as its listener. onWebServiceReceive stores the returned id in alarmId, so the next
 * poll asks only for later warnings.
 */
package com.fw.gps.sst.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.sst.R;
import com.fw.gps.sst.activity.DeviceMessage;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends Service implements WebService.WebServiceListener{
	/**
	 * Id of the last warning received; it starts at 0 and is sent as LastID on every poll.
	 */
	private int alarmId;
	/**
	 * Grows by one per notification and is used as the PendingIntent request code, so each alert
	 * gets its own PendingIntent instead of sharing one.
	 */
	private int alertIndex;
	private Thread getThread = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The thread does no network work itself; it posts message 0 to mhandler every 5000 ms
		// until interrupted, when the InterruptedException from sleep ends the loop.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					do {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					} while (true);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			try {
				// Every start command reaches here; starting an already started thread throws
				// IllegalThreadStateException, which is caught, so only one polling loop runs.
				getThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();	
		if(getThread!=null){
		getThread.interrupt();
		}
		super.onDestroy();
	}
	
	/**
	 * Created in a field initializer on the main thread that constructs the service, so
	 * handleMessage runs on the main looper, not on getThread.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// With alarm alerts off, the tick is skipped but the thread keeps ticking, so
				// polling resumes as soon as the setting is turned back on.
				if (AppData.GetInstance(Alert.this).getAlarmAlert()) {
					WebService _webService = new WebService(Alert.this, 0, false, "GetNewWarn");
					HashMap<String, Object> _map = new HashMap<String, Object>();
					// Login type 0 polls by user id; any other type polls by the selected device.
					if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
						_map.put("ID", AppData.GetInstance(Alert.this).getUserId());
					} else {
						_map.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
					}
					_map.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
					_map.put("LastID", alarmId);
					_map.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
					_map.put("Language", Alert.this.getResources().getConfiguration().locale.getLanguage());
					_webService.addWebServiceListener(Alert.this);
					_webService.SyncGet(_map);
				}
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onWebServiceReceive(String methodName, int methodId, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// Only state 0 posts a notification; any other state leaves alarmId unchanged, so the
			// same LastID is sent on the next tick.
			if (state == 0) {
				alarmId = jsonObject.getInt("id");
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification n = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
				// Tapping removes the notification; vibration and sound are added only when the
				// user's settings allow them.
				n.flags |= Notification.FLAG_AUTO_CANCEL;
				if (AppData.GetInstance(Alert.this).getAlertVibration()) {
					n.defaults |= Notification.DEFAULT_VIBRATE;
				}
				if (AppData.GetInstance(Alert.this).getAlertSound()) {
					n.defaults |= Notification.DEFAULT_SOUND;
				}
				Intent _intent = null;
				String deviceName = "";
				// For login type 0 the intent carries deviceID, and the title is prefixed with the
				// matching name from the cached device list; entries that fail to parse are
				// skipped, and with no match the prefix stays empty. Example: deviceID 12 and an
				// entry {id:12, name:"Car A"} give "Car A" followed by warnTxt.
				if (AppData.GetInstance(Alert.this).getLoginType() == 0) {
					_intent = new Intent();
					_intent.setClass(Alert.this, DeviceMessage.class);
					_intent.putExtra("deviceId", jsonObject.getInt("deviceID"));
					for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
						try {
							JSONObject ditem = Application.GetDeviceListArray().getJSONObject(i);
							if (jsonObject.getInt("deviceID") == ditem.getInt("id")) {
								deviceName = ditem.getString("name");
								break;
							}
						} catch (JSONException e1) {
								e1.printStackTrace();
						}
					}
				} else {
					_intent = new Intent();
					_intent.setClass(Alert.this, DeviceMessage.class);
				}
				alertIndex++;
				PendingIntent pi = PendingIntent.getActivity(Alert.this, alertIndex, _intent, 0);
				n.contentIntent = pi;
				n.setLatestEventInfo(Alert.this, deviceName + jsonObject.getString("warnTxt"), jsonObject.getString("warnTime"), pi);
				// The fixed id 1 makes each new warning replace the previous one, including a
				// voice notification, which uses the same id.
				nm.notify(1, n);
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
	}
	
}
