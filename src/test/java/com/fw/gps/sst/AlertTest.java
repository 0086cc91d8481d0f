/*
 * Checks the Alert service's polling against the server. Each poll sends GetNewWarn, with the id
 * of the last alarm already seen as LastID. The test adds warns to the server's data between polls
 * and watches notification 1, which each new alarm replaces. Data is changed while holding the
 * server's lock, because the server reads it from its own threads.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.DeviceMessage;
import com.fw.gps.sst.service.Alert;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlertTest extends AppTest {

	@Test
	public void notifiesEachNewAlarmOnce() throws Exception {
		login("parent01", "123456");
		JSONObject tom = server.devices.getJSONObject(0);
		String first = tom.getJSONArray("warns").getJSONObject(0).getString("id");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		final ShadowNotificationManager shadow = shadowOf(nm);
		// Destroyed in the finally block, so its polling stops even when an assertion fails.
		ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		try {
			// The first poll (LastID 0) finds the watch's alarm.
			waitFor(() -> shadow.getNotification(1) != null);
			Notification n = shadow.getNotification(1);
			assertEquals("TomSOS alarm", shadowOf(n).getContentTitle().toString());
			// The body is the alarm's createDate. The title is the watch name followed directly by
			// the warn text, as "TomSOS alarm" shows.
			assertEquals(tom.getJSONArray("warns").getJSONObject(0).getString("createDate"), shadowOf(n).getContentText().toString());
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(DeviceMessage.class.getName(), open.getComponent().getClassName());
			assertEquals(1, open.getIntExtra("deviceId", 0));
			// Cleared so the next check of notification 1 can pass only on a new notification.
			nm.cancelAll();
			// The next poll asks after that alarm and finds nothing new.
			waitFor(() -> count(server, "GetNewWarn") == 2);
			// The second poll carries the first alarm's id as LastID, so that alarm is reported
			// only once.
			assertEquals(first, server.last("GetNewWarn").get("LastID"));
			long end = System.currentTimeMillis() + 500;
			// Half a second of polling with nothing new must leave no notification.
			waitFor(() -> System.currentTimeMillis() > end);
			assertNull(shadow.getNotification(1));
			JSONObject w = new JSONObject().put("warn", "Low battery");
			synchronized (server) {
				server.stamp(tom, "warns", w);
				tom.getJSONArray("warns").put(w);
			}
			waitFor(() -> shadow.getNotification(1) != null);
			// Still one notification, because every alarm uses id 1.
			assertEquals(1, shadow.size());
			assertEquals("TomLow battery", shadowOf(shadow.getNotification(1)).getContentTitle().toString());

			// Ann, then Tom, raise alarms between two polls: both are notified, the older first.
			JSONObject ann = server.devices.getJSONObject(1), a = new JSONObject().put("warn", "Fall alarm"), t = new JSONObject().put("warn", "SOS alarm");
			synchronized (server) {
				server.stamp(ann, "warns", a);
				ann.getJSONArray("warns").put(a);
				server.stamp(tom, "warns", t);
				tom.getJSONArray("warns").put(t);
			}
			// Ann's alarm was stamped first. The two waits in this order show hers appears first
			// and Tom's then replaces it under the same id.
			waitFor(() -> "AnnFall alarm".equals(shadowOf(shadow.getNotification(1)).getContentTitle().toString()));
			waitFor(() -> "TomSOS alarm".equals(shadowOf(shadow.getNotification(1)).getContentTitle().toString()));
		} finally {
			alert.destroy();
		}
	}
}
