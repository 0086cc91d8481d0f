/*
 * Checks Main's tab host: five tabs chosen by radio buttons, the activity each tab holds, which
 * tracking screen the location tab uses for each map type, the FromVoice extra, and the services
 * Main starts.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Call;
import com.fw.gps.sst.activity.DeviceTracking;
import com.fw.gps.sst.activity.DeviceTrackingG;
import com.fw.gps.sst.activity.Home;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.sst.activity.Sport;
import com.fw.gps.sst.activity.VoiceComm;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainTest extends AppTest {

	/**
	 * The class name of the activity started by the current tab's content intent.
	 */
	private static String screen(TabHost tabs) {
		return shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName();
	}

	@Test
	public void fiveTabsSwitchedByTheRadioButtons() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppData.GetInstance(app).setMapType(1);
		Main main = Robolectric.buildActivity(Main.class, login("parent01", "123456")).setup().get();
		TabHost tabs = main.getTabHost();
		// Main opens on tab 0.
		assertEquals(0, tabs.getCurrentTab());
		int[] radios = { R.id.rbtn_sport, R.id.rbtn_chat, R.id.rbtn_call, R.id.rbtn_location, R.id.rbtn_me };
		String[] tags = { str(R.string.sport), str(R.string.chat), str(R.string.calls), str(R.string.location), str(R.string.me) };
		// With map type 1 the location tab holds DeviceTrackingG.
		Class<?>[] screens = { Sport.class, VoiceComm.class, Call.class, DeviceTrackingG.class, Home.class };
		// Walked from last to first so every click moves to a different tab; going forward, the
		// first click would pick tab 0, which is already current.
		for (int k = 4; k >= 0; k--) {
			main.findViewById(radios[k]).performClick();
			assertEquals(k, tabs.getCurrentTab());
			assertEquals(tags[k], tabs.getCurrentTabTag());
			assertEquals(screens[k].getName(), screen(tabs));
		}
		// The shadow hands out started services in order: NewVoiceService first, then Alert.
		assertEquals(NewVoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(Alert.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fromVoiceOpensChatAndMapType0TracksOnBaidu() throws Exception {
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setMapType(0);
		// FromVoice set to "Y" opens the chat tab instead of tab 0; no sign-in is done in this
		// test.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("FromVoice", "Y");
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(str(R.string.chat), tabs.getCurrentTabTag());
		main.findViewById(R.id.rbtn_location).performClick();
		// With map type 0 the location tab holds DeviceTracking.
		assertEquals(DeviceTracking.class.getName(), screen(tabs));
	}
}
