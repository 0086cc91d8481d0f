/*
 * Runs the app from its splash screen and prints what comes next. Loading is built, and the main
 * looper is advanced one second so the start it posts can run. The screen named in the started
 * intent is then built from that intent. Its visible text views are printed with their hints in
 * brackets, after a line giving the server URL and the screen's class name.
 */
package com.fw.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.sst.activity.Loading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in its host, Robolectric, against the stand-in server loaded from
 * stubs/server/data.json, and prints the screen that follows the splash.
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity loading = Robolectric.buildActivity(Loading.class).setup().get();
		// One second of looper time lets Loading start its next screen before the intent is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(loading).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Stand-in server: " + server.url() + "\nScreen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A hidden view is skipped together with everything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText() + (t.getHint() != null ? " [" + t.getHint() + "]" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Children keep the same indent, so the printed list stays flat.
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
