/*
 * Lets the user submit a new login name and reports the outcome. The save button rejects blank
 * input, otherwise sends an "UpdateLoginName" request carrying the user ID and the trimmed name,
 * with this activity registered as the listener. The reply arrives in onWebServiceReceive as a
 * bare integer status: 1 stores the name locally (only when login remembering is on), shows
 * success and closes the screen, 2 shows one failure message, and any other value shows the
 * generic failure message.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class UserName extends Activity implements WebService.WebServiceListener{

	private EditText editText_username;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.username);
		
		editText_username = (EditText) findViewById(R.id.editText_username);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 判断用户名为空
				if(editText_username.getText().toString()
						.trim().length()==0){
					// Whitespace-only input such as "   " trims to length 0, so no request is
					// sent.
					CToast.makeText(UserName.this, R.string.username_cannot_be_null,
							3000).show();
				}else{
					WebService ws = new WebService(
							UserName.this, 0, true,
							"UpdateLoginName");
					
					HashMap<String, Object> property = new HashMap<String, Object>();
					property.put("UserID", AppData.GetInstance(UserName.this).getUserId());
					
					// The same trim is applied again when the name is stored locally, so "  bob "
					// is sent and saved as "bob".
					property.put("LoginName", editText_username.getText()
							.toString().trim());			
					
					ws.addWebServiceListener(UserName.this);
					ws.SyncGet(property);
				}				
			}
		});
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		// The whole reply body must be an integer string; any other text makes parseInt throw a
		// NumberFormatException.
		int state = Integer.parseInt(result);
		if (state == 1) {

			// The name is read again from the field when the reply arrives, not captured when the
			// request was sent.
			if(AppData.GetInstance(UserName.this).getLoginRemember()){
				AppData.GetInstance(UserName.this).setUserName(editText_username.getText().toString()
						.trim());
			}
			
			CToast.makeText(UserName.this, R.string.change_username_success, 3000).show();
			finish();
		}else if(state == 2){
			CToast.makeText(UserName.this, R.string.change_username_fail2, 3000).show();
		}else{
			CToast.makeText(UserName.this, R.string.change_username_fail, 3000).show();
		}
	}
}
