/*
 * Checks the two delivery paths of WebService against the fake server's Login call. SyncGet hands
 * the reply to its listener on the main thread, and SyncGetReturnByThread hands it over on a
 * thread of its own that runs a looper. The listener records the method, the id passed to the
 * constructor, the thread, the looper and the reply, and each test polls until thread is set. A
 * stopped server gives a null reply and a toast.
 */
package com.fw.gps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.fw.gps.AppTest;
import com.fw.gps.sst.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class WebServiceTest extends AppTest {

	private String result;
	private Thread thread;
	private Looper looper;

	private WebService login() {
		// The 7 and the method name come back unchanged in every callback.
		WebService ws = new WebService(RuntimeEnvironment.getApplication(), 7, false, "Login");
		ws.addWebServiceListener(new WebService.WebServiceListener() {
			public void onWebServiceReceive(String method, int id, String r) {
				assertEquals("Login", method);
				assertEquals(7, id);
				thread = Thread.currentThread();
				looper = Looper.myLooper();
				result = r;
			}
		});
		return ws;
	}

	private HashMap<String, Object> props(String pass) {
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Name", "parent01");
		property.put("Pass", pass);
		property.put("LoginType", 0);
		return property;
	}

	@Test
	public void syncGetDeliversTheReplyOnTheUiThread() throws Exception {
		login().SyncGet(props("123456"));
		waitFor(() -> thread != null);
		assertEquals(Looper.getMainLooper().getThread(), thread);
		assertEquals(1, new JSONObject(result).getJSONObject("userInfo").getInt("userID"));
		assertEquals("123456", server.last("Login").get("Pass"));
	}

	@Test
	public void syncGetReturnByThreadDeliversOnItsOwnLooperThread() throws Exception {
		// A wrong password still gets a reply, whose state is 1.
		login().SyncGetReturnByThread(props("wrong"));
		waitFor(() -> thread != null);
		assertNotSame(Looper.getMainLooper().getThread(), thread);
		// The looper recorded in the callback belongs to that same non-main thread.
		assertEquals(thread, looper.getThread());
		assertEquals(1, new JSONObject(result).getInt("state"));
	}

	@Test
	public void aFailedRequestHandsOnNullAndSaysSo() throws Exception {
		// With the server stopped, the listener is still called, with null.
		server.stop();
		login().SyncGet(props("123456"));
		waitFor(() -> thread != null);
		assertNull(result);
		assertNotNull(ShadowToast.getLatestToast());
	}
}
