/*
 * Shared helpers for the map screens' tests, built on AppTest's login and server. fromHome signs
 * in with a map type and returns the intent Home starts for a row; start builds and sets up
 * whatever activity that intent names. phoneAt sets the phone's last known GPS fix, and popup and
 * texts read what a screen shows.
 */
package com.fw.gps.sst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.gps.AppTest;
import com.fw.gps.sst.activity.Home;
import com.fw.gps.util.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Helpers for the map screens' tests: signing in with a map type, Home's rows, popups. */
public abstract class MapTest extends AppTest {

	/** Signs in with the map type, taps a row of Home and returns the intent it starts. */
	protected Intent fromHome(int mapType, int row) throws Exception {
		// The map type is set before signing in, so every screen started afterwards reads it.
		AppData.GetInstance(RuntimeEnvironment.getApplication()).setMapType(mapType);
		login("parent01", "123456");
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		home.get().findViewById(row).performClick();
		// Home is paused, not destroyed, before its started intent is read.
		home.pause();
		return shadowOf(home.get()).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> start(Intent i) throws Exception {
		// The class is loaded by the name in the intent's component, so any started screen can be
		// built; the cast is unchecked, and a mismatched T only shows up where the result is used.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	/** The phone's own position, as Android's location service reports it. */
	protected static void phoneAt(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		Context app = RuntimeEnvironment.getApplication();
		// Only the GPS provider's last known fix is set.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** The latest CPopupWindow's view. */
	protected static View popup() {
		// The popup shown last by the application; if none was shown, the call on null throws.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The texts of a view tree, each followed by "|". */
	protected static String texts(View v) {
		// A TextView, an EditText or a Button among them, gives its text and ends the walk there.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		// Depth first, in child order; a view that is neither a TextView nor a group gives "". For
		// example, a row with a name text and a size text gives "name|size|".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

}
