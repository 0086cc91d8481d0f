/*
 * The next button sends the trimmed IMEI to ValidateIMEI through WebService. The reply arrives in
 * onWebServiceReceive, which either opens Registern and closes this screen or shows why the watch
 * can't be used. The IMEI is kept in a field between the two calls.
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
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

/**
 * First step of signing up: asks the server which account the watch with the entered IMEI
 * belongs to, then hands the IMEI and that account's UserID to Registern.
 */
public class Register extends Activity implements WebService.WebServiceListener, View.OnClickListener {

	private EditText et_IMEI;
	// The IMEI that was sent, so a later edit of the field does not change what is handed on.
	private String IMEI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		et_IMEI = (EditText) findViewById(R.id.et_IMEI);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A null result has already been reported by WebService.
		if (result == null) {
			return;
		}
		// The reply is a bare integer: the UserID of the watch's account, -1 for an unknown watch
		// or -2 for a watch whose account is already registered.
		int userID = Integer.parseInt(result.trim());
		// Any positive number is an account. Zero and every negative number other than -2 fall
		// through to the unsupported-device message.
		if (userID > 0) {
			Intent intent = new Intent(this, Registern.class);
			intent.putExtra("IMEI", IMEI);
			// Passed as an int extra.
			intent.putExtra("UserID", userID);
			startActivity(intent);
			// Registern closes Login when it opens Main, so this screen must not stay behind it.
			finish();
		} else if (userID == -2) {
			CToast.makeText(this, R.string.registered, 3000).show();
		} else {
			CToast.makeText(this, R.string.device_not_support, 3000).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.btn_next:
			// Trimmed, so a field of only spaces counts as empty and sends no request.
			IMEI = et_IMEI.getText().toString().trim();
			if (TextUtils.isEmpty(IMEI)) {
				CToast.makeText(this, R.string.input_IMEI, 3000).show();
				break;
			}
			WebService ws = new WebService(this, 0, (String) getResources().getText(R.string.validating), "ValidateIMEI");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("IMEI", IMEI);
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
			break;
		}
	}
}
