/*
 * Registers a phone number as the login name for the user and IMEI passed in the intent, then
 * loads that user's device list. The callback branches on request id: 0 is the registration reply,
 * any other id is the device list. On a parsed list, the first device becomes the selected device,
 * the user id is saved, Main opens, and both this screen and the login screen are closed.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Registern extends Activity implements WebService.WebServiceListener, View.OnClickListener {

	/**
	 * IMEI and UserID come from the launching intent; UserID is 0 when the extra is missing.
	 */
	private String IMEI;
	private int UserID;
	private EditText et_phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registern);
		
		Intent intent = getIntent();
		this.IMEI = intent.getStringExtra("IMEI");
		this.UserID = intent.getIntExtra("UserID", 0);
		 
		this.findViewById(R.id.btn_next).setOnClickListener(this);
		
		et_phone = (EditText) this.findViewById(R.id.et_phone);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onWebServiceReceive(String method, int id, String result) {
		// Reply "1" means registered, "0" failed, "2" the name exists; any other string is ignored
		// without a message.
		if (id == 0) {
			if (result != null) {
				if (result.equals("1")) {
					this.getDeviceList();
				} else if (result.equals("0")) {
					CToast.makeText(this, R.string.register_fail, 3000).show();
				} else if (result.equals("2")) {
					CToast.makeText(this, R.string.login_name_exists, 3000).show();
				}
			}
		} else if (result != null) {
			// A failed request (null) has already been reported by WebService.
			try {
				JSONObject jsonObject = new JSONObject(result);
				Application app = (Application)getApplication();
				// Stores the "arr" array in the Application, read back below through the static
				// getter.
				app.SetDeviceListArray(jsonObject.getJSONArray("arr"), result);
				
				// The loop breaks at index 0, so only the first device is used; an empty array
				// leaves the selection untouched but Main still opens.
				for(int i=0;i<Application.GetDeviceListArray().length();i++){
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);
					if(i==0){
						AppData.GetInstance(Registern.this).setSelectedDevice(obj.getInt("id"));
						AppData.GetInstance(Registern.this).setSelectedDeviceName(obj.getString("name"));
						AppData.GetInstance(Registern.this).setSelectedDeviceModel(obj.getInt("model"));
						AppData.GetInstance(Registern.this).setSelectedDevicePhone(obj.getString("phone"));
						AppData.GetInstance(Registern.this).setCommand(obj.getString("sendCommand"));
						break;
					}
				}
				
				AppData.GetInstance(Registern.this).setUserId(this.UserID);
				Intent _intent = new Intent();
				_intent.setClass(Registern.this, Main.class);
				startActivity(_intent);
				finish();
				// Also finishes the login activity held in Login.mContext, so it does not stay
				// beneath Main.
				Login.mContext.finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_next: {
			// Input is trimmed, and blank input sends nothing and shows no message.
			String phone = et_phone.getText().toString().trim();
			if (!TextUtils.isEmpty(phone)) {
				WebService ws = new WebService(this, 0, (String)getResources().getText(R.string.registering), "RegisterByPhone");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("LoginName", phone);
				property.put("UserID", this.UserID);
				property.put("IMEI", this.IMEI);
				ws.addWebServiceListener(this);
				ws.SyncGet(property);
			}
		}break;
		}
	}
	
	public void getDeviceList() {
		// Id 1 routes the reply to the device-list branch; page 1 with PageCount 10000 asks for
		// the whole list at once.
		WebService ws = new WebService(this, 1, (String)this.getResources().getText(R.string.loading), "GetDeviceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", this.UserID);
		property.put("PageNo", 1);
		property.put("PageCount", 10000);
		property.put("TypeID", 0);
		property.put("IsAll", true);
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
	}

}
