/*
 * Stand-in for the Google Maps Android API's GoogleMap (not served by any registry here): keeps the
 * markers, polylines, camera, map type, UI settings and listeners. moveCamera tells the camera
 * listener; while my-location is on, the phone's last known position (LocationManager, GPS then
 * network) is read every second on the main looper and a changed one is told to its listener.
 * An info window is the adapter's view, shown in the map fragment's view.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_HYBRID = 4;
	static final int NORMAL_COLOUR = 0xfff2efe9, HYBRID_COLOUR = 0xff35553a;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final Context context;
	private final SupportMapFragment host;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMyLocationChangeListener myLocationListener;
	private OnCameraChangeListener cameraListener;
	private boolean myLocationEnabled;
	private Location myLocation;
	private View infoWindow;

	private final Runnable locate = new Runnable() {
		public void run() {
			Location fix = lastKnown();
			if (fix != null && (myLocation == null || fix.getLatitude() != myLocation.getLatitude()
					|| fix.getLongitude() != myLocation.getLongitude())) {
				myLocation = new Location(fix);
				if (myLocationListener != null) {
					myLocationListener.onMyLocationChange(myLocation);
				}
			}
			if (myLocationEnabled) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	GoogleMap(Context context, SupportMapFragment host) {
		this.context = context;
		this.host = host;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		View v = host.getView();
		// Before the fragment's view has a size, the screen size is used. For a bounds update at
		// that point, Google Maps instead throws IllegalStateException.
		int w = v != null && v.getWidth() > 0 ? v.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
		int h = v != null && v.getHeight() > 0 ? v.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
		camera = update.apply(camera, w, h);
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/** Pans by a drag of dx, dy pixels. */
	void scrollBy(float dx, float dy) {
		double scale = 256 * Math.pow(2, camera.zoom);
		double x = (camera.target.longitude + 180) / 360 + dx / scale, y = CameraUpdate.y(camera.target.latitude) + dy / scale;
		moveCamera(CameraUpdateFactory.newLatLng(new LatLng(CameraUpdate.latitude(y), x * 360 - 180)));
	}

	public void setMapType(int type) {
		mapType = type;
		if (host.getView() != null) {
			// Only the background colour changes here. No map tiles or satellite imagery are drawn
			// for either type.
			host.getView().setBackgroundColor(type == MAP_TYPE_HYBRID ? HYBRID_COLOUR : NORMAL_COLOUR);
		}
	}

	public int getMapType() {
		return mapType;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		handler.removeCallbacks(locate);
		if (enabled) {
			handler.post(locate);
		}
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Marker addMarker(MarkerOptions options) {
		// Markers and polylines are only kept in lists here and nothing draws them on the map.
		// Google Maps draws both.
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options);
		polylines.add(line);
		return line;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}

	/** Marker.showInfoWindow's work: the adapter's window (or contents) view goes into the map's view. */
	public void showInfoWindow(Marker marker) {
		View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (window == null && infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoContents(marker);
		}
		ViewGroup frame = (ViewGroup) host.getView();
		// With no adapter, or with both adapter views null, nothing is shown here. Google Maps
		// then shows its default window with the marker's title and snippet.
		if (window != null && frame != null && window.getParent() != frame) {
			if (window.getParent() != null) {
				((ViewGroup) window.getParent()).removeView(window);
			}
			if (infoWindow != null) {
				frame.removeView(infoWindow);
			}
			infoWindow = window;
			frame.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
		}
	}

	private Location lastKnown() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}
}
