/*
 * Drives the geofence list reached from Home, its editor and the point pickers through whole add,
 * edit and delete flows, checking the requests the server records. openList signs in with a map
 * type and waits until the list holds the expected rows. Under Robolectric a started activity is
 * not launched and its result is not returned, so pick and save build each screen from the
 * requested intent and deliver results by hand. save hands the editor's result to the list held in
 * zone, so openList must run first.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.sst.activity.DeviceZonePoint;
import com.fw.gps.sst.activity.DeviceZonePointG;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Geofences, their editor and the map pickers. */
public class DeviceZoneTest extends MapTest {

	/**
	 * Set by openList and read by row, pick's callers and save; each test calls openList before
	 * using them.
	 */
	private Activity zone;
	private ListView list;

	private void openList(int mapType, final int rows) throws Exception {
		zone = start(fromHome(mapType, R.id.linearlayout_electronic)).get();
		list = (ListView) zone.findViewById(R.id.devicezone_listView);
		// The adapter fills only after the geofence request is answered, so the count is polled
		// rather than read at once.
		waitFor(() -> list.getAdapter().getCount() == rows);
	}

	private String row(int i) {
		// populateItems lays the adapter's rows out as children; without it getChildAt can return
		// null for a row that was never drawn.
		shadowOf(list).populateItems();
		return texts(list.getChildAt(i));
	}

	/** Taps a field of the editor, lets the picker it opens return its point and radius. */
	private Activity pick(Activity edit, int field, int button) throws Exception {
		edit.findViewById(field).performClick();
		// The editor's request is taken from the shadow and built into a real activity, because
		// nothing else starts it.
		Intent intent = shadowOf(edit).getNextStartedActivity();
		Activity point = start(intent).get();
		point.findViewById(button).performClick();
		point.findViewById(R.id.button_save).performClick();
		// The picker's result code and data go back under the same intent, and only then does the
		// editor fill its point and radius fields.
		shadowOf(edit).receiveResult(intent, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
		return point;
	}

	/** Saves the editor and hands its result to the list, as returning to it does. */
	private Map<String, String> save(final Activity edit, Intent intent) throws Exception {
		edit.findViewById(R.id.button_save).performClick();
		// The save goes through the server, and the editor finishes only once that answer is
		// handled.
		waitFor(() -> edit.isFinishing());
		assertEquals(str(R.string.saveSucess), toast());
		// The list reloads only after the editor's result reaches it; only the result code is
		// passed on, with no data.
		shadowOf(zone).receiveResult(intent, shadowOf(edit).getResultCode(), null);
		// The parameters of the latest SaveGeofence request, as the server recorded them.
		return server.last("SaveGeofence");
	}

	@Test
	public void baiduAddsAndDeletesAFence() throws Exception {
		// Map type 0, with one fence already on the server.
		openList(0, 1);
		zone.findViewById(R.id.button_add).performClick();
		Intent intent = shadowOf(zone).getNextStartedActivity();
		Activity edit = start(intent).get();
		// An empty form stops at the name check before the point check, so the two toasts come in
		// this order.
		edit.findViewById(R.id.button_save).performClick();
		assertEquals(str(R.string.name_empty), toast());
		((EditText) edit.findViewById(R.id.editText_name)).setText("Home");
		edit.findViewById(R.id.button_save).performClick();
		assertEquals(str(R.string.point_empty), toast());
		// With map type 0 the latitude field opens DeviceZonePoint; after one increase tap its
		// result is split by the editor into latitude, longitude and radius fields.
		assertEquals(DeviceZonePoint.class, pick(edit, R.id.EditText_lat, R.id.button_increase).getClass());
		assertEquals("35.915|112.4035|550|", texts(edit.findViewById(R.id.EditText_lat)) + texts(edit.findViewById(R.id.EditText_lng))
				+ texts(edit.findViewById(R.id.EditText_radius)));
		Map<String, String> saved = save(edit, intent);
		// A new fence is saved with GeofenceID 0, and the radius is sent as 550.0 although the
		// field showed 550.
		assertEquals("Home 35.915 112.4035 550.0 0", saved.get("GeofenceName") + " " + saved.get("Lat") + " " + saved.get("Lng") + " "
				+ saved.get("Radius") + " " + saved.get("GeofenceID"));
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The new fence becomes the second row, after the existing one.
		assertEquals("|Home|35.915|112.4035|550.0|", row(1));

		// The long press is consumed, so its release does not also open the editor.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1));
		// Item 1 of the long-press menu is chosen, and the confirmation's positive button then
		// sends the delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(str(R.string.deleteSuccess), toast());
		// Only the fence that was there at the start remains, at row 0.
		assertEquals("School|", texts(list.getChildAt(0).findViewById(R.id.myzone_list_item_textView_name)));
	}

	@Test
	public void googleEditRefusesSmallRadiusThenSavesThePickedOne() throws Exception {
		// The existing fence's radius is set to 50 on the server before the list loads, so the
		// editor opens with a radius below the limit.
		server.devices.getJSONObject(0).getJSONArray("geofences").getJSONObject(0).put("radius", "50");
		openList(1, 1);
		// Tapping a row opens the editor on that fence instead of an empty form.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(zone).getNextStartedActivity();
		Activity edit = start(intent).get();
		((EditText) edit.findViewById(R.id.editText_name)).setText("School gate");
		edit.findViewById(R.id.button_save).performClick();
		// The stored radius of 50 is refused on save, before any request.
		assertEquals(str(R.string.radius_error_100), toast());
		// With map type 1 the radius field opens DeviceZonePointG; one reduce tap leaves a radius
		// of 100, which the check accepts.
		assertEquals(DeviceZonePointG.class, pick(edit, R.id.EditText_radius, R.id.button_reduce).getClass());
		assertEquals("100|", texts(edit.findViewById(R.id.EditText_radius)));
		Map<String, String> saved = save(edit, intent);
		// The coordinates come back as text and are compared as doubles within 1e-6.
		assertEquals(22.5431, Double.parseDouble(saved.get("Lat")), 1e-6);
		assertEquals(114.0579, Double.parseDouble(saved.get("Lng")), 1e-6);
		// The row text is polled because the list reloads asynchronously after the result arrives.
		waitFor(() -> row(0).startsWith("|School gate|"));
		assertEquals("|School gate|" + saved.get("Lat") + "|" + saved.get("Lng") + "|100.0|", row(0));
		// Editing replaces the fence's row instead of adding a second one.
		assertEquals(1, list.getAdapter().getCount());
	}
}
