/*
 * Exercises the chat screen against the fake server: it loads a first page, pulls down for the
 * page before, sends a typed text and a recording, and polls for new messages. The second test
 * opens the chat of a device chosen by intent extra. Rows are read from the list's wrapped adapter
 * and built fresh with getView. Mine is told from theirs by the bubble background. A switch to
 * another watch must restart at page 1, and its polls must follow that watch's newest message.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.VoiceComm;
import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.util.AppData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class VoiceCommTest extends AppTest {

	private ListView lv;

	private ListAdapter chat() {
		// The list has header or footer views, so its adapter is a wrapper and the chat rows are
		// in the adapter inside it.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** The last row as the list draws it. */
	private View last() {
		// A null convertView makes the adapter build a fresh row for reading.
		return chat().getView(chat().getCount() - 1, null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean mine(View row) {
		// A row is the user's own when its bubble background was made from chatto_bg.
		return shadowOf(row.findViewById(R.id.iv_chatcontent).getBackground()).getCreatedFromResId() == R.drawable.chatto_bg;
	}

	private void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void loadsPagesSendsTextAndRecordingAndShowsNewMessages() throws Exception {
		for (int i = 1; i <= 30; i++) {
			// Thirty messages fill the first page, m1 oldest at index 0 and m30 last.
			watchSays(0, "m" + i);
		}
		login("parent01", "123456");
		ActivityController<VoiceComm> c = Robolectric.buildActivity(VoiceComm.class).setup();
		Activity a = c.get();
		lv = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> chat().getCount() == 30);
		assertEquals("m30", text(last(), R.id.tv_content));
		assertEquals("m1", text(chat().getView(0, null, lv), R.id.tv_content));

		// Pulled down from the top, the list loads the page before.
		lv.setSelection(0);
		shadowOf(a.getMainLooper()).idle();
		touch(lv, MotionEvent.ACTION_DOWN, 10);
		for (int y = 50; y <= 450; y += 50) {
			touch(lv, MotionEvent.ACTION_MOVE, y);
		}
		touch(lv, MotionEvent.ACTION_UP, 450);
		// The page before holds one older message, added at the top as index 0.
		waitFor(() -> chat().getCount() == 31);
		assertEquals("2", server.last("GetVoiceList").get("PageNo"));
		assertEquals("Hello mum", text(chat().getView(0, null, lv), R.id.tv_content));

		// A typed text.
		((CheckBox) a.findViewById(R.id.checkBox_type)).setChecked(false);
		((EditText) a.findViewById(R.id.editText_Message)).setText(" Hi Tom ");
		a.findViewById(R.id.button_send).performClick();
		waitFor(() -> chat().getCount() == 32);
		assertEquals("Hi Tom", text(last(), R.id.tv_content));
		assertTrue(mine(last()));
		// Type 1 is text, and 0 below is a recording.
		assertEquals("1", server.last("SendVoice").get("Type"));
		assertEquals("Hi Tom", server.last("SendVoice").get("Voice"));

		// A recording held for 2.5 s (MediaRecorder writes nothing here, so the file is put in place).
		((CheckBox) a.findViewById(R.id.checkBox_type)).setChecked(true);
		View record = a.findViewById(R.id.btn_record);
		touch(record, MotionEvent.ACTION_DOWN, 5);
		// Idling the main looper for 2500 ms stands for holding the button. The length sent is 2,
		// shown as 2".
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		File amr = new File(a.getFilesDir(), "TestRecord/SendVoice.amr");
		FileOutputStream out = new FileOutputStream(amr);
		out.write("#!AMR\n".getBytes("US-ASCII"));
		out.close();
		touch(record, MotionEvent.ACTION_UP, 5);
		waitFor(() -> chat().getCount() == 33);
		assertEquals("2\"", text(last(), R.id.tv_time));
		assertTrue(mine(last()));
		assertEquals("0", server.last("SendVoice").get("Type"));
		assertEquals("2", server.last("SendVoice").get("Length"));
		// The hex of the six bytes written above.
		assertEquals("2321414d520a", server.last("SendVoice").get("Voice"));
		// The chat plays it from the path the reply gave.
		String path = ((ChatMsgEntity) chat().getItem(chat().getCount() - 1)).getPath();
		// The path given in the reply serves the same bytes back.
		assertEquals("#!AMR\n", new String(new URL(path).openStream().readAllBytes(), "US-ASCII"));

		// A new message from the watch shows within one poll.
		watchSays(0, "Where are you");
		waitFor(() -> chat().getCount() == 34);
		assertEquals("Where are you", text(last(), R.id.tv_content));
		assertTrue(!mine(last()));

		// Another watch picked while away: its chat loads from the first page again.
		server.devices.getJSONObject(2).put("userId", 1);
		JSONObject sam = watchSays(2, "Hi from Sam");
		AppData.GetInstance(a).setSelectedDevice(3);
		AppData.GetInstance(a).setSelectedDeviceModel(150);
		c.pause().resume();
		waitFor(() -> chat().getCount() == 1);
		assertEquals("Hi from Sam", text(last(), R.id.tv_content));
		assertEquals("1", server.last("GetVoiceList").get("PageNo"));
		// Its polls ask after its own newest message, never after Tom's.
		waitFor(() -> count(server, "GetVoiceNew", "DeviceID", "3") > 0);
		// Every GetVoiceNew for device 3 carries Sam's VoiceId.
		assertEquals(count(server, "GetVoiceNew", "DeviceID", "3"), count(server, "GetVoiceNew", "VoiceId", sam.getString("VoiceId")));

		// Back is the screen's own; other keys, such as volume, go on to the system.
		assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		c.pause().stop().destroy();
	}

	@Test
	public void aChatOpenedForAnotherWatchLoadsOnce() throws Exception {
		server.devices.getJSONObject(2).put("userId", 1);
		watchSays(2, "Hi from Sam");
		login("parent01", "123456");
		ActivityController<VoiceComm> c = Robolectric.buildActivity(VoiceComm.class, new Intent().putExtra("deviceId", "3")).setup();
		lv = (ListView) c.get().findViewById(R.id.listview);
		waitFor(() -> chat().getCount() == 1);
		// The pause and the extra waitFor let any second load happen. The count of 1 and the
		// single GetVoiceList show there was none.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(1, chat().getCount());
		assertEquals(1, count(server, "GetVoiceList"));
		c.pause().stop().destroy();
	}
}
