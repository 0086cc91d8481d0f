/*
 * Builds a 7-column grid in code and fills it for the month held in mMonth, which is always the
 * first day of that month. Every change, whether to the month, the max day or the marked days,
 * ends in showDays. showDays recomputes all 42 cells and keeps each cell's date in mDates so that
 * onClick can report it. Dates are compared as zero-padded "yyyy-MM-dd" strings, whose order
 * matches date order.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A month calendar: a weekday row, then 6 weeks of day cells from Sunday, with the days of the
 * previous and next months greyed. Tapping a day up to the max day reports it as "yyyy-MM-dd";
 * tapping a later day reports onCalendarNorClick. Months are 1-based throughout.
 */
public class KCalendar extends LinearLayout implements View.OnClickListener {

	/**
	 * Six weeks of seven days always cover a month, whatever weekday it starts on.
	 */
	private static final int ROWS = 6, COLS = 7;
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private Calendar mMonth = Calendar.getInstance();
	private TextView[] mCells = new TextView[ROWS * COLS];
	private String[] mDates = new String[ROWS * COLS];
	private String mMaxDay;
	private Map<String, Integer> mBgColors = new HashMap<String, Integer>();
	private OnCalendarClickListener mOnCalendarClickListener;
	private OnCalendarDateChangedListener mOnCalendarDateChangedListener;

	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);

		void onCalendarNorClick();
	}

	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int height = (int) (40 * getResources().getDisplayMetrics().density);
		// getShortWeekdays is indexed by the Calendar constants, which start at SUNDAY = 1, so the
		// header reads weekdays[1] to weekdays[7].
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		for (int row = -1; row < ROWS; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < COLS; col++) {
				TextView cell = new TextView(context);
				cell.setGravity(Gravity.CENTER);
				if (row < 0) {
					cell.setText(weekdays[Calendar.SUNDAY + col]);
					cell.setTextColor(Color.GRAY);
				} else {
					// The tag is the cell's index in mCells and mDates, read back in onClick.
					cell.setTag(row * COLS + col);
					cell.setOnClickListener(this);
					mCells[row * COLS + col] = cell;
				}
				line.addView(cell, new LayoutParams(0, height, 1));
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// Runs before any listener can be set, so the first month shown reports no change.
		toNow();
	}

	public void setMaxDay(Date maxDay) {
		mMaxDay = mFormat.format(maxDay);
		showDays();
	}

	public int getCalendarYear() {
		return mMonth.get(Calendar.YEAR);
	}

	public int getCalendarMonth() {
		return mMonth.get(Calendar.MONTH) + 1;
	}

	// The lenient Calendar turns month 0 into December of the year before and 13 into January.
	public void showCalendar(int year, int month) {
		// clear drops the time fields too, so mMonth sits at midnight on the 1st.
		mMonth.clear();
		mMonth.set(year, month - 1, 1);
		showDays();
		if (mOnCalendarDateChangedListener != null) {
			mOnCalendarDateChangedListener.onCalendarDateChanged(getCalendarYear(), getCalendarMonth());
		}
	}

	public void lastMonth() {
		showCalendar(getCalendarYear(), getCalendarMonth() - 1);
	}

	public void nextMonth() {
		showCalendar(getCalendarYear(), getCalendarMonth() + 1);
	}

	public void toNow() {
		Calendar now = Calendar.getInstance();
		showCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
	}

	/**
	 * Marks a day with a background drawable. The date may be "yyyy-MM-dd" or "yyyy/MM/dd".
	 */
	public void setCalendarDayBgColor(String date, int drawableRes) {
		String[] parts = date.split("[-/]");
		// Normalised to the zero-padded key that showDays uses, so "2024/3/5" matches the cell
		// "2024-03-05". A date without three numeric parts throws.
		mBgColors.put(String.format(Locale.US, "%04d-%02d-%02d", Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), drawableRes);
		showDays();
	}

	public void removeAllBgColor() {
		mBgColors.clear();
		showDays();
	}

	public void setOnCalendarClickListener(OnCalendarClickListener onCalendarClickListener) {
		mOnCalendarClickListener = onCalendarClickListener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener onCalendarDateChangedListener) {
		mOnCalendarDateChangedListener = onCalendarDateChangedListener;
	}

	private void showDays() {
		Calendar day = (Calendar) mMonth.clone();
		// Steps back to the Sunday on or before the 1st: a month starting on a Wednesday (4) moves
		// back 3 days.
		day.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
		for (int i = 0; i < mCells.length; i++) {
			mDates[i] = mFormat.format(day.getTime());
			// A null mMaxDay means no limit.
			boolean after = mMaxDay != null && mDates[i].compareTo(mMaxDay) > 0;
			boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
			mCells[i].setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
			// Days after the max day are lightest, in the month or not. Other days are dark in the
			// month and grey outside it.
			mCells[i].setTextColor(after ? 0xffdddddd : inMonth ? 0xff333333 : 0xffaaaaaa);
			Integer bg = mBgColors.get(mDates[i]);
			// 0 clears any background a cell kept from a previous month.
			mCells[i].setBackgroundResource(bg == null ? 0 : bg);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Override
	public void onClick(View v) {
		int i = (Integer) v.getTag();
		if (mOnCalendarClickListener == null) {
			return;
		}
		if (mMaxDay != null && mDates[i].compareTo(mMaxDay) > 0) {
			mOnCalendarClickListener.onCalendarNorClick();
		} else {
			// Row and column come from the index: cell 17 is row 2, column 3.
			mOnCalendarClickListener.onCalendarClick(i / COLS, i % COLS, mDates[i]);
		}
	}
}
