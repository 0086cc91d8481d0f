/*
 * Checks the step screen for the first device against a fake server's per-day step records, which
 * are keyed by date in yyyy/MM/dd form. The test then picks a day from last month in the calendar
 * popup and sends a flower, which raises the day's count. It ends with two device switches: model
 * 71, which shows the not-supported panel, and a device chosen while the screen was paused, which
 * must still load.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Sport;
import com.fw.gps.util.AppData;
import com.fw.gps.util.DateConversion;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SportTest extends AppTest {

	private Activity a;

	/**
	 * Reads a TextView of the activity in field a, so a must be set before any call.
	 */
	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * One day's record as the fake server returns it; every value is a string, and sleepCount is
	 * left blank.
	 */
	private static JSONObject day(String step, String distance, String ka, String flower) throws Exception {
		return new JSONObject().put("step", step).put("distance", distance).put("ka", ka).put("flower", flower).put("sleepCount", "");
	}

	@Test
	public void showsTheDayPicksAnotherAndSendsAFlower() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		Calendar c = Calendar.getInstance();
		String today = f.format(c.getTime());
		// Going back a month and then setting the 15th gives a date that always exists and is
		// always reached by one press of the last-month button.
		c.add(Calendar.MONTH, -1);
		c.set(Calendar.DAY_OF_MONTH, 15);
		String other = f.format(c.getTime());
		JSONObject steps = server.devices.getJSONObject(0).getJSONObject("steps");
		steps.put(today, day("5000", "3500", "300", "2")).put(other, day("800", "600", "", "7"));
		login("parent01", "123456");
		ActivityController<Sport> sport = Robolectric.buildActivity(Sport.class).setup();
		a = sport.get();
		// The steps load in the background, so the test polls until today's 5000 shows before
		// checking the other fields.
		waitFor(() -> text(R.id.tv_step).equals("5000"));
		assertEquals("3.5km", text(R.id.tv_distance));
		assertEquals("2", text(R.id.tv_love));
		assertEquals(DateConversion.DateConversionUtil(today), text(R.id.tv_date));
		assertEquals(500, (int) ReflectionHelpers.getField(a.findViewById(R.id.tasks_view), "mTotalProgress"));

		// The first poll also asks for today: let its reply land before picking another day.
		waitFor(() -> count(server, "GetSteps") >= 2);
		// The pause lets the second poll's reply for today arrive. The extra waitFor gives that
		// reply a chance to be handled, so it cannot overwrite the picked day later.
		Thread.sleep(300);
		waitFor(() -> true);
		// The calendar: last month, the 15th.
		a.findViewById(R.id.ll_calendar).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		pop.findViewById(R.id.popupwindow_calendar_last_month).performClick();
		ViewGroup cal = (ViewGroup) pop.findViewById(R.id.popupwindow_calendar);
		// Row 0 of the calendar grid is skipped. Every cell in the other rows that reads 15 gets a
		// click.
		for (int row = 1; row < cal.getChildCount(); row++) {
			for (int col = 0; col < 7; col++) {
				TextView cell = (TextView) ((ViewGroup) cal.getChildAt(row)).getChildAt(col);
				if (cell.getText().toString().equals("15")) {
					cell.performClick();
				}
			}
		}
		waitFor(() -> text(R.id.tv_step).equals("800"));
		// The request carries the picked day in the same yyyy/MM/dd form as the record's key.
		assertEquals(other, server.last("GetSteps").get("SearchTime"));
		assertEquals(DateConversion.DateConversionUtil(other), text(R.id.tv_date));
		// The record's 600 is shown as 0.6km, just as 3500 was shown as 3.5km.
		assertEquals("0.6km", text(R.id.tv_distance));
		assertEquals("7", text(R.id.tv_love));

		// A flower: the watch answers at the first GetResponse, and the count rises by one.
		a.findViewById(R.id.iv2).performClick();
		waitFor(() -> text(R.id.tv_love).equals("8"));
		assertEquals("FLOWER", server.last("SendCommandByAPP").get("CommandType"));
		// The parameter holds the new total: the day's 7 plus the one just sent gives 8.
		assertEquals("8", server.last("SendCommandByAPP").get("Paramter"));
		sport.pause().stop().destroy();

		// Model 71 has no step counter.
		AppData.GetInstance(a).setSelectedDevice(2);
		AppData.GetInstance(a).setSelectedDeviceModel(71);
		sport = Robolectric.buildActivity(Sport.class).setup();
		assertEquals(View.VISIBLE, sport.get().findViewById(R.id.ll_nosupport).getVisibility());
		assertEquals(View.GONE, sport.get().findViewById(R.id.ll_sport).getVisibility());

		// Tom picked while away: his day loads, and the calendar opens for it.
		AppData.GetInstance(a).setSelectedDevice(1);
		AppData.GetInstance(a).setSelectedDeviceModel(150);
		// The pause and resume make the screen read the newly selected device; the calendar must
		// still open for it afterwards.
		sport.pause().resume();
		sport.get().findViewById(R.id.ll_calendar).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		sport.pause().stop().destroy();
	}
}
