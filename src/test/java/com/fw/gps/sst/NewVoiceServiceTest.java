/*
 * Runs NewVoiceService against the watches' voice lists on the server and checks its polling. The
 * first poll only records the newest existing message id. A new message from a watch other than
 * the selected one raises notification 1, titled with that watch's name, and the LastID sent
 * afterwards follows the newest message across all watches. The notification's intent opens Main
 * on the chat tab.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Main;
import com.fw.gps.sst.service.NewVoiceService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class NewVoiceServiceTest extends AppTest {

	@Test
	public void aNewVoiceFromAnotherWatchNotifiesAndOpensTheChatTab() throws Exception {
		login("parent01", "123456");
		final ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// The service is created and started with flags 0 and start id 1.
		ServiceController<NewVoiceService> service = Robolectric.buildService(NewVoiceService.class).create().startCommand(0, 1);
		// The first poll finds Tom's old message and only records it: the next poll asks from there.
		final String old = server.devices.getJSONObject(0).getJSONArray("voices").getJSONObject(0).getString("VoiceId");
		// A poll whose LastID equals the old message's id shows that the first answer was stored
		// without raising a notification.
		waitFor(() -> server.last("GetVoiceNewAlter") != null && old.equals(server.last("GetVoiceNewAlter").get("LastID")));
		assertTrue(nm.getAllNotifications().isEmpty());

		// Ann (not the selected watch) sends a message.
		JSONObject ann = server.devices.getJSONObject(1);
		JSONObject v = new JSONObject().put("Type", "0").put("Path", "a.amr").put("Length", "3").put("Source", "1");
		server.stamp(ann, "voices", v);
		ann.getJSONArray("voices").put(v);
		// The notification is polled for, since the service answers on its own schedule.
		waitFor(() -> nm.size() == 1);
		Notification n = nm.getNotification(1);
		assertEquals("Ann", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(str(R.string.voice), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sam, then Ann, send between two polls: the next poll asks after Ann's, the newer one.
		server.devices.getJSONObject(2).put("userId", 1);
		// The third watch was first given to user 1 so its messages count. Both messages are added
		// under the server's monitor so that they fall between the same two polls.
		final JSONObject s, a;
		synchronized (server) {
			s = watchSays(2, "Hi");
			a = watchSays(1, "Hi");
		}
		waitFor(() -> a.getString("VoiceId").equals(server.last("GetVoiceNewAlter").get("LastID")));
		// The earlier message's id is never sent as LastID: the service goes straight to the newer
		// one.
		assertEquals(0, count(server, "GetVoiceNewAlter", "LastID", s.getString("VoiceId")));

		// Then Sam alone: tapping the notification now opens Sam's chat.
		Notification last = nm.getNotification(1);
		watchSays(2, "Bye");
		// Each message replaces the notification object, so identity rather than content is
		// compared.
		waitFor(() -> nm.getNotification(1) != last);
		// deviceId 3 is the third watch, the last sender.
		assertEquals(3, shadowOf(nm.getNotification(1).contentIntent).getSavedIntent().getIntExtra("deviceId", 0));
		service.destroy();

		// Tapping it opens Main on the chat tab.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, open).setup();
		assertEquals(str(R.string.chat), ((TabActivity) main.get()).getTabHost().getCurrentTabTag());
		// Main is finished before its lifecycle is run down.
		main.get().finish();
		main.pause().stop().destroy();
	}
}
