/*
 * Steps chosen Calendar fields of a private copy with plus and minus buttons and shows each field
 * as a number of at least two digits. The protected constructor picks the fields and views, so
 * TimePicker reuses the same click and display code. The four arrays are parallel: entry i of
 * PLUS, MINUS and DISPLAY belongs to field FIELDS[i].
 */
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

	private final int[] FIELDS, PLUS, MINUS, DISPLAY;
	private Calendar mCalendar;

	public DatePicker(Context context, Calendar calendar) {
		this(context, calendar, R.layout.datepicker, new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH },
				new int[] { R.id.year_plus, R.id.month_plus, R.id.date_plus }, new int[] { R.id.year_minus, R.id.month_minus, R.id.date_minus },
				new int[] { R.id.year_display, R.id.month_display, R.id.date_display });
	}

	/** The picker for the given Calendar fields, each with its plus, minus and display views in the layout. */
	protected DatePicker(Context context, Calendar calendar, int layout, int[] fields, int[] plus, int[] minus, int[] display) {
		super(context);
		FIELDS = fields;
		PLUS = plus;
		MINUS = minus;
		DISPLAY = display;
		// Cloned so that the picker never changes the caller's Calendar.
		mCalendar = (Calendar) calendar.clone();
		// Attached into this layout, so findViewById finds the buttons right after.
		LayoutInflater.from(context).inflate(layout, this, true);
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
	 * Each field wraps within its range without changing the larger fields (month and day, hour
	 * and minute). A day past the end of the new month is pinned to its last day.
	 */
	@Override
	public void onClick(View v) {
		for (int i = 0; i < FIELDS.length; i++) {
			if (v.getId() == PLUS[i]) {
				// The year rolls in the same way: February 29, 2024 rolled forward a year becomes
				// February 28, 2025.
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
			// %02d pads only short values: month 0 shows as 01, minute 5 as 05, and a year stays
			// 2024.
			int value = mCalendar.get(FIELDS[i]) + (FIELDS[i] == Calendar.MONTH ? 1 : 0);
			((TextView) findViewById(DISPLAY[i])).setText(String.format(Locale.US, "%02d", value));
		}
	}
}
