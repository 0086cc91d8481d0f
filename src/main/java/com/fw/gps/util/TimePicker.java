/*
 * Reuses DatePicker's stepping and display for the hour and minute fields. Rolling HOUR_OF_DAY
 * wraps 23 to 0 without changing the date, and minutes wrap 59 to 0 without changing the hour.
 */
package com.fw.gps.util;

import android.content.Context;

import com.fw.gps.sst.R;

import java.util.Calendar;

/**
 * A 24-hour time picker built in code: plus and minus buttons step the hour and minute of its own
 * copy of the Calendar it was given. getCalendar returns that copy.
 */
public class TimePicker extends DatePicker {

	public TimePicker(Context context, Calendar calendar) {
		super(context, calendar, R.layout.timepicker, new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE },
				new int[] { R.id.hour_plus, R.id.min_plus }, new int[] { R.id.hour_minus, R.id.min_minus },
				new int[] { R.id.hour_display, R.id.min_display });
	}
}
