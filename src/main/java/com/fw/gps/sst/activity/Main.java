/*
 * Builds the app's tabbed main screen, with five tabs (sport, chat, calls, location, me). Each tab
 * hosts its own activity, and a bottom radio group switches between them. onCreate picks the
 * starting tab from the launching intent and picks the location activity from the stored map type,
 * then starts the voice and alert services. The shared AppData singleton records whether this
 * screen is showing: true on create and resume, false on pause. Touch dispatch hides the soft
 * keyboard when a press lands outside the focused text field.
 */
package com.fw.gps.sst.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.fw.gps.sst.R;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CToast;

public class Main extends TabActivity {

	/**
	 * Id of the radio button to restore after a call attempt; call() re-checks it so the bottom
	 * bar returns to the tab that was showing, starting from the sport button.
	 */
	public int tabIndex = R.id.rbtn_sport;
	
	/**
	 * Being static, this field points at the chat button of whichever Main instance ran onCreate
	 * most recently.
	 */
	public static RadioButton rbtn_chat;
	RadioButton rbtn_call;

	private RadioGroup radioGroup;
	private TabHost tabhost;

	private long exitTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		rbtn_chat = (RadioButton) findViewById(R.id.rbtn_chat);
		rbtn_call = (RadioButton) findViewById(R.id.rbtn_call);

		// Tabs are added in the order sport (0), chat (1), calls (2), location (3), me (4), and
		// the setCurrentTab indexes below depend on that order.
		tabhost = this.getTabHost();

		// 运动
		Intent sport = new Intent().setClass(this, Sport.class);
		TabSpec sportTabSpec = tabhost
				.newTabSpec(getResources().getString(R.string.sport))
				.setIndicator(
						getResources().getString(R.string.sport),
						getResources().getDrawable(R.drawable.main_sport))
				.setContent(sport);
		tabhost.addTab(sportTabSpec);

		// 聊天
		Intent chat = new Intent().setClass(this, VoiceComm.class);
		TabSpec chatTabSpec = tabhost
				.newTabSpec(getResources().getString(R.string.chat))
				.setIndicator(
						getResources().getString(R.string.chat),
						getResources().getDrawable(R.drawable.main_chat))
				.setContent(chat);
		tabhost.addTab(chatTabSpec);

		// 电话
		Intent call = new Intent().setClass(this, Call.class);
		TabSpec callTabSpec = tabhost
				.newTabSpec(getResources().getString(R.string.calls))
				.setIndicator(
						getResources().getString(R.string.calls),
						getResources().getDrawable(R.drawable.main_call))
				.setContent(call);
		tabhost.addTab(callTabSpec);

		// 定位
		Intent location = null;
		// A map type of 1 selects DeviceTrackingG, and any other value selects DeviceTracking.
		if (AppData.GetInstance(this).getMapType() == 1) {
			location = new Intent().setClass(this, DeviceTrackingG.class);
		} else {
			location = new Intent().setClass(this, DeviceTracking.class);
		}
		TabSpec locationTabSpec = tabhost
				.newTabSpec(getResources().getString(R.string.location))
				.setIndicator(
						getResources().getString(R.string.location),
						getResources().getDrawable(R.drawable.main_location))
				.setContent(location);
		tabhost.addTab(locationTabSpec);

		// 我
		Intent home = new Intent().setClass(this, Home.class);
		TabSpec homeTabSpec = tabhost
				.newTabSpec(getResources().getString(R.string.me))
				.setIndicator(getResources().getString(R.string.me),
						getResources().getDrawable(R.drawable.main_me))
				.setContent(home);
		tabhost.addTab(homeTabSpec);

		// The flag is true when the "FromVoice" extra is missing or empty, so any non-empty value,
		// for example "1", makes it false and opens the chat tab.
		boolean isFromWake = TextUtils.isEmpty(getIntent().getStringExtra("FromVoice"));
		if (!isFromWake) {
			tabhost.setCurrentTab(1);// 跳转到对讲窗口
			// Tab tags are the localized resource strings passed to newTabSpec, so lookups by tag
			// must use the same string resources.
			tabhost.setCurrentTabByTag(getResources().getString(R.string.chat));// 跳转到对讲窗口
			Drawable drawableTop = getResources().getDrawable(R.drawable.main_chat);
			rbtn_chat.setCompoundDrawablesWithIntrinsicBounds(null,
					drawableTop, null, null);// 方法第一个参数为空即可
		}else{
			tabhost.setCurrentTab(0);
		}
		
		radioGroup = (RadioGroup) this.findViewById(R.id.rg_main);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Drawable drawableTop;
						// The calls case switches the tab but leaves tabIndex at the previous
						// button's id, unlike every other case.
						switch (checkedId) {
						case R.id.rbtn_sport:
							tabhost.setCurrentTabByTag(getResources().getString(
									R.string.sport));
							tabIndex = R.id.rbtn_sport;
							break;
						case R.id.rbtn_chat:
							drawableTop = Main.this.getResources().getDrawable(
									R.drawable.main_chat);
							rbtn_chat.setCompoundDrawablesWithIntrinsicBounds(
									null, drawableTop, null, null);// 方法第一个参数为空即可
							tabhost.setCurrentTabByTag(getResources().getString(
									R.string.chat));
							tabIndex = R.id.rbtn_chat;
							break;
						case R.id.rbtn_location:
							tabhost.setCurrentTabByTag(getResources().getString(
									R.string.location));
							tabIndex = R.id.rbtn_location;
							break;
						case R.id.rbtn_call:
							tabhost.setCurrentTabByTag(getResources().getString(
									R.string.calls));
							break;
						case R.id.rbtn_me:
							tabhost.setCurrentTabByTag(getResources().getString(
									R.string.me));
							tabIndex = R.id.rbtn_me;
							break;
						default:
							break;
						}
					}
				});

		// 对讲与报警服务
		Intent sIntent = new Intent(this, NewVoiceService.class);
		// onCreate runs this on each creation of the activity; for a service that is already
		// running, startService just delivers another start request.
		startService(sIntent);
		Intent aIntent = new Intent(this, Alert.class);
		startService(aIntent);

		// Other code can read these AppData flags to know which screen is in front.
		AppData.GetInstance(this).setVoiceShow(false);
		AppData.GetInstance(this).setMainShow(true);
	}
	
	//拨打电话
	private void call(){
		//判断该编组是否有手机号
		String deviceTel = AppData.GetInstance(this).getSelectedDevicePhone();
		// With no phone number stored, a toast shows for 3000 and the radio group is set back to
		// the button in tabIndex.
		if (TextUtils.isEmpty(deviceTel)){
			CToast.makeText(this, R.string.set_phone, 3000).show();
			radioGroup.check(tabIndex);//还原
		} else {			
			final CPopupWindow dialog = new CPopupWindow(this);
			dialog.setTitle(R.string.notice);
			dialog.setMessage(getResources().getString(R.string.sure_call)
					+ deviceTel + "?");
			dialog.setNegativeButton(R.string.cancel, 
					new android.view.View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							radioGroup.check(tabIndex);//还原
							dialog.dismiss();
						}
					});
			dialog.setPositiveButton(R.string.confirm, new android.view.View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The number is read again from AppData at confirm time instead of reusing
					// deviceTel. ACTION_CALL dials directly and needs the CALL_PHONE permission.
					Intent intent = new Intent(
							Intent.ACTION_CALL,
							Uri.parse("tel:"
									+ AppData.GetInstance(Main.this)
											.getSelectedDevicePhone()));
					startActivity(intent);
					radioGroup.check(tabIndex);//还原
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here and set again in onResume, so the flag tracks whether this screen is in the
		// foreground.
		AppData.GetInstance(this).setMainShow(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppData.GetInstance(this).setMainShow(true);
	}

	private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String mAction = intent.getAction();
			if (mAction.equals("com.fw.gps.device")) {
			}
		}
	};

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only a finger-down can hide the keyboard; the event is then still passed to normal
		// dispatch so views receive it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					// v is non-null here because isShouldHideInput returns true only for a
					// non-null EditText.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);

	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * rectangle. Bounds are strict, so a touch exactly on an edge counts as outside. For example,
	 * a field at (100,200) sized 300x80 is inside for 100<x<400 and 200<y<280, so a touch at
	 * (50,250) returns true.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
}
