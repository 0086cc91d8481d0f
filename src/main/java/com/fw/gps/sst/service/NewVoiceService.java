/*
 * Polls the server every five seconds for new voice messages and notifies the user when one
 * arrives from a device they are not viewing. A worker thread only posts empty messages to
 * mhandler, which sends GetVoiceNewAlter with voiceId as LastID. onWebServiceReceive records the
 * last VoiceId and sender, then decides whether to mark the chat button, call sendNotify, or both.
 * The first successful response only sets the baseline, so voices that existed before the service
 * started raise no alert.
 */
package com.fw.gps.sst.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.sst.R;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.sst.activity.VoiceComm;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewVoiceService extends Service implements WebService.WebServiceListener{
	/**
	 * VoiceId of the last element of the latest response; it is sent as LastID and mirrored into
	 * AppData.
	 */
	private int voiceId;
	private Thread getThread = null;
	/**
	 * Stays true until the first state-0 response has been handled.
	 */
	private boolean firstLoad = true;
	/**
	 * DeviceId of the last voice in the latest response; sendNotify reads it for the intent and
	 * the title.
	 */
	int fromDeviceID;
	private int alertIndex;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("NewVoiceService");
		// Same five-second tick as the alarm poller; interrupting the thread during sleep ends the
		// loop.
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
			// A repeated start command makes start throw IllegalThreadStateException, which is
			// caught, leaving the first loop running.
			getThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// cancelAll clears every notification this app posted, not only the voice ones.
		nm.cancelAll();	
		if(getThread!=null){
		getThread.interrupt();
		}
		super.onDestroy();
	}
	
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// Unlike the alarm poller, this request is sent on every tick regardless of user
				// settings.
				WebService _webService = new WebService(NewVoiceService.this, 0, false, "GetVoiceNewAlter");
				HashMap<String, Object> _map = new HashMap<String, Object>();
				if (AppData.GetInstance(NewVoiceService.this).getLoginType() == 0) {
					_map.put("ID", AppData.GetInstance(NewVoiceService.this).getUserId());
				} else {
					_map.put("ID", AppData.GetInstance(NewVoiceService.this).getSelectedDevice());
				}
				_map.put("TypeID", AppData.GetInstance(NewVoiceService.this).getLoginType());
				_map.put("LastID", voiceId);
				_map.put("TimeZones", AppData.GetInstance(NewVoiceService.this).getTimeZone());
				_map.put("Language", NewVoiceService.this.getResources().getConfiguration().locale.getLanguage());
				_webService.addWebServiceListener(NewVoiceService.this);
				_webService.SyncGet(_map);
			} catch (Exception e) {
					e.printStackTrace();
			}
		}
	};
	/**
	 * Builds a notification that always vibrates and plays the default sound, titled with the
	 * sender's name and showing the voice string as its text.
	 */
	private void sendNotify(){
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon, getResources().getString(R.string.app_name), System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.defaults |= Notification.DEFAULT_VIBRATE;
		n.defaults |= Notification.DEFAULT_SOUND;
		Intent _intent = new Intent();
		String deviceName = "";
		// For login type 0 the sender's name is looked up in the cached device list by
		// fromDeviceID and added as deviceName; unmatched or unparseable entries leave the title
		// empty.
		if (AppData.GetInstance(NewVoiceService.this).getLoginType() == 0) {							
			_intent.setClass(NewVoiceService.this, VoiceComm.class);
			_intent.putExtra("deviceId", fromDeviceID);
			for(int i=0;i<Application.GetDeviceListArray().length();i++){
				try {
					JSONObject ditem = Application.GetDeviceListArray().getJSONObject(i);
					if(fromDeviceID == ditem.getInt("id")){
						deviceName = ditem.getString("name");
						_intent.putExtra("deviceName", deviceName);
						break;
					}
				} catch (JSONException e1) {
						e1.printStackTrace();
				}
			}
		}else{
			_intent = new Intent();
			_intent.setClass(NewVoiceService.this, Main.class);
		}
		_intent.putExtra("FromVoice", "Y");
		// Main is the final target for both login types, and it receives whatever extras were set
		// above plus FromVoice=Y.
		_intent.setClass(NewVoiceService.this, Main.class);
		// Request code 0 matches the earlier notification's PendingIntent, so its extras are
		// replaced with this message's device.
		PendingIntent pi = PendingIntent.getActivity(NewVoiceService.this, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.contentIntent = pi;
		n.setLatestEventInfo(NewVoiceService.this, deviceName, Application.getContext().getResources().getString(R.string.voice), pi);
		// Id 1 is shared with the alarm notification, so whichever arrives later replaces the
		// other.
		nm.notify(1, n);
	}
	
	@Override
	public void onWebServiceReceive(String methodName, int methodId, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray voiceArray = jsonObject.getJSONArray("arr");
				// Only the last array element sets voiceId, but every element overwrites
				// fromDeviceID, so both end up describing the last element. Example: arr
				// [{VoiceId:7,DeviceId:3},{VoiceId:9,DeviceId:5}] leaves voiceId 9 and
				// fromDeviceID 5. An empty arr leaves both at their earlier values.
				for (int j = 0; j < voiceArray.length(); j++) {
					JSONObject item = voiceArray.getJSONObject(j);
					if (j == voiceArray.length() - 1) {
						voiceId = item.getInt("VoiceId");
						AppData.GetInstance(NewVoiceService.this).setUserNewVoiceId(String.valueOf(voiceId));
					}
					fromDeviceID = item.getInt("DeviceId");
				}
				// A voice from any device other than the selected one always notifies. For the
				// selected device, when the voice screen is not showing, the chat button icon
				// switches to main_chat_normalx, and a notification follows only if Main is not
				// showing either.
				if (!firstLoad) {
					Drawable d;
					if(fromDeviceID != AppData.GetInstance(NewVoiceService.this).getSelectedDevice()){
						sendNotify();
					}else{
							if (!AppData.GetInstance(NewVoiceService.this).getVoiceShow()) {
								d = getResources().getDrawable(R.drawable.main_chat_normalx);
								Main.rbtn_chat.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
								if(!AppData.GetInstance(NewVoiceService.this).getMainShow()){
									sendNotify();
								}
							}else{
								if(!AppData.GetInstance(NewVoiceService.this).getVoiceShow() && !AppData.GetInstance(NewVoiceService.this).getMainShow()){
									sendNotify();
								}
							}
					}
				}else{
					// The first response only fixes the baseline voiceId, with no icon change and
					// no notification.
					firstLoad = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
