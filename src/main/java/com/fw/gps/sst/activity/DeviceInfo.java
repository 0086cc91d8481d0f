/*
 * Looks up the selected device by id in the application's cached device list, once, in onCreate.
 * It fills the text views from the first entry whose id matches. The phone number comes from
 * AppData rather than from the entry, and statusText turns the entry's status into a label.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the selected device's entry in the cached device list: name, model and status, with the
 * selected device's phone as Setting last stored it.
 */
public class DeviceInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The list is null when nothing has been stored yet; the fields then stay empty.
		JSONArray arr = Application.GetDeviceListArray();
		int selected = AppData.GetInstance(this).getSelectedDevice();
		try {
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				// Stops at the first match; when nothing matches, every field keeps its layout
				// text.
				if (obj.getInt("id") == selected) {
					((TextView) findViewById(R.id.textView_devicename)).setText(obj.getString("name"));
					((TextView) findViewById(R.id.textView_devicemodel)).setText(obj.getString("model"));
					((TextView) findViewById(R.id.textView_devicephone)).setText(AppData.GetInstance(this).getSelectedDevicePhone());
					((TextView) findViewById(R.id.textView_deviceinfo_1)).setText(statusText(obj.getString("status")));
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A status is a code or "code-text", as in DeviceList: the code's label, then the text.
	 */
	private String statusText(String status) {
		// For example, "1-abc" gives the movement label followed by " abc", while "7" lies outside
		// the five labels and gives "". Only the text between the first and second dash is kept.
		String[] sl = status.split("-");
		String text = sl.length > 1 ? sl[1] : "";
		// The status code is the index here: 0 not enabled, 1 movement, 2 stationary, 3 offline, 4
		// arrears.
		int[] labels = { R.string.notenabled, R.string.movement, R.string.stationary, R.string.offline, R.string.arrears };
		int code = Integer.parseInt(sl[0]);
		return code >= 0 && code < labels.length ? getString(labels[code]) + " " + text : text;
	}
}
