/*
 * Shows a device's activity for one day (distance, steps, a calorie ring and a flower count) from
 * the GetSteps web call, and lets the user send a FLOWER command and pick another day. Every reply
 * comes into onWebServiceReceive, which branches on the request id: 0 for step data, 1 for sending
 * a command, 2 for polling that command's response. onResume starts a thread that refetches
 * date_now every 10 seconds, and onPause interrupts it. A day picked in the calendar popup built
 * by mDialog becomes the new date_now. Sending a command uses commandId, getResponseTimes and a
 * 50-second timer, which together limit how long the loading dialog stays up.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sst.R;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.DateConversion;
import com.fw.gps.util.KCalendar;
import com.fw.gps.util.TasksCompletedView;
import com.fw.gps.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Sport extends Activity implements WebService.WebServiceListener,
        View.OnClickListener {
    private TasksCompletedView mTasksView;
    /**
     * Upper bound of the calorie ring. It is replaced by Cal + 200 whenever a new calorie value
     * arrives, so 300 gives 500.
     */
    private int mTotalProgress = 500;
    /**
     * Value currently drawn on the ring. Only ProgressRunable changes it, one unit at a time
     * toward Cal.
     */
    private int mCurrentProgress = 0;
    private int Cal = -1; // 卡路里, -1 until the first reply
    private Dialog loadingProgressDialog;
    /**
     * Number of GetResponse requests made for the current command. It is set to 1 for the first
     * request and raised before each retry; the third reply with no answer ends the wait.
     */
    private int getResponseTimes;
    /**
     * Command id returned by SendCommandByAPP (id 1), sent back as CommandID in each GetResponse
     * poll.
     */
    private int commandId;
    /**
     * Count shown in tv_flower. Each GetSteps reply with a non-empty flower overwrites it, and an
     * acknowledged FLOWER command raises it by one.
     */
    private int flower; // 花
    private View parent;
    private LinearLayout ll_nosupport, ll_sport;
    private TextView tv_distance, tv_time, tv_step, tv_date;
    private int DeviceId; //保存所选当前的设备id
    private Date date;
    private LinearLayout ll_calendar, mPopupWindow_ll;
    private TextView tv_flower;
    /**
     * Day picked in the calendar, as yyyy/MM/dd, and null until the first pick. mDialog uses it to
     * open the calendar on that month with the day highlighted.
     */
    String date_str = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        parent = getLayoutInflater().inflate(R.layout.sport, null);

        setContentView(parent);
        ll_nosupport = (LinearLayout) findViewById(R.id.ll_nosupport);
        ll_sport = (LinearLayout) findViewById(R.id.ll_sport);
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_step = (TextView) findViewById(R.id.tv_step);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_flower = (TextView) findViewById(R.id.tv_love);
        ll_calendar = (LinearLayout) findViewById(R.id.ll_calendar);
        ll_calendar.setOnClickListener(this);
        DeviceId = AppData.GetInstance(Sport.this).getSelectedDevice();
        // Only model 150 gets the popup built and today's data fetched here. For other models
        // date_now stays null until a day is picked.
        if (AppData.GetInstance(Sport.this).getSelectedDeviceModel() == 150) {
            mDialog();
            date = new Date();
            // loading is true only for this first request. GetSteps clears it, so the 10-second
            // polls pass false to WebService.
            loading = true;
            GetSteps(sdfdate.format(date));
            tv_date.setText(DateConversion.DateConversionUtil(sdfdate
                    .format(date)));
        }

        findViewById(R.id.iv2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Request id 1. The reply is either a negative error code or the new command's id,
                // and onWebServiceReceive handles both.
                WebService ws = new WebService(Sport.this, 1, true,
                        "SendCommandByAPP");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("SN", "");
                property.put("DeviceID", AppData.GetInstance(Sport.this)
                        .getSelectedDevice());
                property.put("CommandType", "FLOWER");
                property.put("Model", 0);
                // The parameter is the next flower count and wraps after 9: a count of 3 sends
                // "4", a count of 9 sends "0". In the wrap case flower itself is left at -1 until
                // a reply replaces it.
                if (flower == 9) {
                    flower=-1;
                }

                property.put("Paramter", String.valueOf(flower+1));
                ws.addWebServiceListener(Sport.this);
                ws.SyncGet(property);
            }
        });
    }

    @Override
    protected void onResume() {
        //切换设备后重新加载当天数据
        if (DeviceId != AppData.GetInstance(Sport.this).getSelectedDevice() && AppData.GetInstance(Sport.this).getSelectedDeviceModel() == 150) {
            DeviceId = AppData.GetInstance(Sport.this).getSelectedDevice();
            date = new Date();
            loading = true;
            GetSteps(sdfdate.format(date));
            tv_date.setText(DateConversion.DateConversionUtil(sdfdate.format(date)));
        }
        // Model 71 shows the not-supported panel instead of the sport panel. This runs on every
        // resume, so the panel follows device switches.
        if (AppData.GetInstance(Sport.this).getSelectedDeviceModel() == 71) {
            ll_sport.setVisibility(View.GONE);
            ll_nosupport.setVisibility(View.VISIBLE);
        } else {
            ll_sport.setVisibility(View.VISIBLE);
            ll_nosupport.setVisibility(View.GONE);
        }
        super.onResume();
        // Each resume starts a new polling thread. It only posts to gethandler, which was created
        // on the main thread, so GetSteps runs there every 10 seconds with the latest date_now.
        getThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        gethandler.sendEmptyMessage(0);
                        Thread.sleep(1000 * 10);
                    }
                } catch (InterruptedException ex) {
                    // The interrupt from onPause is thrown out of sleep and leaves the loop, so
                    // each thread lives for one resumed period.
                    ex.printStackTrace();
                }
            }
        });

        getThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getThread != null) {
            getThread.interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    Thread getThread;

    private Handler gethandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Refetches the day currently on screen. Every GetSteps call sets date_now,
                // including calendar picks.
                GetSteps(date_now);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    String date_now;
    boolean loading = true;

    /**
     * Sends a GetSteps request (id 0) for the given yyyy/MM/dd day, the selected device and its
     * time zone, and onWebServiceReceive fills the views from the reply. It records the day in
     * date_now for the poll and clears loading, so only the call made right after loading was set
     * passes true.
     */
    private void GetSteps(String date) {
        date_now = date;
        WebService ws = new WebService(this, 0,
                loading, "GetSteps");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("DeviceID", AppData.GetInstance(Sport.this)
                .getSelectedDevice());
        property.put("SearchTime", date_now);
        property.put("TimeZones", AppData.GetInstance(Sport.this).getTimeZone());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
        loading = false;
    }

    /**
     * Runs when a FLOWER command is acknowledged (id 2, isResponse not 0). It raises the shown
     * count by one without refetching.
     */
    private Handler flowerDialogHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                flower++;
                tv_flower.setText(String.valueOf(flower));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the loading dialog. The dialog is not cancelable, so it stays until
     * loadingDialogDismissHandler runs, either on a final GetResponse outcome or from the
     * 50-second timer.
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                loadingProgressDialog = createLoadingDialog(Sport.this,
                        getResources().getString(R.string.commandsendwaitresponse));
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The handler is used to dismiss the loading dialog
     */
    private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // With the null check, a second dismiss request, for example from the timer after
                // a final poll outcome, does nothing.
                if (loadingProgressDialog != null) {
                    loadingProgressDialog.dismiss();
                    loadingProgressDialog = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The handler is used to get the final result
     */
    private Handler getResponseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Asks whether the device has answered command commandId; the reply comes back as
                // id 2.
                WebService ws = new WebService(Sport.this, 2, false, "GetResponse");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("CommandID", commandId);
                property.put("TimeZones", AppData.GetInstance(Sport.this)
                        .getTimeZone());
                ws.addWebServiceListener(Sport.this);
                ws.SyncGetReturnByThread(property);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onWebServiceReceive(String soapName, int id, String result) {
        // A failed request (null) has already been reported by WebService.
        if (result == null) {
            return;
        }
        // Step data is read with getString before any view is set. So a reply missing distance,
        // sleepCount, step, ka or flower throws JSONException and no view is updated.
        if (id == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    Log.i("Debug", jsonObject.getString("distance"));
                    String distance=jsonObject.getString("distance");
                    jsonObject.getString("sleepCount");
                    String step=jsonObject.getString("step");
                    String cal=jsonObject.getString("ka");
                    if (!TextUtils.isEmpty(jsonObject.getString("flower"))) {
                        flower =Integer.parseInt(jsonObject.getString("flower"));
                    }
                    tv_flower.setText(String.valueOf(flower));
                    if (!TextUtils.isEmpty(distance)) {
                        // Distance arrives as an integer and is shown divided by 1000 with a km
                        // suffix, so "2500" shows "2.5km".
                        tv_distance.setText(Integer.parseInt(distance)/1000.0+"km");
                    }
                    if (!TextUtils.isEmpty(step)) {
                        tv_step.setText(step);
                    }
                    if (!TextUtils.isEmpty(cal)) {
                        // The ring restarts only when the calorie value changes, so a poll that
                        // returns the same ka leaves the animation alone. For ka "300" the total
                        // becomes 500, and a new ProgressRunable moves the progress to 300.
                        if (Cal != Integer.valueOf(cal)) {
                            Cal = Integer.valueOf(cal);
                            mTotalProgress = Cal + 200;
                            mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
                            mTasksView.setTotalProgress(mTotalProgress);
                            new Thread(new ProgressRunable()).start();
                        }
                    } else {
                        // An empty ka counts as 0: the total becomes 200 and the ring runs back
                        // down to 0.
                        if (Cal != 0) {
                            Cal = 0;
                            mTotalProgress = Cal + 200;
                            mTasksView = (TasksCompletedView) findViewById(R.id.tasks_view);
                            mTasksView.setTotalProgress(mTotalProgress);
                            new Thread(new ProgressRunable()).start();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == 1) {
            // The codes -1 to -4 each show their own error toast and end the command. Any other
            // reply is parsed as the command id.
            if (result.equals("-1")) {
                Toast.makeText(Sport.this, R.string.device_notexist, 3 * 1000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(Sport.this, R.string.device_offline, 3 * 1000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(Sport.this, R.string.command_send_failed, 3 * 1000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(Sport.this, R.string.command_invalid, 3 * 1000).show();
            } else {
                // Any earlier timer is cancelled, so only one timeout is pending per command.
                loadingDialogHandler.sendEmptyMessage(0);
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                timer = new Timer();
                // After 50 seconds, if the dialog is still up, this reports a timeout and
                // dismisses it. Every final GetResponse outcome cancels this timer first.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Toast.makeText needs a Looper on the calling thread, and this timer
                        // thread has none until prepared. It is quit before loop(), so the thread
                        // ends.
                        Looper.prepare();
                        if (loadingProgressDialog != null) {
                            Toast.makeText(Sport.this, R.string.commandsendtimeout,
                                    3 * 1000).show();
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        // Clearing timer makes the next command create a fresh one, and the cancel
                        // calls elsewhere are skipped while it is null.
                        timer = null;
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }, 50 * 1000);
                // The response poll starts at attempt 1.
                getResponseTimes = 1;
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (id == 2) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    // isResponse 0 means no answer yet. Attempts 1 and 2 wait 5 seconds and poll
                    // again, and attempt 3 gives up, so at most three GetResponse requests go out
                    // per command.
                    if (jsonObject.getInt("isResponse") == 0) {
                        if (getResponseTimes < 3) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            getResponseTimes++;
                            getResponseHandler.sendEmptyMessage(0);

                        } else {
                            Toast.makeText(Sport.this, R.string.commandsendtimeout, 3 * 1000).show();
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // The device answered: the flower count is raised locally and the wait
                        // ends.
                        flowerDialogHandler.sendEmptyMessage(0);
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        loadingDialogDismissHandler.sendEmptyMessage(0);
                    }
                } else if (state == 2002) {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(Sport.this, R.string.no_result, 3 * 1000).show();
                } else {
                    if (timer != null) {
                        timer.cancel();
                        timer.purge();
                    }
                    loadingDialogDismissHandler.sendEmptyMessage(0);
                    Toast.makeText(Sport.this, R.string.getdataerror, 3 * 1000).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pending 50-second timeout for the current command. Its own task clears it when it fires,
     * and every final outcome of the response poll cancels it.
     */
    Timer timer;

    /**
     * Moves mCurrentProgress one unit every 20 ms toward Cal. For example, going from 0 to 250
     * takes about 5 seconds. Cal is reread on every step, so a new value changes direction
     * mid-run. One run at a time moves it: a later one waits, then finds it already at Cal.
     */
    class ProgressRunable implements Runnable {

        @Override
        public void run() {
            synchronized (Sport.this) {
                while (mCurrentProgress != Cal) {
                    if (Cal > mCurrentProgress) {
                        mCurrentProgress++;
                    } else {
                        mCurrentProgress--;
                    }

                    mTasksView.setProgress(mCurrentProgress);

                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.progressdialog, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.progressdialog);
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);
        // Only the dialog_view layout from the inflated tree becomes the content and fills the
        // dialog. Since it is not cancelable, Back does not close it.
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        return loadingDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_calendar:
                Animation animation = AnimationUtils.loadAnimation(Sport.this,
                        R.anim.fade_in);
                // mPopupWindow and mPopupWindow_ll are created in mDialog, which onCreate calls
                // only for model 150; otherwise the first tap creates them.
                if (mPopupWindow == null) {
                    mDialog();
                }
                // The fade-in runs on the inner layout, while the popup itself opens at the bottom
                // of the whole screen layout.
                mPopupWindow_ll.startAnimation(animation);
                mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    private PopupWindow mPopupWindow = null;
    SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
    private final int REGISTERN = 0x0;
    KCalendar calendar;

    /**
     * Builds the calendar popup and wires all its controls. onClick calls this only while
     * mPopupWindow is null, so the highlight of date_str is applied when the popup is built; later
     * picks update the highlight in the click listener.
     */
    private void mDialog() {
        mPopupWindow = new PopupWindow(Sport.this);
        View view = getLayoutInflater().inflate(R.layout.calendar, null);
        mPopupWindow_ll = (LinearLayout) view.findViewById(R.id.popup_ll);
        // 设置弹出窗体的宽
        mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高
        mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Because the popup has a background and is focusable and outside-touchable, a touch
        // outside it or Back closes it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setContentView(view);
        // 设置弹出窗体动画效果
        mPopupWindow.setAnimationStyle(R.style.fade_in_out);
        Date maxDate = new Date();
        calendar = (KCalendar) view.findViewById(R.id.popupwindow_calendar);
        // Today is the latest day the calendar allows.
        calendar.setMaxDay(maxDate);
        final TextView popupwindow_calendar_month = (TextView) view
                .findViewById(R.id.popupwindow_calendar_month);
        popupwindow_calendar_month.setText(DateConversion
                .DateConversionSUtil(calendar.getCalendarYear() + "/"
                        + calendar.getCalendarMonth()));
        if (date_str != null) {
            // Opens on the month of the last picked day. date_str is yyyy/MM/dd, so the year is
            // the text before the first slash and the month is the text between the first and last
            // slash. Both are parsed as ints, so a leading zero is dropped.
            int yeasrs = Integer.parseInt(date_str.substring(0,
                    date_str.indexOf("/")));
            int month = Integer.parseInt(date_str.substring(
                    date_str.indexOf("/") + 1, date_str.lastIndexOf("/")));
            popupwindow_calendar_month.setText(DateConversion
                    .DateConversionSUtil(yeasrs + "/" + month));
            calendar.showCalendar(yeasrs, month);
            // 设置背景颜色
            calendar.setCalendarDayBgColor(date_str,
                    R.drawable.calendar_date_focused);
        }
        // 日期点击监听
        calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {

            @Override
            public void onCalendarClick(int row, int col, String dateFormat) {

                // The calendar reports days as yyyy-MM-dd; the month is the text between the first
                // and last dash.
                int month = Integer.parseInt(dateFormat.substring(
                        dateFormat.indexOf("-") + 1,
                        dateFormat.lastIndexOf("-")));
                // Tapping a day of the neighbouring month shown in the grid turns the page instead
                // of selecting it. A difference of 1 is the plain case, and -11 covers the year
                // wrap: showing month 1 and tapping a day of month 12 gives 1 - 12 = -11.
                if (calendar.getCalendarMonth() - month == 1
                        || calendar.getCalendarMonth() - month == -11) {
                    calendar.lastMonth();

                } else if (month - calendar.getCalendarMonth() == 1
                        || month - calendar.getCalendarMonth() == -11) {
                    calendar.nextMonth();

                } else {
                    System.out.println(dateFormat);
                    calendar.removeAllBgColor();
                    calendar.setCalendarDayBgColor(dateFormat,
                            R.drawable.calendar_date_focused);
                    // The dash-to-slash rewrite is kept only if parsing fails; otherwise the parse
                    // and reformat through sdfdate replace it.
                    date_str = dateFormat.split("-")[0] + "/"
                            + dateFormat.split("-")[1] + "/"
                            + dateFormat.split("-")[2];
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        date_str = sdfdate.format(sdf.parse(dateFormat));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // A pick refetches with loading on and becomes the new date_now that the
                    // 10-second poll repeats.
                    loading = true;
                    GetSteps(date_str);
                    tv_date.setText(DateConversion.DateConversionUtil(date_str));
                    mPopupWindow.dismiss();
                    mPopupWindow_ll.clearAnimation();

                }
            }

            @Override
            public void onCalendarNorClick() {
                Toast.makeText(Sport.this, "不可选" + date_str, Toast.LENGTH_SHORT)
                        .show();
            }
        });
        // 设置年月显示
        calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {

            @Override
            public void onCalendarDateChanged(int year, int month) {
                // Keeps the title in step whenever the calendar reports a new month, including
                // after lastMonth, nextMonth and toNow.
                popupwindow_calendar_month.setText(DateConversion
                        .DateConversionSUtil(year + "/" + month));
            }
        });
        // 上月监听按钮
        LinearLayout popupwindow_calendar_last_month = (LinearLayout) view
                .findViewById(R.id.popupwindow_calendar_last_month);
        popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.lastMonth();
            }
        });

        // 下月监听按钮
        LinearLayout popupwindow_calendar_next_month = (LinearLayout) view
                .findViewById(R.id.popupwindow_calendar_next_month);
        popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                calendar.nextMonth();
            }
        });
        // 跳转到当前日期
        TextView popupwindow_calendar_now = (TextView) view
                .findViewById(R.id.popupwindow_calendar_now);
        popupwindow_calendar_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendar.toNow();
            }
        });
        // 点击背景关闭窗口
        RelativeLayout popupwindow_calendar_background = (RelativeLayout) view
                .findViewById(R.id.parent_rl);
        // A tap on the background dismisses the popup and clears the inner layout's animation, so
        // the next open starts it fresh.
        popupwindow_calendar_background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                mPopupWindow_ll.clearAnimation();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // REGISTERN is 0; a RESULT_OK result for that request closes this screen.
            case REGISTERN:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // 创建退出对话框
            dialog();
        }
        // Back is consumed; every other key goes on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Asks before exiting. Confirming stops NewVoiceService and Alert, then kills the whole app
     * process rather than just finishing this activity. Cancelling only closes the dialog.
     */
    protected void dialog() {
        final CPopupWindow dialog = new CPopupWindow(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(R.string.sure_to_exit);
        dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
            public void onClick(View view) {
                // 退出程序
                dialog.dismiss();
                Intent sIntent = new Intent(Sport.this,
                        NewVoiceService.class);
                stopService(sIntent);
                Intent aIntent = new Intent(Sport.this,
                        Alert.class);
                stopService(aIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
