/*
 * Edits three device alarm slots (SINGLE, DAILY, CUSTOM; only the third carries weekday flags) and
 * sends them to the selected device as a REMIND command. On create it loads the stored alarms
 * under request 0 and spreads each "time-enabled-slot[-weekdays]" entry into a label and a toggle.
 * The toggles keep clock1..clock3 as 0 or 1, and the time labels open EditClock for a result.
 * Saving posts the command under request 1. A command-ID reply shows a spinner, starts a 50-second
 * timeout and polls GetResponse under request 2 up to three times, 5 seconds apart.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Clock extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private Button btn_save;

	private TextView tv_time1;
	private TextView tv_time2;
	private TextView tv_time3;

	private TextView tv_open1;
	private TextView tv_close1;
	private TextView tv_open2;
	private TextView tv_close2;
	private TextView tv_open3;
	private TextView tv_close3;

	private TextView tv_week;

	private ToggleButton tbtn_clock1;
	private ToggleButton tbtn_clock2;
	private ToggleButton tbtn_clock3;
	/**
	 * Slot indices 0 to 2, also used as EditClock request codes and as the "type" extra.
	 */
	private final int SINGLE = 0;
	private final int DAILY = 1;
	private final int CUSTOM = 2;

	/**
	 * Enabled flag per slot (1 on, 0 off), set by the toggle listeners and written into the saved
	 * command.
	 */
	private int clock1 = 0;
	private int clock2 = 0;
	private int clock3 = 0;

	/**
	 * Seven '0'/'1' characters, read by setTVWeek as index 0 Sunday through index 6 Saturday;
	 * shared by loading, editing, saving and the weekday label.
	 */
	private String weekFlags = "0000000";

	/**
	 * Times returned by EditClock, one per slot; save() reads the labels, not this array.
	 */
	private String[] time = new String[3];

	/**
	 * ID parsed from the REMIND reply, sent with every GetResponse poll.
	 */
	private int commandId;
	JSONObject jsonObject;
	private ProgressDialog loadingProgressDialog;
	/**
	 * Number of GetResponse polls made for the current command; the third unanswered one ends the
	 * wait.
	 */
	private int getResponseTimes;
	// 定时器
	Timer timer;

	/**
	 * Builds and shows a non-cancelable spinner; going through a Handler made on the UI thread
	 * keeps dialog work there whichever thread asks.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Clock.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * Clearing the field is what tells the timeout task that the wait has already ended.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * One GetResponse poll for commandId, sent again by onWebServiceReceive until the device
	 * answers, an error state arrives or the poll limit is reached.
	 */
	private Handler getResponseHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Clock.this, 2, false, "GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(Clock.this).getTimeZone());
				ws.addWebServiceListener(Clock.this);
				ws.SyncGetReturnByThread(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock);

		btn_save = (Button) findViewById(R.id.btn_save);

		tv_time1 = (TextView) findViewById(R.id.tv_time1);
		tv_time2 = (TextView) findViewById(R.id.tv_time2);
		tv_time3 = (TextView) findViewById(R.id.tv_time3);

		tv_open1 = (TextView) findViewById(R.id.tv_open1);
		tv_close1 = (TextView) findViewById(R.id.tv_close1);
		tv_open2 = (TextView) findViewById(R.id.tv_open2);
		tv_close2 = (TextView) findViewById(R.id.tv_close2);
		tv_open3 = (TextView) findViewById(R.id.tv_open3);
		tv_close3 = (TextView) findViewById(R.id.tv_close3);
		tv_week = (TextView) findViewById(R.id.tv_week);

		tbtn_clock1 = (ToggleButton) findViewById(R.id.tbtn_clock1);
		tbtn_clock2 = (ToggleButton) findViewById(R.id.tbtn_clock2);
		tbtn_clock3 = (ToggleButton) findViewById(R.id.tbtn_clock3);
		// Listeners are attached before loadData, so a loaded state that changes a toggle goes
		// through them and updates clock1..clock3 and the labels.
		setTBTNOnCheckedChange(tbtn_clock1, tv_open1, tv_close1, SINGLE);
		setTBTNOnCheckedChange(tbtn_clock2, tv_open2, tv_close2, DAILY);
		setTBTNOnCheckedChange(tbtn_clock3, tv_open3, tv_close3, CUSTOM);

		btn_save.setOnClickListener(this);
		tv_time1.setOnClickListener(this);
		tv_time2.setOnClickListener(this);
		tv_time3.setOnClickListener(this);

		loadData();
	}

	private void loadData() {
		WebService ws = new WebService(Clock.this, 0, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(Clock.this).getSelectedDevice());
		ws.addWebServiceListener(Clock.this);
		ws.SyncGet(property);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			save();
			break;
		case R.id.tv_time1:
			Intent intent1 = new Intent(Clock.this, EditClock.class);
			// The slot index travels both as an extra and as the request code, so onActivityResult
			// knows which label to update.
			intent1.putExtra("type", String.valueOf(SINGLE));
			intent1.putExtra("time", tv_time1.getText().toString().trim());
			startActivityForResult(intent1, SINGLE);
			break;
		case R.id.tv_time2:
			Intent intent2 = new Intent(Clock.this, EditClock.class);
			intent2.putExtra("type", String.valueOf(DAILY));
			intent2.putExtra("time", tv_time2.getText().toString().trim());
			startActivityForResult(intent2, DAILY);
			break;
		case R.id.tv_time3:
			Intent intent = new Intent(Clock.this, EditClock.class);
			intent.putExtra("type", String.valueOf(CUSTOM));
			intent.putExtra("time", tv_time3.getText().toString().trim());
			// Only the custom slot passes weekFlags, as "str", and reads it back from the result.
			intent.putExtra("str", weekFlags);
			startActivityForResult(intent, CUSTOM);
			break;

		default:
			break;
		}
	}

	/**
	 * Example: weekFlags "1000001" gives Sunday and Saturday. Each name but Saturday's is followed
	 * by a space. weekFlags needs at least seven characters, or charAt throws.
	 */
	private void setTVWeek() {
		String tvWeek = "";
		if (weekFlags.charAt(0) == '1') {
			tvWeek += (getResources().getString(R.string.sunday) + " ");
		}
		if (weekFlags.charAt(1) == '1') {
			tvWeek += (getResources().getString(R.string.monday) + " ");
		}
		if (weekFlags.charAt(2) == '1') {
			tvWeek += (getResources().getString(R.string.thesday) + " ");
		}
		if (weekFlags.charAt(3) == '1') {
			tvWeek += (getResources().getString(R.string.wednesday) + " ");
		}
		if (weekFlags.charAt(4) == '1') {
			tvWeek += (getResources().getString(R.string.thursday) + " ");
		}
		if (weekFlags.charAt(5) == '1') {
			tvWeek += (getResources().getString(R.string.friday) + " ");
		}
		if (weekFlags.charAt(6) == '1') {
			tvWeek += (getResources().getString(R.string.saturday));
		}
		tv_week.setText(tvWeek);
	}

	/**
	 * Example entry "T-1-3-0111110": the label gets T, the toggle is checked because the second
	 * part is 1, and weekFlags becomes "0111110". The time part must contain no '-' and the second
	 * part must be an integer.
	 */
	private void splitDate(String date, TextView tv, ToggleButton tbtn, int index) {
		String[] strs = date.split("-");
		tv.setText(strs[0]);
		if (Integer.valueOf(strs[1]) == 1) {
			tbtn.setChecked(true);
		} else {
			tbtn.setChecked(false);
		}
		if (strs.length == 4) {
			// A fourth part replaces weekFlags, and tv_week shows it.
			weekFlags = strs[3];
			setTVWeek();
		}
	}

	/**
	 * tv1 is shown while on and tv2 while off; index picks which of clock1..clock3 records the
	 * state.
	 */
	private void setTBTNOnCheckedChange(ToggleButton tbtn, final TextView tv1, final TextView tv2, final int index) {
		tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					tv1.setVisibility(View.VISIBLE);
					tv2.setVisibility(View.INVISIBLE);
					switch (index) {
					case SINGLE:
						clock1 = 1;
						break;
					case DAILY:
						clock2 = 1;
						break;
					case CUSTOM:
						clock3 = 1;
						break;
					default:
						break;
					}
				} else {
					tv1.setVisibility(View.INVISIBLE);
					tv2.setVisibility(View.VISIBLE);
					switch (index) {
					case SINGLE:
						clock1 = 0;
						break;
					case DAILY:
						clock2 = 0;
						break;
					case CUSTOM:
						clock3 = 0;
						break;
					default:
						break;
					}
				}
			}
		});
	}

	private void save() {
		// Each entry is time-enabled-slot, with slot numbers 1 to 3, and only slot three appends
		// weekFlags. Example: labels "A", "" and "C" with flags 1, 0, 1 and default weekFlags give
		// "A-1-1,,C-1-3-0000000".
		String data1 = tv_time1.getText().toString().trim() + "-" + clock1 + "-" + 1;
		String data2 = tv_time2.getText().toString().trim() + "-" + clock2 + "-" + 2;

		String data3 = tv_time3.getText().toString().trim() + "-" + clock3 + "-" + 3 + "-" + weekFlags;

		String datas = "";
		// An empty slot still leaves its comma, so datas always has three comma-separated
		// positions; ",," means all slots are empty.
		if (!TextUtils.isEmpty(tv_time1.getText().toString().trim())) {
			datas += data1 + ",";
		} else {
			datas += ",";
		}
		if (!TextUtils.isEmpty(tv_time2.getText().toString().trim())) {
			datas += (data2 + ",");
		} else {
			datas += ",";
		}
		if (!TextUtils.isEmpty(tv_time3.getText().toString().trim())) {
			datas += data3;
		}
		sendCommand("REMIND", datas, 1);
	}

	/**
	 * msgWhat becomes the WebService id, so the reply returns to onWebServiceReceive under that
	 * id; SN is sent empty and Model as 0.
	 */
	private void sendCommand(String type, String content, int msgWhat) {
		WebService ws = new WebService(Clock.this, msgWhat, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(Clock.this).getSelectedDevice());
		property.put("CommandType", type);
		property.put("Model", 0);
		property.put("Paramter", content);
		ws.addWebServiceListener(Clock.this);
		ws.SyncGet(property);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only on RESULT_OK; a cancelled EditClock leaves the labels and weekFlags as
		// they were.
		switch (requestCode) {
		case SINGLE:
			if (resultCode == Activity.RESULT_OK) {
				time[0] = data.getStringExtra("time");
				tv_time1.setText(time[0]);
				System.out.println(time[0] + "  ggg " + tv_time1.getText().toString());
			}
			break;
		case DAILY:
			if (resultCode == Activity.RESULT_OK) {
				time[1] = data.getStringExtra("time");
				tv_time2.setText(time[1]);
			}
			break;
		case CUSTOM:
			if (resultCode == Activity.RESULT_OK) {
				weekFlags = data.getStringExtra("str");
				time[2] = data.getStringExtra("time");
				tv_time3.setText(time[2]);
				setTVWeek();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including after an EditClock result. Before the load reply, the
		// default "0000000" shows an empty label.
		setTVWeek();
	}

	// 获取InputMethodManager，隐藏软键盘
	private void hideKeyboard(IBinder token) {
		// Hiding is skipped when the service is unavailable.
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (im != null) {
			im.hideSoftInputFromWindow(token, 0);
		}
	}

	// 当触摸到除了输入框的其他地方,隐藏软键盘
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press (ACTION_DOWN) checks whether to hide the keyboard, and it is then
		// dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		// Reached when no view in the window consumed the event, so the activity's own
		// onTouchEvent gets it.
		return onTouchEvent(ev);
	}

	/**
	 * True only when an EditText has focus and the touch falls outside its window bounds; the
	 * border counts as outside. Example: an EditText at (10,100) sized 200x50 keeps the keyboard
	 * for a touch at (50,120) but hides it for (50,160).
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onWebServiceReceive(String method, int msgWhat, String json) {
		// A failed request (null) has already been reported by WebService; a pending command's
		// timer still ends its wait.
		if (json == null) {
			return;
		}
		// Load reply: split with limit -1 keeps trailing empty entries, so ",," yields three empty
		// parts. The string needs at least two commas for strs[1] and strs[2] to exist.
		if (msgWhat == 0) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					String clock = jsonObject.getString("clock");
					if (!TextUtils.isEmpty(clock)) {
						String[] strs = clock.split(",", -1);

						// Empty entries are skipped, leaving that slot's label and toggle
						// unchanged.
						if (!TextUtils.isEmpty(strs[0])) {
							splitDate(strs[0], tv_time1, tbtn_clock1, clock1);
						}
						if (!TextUtils.isEmpty(strs[1])) {
							splitDate(strs[1], tv_time2, tbtn_clock2, clock2);
						}
						if (!TextUtils.isEmpty(strs[2])) {
							splitDate(strs[2], tv_time3, tbtn_clock3, clock3);
						}

					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else if (msgWhat == 1) {
			// Command reply: negative codes are errors shown as toasts, and anything else is taken
			// as the command ID.
			if (json.equals("-1")) { // 设备不存在
				Toast.makeText(Clock.this, R.string.device_notexist, 3000).show();
			} else if (json.equals("-2")) { // 设备离线
				Toast.makeText(Clock.this, R.string.device_offline, 3000).show();
			} else if (json.equals("-3")) {// 下发失败
				Toast.makeText(Clock.this, R.string.command_send_failed, 3000).show();
			} else if (json.equals("-4")) {// 命令无效
				Toast.makeText(Clock.this, R.string.command_invalid, 3000).show();
			} else { // 下发成功，启动定时器
				// 显示进度框
				loadingDialogHandler.sendEmptyMessage(0);
				// 启动定时器，如果50秒内没有返回结果则提示超时并关闭进度框
				if (timer != null) {
					timer.cancel(); // 定时器
					timer.purge();
				}
				// Any earlier timer was cancelled above, so only one timeout is pending at a time.
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Toast needs a Looper on the calling thread, so the timer thread prepares
						// one. It is quit before loop(), which then runs what is queued and returns.
						Looper.prepare();
						// A spinner still showing means no final answer arrived, so the timeout is
						// reported. After success or an error state, the dismiss handler has
						// already cleared it.
						if (loadingProgressDialog != null) {
							Toast.makeText(Clock.this, R.string.commandsendtimeout, 3000).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						// Once the timer has run, later success or error paths find null and skip
						// cancelling it.
						timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 1000 * 50);
				// Polling starts at once with count 1; each unanswered reply raises it until the
				// third.
				getResponseTimes = 1;
				commandId = Integer.parseInt(json);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (msgWhat == 2) {
			// Poll reply: isResponse 0 means the device has not answered yet.
			try {
				JSONObject jsonObject = new JSONObject(json);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					if (jsonObject.getInt("isResponse") == 0) {
						// Worked count: polls 1 and 2 without an answer each wait 5 seconds and
						// poll again. Poll 3 without an answer ends the wait after roughly 10
						// seconds plus request time, well before the 50-second timer.
						if (getResponseTimes >= 3) {
							Toast.makeText(Clock.this, R.string.commandsendtimeout, 3000).show();
							if (timer != null) {
								timer.cancel(); // 定时器
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						} else {
							try {
								// The wait blocks whichever thread delivers this callback.
								Thread.sleep(1000 * 5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						}
					} else {
						// The device answered: the timer is stopped, the spinner closed and the
						// alarms reloaded from the server.
						Toast.makeText(Clock.this, R.string.commandsendsuccess, 3000).show();
						if (timer != null) {
							timer.cancel(); // 定时器
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
						loadData();
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel(); // 定时器
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Clock.this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel(); // 定时器
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(Clock.this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
