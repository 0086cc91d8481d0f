/*
 * Drives the two time-setting tabs against the fake server, reading views back as space-joined
 * strings. Clock sends three alarms in a time-flag-index form, and the third alarm also carries a
 * seven-digit weekday mask edited through EditClock. Disturb sends four start-end pairs. Each save
 * is then checked both in the request and in the values reloaded afterwards. The last case leaves
 * the watch silent and stops the server, so the send times out and its timer thread must leave its
 * looper.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Clock;
import com.fw.gps.sst.activity.Disturb;
import com.fw.gps.sst.activity.EditClock;
import com.fw.gps.sst.activity.TimeSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Arrays;

/** TimeSetting's tabs, Clock (with EditClock) and Disturb. */
public class TimeSettingTest extends AppTest {

	/** The intent of TimeSetting's tab with this tag (Robolectric's TabHost keeps the tabs' content intents). */
	private static Intent tab(String tag) {
		// Builds a fresh TimeSetting on every call, only to read the intent of the wanted tab.
		TabHost host = Robolectric.buildActivity(TimeSetting.class).setup().get().getTabHost();
		return ((ShadowTabHost.ShadowTabSpec) shadowOf(shadowOf(host).getSpecByTag(tag))).getContentAsIntent();
	}

	/**
	 * For a ToggleButton this gives its checked state, and for any other view its text. Empty
	 * texts still add a space, and only the ends are trimmed, so a blank in the middle shows as a
	 * double space.
	 */
	private static String text(Activity a, int... ids) {
		String s = "";
		for (int id : ids) {
			s += (a.findViewById(id) instanceof ToggleButton ? ((ToggleButton) a.findViewById(id)).isChecked() : ((TextView) a.findViewById(id)).getText()) + " ";
		}
		return s.trim();
	}

	private static final int[] CLOCK = { R.id.tv_time1, R.id.tbtn_clock1, R.id.tv_time2, R.id.tbtn_clock2, R.id.tv_time3, R.id.tbtn_clock3 };

	@Test
	public void tabsClockAndDisturb() {
		TabHost host = Robolectric.buildActivity(TimeSetting.class).setup().get().getTabHost();
		String tabs = "";
		for (String tag : new String[] { "tab_clock", "tab_disturb" }) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tag));
			tabs += ((TextView) spec.getIndicatorAsView().findViewById(R.id.tab_item_view_textview)).getText() + ":"
					+ spec.getContentAsIntent().getComponent().getShortClassName() + " ";
		}
		// The string is not trimmed, so it keeps a trailing space.
		assertEquals("Alarm clock:.activity.Clock Do not disturb:.activity.Disturb ", tabs);
		assertEquals(0, host.getCurrentTab());
	}

	@Test
	public void clockAlarmsAreSentAndLoadBack() throws Exception {
		login("parent01", "123456");
		Clock clock = Robolectric.buildActivity(Clock.class, tab("tab_clock")).setup().get();
		waitFor(() -> SettingTest.loaded(server, 1));
		assertEquals("08:30 true 07:00 false 21:00 true", text(clock, CLOCK));
		assertEquals("Mon Tue Wed Thu Fri", text(clock, R.id.tv_week));

		// The custom alarm: EditClock gets its time and weekdays, and hands back new ones.
		clock.findViewById(R.id.tv_time3).performClick();
		ShadowActivity.IntentForResult req = shadowOf(clock).getNextStartedActivityForResult();
		// Type 2 is the third alarm. In 0111110 the first digit is Sunday, so the digits set are
		// Monday to Friday, matching the line shown.
		assertEquals("2 21:00 0111110", req.intent.getStringExtra("type") + " " + req.intent.getStringExtra("time") + " " + req.intent.getStringExtra("str"));
		EditClock edit = Robolectric.buildActivity(EditClock.class, req.intent).setup().get();
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_fri)).isChecked());
		((TimePicker) edit.findViewById(R.id.tp)).setHour(6);
		((TimePicker) edit.findViewById(R.id.tp)).setMinute(45);
		((CheckBox) edit.findViewById(R.id.cb_fri)).setChecked(false);
		((CheckBox) edit.findViewById(R.id.cb_sat)).setChecked(true);
		edit.findViewById(R.id.btn_submit).performClick();
		// The result is not delivered on its own here, so EditClock's result code and intent are
		// handed back to Clock by hand.
		shadowOf(clock).receiveResult(req.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("06:45", text(clock, R.id.tv_time3));
		assertEquals("Mon Tue Wed Thu Sat", text(clock, R.id.tv_week));

		// Each click flips an alarm: the first goes from on to off, the second from off to on.
		clock.findViewById(R.id.tbtn_clock1).performClick();
		clock.findViewById(R.id.tbtn_clock2).performClick();
		clock.findViewById(R.id.btn_save).performClick();
		waitFor(() -> SettingTest.loaded(server, 2));
		assertEquals(str(R.string.commandsendsuccess), toast());
		// Each alarm is time-flag-index, where a flag of 1 means on. Only the third adds its
		// weekdays: with Friday cleared and Saturday set, 0111110 becomes 0111101.
		assertEquals("08:30-0-1,07:00-1-2,06:45-1-3-0111101", server.last("SendCommandByAPP").get("Paramter"));
		assertEquals("08:30 false 07:00 true 06:45 true", text(clock, CLOCK));
		clock.finish();
	}

	@Test
	public void clockWithAnEmptyLastAlarm() throws Exception {
		login("parent01", "123456");
		// The trailing comma leaves the third alarm empty.
		server.devices.getJSONObject(0).getJSONObject("settings").put("clock", "08:30-1-1,07:00-0-2,");
		Clock clock = Robolectric.buildActivity(Clock.class, tab("tab_clock")).setup().get();
		waitFor(() -> SettingTest.loaded(server, 1));
		// The empty third alarm shows no time and is off, which gives the double space.
		assertEquals("08:30 true 07:00 false  false", text(clock, CLOCK));
		clock.findViewById(R.id.btn_save).performClick();
		waitFor(() -> SettingTest.loaded(server, 2));
		// The empty alarm is sent back unchanged, trailing comma included.
		assertEquals("08:30-1-1,07:00-0-2,", server.last("SendCommandByAPP").get("Paramter"));
		assertEquals("08:30 true 07:00 false  false", text(clock, CLOCK));
		clock.finish();
	}

	/**
	 * Opens the time dialog of a field, sets the time and presses OK.
	 */
	private static void pick(Activity a, int field, int hour, int minute) {
		a.findViewById(field).performClick();
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static final int[] DISTURB = { R.id.editText_Start1, R.id.editText_End1, R.id.editText_Start2, R.id.editText_End2,
			R.id.editText_Start3, R.id.editText_End3, R.id.editText_Start4, R.id.editText_End4 };

	@Test
	public void quietHoursAreSentAndLoadBack() throws Exception {
		login("parent01", "123456");
		Disturb disturb = Robolectric.buildActivity(Disturb.class, tab("tab_disturb")).setup().get();
		waitFor(() -> SettingTest.loaded(server, 1));
		// Only the first pair is filled. The six empty fields add only spaces, and the trim
		// removes them.
		assertEquals("22:00 07:00", text(disturb, DISTURB));

		pick(disturb, R.id.editText_Start2, 12, 0);
		pick(disturb, R.id.editText_End2, 14, 30);
		pick(disturb, R.id.editText_End3, 9, 0);
		// Start3 is still empty while End3 holds 09:00, hence the double space.
		assertEquals("22:00 07:00 12:00 14:30  09:00", text(disturb, DISTURB));
		disturb.findViewById(R.id.btn_save).performClick();
		waitFor(() -> SettingTest.loaded(server, 2));
		assertEquals(str(R.string.commandsendsuccess), toast());
		// A pair missing its start is sent as a bare dash, the same as an empty pair, and it is
		// gone once the values reload.
		assertEquals("22:00-07:00,12:00-14:30,-,-", server.last("SendCommandByAPP").get("Paramter"));
		assertEquals("22:00 07:00 12:00 14:30", text(disturb, DISTURB));

		// The watch does not answer and the network then drops: after 50 s the wait times out, and
		// the timer's thread leaves its looper.
		server.devices.getJSONObject(0).put("silent", true);
		disturb.findViewById(R.id.btn_save).performClick();
		// Two GetResponse polls have happened before the server is stopped.
		waitFor(() -> count(server, "GetResponse") == 2);
		server.stop();
		waitFor(() -> str(R.string.commandsendtimeout).equals(toast()));
		// Passes once no thread whose name starts with Timer still has Looper.loop on its stack.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey().getName().startsWith("Timer") && Arrays.toString(t.getValue()).contains("Looper.loop")));
		disturb.finish();
	}
}
