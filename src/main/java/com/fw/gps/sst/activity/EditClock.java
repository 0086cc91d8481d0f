/*
 * Reads the alarm's type, time and weekday flags from the intent into the picker and the
 * checkboxes in onCreate. When OK is pressed it turns them back into result extras. Only the
 * custom type shows the weekday row and returns flags.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.sst.R;

/**
 * Picks the time of one of Clock's alarms and, for the custom alarm (type "2"), its weekdays.
 * OK returns RESULT_OK with "time" ("HH:mm") and, for type "2", "str" (seven '0'/'1' flags,
 * Sunday first); back returns no result.
 */
public class EditClock extends Activity implements View.OnClickListener {

	private TimePicker tp;
	private CheckBox[] cb_week;
	private boolean custom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_clock);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// Type "1" is titled daily, "2" custom, and anything else, including a missing type,
		// single.
		custom = "2".equals(type);
		((TextView) findViewById(R.id.tv_Title)).setText(custom ? R.string.custom_clock
				: "1".equals(type) ? R.string.daily_clock : R.string.single_clock);

		tp = (TimePicker) findViewById(R.id.tp);
		tp.setIs24HourView(true);
		// An empty time (unset slot) starts the picker at 00:00.
		int hour = 0, minute = 0;
		String time = intent.getStringExtra("time");
		// A set time must be "H:mm" or "HH:mm"; "07:30" starts the picker at hour 7 and minute 30.
		if (!TextUtils.isEmpty(time)) {
			String[] hm = time.split(":");
			hour = Integer.parseInt(hm[0]);
			minute = Integer.parseInt(hm[1]);
		}
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minute);

		// The order matters: index 0 is Sunday through index 6 Saturday, matching the characters
		// of the flag string.
		cb_week = new CheckBox[] { (CheckBox) findViewById(R.id.cb_sun), (CheckBox) findViewById(R.id.cb_mon),
				(CheckBox) findViewById(R.id.cb_tues), (CheckBox) findViewById(R.id.cb_wed),
				(CheckBox) findViewById(R.id.cb_thu), (CheckBox) findViewById(R.id.cb_fri),
				(CheckBox) findViewById(R.id.cb_sat) };
		if (custom) {
			// For the custom type, "str" must hold at least seven characters; character i sets the
			// box of day i.
			String str = intent.getStringExtra("str");
			for (int i = 0; i < 7; i++) {
				cb_week[i].setChecked(str.charAt(i) == '1');
			}
		} else {
			findViewById(R.id.ll_week).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			// Clearing focus commits a value still being typed into the picker.
			tp.clearFocus();
			Intent data = new Intent();
			// Zero-padded, so hour 7 and minute 5 give "07:05".
			data.putExtra("time", String.format("%02d:%02d", tp.getCurrentHour(), tp.getCurrentMinute()));
			if (custom) {
				String str = "";
				for (CheckBox cb : cb_week) {
					// With Sunday and Saturday checked this builds "1000001".
					str += cb.isChecked() ? "1" : "0";
				}
				data.putExtra("str", str);
			}
			setResult(Activity.RESULT_OK, data);
			finish();
			break;
		}
	}
}
