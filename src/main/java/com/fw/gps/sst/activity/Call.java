/*
 * Shows the user's name and head image and places a phone call to the selected device's number.
 * Each resume requests GetUserInfo under id 100. The reply sets the name and, when the image URL
 * has changed, downloads the image on a background thread. The bitmap is handed back to the UI
 * thread through refreshHandler. headImg remembers the last URL so an unchanged image is not
 * fetched again.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Call extends Activity implements WebService.WebServiceListener {

	private String headImg;
	private Bitmap pngBM;
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch the
	 * ImageView. pngBM is read here after the download thread has set it.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				ImageView imageView_Person = (ImageView) findViewById(R.id.imageView_Person);
				imageView_Person.setImageBitmap(pngBM);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);
		
		findViewById(R.id.button_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String phone = AppData.GetInstance(Call.this).getSelectedDevicePhone();
				// Without a stored phone number the user is asked to set one instead of dialling.
				if(TextUtils.isEmpty(phone)){
					CToast.makeText(Call.this, R.string.set_phone, 3000).show();
				}else{
					// ACTION_CALL dials at once rather than opening the dialer, which requires the
					// CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + AppData.GetInstance(Call.this).getSelectedDevicePhone()));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the name and image refresh after returning from other screens.
		getUser_2();
	}

	/**
	 * 获取用户信息
	 */
	public void getUser_2() {
		WebService ws = new WebService(this, 100, false, "GetUserInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {
			jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				if (id == 100) {
					TextView textView_PersonName = (TextView) findViewById(R.id.textView_PersonName);
					textView_PersonName.setText(jsonObject.getString("name"));
					if (jsonObject.getString("headImg").length() > 0) {
						// headImg is replaced before the thread starts, so a second reply with the
						// same URL will not start another download.
						if ((headImg == null) || (!headImg.equals(jsonObject.getString("headImg")))) {
							headImg = jsonObject.getString("headImg");
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										URL picUrl = new URL(headImg);
										InputStream in = picUrl.openStream();
										// The stream is closed even if decoding throws; any
										// exception skips the UI update.
										try {
											pngBM = BitmapFactory.decodeStream(in);
										} finally {
											in.close();
										}
										refreshHandler.sendEmptyMessage(0);
									} catch (Exception e) {
										// Forgotten, so that the next resume tries again.
										headImg = null;
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
