/*
 * Checks Home after sign-in: the name, signature and alarm rows filled from the server, which keys
 * it keeps, which screen each row starts, hiding the alarm row once the server has no warnings
 * left, and the logout confirmation. The controller is kept so that pause and resume can make Home
 * poll the status again, and so the activity can be torn down at the end.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.*;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends AppTest {

	@Test
	public void showsTheUserAndAlarmOpensEachRowAndLogsOut() throws Exception {
		login("parent01", "123456");
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		final Home home = controller.get();
		final View alarm = home.findViewById(R.id.linearlayout_alarm);
		// The name and the alarm row arrive from separate answers, so both are awaited in one
		// condition.
		waitFor(() -> "Lily".equals(((TextView) home.findViewById(R.id.textView_PersonName)).getText().toString()) && alarm.getVisibility() == View.VISIBLE);
		assertEquals("Tom's mum", ((TextView) home.findViewById(R.id.textView_PersonSignature)).getText().toString());
		assertTrue(((TextView) home.findViewById(R.id.textView_alarm)).getText().toString().endsWith(" SOS alarm"));
		// The status request is for the selected device, which is id 1 after this sign-in.
		assertEquals("1", server.last("GetDeviceStatus").get("DeviceID"));
		// Back is the screen's own (it asks before leaving); other keys, such as volume, go on to the system.
		assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// rows and screens are parallel arrays: the k-th row must start the k-th screen class.
		int[] rows = { R.id.btn_set, R.id.linearlayout_clock, R.id.linearlayout_alarm, R.id.linearlayout_phonebook, R.id.linearlayout_monitoring,
				R.id.linearlayout_history, R.id.linearlayout_electronic, R.id.relativeLayout_Person, R.id.linearlayout_offlineMap };
		Class<?>[] screens = { Setting.class, TimeSetting.class, DeviceMessage.class, PhoneBook.class, DeviceTracking.class,
				DeviceHistory.class, DeviceZone.class, UserInfo.class, OfflineMap.class };
		for (int k = 0; k < rows.length; k++) {
			home.findViewById(rows[k]).performClick();
			// getNextStartedActivity removes the intent it returns, so each row is checked against
			// the one its own click started.
			assertEquals(screens[k].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// No alarm left: the next poll hides the row.
		server.devices.getJSONObject(0).put("warns", new JSONArray());
		// Pausing and resuming makes Home poll again; without it the emptied warnings would never
		// be fetched.
		controller.pause().resume();
		waitFor(() -> alarm.getVisibility() == View.GONE);

		home.findViewById(R.id.linearlayout_logout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The prompt text is the second child of pop_layout.
		assertEquals(str(R.string.sure_to_logout), ((TextView) ((ViewGroup) popup.getContentView().findViewById(R.id.pop_layout)).getChildAt(1)).getText().toString());
		popup.getContentView().findViewById(R.id.pop_confirm).performClick();
		// Confirming both starts Login and finishes Home.
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		// Home is taken through its full lifecycle once the checks are done.
		controller.pause().stop().destroy();
	}
}
