/*
 * Collects an IMEI and a device name and sends them, with the current user's ID, as an AddDevice
 * web request. The request goes out only when both trimmed fields are non-empty. The screen closes
 * with RESULT_OK when the server answers "1". Any other non-null answer shows a failure toast, and
 * a null answer does nothing.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class AddDevice extends Activity implements WebService.WebServiceListener, View.OnClickListener {

	private EditText et_IMEI;
	private EditText et_nick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adddevice);
		findViewById(R.id.btn_add).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		et_IMEI = (EditText) findViewById(R.id.et_IMEI);
		et_nick = (EditText) findViewById(R.id.et_nick);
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
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Request id 0 is the only one this screen sends, so replies under other ids are ignored.
		if(id == 0){
			if(result != null){
				if(result.equals("1")){
					// Reports success to whichever activity started this one for a result, then
					// closes the screen.
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					CToast.makeText(this, R.string.add_failure, 3000).show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				AddDevice.this.finish();
				break;
			case R.id.btn_add:
				String IMEI = et_IMEI.getText().toString().trim();
				// An empty IMEI or nickname silently skips the request; no message is shown.
				if(!TextUtils.isEmpty(IMEI)){
					String nick = et_nick.getText().toString().trim();
					if(!TextUtils.isEmpty(nick)){
						WebService ws = new WebService(AddDevice.this, 0, true, "AddDevice");
						HashMap<String, Object> property = new HashMap<String, Object>();
						// The user ID comes from the shared AppData instance, so a user must
						// already be stored there.
						property.put("UserID", AppData.GetInstance(AddDevice.this).getUserId());
						property.put("IMEI", IMEI);
						property.put("DeviceName", nick);
						ws.addWebServiceListener(AddDevice.this);
						ws.SyncGet(property);
					}
				}
				break;
			default:
				break;
		}
	}
}
