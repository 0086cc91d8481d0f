/*
 * Checks the watch list. Rows are read from the list's child views as name, status text and
 * colour. The online and offline buttons filter the rows, and tapping a row stores that watch in
 * AppData and closes the list. The add test goes through AddDevice, passes its result back to the
 * list, and waits until the reloaded list shows the new watch.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.AddDevice;
import com.fw.gps.sst.activity.DeviceList;
import com.fw.gps.util.AppData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import standin.WatchServer;

public class DeviceListTest extends AppTest {

	/** The rows as shown: name, status text and colour, one per line. */
	static String rows(Activity screen) {
		// Idles first, so rows from a pending reply are laid out before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView status = (TextView) list.getChildAt(i).findViewById(R.id.devicelist_item_textView_status);
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.devicelist_item_textView_name)).getText()).append(": ")
					.append(status.getText()).append(status.getCurrentTextColor() == Color.GREEN ? " green\n" : " grey\n");
		}
		return s.toString();
	}

	/** How many requests for a method reached the server. */

	@Test
	public void listsFiltersAndSelects() throws Exception {
		login("parent01", "123456");
		Activity screen = Robolectric.buildActivity(DeviceList.class).setup().get();
		// Tom shows as moving in green, Ann as offline in grey.
		String tom = "Tom: " + str(R.string.movement) + " moving green\n", ann = "Ann: " + str(R.string.offline) + " offline grey\n";
		assertEquals(tom + ann, rows(screen));
		screen.findViewById(R.id.button_online).performClick();
		assertEquals(tom, rows(screen));
		screen.findViewById(R.id.button_offline).performClick();
		assertEquals(ann, rows(screen));
		// After the offline filter only Ann remains, so position 0 selects her: device 2, model
		// 71, no phone.
		shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(0);
		AppData data = AppData.GetInstance(screen);
		assertEquals(2, data.getSelectedDevice());
		assertEquals("Ann", data.getSelectedDeviceName());
		assertEquals(71, data.getSelectedDeviceModel());
		assertEquals("", data.getSelectedDevicePhone());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void addsAWatchAndReloads() throws Exception {
		login("parent01", "123456");
		Activity list = Robolectric.buildActivity(DeviceList.class).setup().get();
		list.findViewById(R.id.button_add).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		final Activity screen = Robolectric.buildActivity(AddDevice.class, add).setup().get();
		EditText imei = (EditText) screen.findViewById(R.id.et_IMEI), nick = (EditText) screen.findViewById(R.id.et_nick);
		imei.setText("358688000000174");
		screen.findViewById(R.id.btn_add).performClick(); // no nickname: nothing is sent
		imei.setText("358688000000182"); // owned by another account: refused
		nick.setText("Bob");
		screen.findViewById(R.id.btn_add).performClick();
		// The refused IMEI gets an answer from the server, and that answer brings up the
		// add_failure toast.
		waitFor(() -> str(R.string.add_failure).equals(toast()));
		imei.setText("358688000000174");
		screen.findViewById(R.id.btn_add).performClick();
		waitFor(() -> screen.isFinishing());
		assertEquals("Bob", server.last("AddDevice").get("DeviceName"));
		// Two AddDevice requests reached the server, one for the refused IMEI and one for the
		// accepted one. The first click, made without a nickname, never did.
		assertEquals(2, count(server, "AddDevice"));
		// The two screens were built separately, so AddDevice's result code is handed to the list
		// by hand. The reload that follows is what the last wait looks for.
		shadowOf(list).receiveResult(add, shadowOf(screen).getResultCode(), null);
		waitFor(() -> rows(list).contains("Bob: " + str(R.string.stationary) + " static green"));
	}
}
