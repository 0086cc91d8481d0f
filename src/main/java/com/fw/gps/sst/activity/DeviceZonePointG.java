/*
 * Uses DeviceZonePoint's slider, start values and circle geometry with a Google map. Drawing is
 * driven only by camera changes. fitZone moves the camera to fit the circle, and onCameraChange
 * then redraws the circle and the marker around the new target, as it also does after every pan or
 * zoom by the user. Saving reads the camera target and the slider into the result.
 */
package com.fw.gps.sst.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * The Google map version of DeviceZonePoint: the zone's centre is the camera's target, shown with a
 * marker and the radius circle. Confirming returns result 1 with double "lat", "lng" and int
 * "radius".
 */
public class DeviceZonePointG extends FragmentActivity implements GoogleMap.OnCameraChangeListener {

	private GoogleMap mMap;
	private Marker marker;
	/**
	 * The circle drawn last. It is hidden when the next one is drawn, so only the current outline
	 * shows.
	 */
	private Polyline zoneLine;
	private SeekBar seekBar_Radius;
	private TextView textView_radius;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezonepointg);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Registered before the first fitZone, so the starting camera move already draws the zone.
		mMap.setOnCameraChangeListener(this);

		// Both views must be assigned before the fitZone call below, because onCameraChange reads
		// them.
		textView_radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = DeviceZonePoint.radiusSlider(this, new Runnable() {
			@Override
			public void run() {
				// Re-fits around the current target, so a radius change keeps the centre and
				// re-zooms to the new circle.
				fitZone(mMap.getCameraPosition().target);
			}
		});

		double[] point = DeviceZonePoint.startPoint(getIntent());
		// Without a start point, the map opens on the same point DeviceZonePoint uses, given here
		// in degrees.
		fitZone(point != null ? new LatLng(point[0], point[1]) : new LatLng(35.915, 112.4035));

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LatLng center = mMap.getCameraPosition().target;
				Intent data = new Intent();
				data.putExtra("lat", center.latitude);
				data.putExtra("lng", center.longitude);
				data.putExtra("radius", getRadius());
				// Result code 1, the same code the Baidu picker returns.
				setResult(1, data);
				finish();
			}
		});
	}

	private int getRadius() {
		return DeviceZonePoint.MIN_RADIUS + seekBar_Radius.getProgress();
	}

	/** Moves the camera onto the circle round center; the camera change then draws it. */
	private void fitZone(LatLng center) {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (double[] p : DeviceZonePoint.circle(center.latitude, center.longitude, getRadius())) {
			bounds.include(new LatLng(p[0], p[1]));
		}
		// 50 px of padding keeps the circle away from the map's edges.
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		textView_radius.setText(getRadius() + "m");
		if (zoneLine != null) {
			zoneLine.setVisible(false);
		}
		PolylineOptions circle = new PolylineOptions();
		for (double[] p : DeviceZonePoint.circle(cp.target.latitude, cp.target.longitude, getRadius())) {
			circle.add(new LatLng(p[0], p[1]));
		}
		// Red and 3 px wide, like the Baidu picker's circle.
		zoneLine = mMap.addPolyline(circle.color(Color.RED).width(3));
		// Added once and moved after that, so a single marker shows the centre.
		if (marker == null) {
			marker = mMap.addMarker(new MarkerOptions().position(cp.target));
		} else {
			marker.setPosition(cp.target);
		}
	}
}
