/*
 * Hosts two tabs in a TabActivity, one running the Clock activity and one running the Disturb
 * activity. Both tab indicators are inflated from the same tab item layout and take their labels
 * from string resources. The back button finishes the host screen.
 */
package com.fw.gps.sst.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.sst.R;

public class TimeSetting extends TabActivity {
    private TabHost tabhost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timesetting);

        tabhost = getTabHost();

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //闹钟
        View _view_clock = LayoutInflater.from(this).inflate(
                R.layout.time_tab_item_view, null);
        ((TextView) _view_clock.findViewById(R.id.tab_item_view_textview)).setText(R.string.clock);
        // A tab's content is the activity named by its intent, so each tab runs its own Clock or
        // Disturb activity. The tags tab_clock and tab_disturb identify the tabs within the host.
        Intent _intent_clock = new Intent().setClass(this, Clock.class);
        tabhost.addTab(tabhost.newTabSpec("tab_clock")
                .setIndicator(_view_clock).setContent(_intent_clock));
		//勿扰
        View _view_disturb = LayoutInflater.from(this).inflate(
                R.layout.time_tab_item_view, null);
        ((TextView) _view_disturb.findViewById(R.id.tab_item_view_textview))
                .setText(R.string.Do_Not_Disturb);
        Intent _intent_disturb = new Intent().setClass(this, Disturb.class);
        tabhost.addTab(tabhost.newTabSpec("tab_disturb")
                .setIndicator(_view_disturb).setContent(_intent_disturb));
    }
}
