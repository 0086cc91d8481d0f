/*
 * Acts as a splash screen: it shows a full-screen layout for one second and then hands off to
 * Login. Before that, it picks the map type from the UI language: 0 when the language contains
 * "zh", and 1 otherwise.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;

public class Loading extends Activity {
    protected static final int MSG_INIT_OK = 0;
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Intent _intent = new Intent();
            _intent.setClass(Loading.this, Login.class);
            startActivity(_intent);
            finish();
        }
    };
    Runnable timeOutTask = new Runnable()
    {
        public void run()
        {
            Message msg= Message.obtain();
            msg.what= MSG_INIT_OK;
            mHandler.sendMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading);
        // The delayed task reaches mHandler, which starts Login and finishes this screen so Back
        // cannot return to the splash.
        mHandler.postDelayed(timeOutTask, 1000);

        // This runs on every launch and overwrites any stored map type, which Home and Login read
        // later.
        if(getResources().getConfiguration().locale.getLanguage().contains("zh")){
            AppData.GetInstance(this).setMapType(0);
        }else{
            AppData.GetInstance(this).setMapType(1);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
