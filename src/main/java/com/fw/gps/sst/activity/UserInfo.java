/*
 * Shows and edits the signed-in user's profile: name, birth date, gender, height, weight, pace,
 * signature and avatar. Each editable row opens a CPopupWindow. Confirming sends one WebService
 * call with request id 100, and each reply arrives in onWebServiceReceive, which then reloads the
 * profile with id 1 so the rows are redrawn from the server's values. The avatar path chains three
 * activity results: camera or gallery, then a square crop, then a PNG sent as a hex string with id
 * 101. The fields birthDay, calendar, sex and signature keep the last loaded values so the edit
 * dialogs can start from them.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CToast;
import com.fw.gps.util.DatePicker;
import com.fw.gps.util.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends Activity implements WebService.WebServiceListener{

	/**
	 * One pattern serves both the DateOfBirth value sent to the server and the birthday text on
	 * screen, for example 1990-01-01, so parsing and formatting stay symmetric.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set either from the loaded profile or from the date picker on confirm.
	 */
	private Date birthDay;
	/**
	 * Gives the DatePicker its starting date; on confirm it is replaced by a clone of the picker's
	 * calendar, so later changes inside the picker do not alter it.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Gender index from the last load, used as the spinner's initial position: 0 is the woman
	 * entry and 1 the man entry, matching the display rule where 1 shows man and any other value
	 * shows woman. It stays 0 until a profile with a gender has loaded.
	 */
	private int sex;
	/**
	 * Last loaded description; the signature dialog prefills from this field rather than from the
	 * TextView.
	 */
	private String signature;
	// 用来标识请求照相功能的activity
	private static final int requestCode_take_picture = 1;
	// 用来标识请求gallery的activity
	private static final int requestCode_select_picture = 2;
	// 裁剪后的图片
	private static final int requestCode_zoom_picture = 3;
	// 存储拍照后的图片
	private Uri photo_temp_uri;
	/**
	 * Written by the avatar download thread and read on the main thread by refreshHandler once
	 * message 0 arrives.
	 */
	private Bitmap pngBM;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window refuses it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		// Opened from registration (any non-empty fromReg extra): back is hidden, and next opens
		// Main and finishes this screen, so pressing back from Main does not return here.
		if(!TextUtils.isEmpty(getIntent().getStringExtra("fromReg"))){
			findViewById(R.id.button_back).setVisibility(View.GONE);
			Button btn_next = (Button) findViewById(R.id.btn_next);
			btn_next.setVisibility(View.VISIBLE);
			btn_next.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UserInfo.this,Main.class);
					startActivity(intent);
					finish();
				}
			});
		}
		// The back listener is attached even when the button was hidden above; it simply never
		// fires in that case.
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		//头像
		findViewById(R.id.relativeLayout_Person).setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				//弹出对话框
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);		
				LayoutInflater inflater = LayoutInflater.from(UserInfo.this);
				// The popup's body offers two sources; each button dismisses the popup first and
				// then starts an activity whose result comes back through onActivityResult.
				View diagView = inflater.inflate(R.layout.profile_picture_from,null);
				Button from_take_picture = (Button) diagView.findViewById(R.id.profile_picture_from_take_picture);
				Button from_select_picture = (Button) diagView.findViewById(R.id.profile_picture_from_select_picture);
				
				//拍照
				from_take_picture.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {						
						dialog.dismiss();
						Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The photo goes under the KaDiLu/take folder on external storage, named
						// from the current time to the second (14 digits plus .jpg), so two shots
						// in the same second would share one file.
						String strImgPath = Environment.getExternalStorageDirectory().toString() + "/KaDiLu/take/";
						String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";// 照片命名
						File out = new File(strImgPath);
						if (!out.exists()) {
							out.mkdirs();// 没有这个文件夹，就建立一个
						}
						File file = new File(strImgPath, fileName);// 照片路径
						strImgPath += fileName;
						// Kept in a field because the camera writes to this file given in
						// EXTRA_OUTPUT, and onActivityResult reads the URI from here instead of
						// from the returned Intent.
						photo_temp_uri = Uri.fromFile(file);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photo_temp_uri);
						openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
						startActivityForResult(openCameraIntent, requestCode_take_picture);
					}
				});
				
				//本地图册
				from_select_picture.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// The gallery picker returns the chosen image's URI in the result Intent's
						// data, read in onActivityResult.
						Intent intent = new Intent();	
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, requestCode_select_picture);
					}
				});
				
				//弹出对话框
				dialog.setTitle(R.string.personImg);
				dialog.addView(diagView);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View arg0) {							
						dialog.dismiss();
					}
				});
				
				// Every dialog on this screen is anchored at the bottom centre of the root view
				// R.id.main.
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		
		//用户昵称
		findViewById(R.id.relativeLayout_customername).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final EditText input = new EditText(UserInfo.this);
				input.setHint(getResources().getString(R.string.customername));
				input.setFocusable(true);			
				// Prefills with the name shown on screen, so confirming without edits resends the
				// same value.
				input.setText(((TextView)findViewById(R.id.textView_customername)).getText().toString());
				input.setBackgroundColor(Color.rgb(97, 183, 255));
				input.setTextColor(Color.WHITE);
				input.setHintTextColor(Color.rgb(255, 255, 255));
				input.setMaxLines(1);
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				dialog.addView(input);
				dialog.setTitle(R.string.customername);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// An empty name only shows a toast and leaves the dialog open; no request
						// is sent.
						if(input.getText().toString().length() == 0){
							CToast.makeText(UserInfo.this, R.string.customer_name_can_not_be_null, 3000).show();
						}else{
							// UpdateUserInfo changes one field per call, chosen by TypeID: 0 name,
							// 1 gender, 2 birth date, 3 height, 4 description. The other fields
							// are sent as empty strings or 0.
							WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateUserInfo");	
							HashMap<String,Object> property = new HashMap<String,Object>();
							property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
							property.put("UserName",input.getText().toString());
							property.put("Gender",0);
							property.put("DateOfBirth","");
							property.put("Height","");
							property.put("Description","");
							property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
							property.put("TypeID",0);
							ws.addWebServiceListener(UserInfo.this);
							// The reply comes back with id 100, which makes onWebServiceReceive
							// reload the profile.
							ws.SyncGet(property);				
							dialog.dismiss();
						}
					}
				});		
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//出生日期
		findViewById(R.id.relativeLayout_birthDay).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				// Starts at the stored calendar, which is the loaded birthday or 1990-01-01 when
				// the server had none.
				final DatePicker dp = new DatePicker(UserInfo.this,calendar);
				final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);			
				lp.gravity = Gravity.CENTER_HORIZONTAL;
				dp.setLayoutParams(lp);
				dialog.addView(dp);
				dialog.setTitle(R.string.birthDay);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener(){
					@Override
					public void onClick(View v) {	
						dialog.dismiss();									
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener(){
					@Override
					public void onClick(View v) {	
						// The picker's calendar is copied before use, so the stored date stays
						// independent of the picker's own object.
						calendar = (Calendar) dp.getCalendar().clone();
						birthDay = calendar.getTime();
						//上传数据
						((TextView)findViewById(R.id.textView_birthDay)).setText(sdfdate.format(birthDay));
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateUserInfo");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("UserName","");
						property.put("Gender",0);
						property.put("DateOfBirth",sdfdate.format(birthDay));
						property.put("Height","");
						property.put("Description","");
						property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
						property.put("TypeID",2);
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);
						dialog.dismiss();									
					}
				});
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//性别
		findViewById(R.id.relativeLayout_sex).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				//性别
				String[] items = new String[]{
					getResources().getString(R.string.woman),
					getResources().getString(R.string.man)
				};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>( UserInfo.this,R.layout.spinner_item,items);			
				final Spinner spinner1 = new Spinner(UserInfo.this);
				spinner1.setAdapter(adapter);
				// Reopens on the gender from the last load; before any load this is position 0.
				spinner1.setSelection(sex);
				spinner1.setBackgroundColor(Color.rgb(97, 183, 255));
				dialog.addView(spinner1);
				dialog.setTitle(R.string.sex);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						//上传数据
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateUserInfo");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("UserName","");
						// The spinner position is sent as the gender: 0 for the woman entry, 1 for
						// the man entry.
						property.put("Gender",spinner1.getSelectedItemPosition());
						property.put("DateOfBirth","");
						property.put("Height","");
						property.put("Description","");
						property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
						property.put("TypeID",1);
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);	
						dialog.dismiss();
					}
				});
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//身高
		findViewById(R.id.relativeLayout_height).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				final EditText input = new EditText(UserInfo.this);
				input.setHint(getResources().getString(R.string.height));
				input.setFocusable(true);			
				input.setText(((TextView)findViewById(R.id.textView_height)).getText().toString());
				input.setBackgroundColor(Color.rgb(97, 183, 255));
				input.setTextColor(Color.WHITE);
				input.setMaxLines(1);
				// Numeric keyboard only; unlike the name dialog, confirm sends whatever text is
				// present, including an empty string.
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHintTextColor(Color.rgb(255, 255, 255));
				dialog.addView(input);
				dialog.setTitle(R.string.height);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						//上传数据
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateUserInfo");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("UserName","");
						property.put("Gender",0);
						property.put("DateOfBirth","");
						property.put("Height",input.getText().toString());
						property.put("Description","");
						property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
						property.put("TypeID",3);
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);
						dialog.dismiss();
					}
				});		
				
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//体重
		findViewById(R.id.relativeLayout_weight).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				final EditText input = new EditText(UserInfo.this);
				input.setHint(getResources().getString(R.string.weight));
				input.setFocusable(true);			
				input.setText(((TextView)findViewById(R.id.textView_weight)).getText().toString());
				input.setBackgroundColor(Color.rgb(97, 183, 255));
				input.setTextColor(Color.WHITE);
				input.setMaxLines(1);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHintTextColor(Color.rgb(255, 255, 255));
				dialog.addView(input);
				dialog.setTitle(R.string.weight);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						//上传数据
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateWeight");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("Tizhong",input.getText().toString());
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);
						dialog.dismiss();
					}
				});		
				
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		//步距
		findViewById(R.id.relativeLayout_pace).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				final EditText input = new EditText(UserInfo.this);
				input.setHint(getResources().getString(R.string.pace));
				input.setFocusable(true);			
				input.setText(((TextView)findViewById(R.id.textView_pace)).getText().toString());
				input.setBackgroundColor(Color.rgb(97, 183, 255));
				input.setTextColor(Color.WHITE);
				input.setMaxLines(1);
				input.setHintTextColor(Color.rgb(255, 255, 255));
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				dialog.addView(input);
				dialog.setTitle(R.string.pace);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						//上传数据
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateStep");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("Buju",input.getText().toString());
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);
						dialog.dismiss();
					}
				});		
				
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				
			}
		});
		//签名
		findViewById(R.id.relativeLayout_signature).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				final CPopupWindow dialog = new CPopupWindow(UserInfo.this);
				final EditText input = new EditText(UserInfo.this);
				input.setHint(R.string.signature);
				input.setFocusable(true);			
				// Prefilled from the signature field set at load time, not from the displayed
				// TextView.
				input.setText(signature);
				input.setTextColor(Color.WHITE);
				input.setHintTextColor(Color.rgb(255, 255, 255));
				input.setBackgroundColor(Color.rgb(97, 183, 255));
				dialog.addView(input);
				dialog.setTitle(R.string.signature);
				dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
					@Override
					public void onClick(View arg0) {	
						//上传数据
						WebService ws = new WebService(UserInfo.this, 100,(String) getResources().getText(R.string.loading), "UpdateUserInfo");	
						HashMap<String,Object> property = new HashMap<String,Object>();
						property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
						property.put("UserName","");
						property.put("Gender",0);
						property.put("DateOfBirth","");
						property.put("Height","");
						property.put("Description",input.getText().toString());
						property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
						property.put("TypeID",4);
						ws.addWebServiceListener(UserInfo.this);
						ws.SyncGet(property);
						dialog.dismiss();
					}
				});		
				dialog.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		// First load shows the loading dialog; reloads after edits pass false.
		getUser(true);
	}
	
	/**
	 * Requests the full profile with id 1; showDialog is passed on to WebService, true for the
	 * first load and false for the silent reload after an edit.
	 */
	private void getUser(boolean showDialog){
		WebService ws = new WebService(UserInfo.this, 1,showDialog, "GetUserInfo");	
		HashMap<String,Object> property = new HashMap<String,Object>();
		property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
		property.put("TimeZones",AppData.GetInstance(UserInfo.this).getTimeZone());
		ws.addWebServiceListener(UserInfo.this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method,int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {			
			// Id 1 is the profile load; state 0 means success, and any other value only shows a
			// toast and leaves the screen unchanged.
			if(id == 1){
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if(state == 0){			
					((TextView)findViewById(R.id.textView_customername)).setText(jsonObject.getString("name"));
					//生日						
					((TextView)findViewById(R.id.textView_birthDay)).setText(jsonObject.getString("dateOfBirth"));
					// An empty date leaves the label empty but still sets calendar to 1990-01-01,
					// so the picker opens there. A parse failure leaves birthDay and calendar as
					// they were.
					if(jsonObject.getString("dateOfBirth").length() > 0){
						try {
							birthDay = sdfdate.parse(jsonObject.getString("dateOfBirth"));
							calendar.setTime(birthDay);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}else{
						try {
							birthDay = sdfdate.parse("1990-01-01");//默认初始日期
							calendar.setTime(birthDay);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					//性别
					if(jsonObject.getString("gender").length() > 0){
						sex = Integer.parseInt(jsonObject.getString("gender"));
						if(sex == 1){
							((TextView)findViewById(R.id.textView_sex)).setText(R.string.man);
						}else{
							((TextView)findViewById(R.id.textView_sex)).setText(R.string.woman);
						}
					}
					//身高
					((TextView)findViewById(R.id.textView_height)).setText(jsonObject.getString("height"));
					//体重
					((TextView)findViewById(R.id.textView_weight)).setText(jsonObject.getString("tizhong"));
					//步距
					((TextView)findViewById(R.id.textView_pace)).setText(jsonObject.getString("buju"));
					//个性签名
					signature = jsonObject.getString("desc");
					((TextView)findViewById(R.id.textView_signature)).setText(signature);
					//设置头像
					if(jsonObject.getString("headImg").length() > 0){
						// The avatar is fetched on a background thread because Android does not
						// allow network reads on the main thread; the bitmap is passed on through
						// pngBM and refreshHandler, since views may be touched only on the main
						// thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
			                        URL picUrl = new URL(jsonObject.getString("headImg"));
			                        InputStream in = picUrl.openStream();
			                        try {
			                            // decodeStream returns null for data it cannot decode, in
			                            // which case the handler clears the image.
			                            pngBM = BitmapFactory.decodeStream(in);
			                        } finally {
			                            in.close();
			                        }
			                        // Only reached after the stream was read and closed; any
			                        // exception skips the refresh and the old image stays.
			                        refreshHandler.sendEmptyMessage(0);
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                    }
							}
						}).start();
					}
				}else{
					CToast.makeText(UserInfo.this, R.string.getdataerror, 3000).show();
				}
			}else if(id==100){
				// Any reply to an edit request reloads the profile without a dialog, so every row
				// shows the server's current data.
				getUser(false);
			}else if(id==101){
				// Id 101 is the avatar upload; any non-empty reply counts as success and the text
				// is not parsed.
				if(result.length()>0){
					CToast.makeText(UserInfo.this, R.string.set_pic_success, 3000).show();
				}else{
					CToast.makeText(UserInfo.this, R.string.set_pic_fail, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestCode_take_picture:
			// The camera result uses the stored file URI, since the photo was written to the
			// EXTRA_OUTPUT file.
			if (resultCode == RESULT_OK && photo_temp_uri != null) {
				startPhotoZoom(photo_temp_uri);
			}
			break;

		case requestCode_select_picture:
			if (resultCode == RESULT_OK) {
				// The gallery result carries the picked image's URI in data.
				photo_temp_uri = data.getData();
				startPhotoZoom(photo_temp_uri);
			}
			break;

		case requestCode_zoom_picture:
			// Only the presence of data is checked here, not resultCode; the cropped bitmap is
			// read from its extras.
			if (data != null) {
				setPicToView(data);
			}
			break;
		}
	}
	
	/**
	 * Asks for a crop with a 1:1 aspect and a 150 by 150 output. With return-data true, the bitmap
	 * comes back in the result extras under data, which setPicToView reads when
	 * requestCode_zoom_picture returns.
	 */
	public void startPhotoZoom(Uri uri) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCode_zoom_picture);

	}
	
	/**
	 * Turns the cropped bitmap into PNG bytes, then a hex string, and uploads it with id 101 and a
	 * loading dialog. The ImageView shows the new picture at once, without waiting for the upload
	 * reply.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// Each byte becomes two hex characters, so a 4,000-byte PNG is sent as an
			// 8,000-character string.
			String imgHex = bytesToHexString(Bitmap2Bytes(photo));
			WebService ws = new WebService(UserInfo.this, 101,true, "UploadImg");	
			HashMap<String,Object> property = new HashMap<String,Object>();
			property.put("UserID",AppData.GetInstance(UserInfo.this).getUserId());
			property.put("ImgHex",imgHex);
			ws.addWebServiceListener(UserInfo.this);
			ws.SyncGet(property);
			
			// 为控件设置图片
			((ImageView) findViewById(R.id.imageView_Person)).setImageBitmap(photo);
		}
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there; any
	 * message simply shows the current pngBM.
	 */
	private Handler refreshHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			try{
				super.handleMessage(msg);  
				((ImageView)findViewById(R.id.imageView_Person)).setImageBitmap(pngBM);    
			}catch(Exception e){
				e.printStackTrace();
			} 		
		}  
	};
	
	/**
	 * Encodes as PNG, which is lossless, so Bitmap.compress ignores the quality value of 100.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Returns null for null or empty input, otherwise lowercase hex with exactly two characters
	 * per byte.
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking makes the byte unsigned: byte -1 becomes 255 and gives ff, whereas
			// toHexString(-1) would give ffffffff.
			int v = src[i] & 0xFF; 
			String hv = Integer.toHexString(v);
			// Pads single digits so every byte keeps two characters: 10 gives a and is written as
			// 0a.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
	
}
