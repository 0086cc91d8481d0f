package com.fw.gps.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.sst.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * A 24-hour time picker built in code: plus and minus buttons step the hour and minute of its own
 * copy of the Calendar it was given. getCalendar returns that copy.
 */
public class TimePicker extends LinearLayout implements View.OnClickListener {

	private static final int[] FIELDS = { Calendar.HOUR_OF_DAY, Calendar.MINUTE };
	private static final int[] PLUS = { R.id.hour_plus, R.id.min_plus };
	private static final int[] MINUS = { R.id.hour_minus, R.id.min_minus };
	private static final int[] DISPLAY = { R.id.hour_display, R.id.min_display };
	private Calendar mCalendar;

	public TimePicker(Context context, Calendar calendar) {
		super(context);
		mCalendar = (Calendar) calendar.clone();
		LayoutInflater.from(context).inflate(R.layout.timepicker, this, true);
		for (int i = 0; i < FIELDS.length; i++) {
			findViewById(PLUS[i]).setOnClickListener(this);
			findViewById(MINUS[i]).setOnClickListener(this);
		}
		showTime();
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	/**
	 * Hour and minute wrap (23 to 0, 59 to 0) without changing the date or the hour.
	 */
	@Override
	public void onClick(View v) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (v.getId() == PLUS[i]) {
				mCalendar.roll(FIELDS[i], 1);
			} else if (v.getId() == MINUS[i]) {
				mCalendar.roll(FIELDS[i], -1);
			}
		}
		showTime();
	}

	private void showTime() {
		for (int i = 0; i < FIELDS.length; i++) {
			((TextView) findViewById(DISPLAY[i])).setText(String.format(Locale.US, "%02d", mCalendar.get(FIELDS[i])));
		}
	}
}
