/*
 * Runs the history flow for both maps. fromHome(0) reaches the Baidu view and fromHome(1) the
 * Google view, as the class-name checks show. A range is chosen there, and the started view
 * fetches GetDevicesHistory and draws the track. track adds points to the first device's server
 * data before any screen opens. day gives dates in the yyyy/MM/dd form the range fields show. pick
 * drives a popup picker for one field.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.sst.activity.DeviceHistoryView;
import com.fw.gps.sst.activity.DeviceHistoryViewG;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Choosing a time range and playing the watch's track back. */
public class DeviceHistoryTest extends MapTest {

	private void track(String day, String... times) throws Exception {
		JSONArray track = server.devices.getJSONObject(0).getJSONArray("track");
		for (int i = 0; i < times.length; i++) {
			// For example, point i = 2 gets lat 22.52, lng 114.02 and speed 2, while point 1 gets
			// 22.51 and 114.01.
			track.put(new JSONObject().put("time", day + " " + times[i]).put("lat", "22.5" + i).put("lng", "114.0" + i).put("speed", "" + i));
		}
	}

	/**
	 * An offset of 0 gives today and -1 gives yesterday, both in local time.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, offset);
		return new SimpleDateFormat("yyyy/MM/dd").format(c.getTime());
	}

	/** Opens a picker of the range, taps its buttons and confirms. */
	private static void pick(Activity history, int field, int... buttons) {
		history.findViewById(field).performClick();
		for (int b : buttons) {
			// Each button is tapped on whichever popup is showing at that moment.
			popup().findViewById(b).performClick();
		}
		popup().findViewById(R.id.pop_confirm).performClick();
	}

	@Test
	public void baiduTodayDrawsAndPlaysTheTrack() throws Exception {
		track(day(0), "00:00:00", "00:00:01", "00:00:02");
		Activity history = start(fromHome(0, R.id.linearlayout_history)).get();
		history.findViewById(R.id.mychildhistory_button).performClick();
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(DeviceHistoryView.class.getName(), intent.getComponent().getClassName());
		ActivityController<DeviceHistoryView> c = start(intent);
		final Activity view = c.get();
		final TextView process = (TextView) view.findViewById(R.id.textView_process);
		// The progress label fills only once the history reply has been drawn, so it marks the
		// load as done.
		waitFor(() -> process.getText().length() > 0);
		// The default range starts at today's midnight, which is why the track is stamped today
		// from 00:00:00.
		assertEquals(day(0) + " 00:00:00", server.last("GetDevicesHistory").get("StartTime"));
		assertEquals("Baidu", server.last("GetDevicesHistory").get("MapType"));
		MapView map = (MapView) view.findViewById(R.id.bmapsView);
		// All three points form a single line in the first overlay.
		assertEquals(3, ((GraphicsOverlay) map.getOverlays().get(0)).getGraphics().get(0).getGeometry().getPoints().length);
		assertEquals("Progress: 1/3", process.getText().toString());

		view.findViewById(R.id.checkBox_play).performClick();
		// Two seconds of looper time take playback from 1/3 to 3/3.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Progress: 3/3", process.getText().toString());
		assertEquals(day(0) + " 00:00:02  Speed:2Km/h", ((TextView) view.findViewById(R.id.textView_speed)).getText().toString());
		// The centre follows the played point: 22.52 from point 2, which is 22520000 in E6 units.
		assertEquals(22520000, map.getMapCenter().getLatitudeE6());
		c.pause().stop().destroy();
	}

	@Test
	public void googleCustomRangeWarnsThenDrawsYesterdaysPart() throws Exception {
		track(day(-1), "00:30:00", "12:00:00", "12:10:00");
		Activity history = start(fromHome(1, R.id.linearlayout_history)).get();
		history.findViewById(R.id.radioButton_yesterday).performClick();
		// Yesterday fills the four fields with the whole day, 00:00 to 23:59, each joined here
		// with a bar.
		assertEquals(day(-1) + "|00:00|" + day(-1) + "|23:59|", texts(history.findViewById(R.id.mychildhistory_editText_startdate))
				+ texts(history.findViewById(R.id.mychildhistory_editText_starttime)) + texts(history.findViewById(R.id.mychildhistory_editText_enddate))
				+ texts(history.findViewById(R.id.mychildhistory_editText_endtime)));
		history.findViewById(R.id.radioButton_customer).performClick();
		// One hour_plus on the start and one hour_minus on the end turn 00:00–23:59 into
		// 01:00–22:59, which the intent carries as 01:00:00 and 22:59:59.
		pick(history, R.id.mychildhistory_editText_starttime, R.id.hour_plus);
		pick(history, R.id.mychildhistory_editText_endtime, R.id.hour_minus);
		history.findViewById(R.id.mychildhistory_button).performClick();
		Intent intent = shadowOf(history).getNextStartedActivity();
		assertEquals(DeviceHistoryViewG.class.getName(), intent.getComponent().getClassName());
		assertEquals(day(-1) + " 01:00:00", intent.getStringExtra("start"));
		assertEquals(day(-1) + " 22:59:59", intent.getStringExtra("end"));
		ActivityController<DeviceHistoryViewG> c = start(intent);
		DeviceHistoryViewG view = c.get();
		final GoogleMap map = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getPolylines().size() == 1);
		Polyline line = map.getPolylines().get(0);
		assertEquals(2, line.getPoints().size()); // 00:30 is outside the range
		// The line starts at the 12:00:00 point (i = 1, lat 22.51), and the marker sits on that
		// same first point.
		assertEquals(22.51, line.getPoints().get(0).latitude, 1e-9);
		assertEquals(22.51, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		c.pause().stop().destroy();

		pick(history, R.id.mychildhistory_editText_starttime, R.id.hour_minus, R.id.hour_minus); // 23:00
		history.findViewById(R.id.mychildhistory_button).performClick();
		// A start of 23:00 against an end of 22:59 brings up the start-after-end warning in a
		// popup.
		assertTrue(texts(popup()).contains(str(R.string.waring_start_time_is_after_end)));
		// Taking a year off the start date brings up the waring_time warning. Neither refusal
		// starts a view, as the last check shows.
		pick(history, R.id.mychildhistory_editText_startdate, R.id.year_minus);
		history.findViewById(R.id.mychildhistory_button).performClick();
		assertTrue(texts(popup()).contains(str(R.string.waring_time)));
		assertNull(shadowOf(history).getNextStartedActivity());
	}
}
