/*
 * Lets the user choose a time window for a device's track history and opens a map screen with it.
 * Three radio buttons pick today, yesterday or a custom range; only the custom mode enables the
 * four date and time fields, each of which opens a picker popup. The pickers read from and write
 * to two shared Calendar objects, and each confirm copies the result into startTime or endTime.
 * The search button checks that start is not after end and that the window is at most one day,
 * then passes both times as formatted strings.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.DatePicker;
import com.fw.gps.util.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceHistory extends Activity implements OnClickListener {
    /**
     * The radio buttons are checked and unchecked by hand in onClick rather than by a group, so
     * each branch must set all three states itself.
     */
    private RadioButton radioButton_today, radioButton_yesterday, radioButton_customer;
    private Button button_search;
    private EditText editText_startdate, editText_starttime, editText_enddate, editText_endtime;
    /**
     * Hold the range being edited: pickers are built from them, confirms write picked fields back
     * into them, and the today and yesterday presets reset them with setTime so a later custom
     * edit starts from the preset values.
     */
    private Calendar startCalendar = Calendar.getInstance(), endCalendar = Calendar.getInstance();
    /**
     * The values that search validates and sends; they are replaced on every preset or picker
     * confirm, and onCreate fills them before search can be pressed.
     */
    private Date startTime, endTime;
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Second-precision format used only for the "start" and "end" intent extras; sdfdate and
     * sdftime only fill the visible text fields.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicehistory);
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
        radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
        radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer);
        radioButton_today.setOnClickListener(this);
        radioButton_yesterday.setOnClickListener(this);
        radioButton_customer.setOnClickListener(this);
        button_search = (Button) findViewById(R.id.mychildhistory_button);
        button_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Map type 1 selects DeviceHistoryViewG; any other value falls back to
                // DeviceHistoryView, and both receive the same extras.
                if (AppData.GetInstance(DeviceHistory.this).getMapType() == 1) {
                    intent.setClass(DeviceHistory.this, DeviceHistoryViewG.class);
                } else {
                    intent.setClass(DeviceHistory.this, DeviceHistoryView.class);
                }

                // A reversed range only shows a warning popup and starts nothing; equal start and
                // end pass this check.
                if (startTime.after(endTime)) {
                    final CPopupWindow dialog = new CPopupWindow(DeviceHistory.this);
                    dialog.setTitle(R.string.waring);
                    dialog.setMessage(R.string.waring_start_time_is_after_end);
                    dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Dividing by a double keeps fractions, so 25 hours gives 25/24 = 1.04 and is
                    // rejected, while exactly 24 hours gives 1.0 and is accepted, as does
                    // yesterday's 00:00:00 to 23:59:59.
                    long rangeMillis = endTime.getTime() - startTime.getTime();
                    // the queried range may span at most one day
                    if (rangeMillis / (24 * 3600 * 1000.0) > 1) {
                        final CPopupWindow dialog = new CPopupWindow(DeviceHistory.this);
                        dialog.setTitle(R.string.waring);
                        dialog.setMessage(R.string.waring_time);
                        dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } else {
                        // The receiving screens get plain strings in yyyy/MM/dd HH:mm:ss form, not
                        // Date objects.
                        intent.putExtra("start", sdf.format(startTime));
                        intent.putExtra("end", sdf.format(endTime));
                        startActivity(intent);
                    }
                }
            }
        });
        editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
        editText_starttime = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
        editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
        editText_endtime = (EditText) findViewById(R.id.mychildhistory_editText_endtime);
        // Making the fields unfocusable keeps the soft keyboard away, so a tap goes straight to
        // the click listeners below, which open the pickers instead of allowing typed input.
        editText_startdate.setCursorVisible(false);
        editText_startdate.setFocusable(false);
        editText_startdate.setFocusableInTouchMode(false);
        editText_starttime.setCursorVisible(false);
        editText_starttime.setFocusable(false);
        editText_starttime.setFocusableInTouchMode(false);
        editText_enddate.setCursorVisible(false);
        editText_enddate.setFocusable(false);
        editText_enddate.setFocusableInTouchMode(false);
        editText_endtime.setCursorVisible(false);
        editText_endtime.setFocusable(false);
        editText_endtime.setFocusableInTouchMode(false);
        editText_startdate.setOnClickListener(new OnClickListener() {

            // Reassigned on every tap so the cancel and confirm handlers below dismiss the popup
            // created by that same tap.
            private CPopupWindow dialog;

            @Override
            public void onClick(View v) {
                dialog = new CPopupWindow(DeviceHistory.this);
                // The picker is seeded from startCalendar, so it opens on the current start date,
                // whether that came from a preset or an earlier pick.
                final DatePicker dp = new DatePicker(DeviceHistory.this, startCalendar);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                dp.setLayoutParams(lp);
                dialog.addView(dp);
                dialog.setTitle(R.string.startTime);
                dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only year, month and day are copied, so a start hour and minute chosen
                        // earlier in the time picker survive a date change.
                        startCalendar.set(Calendar.YEAR, dp.getCalendar().get(Calendar.YEAR));
                        startCalendar.set(Calendar.MONTH, dp.getCalendar().get(Calendar.MONTH));
                        startCalendar.set(Calendar.DAY_OF_MONTH, dp.getCalendar().get(Calendar.DAY_OF_MONTH));
                        startTime = startCalendar.getTime();
                        editText_startdate.setText(sdfdate.format(startTime));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        editText_starttime.setOnClickListener(new OnClickListener() {

            private CPopupWindow dialog;

            @Override
            public void onClick(View v) {
                dialog = new CPopupWindow(DeviceHistory.this);
                final TimePicker tp = new TimePicker(DeviceHistory.this, startCalendar);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                tp.setLayoutParams(lp);
                dialog.addView(tp);
                dialog.setTitle(R.string.startTime);
                dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only hour and minute are copied; seconds keep whatever startCalendar
                        // already held, which is 0 after either preset.
                        startCalendar.set(Calendar.HOUR_OF_DAY, tp.getCalendar().get(Calendar.HOUR_OF_DAY));
                        startCalendar.set(Calendar.MINUTE, tp.getCalendar().get(Calendar.MINUTE));
                        startTime = startCalendar.getTime();
                        editText_starttime.setText(sdftime.format(startTime));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        editText_enddate.setOnClickListener(new OnClickListener() {

            private CPopupWindow dialog;

            @Override
            public void onClick(View v) {
                dialog = new CPopupWindow(DeviceHistory.this);
                // Same flow as the start date, but seeded from and written back to endCalendar.
                final DatePicker dp = new DatePicker(DeviceHistory.this, endCalendar);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                dp.setLayoutParams(lp);
                dialog.addView(dp);
                dialog.setTitle(R.string.endTime);
                dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Date fields only, so the end time of day is kept; a yesterday preset of
                        // 23:59:59 moved to another date stays 23:59:59.
                        endCalendar.set(Calendar.YEAR, dp.getCalendar().get(Calendar.YEAR));
                        endCalendar.set(Calendar.MONTH, dp.getCalendar().get(Calendar.MONTH));
                        endCalendar.set(Calendar.DAY_OF_MONTH, dp.getCalendar().get(Calendar.DAY_OF_MONTH));
                        endTime = endCalendar.getTime();
                        editText_enddate.setText(sdfdate.format(endTime));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        editText_endtime.setOnClickListener(new OnClickListener() {

            private CPopupWindow dialog;

            @Override
            public void onClick(View v) {
                dialog = new CPopupWindow(DeviceHistory.this);
                // Seeded from endCalendar so the picker shows the current end time.
                final TimePicker tp = new TimePicker(DeviceHistory.this, endCalendar);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                tp.setLayoutParams(lp);
                dialog.addView(tp);
                dialog.setTitle(R.string.endTime);
                dialog.setNegativeButton(R.string.cancel, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Seconds are left untouched, so after the today preset the end keeps its
                        // forced :59, e.g. picking 18:30 gives 18:30:59.
                        endCalendar.set(Calendar.HOUR_OF_DAY, tp.getCalendar().get(Calendar.HOUR_OF_DAY));
                        endCalendar.set(Calendar.MINUTE, tp.getCalendar().get(Calendar.MINUTE));
                        endTime = endCalendar.getTime();
                        editText_endtime.setText(sdftime.format(endTime));
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Applies the today preset during creation so startTime and endTime are never null when
        // the search handler dereferences them.
        onClick(radioButton_today);
    }

    @Override
    public void onClick(View v) {
        // Each branch keeps exactly one radio button checked and enables the date and time fields
        // only for the custom mode.
        if (v == radioButton_today) {
            radioButton_today.setChecked(true);
            radioButton_yesterday.setChecked(false);
            radioButton_customer.setChecked(false);
            editText_startdate.setEnabled(false);
            editText_starttime.setEnabled(false);
            editText_enddate.setEnabled(false);
            editText_endtime.setEnabled(false);
            // Start is today's midnight at 00:00:00; the end is the current moment with seconds
            // pushed to 59, e.g. 14:37:12 becomes 14:37:59, so the current minute is fully
            // included.
            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setSeconds(59);
            editText_startdate.setText(sdfdate.format(startTime));
            editText_starttime.setText(sdftime.format(startTime));

            editText_enddate.setText(sdfdate.format(endTime));
            editText_endtime.setText(sdftime.format(endTime));

            // Syncs the calendars so that switching to custom mode opens the pickers on these
            // values.
            startCalendar.setTime(startTime);
            endCalendar.setTime(endTime);
        } else if (v == radioButton_yesterday) {
            radioButton_today.setChecked(false);
            radioButton_yesterday.setChecked(true);
            radioButton_customer.setChecked(false);
            editText_startdate.setEnabled(false);
            editText_starttime.setEnabled(false);
            editText_enddate.setEnabled(false);
            editText_endtime.setEnabled(false);
            // Builds today's 00:00:00 and 23:59:59 first, then shifts both back one day through
            // the calendars below.
            startTime = new Date();
            startTime.setHours(0);
            startTime.setMinutes(0);
            startTime.setSeconds(0);
            endTime = new Date();
            endTime.setHours(23);
            endTime.setMinutes(59);
            endTime.setSeconds(59);

            startCalendar.setTime(startTime);
            // Calendar.add carries into the month and year, so on January 1 both ends move to
            // December 31 of the previous year.
            startCalendar.add(Calendar.DAY_OF_YEAR, -1);
            endCalendar.setTime(endTime);
            endCalendar.add(Calendar.DAY_OF_YEAR, -1);
            // startTime and endTime are read back from the calendars, so the sent values and the
            // fields show the shifted day, not today.
            startTime = startCalendar.getTime();
            endTime = endCalendar.getTime();
            editText_startdate.setText(sdfdate.format(startTime));
            editText_starttime.setText(sdftime.format(startTime));
            editText_enddate.setText(sdfdate.format(endTime));
            editText_endtime.setText(sdftime.format(endTime));
        } else if (v == radioButton_customer) {
            // Custom mode does not touch startTime, endTime or the calendars, so the last preset
            // or picked values remain until the user edits a field.
            radioButton_today.setChecked(false);
            radioButton_yesterday.setChecked(false);
            radioButton_customer.setChecked(true);
            editText_startdate.setEnabled(true);
            editText_starttime.setEnabled(true);
            editText_enddate.setEnabled(true);
            editText_endtime.setEnabled(true);
        }
    }
}
