/*
 * Checks the live tracking screens for both maps. Each test places the phone with phoneAt, opens
 * the screen from Home's monitoring row and waits for the address line. It then reads the watch's
 * popup text, the map's centre and zoom, and the line drawn from watch to phone. The buttons send
 * a CR command, zoom, switch the map type and switch following between the phone and the watch.
 * The Google test also pans the map by touch and checks that a later position leaves the pan in
 * place. The last test presses the location button with the server stopped.
 */
package com.fw.gps.sst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.sst.activity.DeviceTracking;
import com.fw.gps.sst.activity.DeviceTrackingG;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The watch on the map, from Home's monitoring row. */
public class DeviceTrackingTest extends MapTest {

	/**
	 * The popup text both maps show; each test appends the distance it expects, such as "11km" or
	 * "1km".
	 */
	static final String TOM = "Tom GPS Moving moving\n2026/12/16 09:30:00\nSpeed:5.5Km/h  Course:East\nDistance to you: ";

	@Test
	public void baiduShowsWatchAddressDistanceAndSwitches() throws Exception {
		phoneAt(22.643096, 114.057865); // 11 km north of Tom
		Intent intent = fromHome(0, R.id.linearlayout_monitoring);
		assertEquals(DeviceTracking.class.getName(), intent.getComponent().getClassName());
		ActivityController<DeviceTracking> c = start(intent);
		final DeviceTracking t = c.get();
		waitFor(() -> ((TextView) t.findViewById(R.id.textView_address)).getText().toString().equals("Tom:Futian District, Shenzhen"));
		MapView map = (MapView) t.findViewById(R.id.bmapsView);
		assertEquals(View.VISIBLE, map.getChildAt(0).getVisibility()); // the mark, then its popup
		assertEquals(TOM + "11km", ((TextView) map.getChildAt(1)).getText().toString());
		// Centred on the watch at 22.543096, or 22543096 in E6 units. The phone is 0.1 degrees of
		// latitude north, which is about 11 km.
		assertEquals(22543096, map.getMapCenter().getLatitudeE6());
		assertEquals(16, map.getZoomLevel(), 0);
		assertEquals(1, ((GraphicsOverlay) map.getOverlays().get(0)).getGraphics().size()); // watch to phone

		t.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> str(R.string.location_message).equals(toast()));
		// The refresh button sends a CR command and confirms with the location_message toast.
		assertEquals("CR", server.last("SendCommandByAPP").get("CommandType"));
		t.findViewById(R.id.button_zoomin).performClick();
		assertEquals(17, map.getZoomLevel(), 0);
		t.findViewById(R.id.checkBox_maptype).performClick();
		assertTrue(map.isSatellite());
		t.findViewById(R.id.button_location).performClick(); // follow the phone
		shadowOf(Looper.getMainLooper()).idle();
		// Following the phone moves the centre to the phone's latitude, 22643096, and the next
		// press brings it back to the watch.
		assertEquals(22643096, map.getMapCenter().getLatitudeE6());
		t.findViewById(R.id.button_location).performClick(); // follow the watch
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(22543096, map.getMapCenter().getLatitudeE6());
		c.pause().stop().destroy();
	}

	@Test
	public void googleShowsWatchAndKeepsThePanAfterARefresh() throws Exception {
		phoneAt(22.543096, 114.067865); // 1 km east of Tom
		Intent intent = fromHome(1, R.id.linearlayout_monitoring);
		assertEquals(DeviceTrackingG.class.getName(), intent.getComponent().getClassName());
		ActivityController<DeviceTrackingG> c = start(intent);
		final DeviceTrackingG t = c.get();
		waitFor(() -> ((TextView) t.findViewById(R.id.textView_address)).getText().toString().equals("Tom:Futian District, Shenzhen"));
		View mapView = t.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		GoogleMap map = ((SupportMapFragment) t.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Marker marker = map.getMarkers().get(0);
		assertEquals(TOM + "1km", marker.getTitle());
		assertEquals(View.VISIBLE, t.findViewById(R.id.linearLayout_distance).getVisibility());
		assertEquals(TOM + "1km", ((TextView) t.findViewById(R.id.textcache)).getText().toString()); // its info window
		assertEquals(22.543096, map.getCameraPosition().target.latitude, 1e-9); // centred on Tom
		// The latest polyline joins watch and phone, so it has two points.
		assertEquals(2, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());

		t.findViewById(R.id.button_refresh).performClick();
		waitFor(() -> str(R.string.location_message).equals(toast()));
		ArrayList<View> zoomOut = new ArrayList<View>();
		// The map's own zoom-out control, found by its content description.
		mapView.findViewsWithText(zoomOut, "Zoom out", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		float zoom = map.getCameraPosition().zoom;
		zoomOut.get(0).performClick();
		assertEquals(zoom - 1, map.getCameraPosition().zoom, 0);
		t.findViewById(R.id.checkBox_maptype).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

		// The user drags the map away; the next position (on coming back to the screen) leaves it there.
		long now = SystemClock.uptimeMillis();
		// A touch down followed by a 50 px move pans the camera, so its target no longer matches
		// the watch.
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
		double panned = map.getCameraPosition().target.latitude;
		assertNotEquals(22.543096, panned, 1e-6);
		// Pausing and resuming fetches a new position. A second GetAddressByLatlng marks its
		// arrival, after which the camera must still be where the user left it.
		c.pause().resume();
		waitFor(() -> count(server, "GetAddressByLatlng") == 2);
		assertEquals(panned, map.getCameraPosition().target.latitude, 0);
		c.pause().stop().destroy();
	}

	@Test
	public void googleLocationButtonBeforeAnyPosition() throws Exception {
		Intent intent = fromHome(1, R.id.linearlayout_monitoring);
		server.stop(); // no watch position, and the phone has none either
		ActivityController<DeviceTrackingG> c = start(intent);
		c.get().findViewById(R.id.button_location).performClick(); // follow the phone
		c.get().findViewById(R.id.button_location).performClick(); // no watch to follow: back to both in view
		// Both presses run with no positions known, and the failed request ends in the
		// internet-error toast.
		waitFor(() -> str(R.string.waring_internet_error).equals(toast()));
		c.pause().stop().destroy();
	}
}
