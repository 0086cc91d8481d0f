/*
 * Checks the alarm list. Thirty-one warns are added to Tom's server data, and the first page shows
 * 30 of them, newest first. Scrolling to the end and going idle loads page 2. A long press
 * confirmed in the dialog deletes an alarm through ClearExceptionMessageByID. Refresh empties the
 * list and reloads page 1, and a watch with no alarms gets the no_result toast.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.DeviceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DeviceMessageTest extends AppTest {

	/** Row i as shown: watch name, alarm text, time. */
	private static String row(ListView list, int i) {
		// Builds the row straight from the adapter, so rows outside the visible area can be read
		// too.
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.list_item_textView_Name)).getText() + " " + ((TextView) v.findViewById(R.id.list_item_textView_Status)).getText()
				+ " " + ((TextView) v.findViewById(R.id.list_item_textView_Time)).getText();
	}

	@Test
	public void pagesRefreshesDeletesAndSaysNoResult() throws Exception {
		login("parent01", "123456");
		JSONObject tom = server.devices.getJSONObject(0);
		JSONObject w = null;
		for (int i = 1; i <= 31; i++) {
			// The minutes run from 11 to 41, so Alarm 31, at 10:41:00, is the newest and heads the
			// list.
			w = new JSONObject().put("warn", "Alarm " + i).put("createDate", "2026/12/16 10:" + (10 + i) + ":00");
			server.stamp(tom, "warns", w);
			tom.getJSONArray("warns").put(w);
		}
		Activity screen = Robolectric.buildActivity(DeviceMessage.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 30);
		assertEquals("Tom Alarm 31 2026/12/16 10:41:00", row(list, 0));
		assertEquals("1", server.last("GetWarnList").get("ID"));
		list.setSelection(29);
		// A condition that is already true just idles the looper once, so the new selection takes
		// effect.
		waitFor(() -> true);
		// The idle scroll state at the last row is what requests the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 32 rows are the 30 from page one plus two more: Alarm 1 and the alarm the data already
		// held, which sorts last.
		waitFor(() -> list.getCount() == 32);
		assertEquals("2", server.last("GetWarnList").get("PageNo"));
		assertEquals("Tom SOS alarm", row(list, 31).substring(0, 13));
		// Long press the newest, confirm: it goes from the list and from the server.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 31);
		// The deleted row was the newest, the last one stamped, so its id is w's.
		assertEquals(w.getString("id"), server.last("ClearExceptionMessageByID").get("ExceptionID"));
		screen.findViewById(R.id.button_refresh).performClick();
		// Refresh empties the list before the reply arrives.
		assertEquals(0, list.getCount());
		waitFor(() -> list.getCount() == 30);
		// With Alarm 31 deleted, Alarm 30 is now the newest.
		assertEquals("Tom Alarm 30 2026/12/16 10:40:00", row(list, 0));
		assertEquals("1", server.last("GetWarnList").get("PageNo"));
		// Ann has no alarms.
		Robolectric.buildActivity(DeviceMessage.class, new Intent().putExtra("deviceId", 2)).setup();
		waitFor(() -> str(R.string.no_result).equals(toast()));
	}
}
