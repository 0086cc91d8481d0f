/*
 * Reuses DeviceHistoryView's request, reply parsing, playback controls and texts, and supplies
 * only the Google map drawing. The reply becomes one polyline plus a bounds box that the camera is
 * fitted to. Playback then takes over and calls showPosition for each position, which moves a
 * single marker and the camera.
 */
package com.fw.gps.sst.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google map version of DeviceHistoryView: the track is a polyline and a marker plays along it.
 */
public class DeviceHistoryViewG extends FragmentActivity implements WebService.WebServiceListener {

	private GoogleMap mMap;
	/**
	 * Created at the first shown position and moved after that, so only one marker is ever on the
	 * map.
	 */
	private Marker marker;
	private DeviceHistoryView.Playback playback;
	private JSONArray track;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicehistoryviewg);
		findViewById(R.id.mylocation_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_Title)).setText(AppData.GetInstance(this).getSelectedDeviceName());
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		// Built after setContentView, because Playback finds its slider and play box in this
		// layout.
		playback = new DeviceHistoryView.Playback(this) {
			@Override
			void showPosition(int i) {
				DeviceHistoryViewG.this.showPosition(i);
			}
		};
		DeviceHistoryView.GetData(this, "Google");
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		track = DeviceHistoryView.parseTrack(this, result);
		if (track == null) {
			return;
		}
		try {
			PolylineOptions line = new PolylineOptions();
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			for (int i = 0; i < track.length(); i++) {
				LatLng p = latLng(track.getJSONObject(i));
				line.add(p);
				bounds.include(p);
			}
			// Opaque blue from Color.rgb(0, 102, 255), drawn 5 px wide.
			mMap.addPolyline(line.color(Color.rgb(0, 102, 255)).width(5));
			// Fits every position into view with 50 px of padding on each side.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// load enables play and shows position 0, which also places the marker and centres the
		// camera.
		playback.load(track.length());
	}

	private LatLng latLng(JSONObject p) throws JSONException {
		// Plain decimal degrees here, unlike the Baidu screen's integer form.
		return new LatLng(Double.parseDouble(p.getString("lat")), Double.parseDouble(p.getString("lng")));
	}

	/** Moves the marker to position i, centres on it and shows its time and speed. */
	private void showPosition(int i) {
		try {
			JSONObject p = track.getJSONObject(i);
			if (marker == null) {
				marker = mMap.addMarker(new MarkerOptions().position(latLng(p)));
			} else {
				marker.setPosition(latLng(p));
			}
			// newLatLng keeps the current zoom and only recentres.
			mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng(p)));
			DeviceHistoryView.showTexts(this, p, i, track.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Unchecking drops the queued step, which stops playback while the screen is paused.
		playback.checkBox_play.setChecked(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops any step still queued, so none runs after the activity is gone.
		playback.removeMessages(0);
		super.onDestroy();
	}
}
