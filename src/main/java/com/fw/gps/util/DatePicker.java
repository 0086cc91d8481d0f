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
 * A date picker built in code: plus and minus buttons step the year, month and day of its own
 * copy of the Calendar it was given. getCalendar returns that copy.
 */
public class DatePicker extends LinearLayout implements View.OnClickListener {

	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH };
	private static final int[] PLUS = { R.id.year_plus, R.id.month_plus, R.id.date_plus };
	private static final int[] MINUS = { R.id.year_minus, R.id.month_minus, R.id.date_minus };
	private static final int[] DISPLAY = { R.id.year_display, R.id.month_display, R.id.date_display };
	private Calendar mCalendar;

	public DatePicker(Context context, Calendar calendar) {
		super(context);
		mCalendar = (Calendar) calendar.clone();
		LayoutInflater.from(context).inflate(R.layout.datepicker, this, true);
		for (int i = 0; i < FIELDS.length; i++) {
			findViewById(PLUS[i]).setOnClickListener(this);
			findViewById(MINUS[i]).setOnClickListener(this);
		}
		showDate();
	}

	public Calendar getCalendar() {
		return mCalendar;
	}

	/**
	 * Month and day wrap within their range without changing the larger fields. A day past the end
	 * of the new month is pinned to its last day.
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
		showDate();
	}

	// Calendar months count from 0, so 1 is added for display.
	private void showDate() {
		for (int i = 0; i < FIELDS.length; i++) {
			int value = mCalendar.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
			((TextView) findViewById(DISPLAY[i])).setText(String.format(Locale.US, "%02d", value));
		}
	}
}
