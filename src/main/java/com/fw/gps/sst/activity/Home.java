/*
 * Serves as the main menu after login: it shows the user's name, signature and avatar, a
 * device-status alarm banner, and tiles that open the other screens. Each onResume starts a
 * background thread that asks gethandler every 10 seconds to send a GetDeviceStatus request while
 * a device is selected, and it also sends one GetUserInfo request. Both replies arrive in
 * onWebServiceReceive. The request id 100 marks the user-info reply, and every other id is treated
 * as a status reply. onPause interrupts the polling thread. Destroying the screen, or confirming
 * exit with Back, stops the NewVoiceService and Alert services.
 */
package com.fw.gps.sst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.WebService;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements WebService.WebServiceListener  {
    /**
     * Polling thread; a new one is created and started on every onResume and interrupted in
     * onPause, so at most one is meant to run while the screen is in the foreground.
     */
    private Thread getThread = null;
    /**
     * Alarm banner; it stays hidden until a status reply carries a non-empty warnTxt.
     */
    LinearLayout linearlayout_alarm;
    TextView textView_alarm;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);


        linearlayout_alarm = (LinearLayout) this.findViewById(R.id.linearlayout_alarm);
        // Hidden at start so no banner shows before the first status reply has been checked.
        linearlayout_alarm.setVisibility(View.GONE);
        textView_alarm = (TextView) this.findViewById(R.id.textView_alarm);

        this.findViewById(R.id.btn_set).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(Home.this, Setting.class);
                startActivity(intent);
            }
        });
        this.findViewById(R.id.linearlayout_clock).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, TimeSetting.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_alarm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, DeviceMessage.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_deviceList).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, DeviceList.class);
                startActivity(_intent);
            }
        });
        // The device-list tile gets a listener above but is then always hidden here.
        this.findViewById(R.id.linearlayout_deviceList).setVisibility(View.GONE);
        this.findViewById(R.id.linearlayout_phonebook).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, PhoneBook.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_monitoring).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                // Map type 1 opens DeviceTrackingG and any other value opens DeviceTracking;
                // Loading sets 1 for every language that does not contain "zh".
                if(AppData.GetInstance(Home.this).getMapType() == 1){
                    _intent.setClass(Home.this, DeviceTrackingG.class);
                }else{
                    _intent.setClass(Home.this, DeviceTracking.class);
                }

                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_history).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, DeviceHistory.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_electronic).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, DeviceZone.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.relativeLayout_Person).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, UserInfo.class);
                startActivity(_intent);
            }
        });
        this.findViewById(R.id.linearlayout_offlineMap).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent _intent = new Intent();
                _intent.setClass(Home.this, OfflineMap.class);
                startActivity(_intent);
            }
        });


        this.findViewById(R.id.linearlayout_logout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Logout asks for confirmation first; only the positive button leaves this screen.
                final CPopupWindow dialog= new CPopupWindow(Home.this);
                dialog.setTitle(R.string.notice);
                dialog.setMessage(R.string.sure_to_logout);
                dialog.setPositiveButton(R.string.confirm,new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Intent _intent = new Intent();
                        _intent.setClass(Home.this, Login.class);
                        startActivity(_intent);
                        // Finishing Home after starting Login keeps Home off the back stack, so
                        // Back from Login does not return to the logged-in menu.
                        finish();
                    }
                    });
                dialog.setNegativeButton(R.string.cancel,new OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }});
                dialog.show();
            }
        });

        // The offline map tile applies only to map type 0, so it is hidden for type 1.
        if(AppData.GetInstance(this).getMapType() == 1){
            this.findViewById(R.id.linearlayout_offlineMap).setVisibility(View.GONE);
        }
    }


    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dipValue) {
        // Converts dp to pixels with the display density; for example, 10 dp at density 1.5 gives
        // 10 * 1.5 + 0.5 = 15.5, which truncates to 15, so the 0.5 rounds to the nearest pixel.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Created in a field initializer, so it is bound to the main thread; the avatar download
     * thread signals it after storing pngBM, and it puts that bitmap into the ImageView on the UI
     * thread.
     */
    private Handler refreshHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                ImageView image = (ImageView) findViewById(R.id.imageView_Person);
                image.setImageBitmap(pngBM);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the main thread each time the polling thread sends a message. It builds a
     * GetDeviceStatus request with id 0 for the selected device, the saved time zone, the alarm
     * filter setting and the UI language, and the reply comes back through onWebServiceReceive.
     */
    private Handler gethandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                WebService ws = new WebService(Home.this, 0, null,
                        "GetDeviceStatus");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("DeviceID", AppData.GetInstance(Home.this).getSelectedDevice());
                property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone());
                property.put("FilterWarn",AppData.GetInstance(Home.this).getAlarmSet());
                property.put("Language", getResources().getConfiguration().locale.getLanguage());
                ws.addWebServiceListener(Home.this);
                ws.SyncGet(property);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        getThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The try sits outside the loop, so the InterruptedException from sleep during
                    // onPause ends run() and the thread exits.
                    while (true) {
                        // A device id of 0 or less means no device is selected; the loop then only
                        // sleeps and checks again 10 seconds later.
                        if (AppData.GetInstance(Home.this).getSelectedDevice() > 0) {
                            gethandler.sendEmptyMessage(0);
                        }
                        Thread.sleep(10000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
        // User info is fetched again on every resume, so changes made on other screens show up
        // when the user returns.
        getUser_2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("onDestroy", "onDestroy");
        // Stops the same two services as the exit dialog, so they do not outlive this screen.
        Intent sIntent = new Intent(this, NewVoiceService.class);
        stopService(sIntent);
        Intent aIntent= new Intent(this, Alert.class);
        stopService(aIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getThread != null) {
            // If the interrupt arrives while the thread is not sleeping, the interrupt flag stays
            // set and the next sleep throws at once, so the loop still ends.
            getThread.interrupt();
        }
    }

    /**
     * Avatar URL of the last download started; comparing against it prevents downloading the same
     * image again on every resume.
     */
    private String headImg;
    /**
     * Written by the download thread and read by refreshHandler on the main thread.
     */
    private Bitmap pngBM;
    public void getUser_2() {
        // Id 100 tells onWebServiceReceive that the reply holds user info rather than device
        // status.
        WebService ws = new WebService(this, 100, false, "GetUserInfo");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("UserID", AppData.GetInstance(this).getUserId());
        property.put("TimeZones", AppData.GetInstance(Home.this).getTimeZone());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        // A failed request (null) has already been reported by WebService.
        if (result == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int state = jsonObject.getInt("state");

            // Replies with any nonzero state are ignored without any message to the user.
            if (state == 0) {
                if (id == 100) {
                    ((TextView) this.findViewById(R.id.textView_PersonName))
                            .setText(jsonObject.getString("name"));
                    ((TextView) this
                            .findViewById(R.id.textView_PersonSignature))
                            .setText(jsonObject.getString("desc"));
                    // A download starts only when the reply has a non-empty URL that differs from
                    // the stored one. headImg is updated before the thread starts, so a second
                    // identical reply while the download runs does not start another one.
                    if(jsonObject.getString("headImg").length()> 0){
                        if(headImg == null || !headImg.equals(jsonObject.getString("headImg"))){
                            headImg = jsonObject.getString("headImg");
                        new Thread(new Runnable() {

                            public void run() {
                                try {
                                    // Runs on its own thread because network reads are not allowed
                                    // on the main thread.
                                    URL picUrl = new URL(headImg);
                                    InputStream in = picUrl.openStream();
                                    try {
                                        pngBM = BitmapFactory.decodeStream(in);
                                    } finally {
                                        // The stream is closed even when decoding throws, and the
                                        // outer catch then clears headImg.
                                        in.close();
                                    }
                                    // The bitmap is not set here because views may be changed only
                                    // on the UI thread.
                                    refreshHandler.sendEmptyMessage(0);

                                }catch(Exception ex){
                                    // Forgotten, so that the next resume tries again.
                                    headImg = null;
                                    ex.printStackTrace();
                                }}}).start();
                        }
                    }
                } else {
                    String strStatus = "";
                    int intStatus = 0;
                    // The status is either "code" or "code-text". For example, "3-5min" gives
                    // intStatus 3 and strStatus "5min". "1-" splits to just ["1"], because split
                    // drops trailing empty strings, so the length check leaves strStatus "". A
                    // plain "2" is read directly as the int 2.
                    if (jsonObject.getString("status").indexOf("-") >= 0) {
                        String[] sl = jsonObject.getString("status").split("-");
                        intStatus = Integer.parseInt(sl[0]);
                        if (sl.length > 1) {
                            strStatus = sl[1];
                        }
                    } else {
                        intStatus = jsonObject.getInt("status");
                    }

                    // Codes 0 to 4 put a localized label in front of the text; any other code
                    // leaves strStatus as parsed.
                    switch (intStatus) {
                        case 0:
                            strStatus = getResources().getString(R.string.notenabled) + " " + strStatus;
                            break;
                        case 1:
                            strStatus = getResources().getString(R.string.movement) + " " + strStatus;
                            break;
                        case 2:
                            strStatus = getResources().getString(R.string.stationary) + " " + strStatus;
                            break;
                        case 3:
                            strStatus = getResources().getString(R.string.offline) + " " + strStatus;
                            break;
                        case 4:
                            strStatus = getResources().getString(R.string.arrears) + " " + strStatus;
                            break;
                    }

                    // An empty warnTxt hides the banner again, so it clears once a later poll
                    // reports no alarm.
                    if (jsonObject.getString("warnTxt") == null || jsonObject.getString("warnTxt").length() <= 0) {
                        linearlayout_alarm.setVisibility(View.GONE);
                    } else {
                        linearlayout_alarm.setVisibility(View.VISIBLE);
                        textView_alarm.setText(jsonObject.getString("warnTime") + " " + jsonObject.getString("warnTxt"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press event opens the dialog; repeat events from a held key are
        // consumed without opening more dialogs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dialog();
        }
        // Back is consumed; every other key goes on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    //提示是否退出程序
    protected void dialog() {
        final CPopupWindow dialog = new CPopupWindow(this);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(R.string.sure_to_exit);
        dialog.setPositiveButton(R.string.confirm,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        // The services are stopped before the process is killed; after
                        // killProcess, nothing further in this method can be relied on to run.
                        Intent sIntent = new Intent(Home.this, NewVoiceService.class);
                        stopService(sIntent);
                        Intent aIntent= new Intent(Home.this, Alert.class);
                        stopService(aIntent);

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });

        dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
