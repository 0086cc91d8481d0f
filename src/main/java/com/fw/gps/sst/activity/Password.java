/*
 * Changes the password of either the logged-in user or the selected device. The save button checks
 * the three fields locally and, once they pass, sends the old and new passwords to the web
 * service. The reply arrives asynchronously in onWebServiceReceive. On success it updates the
 * remembered password and closes the screen.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class Password extends Activity implements WebService.WebServiceListener
{
	private EditText editText_password;
	private EditText editText_newpassword;
	private EditText editText_newpassword2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);

		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);
		editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		findViewById(R.id.button_save).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The checks run in order and only the first failure is shown. Every value is
				// trimmed first, so "  abc  " counts as length 3 and fails the six-character
				// minimum.
				if (editText_password.getText().toString().trim().length() == 0)
				{
					CToast.makeText(Password.this, R.string.old_password_cannot_be_empty,
							3000).show();
				}
				else if (editText_newpassword.getText().toString().trim().length() == 0)
				{
					CToast.makeText(Password.this, R.string.new_password_cannot_be_empty,
							3000).show();
				}
				else if (editText_newpassword.getText().toString().trim().length() < 6)
				{
					CToast.makeText(Password.this, R.string.new_password_length_error, 3000)
							.show();
				}
				else if (!editText_newpassword2.getText().toString().trim().equals(editText_newpassword.getText().toString().trim()))
				{
					CToast.makeText(Password.this, R.string.confirm_password_error, 3000)
							.show();
				}
				else
				{
					// Login type 0 changes the user account password, keyed by the user ID. Any
					// other type changes the selected device's password, keyed by the device ID.
					if (AppData.GetInstance(Password.this).getLoginType() == 0)
					{
						WebService _webService = new WebService(Password.this, 0, true,
								"UpdateUserPass");

						HashMap<String, Object> _mapParams = new HashMap<String, Object>();
						_mapParams.put("UserID",
								AppData.GetInstance(Password.this).getUserId());
						_mapParams.put("OldPass",
								editText_password.getText().toString().trim());
						_mapParams.put("NewPass",
								editText_newpassword.getText().toString().trim());
						// The listener is registered before the request is sent, so the reply
						// reaches onWebServiceReceive.
						_webService.addWebServiceListener(Password.this);
						_webService.SyncGet(_mapParams);
					}
					else
					{
						WebService _webService = new WebService(Password.this, 0, true,
								"UpdateDevicePass");

						HashMap<String, Object> _mapParams = new HashMap<String, Object>();
						_mapParams.put("DeviceID",
								AppData.GetInstance(Password.this).getSelectedDevice());
						_mapParams.put("OldPass",
								editText_password.getText().toString().trim());
						_mapParams.put("NewPass",
								editText_newpassword.getText().toString().trim());
						_webService.addWebServiceListener(Password.this);
						_webService.SyncGet(_mapParams);
					}
				}
			}
		});
	}

	@Override
	public void onWebServiceReceive(String methodName, int reqCode, String result)
	{
		// A failed request (null) has already been reported by WebService.
		if (result == null)
		{
			return;
		}
		// A reply of 1 means success; any other number is reported as a failure and the screen
		// stays open so the user can retry.
		if (Integer.parseInt(result) == 1)
		{
			// The stored password is only replaced when the login is remembered, so a saved login
			// keeps working with the new password.
			if (AppData.GetInstance(Password.this).getLoginRemember())
			{
				AppData.GetInstance(Password.this).setUserPass(
						editText_newpassword.getText().toString().trim());
			}

			CToast.makeText(this, R.string.change_password_success, 3000).show();
			finish();
		}
		else
		{
			CToast.makeText(this, R.string.change_password_fail, 3000).show();
		}
	}
}
