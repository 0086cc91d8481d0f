/*
 * Covers Setting's rows, which depend on the watch model, the popups they open, the commands sent
 * and how values load back. Success is awaited through loaded, which counts GetDeviceSetInfo
 * requests: opening the screen is load 1 and each successful send triggers one more, so sent is
 * given the running total. Also checks alarm settings, restart and shutdown, a silent watch, and
 * for an offline model 71 watch the offline refusal, the phone number popup, calling and the
 * screens it opens.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.DeviceInfo;
import com.fw.gps.sst.activity.DeviceMessage;
import com.fw.gps.sst.activity.Password;
import com.fw.gps.sst.activity.Setting;
import com.fw.gps.sst.activity.UserName;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.WatchServer;

/** The Setting screen's rows, its commands to the watch and the screens it opens (with DeviceInfo). */
public class SettingTest extends AppTest {

	/** True once the n-th GetDeviceSetInfo has been answered and handled (its loading dialog has closed). */
	static boolean loaded(WatchServer server, int n) {
		// Counted first: the loading dialog of a request that has reached the server is then shown by idle().
		boolean asked = count(server, "GetDeviceSetInfo") >= n;
		// Runs pending main-thread work, so a loading dialog for a request already counted is
		// shown or closed before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// No dialog at all, or one still showing, means the load is not handled yet.
		return asked && d != null && !d.isShowing();
	}


	/**
	 * Returns only after the first settings load is handled.
	 */
	private Setting open() throws Exception {
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		waitFor(() -> loaded(server, 1));
		return s;
	}

	/** The rows' labels as the list shows them ("" for a blank row). */
	private static List<String> rows(Setting s) {
		ListView lv = s.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is inflated fresh from the adapter; blank separator rows have no
			// textView_name.
			TextView name = lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView_name);
			rows.add(name == null ? "" : name.getText().toString());
		}
		return rows;
	}

	/** Clicks the row with this label; returns the popup it opens, if any. */
	private static PopupWindow click(Setting s, int label) {
		ListView lv = s.findViewById(R.id.listView);
		// The position is found by label, so it follows the row order of the current model.
		int pos = rows(s).indexOf(str(label));
		// With a null view the click goes straight to the list's listener, with the position used
		// as id.
		lv.performItemClick(null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		// If the row opens no popup, the popup from an earlier click is returned.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * Collects every view of the type depth first in layout order, the root included.
	 */
	private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	private static List<EditText> edits(PopupWindow p) {
		return views(p.getContentView(), EditText.class, new ArrayList<EditText>());
	}

	/** Types the values into the popup's fields and confirms. */
	private static void confirm(PopupWindow p, String... values) {
		for (int i = 0; i < values.length; i++) {
			// Values fill the popup's EditTexts in layout order; fields beyond the values given
			// keep their text.
			edits(p).get(i).setText(values[i]);
		}
		p.getContentView().findViewById(R.id.pop_confirm).performClick();
	}

	private void sent(String type, String param, int loads) throws Exception {
		waitFor(() -> loaded(server, loads));
		assertEquals(str(R.string.commandsendsuccess), toast());
		assertEquals(type, server.last("SendCommandByAPP").get("CommandType"));
		// The server stores the parameter under the key "Paramter", as spelled here.
		assertEquals(param, server.last("SendCommandByAPP").get("Paramter"));
	}

	@Test
	public void commandsReachTheWatchAndLoadBack() throws Exception {
		login("parent01", "123456");
		Setting s = open();
		// Blank separator rows show as empty entries in the list.
		assertEquals("[Centre number, Watch phone number, SOS number, Upload interval, Alarm settings, , Alarm messages, Remote listening, "
				+ "Restart the watch, Shut down the watch, , Change user name, Change password, Watch information, Sport mode]", rows(s).toString());

		confirm(click(s, R.string.centernumber), "13700000000");
		sent("S2", "13700000000", 2);
		// Reopening the row shows the centre number that was just stored.
		assertEquals("13700000000", edits(click(s, R.string.centernumber)).get(0).getText().toString());

		confirm(click(s, R.string.sosnumber), "110", "", "120");
		// An empty middle SOS number is sent as nothing between two commas.
		sent("S8", "110,,120", 3);

		PopupWindow p = click(s, R.string.traninterval);
		Spinner spinner = views(p.getContentView(), Spinner.class, new ArrayList<Spinner>()).get(0);
		// The interval starts at position 1; position 2 is sent as 3600 and is selected on
		// reopening.
		assertEquals(1, spinner.getSelectedItemPosition());
		spinner.setSelection(2);
		confirm(p);
		sent("D1", "3600", 4);
		assertEquals(2, views(click(s, R.string.traninterval).getContentView(), Spinner.class, new ArrayList<Spinner>()).get(0).getSelectedItemPosition());

		p = click(s, R.string.remote_nursing);
		// Remote listening is prefilled with the centre number.
		assertEquals("13700000000", edits(p).get(0).getText().toString());
		confirm(p);
		sent("MONITOR", "13700000000", 5);

		ListView lv = s.findViewById(R.id.listView);
		// Row 14 is the sport mode row; its toggle sends STEPOFF with no parameter and sets the
		// watch's jbqkg to "False".
		lv.getAdapter().getView(14, null, lv).findViewById(R.id.toggleButton).performClick();
		sent("STEPOFF", "", 6);
		assertEquals("False", server.devices.getJSONObject(0).getJSONObject("settings").getString("jbqkg"));

		p = click(s, R.string.alert_setting);
		List<CheckBox> boxes = views(p.getContentView(), CheckBox.class, new ArrayList<CheckBox>());
		String checked = "";
		for (CheckBox box : boxes) {
			checked += box.isChecked() ? 1 : 0;
		}
		// One digit per box, in layout order.
		assertEquals("0110", checked);
		boxes.get(0).setChecked(true);
		boxes.get(1).setChecked(false);
		confirm(p);
		waitFor(() -> str(R.string.save_successfully).equals(toast()));
		// Here the first box is sent as caseoff and the second as sos.
		assertEquals("1", server.last("UpdateAlarmSetting").get("caseoff"));
		assertEquals("0", server.last("UpdateAlarmSetting").get("sos"));

		// Restart and shut down, each after a confirmation, are only reported as being sent.
		String[] types = { "R1", "S81" };
		int[] rows = { R.string.devicerestart, R.string.shutdown };
		for (int i = 0; i < 2; i++) {
			// The toast count is taken first, because on the second pass the awaited text is the
			// same as the last toast already shown.
			int shown = ShadowToast.shownToastCount();
			confirm(click(s, rows[i]));
			waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(str(R.string.commandsending), toast());
			assertEquals(types[i], server.last("SendCommandByAPP").get("CommandType"));
		}

		// A watch that does not answer: three polls, then the timeout.
		server.devices.getJSONObject(0).put("silent", true);
		int polls = count(server, "GetResponse");
		confirm(click(s, R.string.centernumber), "13600000000");
		waitFor(() -> str(R.string.commandsendtimeout).equals(toast()));
		// The app polls GetResponse three times before showing the timeout.
		assertEquals(polls + 3, count(server, "GetResponse"));
		s.finish();
	}

	@Test
	public void offlineWatchOfModel71() throws Exception {
		login("parent01", "123456");
		// Ann picked in DeviceList: watch 2, model 71, offline, no phone number yet.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDevice(2);
		// Model 71 gives a different set and order of rows.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setSelectedDeviceModel(71);
		Setting s = open();
		assertEquals("[Centre number, SOS number, Upload interval, Watch phone number, Watch information, Alarm messages, Remote listening, "
				+ "Make a call, Restart the watch, Shut down the watch, Change user name, Change password]", rows(s).toString());

		confirm(click(s, R.string.centernumber), "13700000000");
		// The command is refused with the offline toast.
		waitFor(() -> str(R.string.device_offline).equals(toast()));

		PopupWindow p = click(s, R.string.devicenumber);
		// An empty phone number opens another popup instead of saving, and the number is entered
		// there.
		confirm(p, "");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != p);
		confirm(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), "13800000002");
		waitFor(() -> str(R.string.save_successfully).equals(toast()));
		assertEquals("13800000002", server.devices.getJSONObject(1).getString("phone"));
		// The number is sent once, as a single SetDevicePhone.
		assertEquals(1, count(server, "SetDevicePhone"));

		confirm(click(s, R.string.callphone));
		Intent call = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent dials the phone number just saved.
		assertEquals("tel:13800000002", call.getDataString());

		int[] rows = { R.string.systeminfo, R.string.change_password, R.string.changeusername, R.string.deviceinfo };
		Class<?>[] screens = { DeviceMessage.class, Password.class, UserName.class, DeviceInfo.class };
		// After the loop, next holds the last started intent, which opens DeviceInfo.
		Intent next = null;
		for (int i = 0; i < rows.length; i++) {
			click(s, rows[i]);
			next = shadowOf(s).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
		// DeviceInfo shows the watch's entry of the device list cached at sign-in, with the new phone.
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class, next).setup().get();
		String shown = "";
		for (int id : new int[] { R.id.textView_devicename, R.id.textView_devicemodel, R.id.textView_devicephone, R.id.textView_deviceinfo_1 }) {
			shown += ((TextView) info.findViewById(id)).getText() + "|";
		}
		// DeviceInfo shows the cached entry's name, model and the new phone, then the watch's
		// status text.
		assertEquals("Ann|71|13800000002|Offline offline|", shown);
		s.finish();
	}
}
