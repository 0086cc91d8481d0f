/*
 * Base class for the screen tests. Before each test it starts a new WatchServer from
 * stubs/server/data.json and registers a maps package with the package manager, and after each
 * test it stops the server. Tests sign in through login, which drives the Login screen and waits
 * for it to finish. They then check results with count, toast and str. Replies are handled on
 * other threads, so tests wait only through waitFor, which keeps running the main looper until a
 * condition holds. watchSays adds a message to a device's voices in the server's data.
 */
package com.fw.gps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sst.R;
import com.fw.gps.sst.activity.Login;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.WatchServer;

/** Shared base: a fresh stand-in server from stubs/server/data.json for each test, and signing in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Replaced before every test, so data changed by one test never reaches the next.
	 */
	protected WatchServer server;

	@Before
	public void startServer() throws Exception {
		server = new WatchServer("stubs/server/data.json").start();
		// The device has Google Maps, which Login wants for map type 1 (Robolectric's en-US locale).
		PackageInfo maps = new PackageInfo();
		maps.packageName = "com.google.android.apps.maps";
		// Registered before any screen is built, so Login already sees the package when it picks
		// the map type.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (replies arrive from other threads); a minute at most. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one that already holds returns after a single idle.
		// Otherwise it is polled every 10 ms, and the test fails once 60000 ms have passed.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A last idle runs whatever the final reply posted, so views show it by the time waitFor
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in through the Login screen; returns the intent it starts (Main) once it has. */
	protected Intent login(String name, String pass) throws Exception {
		final Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		login.findViewById(R.id.button_login).performClick();
		// Login finishing is the sign that the sign-in reply arrived and was handled.
		waitFor(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** How many requests for a method reached the server (with keyAndValue: those carrying that value under that key). */
	protected static int count(WatchServer server, String method, String... keyAndValue) {
		int n = 0;
		// Requests are recorded from the server's own threads, so the list is read while holding
		// its lock.
		synchronized (server.requests) {
			for (java.util.Map<String, String> r : server.requests) {
				// For example, count(server, "GetNewWarn", "LastID", "0") counts only GetNewWarn
				// requests whose LastID is "0". With no pair given, every GetNewWarn request
				// counts.
				n += method.equals(r.get("method")) && (keyAndValue.length == 0 || keyAndValue[1].equals(r.get(keyAndValue[0]))) ? 1 : 0;
			}
		}
		return n;
	}

	/** A text message from the watch at index device of the server's list, stored as the platform does. */
	protected JSONObject watchSays(int device, String text) throws Exception {
		JSONObject d = server.devices.getJSONObject(device);
		JSONObject v = new JSONObject().put("Type", "1").put("Path", text).put("Length", "0").put("Source", "1");
		// stamp runs before the message joins the voices array, so the server's own fields are
		// already on it when it becomes visible.
		server.stamp(d, "voices", v);
		d.getJSONArray("voices").put(v);
		return v;
	}

	/** The text of the latest toast (CToast puts it in the layout's text view). */
	protected static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// A toast with a custom view keeps its text in that view's R.id.text, and a plain toast is
		// read through the shadow. The result is null when no toast has been shown.
		return t == null ? null : t.getView() != null ? ((TextView) t.getView().findViewById(R.id.text)).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
