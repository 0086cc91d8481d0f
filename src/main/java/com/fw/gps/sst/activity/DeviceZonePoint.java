/*
 * Lets the user place a circular zone on the Baidu map. The centre is always the map centre, so
 * panning moves the zone, and the radius comes from the shared slider. The map status listener
 * calls drawZone after every pan or zoom, while a slider change first calls fitZone to re-zoom to
 * the circle and then drawZone. circle, radiusSlider, startPoint and startRadius are static so
 * that DeviceZonePointG shares them. Saving reads the final map centre and the slider into the
 * result.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.sst.R;
import com.fw.gps.util.Application;

/**
 * Map picker for a geofence, started by DeviceZoneEdit for result. The zone's centre is the map's
 * centre (drag the map), shown with a mark and the radius circle; the radius is set with the slider
 * or the -/+ buttons. Confirming returns result 1 with double "lat", "lng" and int "radius".
 */
public class DeviceZonePoint extends Activity {

	/**
	 * Radii are in metres. The slider holds the radius minus MIN_RADIUS, so its 0 to 4900 range
	 * maps to 100 to 5000 m.
	 */
	static final int MIN_RADIUS = 100, MAX_RADIUS = 5000, RADIUS_STEP = 50, DEFAULT_RADIUS = 500;
	private MapView mMapView;
	private MapController mMapController;
	private GraphicsOverlay graphicsOverlay;
	private ImageView mMark;
	private SeekBar seekBar_Radius;
	private TextView textView_radius;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The manager must exist before setContentView inflates the MapView.
		Application app = (Application) getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.devicezonepoint);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		mMark = new ImageView(this);
		mMark.setImageResource(R.drawable.location);
		// BOTTOM_CENTER sets the image's bottom centre on its point, which drawZone keeps at the
		// map centre.
		mMapView.addView(mMark, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));

		// Assigned before radiusSlider and before the first draw, because drawZone writes the
		// radius into it.
		textView_radius = (TextView) findViewById(R.id.textView_radius);
		seekBar_Radius = radiusSlider(this, new Runnable() {
			@Override
			public void run() {
				fitZone();
				drawZone();
			}
		});

		// The zone follows the map's centre.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MKMapStatus status) {
				drawZone();
			}
		});
		double[] point = startPoint(getIntent());
		// Without a point (a new zone) the map starts where DeviceTracking does.
		mMapController.setCenter(point != null ? new GeoPoint((int) (point[0] * 1E6), (int) (point[1] * 1E6))
				: new GeoPoint(35915000, 112403500));
		// The starting zone is fitted and drawn explicitly, since radiusSlider sets the first
		// value before its listener exists.
		fitZone();
		drawZone();

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeoPoint center = mMapView.getMapCenter();
				Intent data = new Intent();
				// Converts back to decimal degrees: 22543096 in E6 becomes 22.543096.
				data.putExtra("lat", center.getLatitudeE6() / 1E6);
				data.putExtra("lng", center.getLongitudeE6() / 1E6);
				data.putExtra("radius", getRadius());
				// The result code is 1, not RESULT_OK, so the caller must test for 1; the back
				// button gives RESULT_CANCELED.
				setResult(1, data);
				finish();
			}
		});
	}

	private int getRadius() {
		// A progress of 400 gives a 500 m radius.
		return MIN_RADIUS + seekBar_Radius.getProgress();
	}

	private GeoPoint[] zonePoints() {
		GeoPoint center = mMapView.getMapCenter();
		double[][] circle = circle(center.getLatitudeE6() / 1E6, center.getLongitudeE6() / 1E6, getRadius());
		GeoPoint[] points = new GeoPoint[circle.length];
		for (int i = 0; i < circle.length; i++) {
			// Converts degrees to the integer microdegree form GeoPoint takes.
			points[i] = new GeoPoint((int) (circle[i][0] * 1E6), (int) (circle[i][1] * 1E6));
		}
		return points;
	}

	/** Zooms so that the whole circle shows. */
	private void fitZone() {
		// The bound passed below runs from the circle's south-west corner to its north-east
		// corner. Each corner is built from the latitude of one extreme point and the longitude of
		// another.
		GeoPoint[] p = zonePoints();
		// North, east, south and west are points 0, 9, 18 and 27.
		mMapController.setZoom(mMapView.getZoomToBound(new GeoPoint(p[18].getLatitudeE6(), p[27].getLongitudeE6()),
				new GeoPoint(p[0].getLatitudeE6(), p[9].getLongitudeE6())));
	}

	private void drawZone() {
		textView_radius.setText(getRadius() + "m");
		// Clearing first keeps a single circle on the overlay, however often the map moves.
		graphicsOverlay.removeAll();
		Geometry circle = new Geometry();
		circle.setPolyLine(zonePoints());
		Symbol symbol = new Symbol();
		Symbol.Color red = symbol.new Color();
		red.red = 255;
		// Alpha 255 makes the line opaque; it is drawn 3 wide.
		red.alpha = 255;
		symbol.setLineSymbol(red, 3);
		graphicsOverlay.setData(new Graphic(circle, symbol));
		MapView.LayoutParams lp = (MapView.LayoutParams) mMark.getLayoutParams();
		// The mark follows the map centre, which is the zone's centre.
		lp.point = mMapView.getMapCenter();
		mMapView.updateViewLayout(mMark, lp);
		mMapView.refresh();
	}

	@Override
	protected void onPause() {
		// Forwarded so that the Baidu map view pauses and resumes with the screen.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}

	/**
	 * The radius slider of both pickers, from the intent's radius, with its minus and plus
	 * buttons; onChange runs on each change.
	 */
	static SeekBar radiusSlider(Activity activity, final Runnable onChange) {
		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar_Radius);
		seekBar.setMax(MAX_RADIUS - MIN_RADIUS);
		// Set before the listener is attached, so the starting value does not run onChange;
		// callers draw the first zone themselves.
		seekBar.setProgress(startRadius(activity.getIntent()) - MIN_RADIUS);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onChange.run();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		activity.findViewById(R.id.button_reduce).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps by 50 m. SeekBar clamps its progress to the range 0 to max, so at 120 m
				// the minus button gives 100 m, not 70.
				seekBar.setProgress(seekBar.getProgress() - RADIUS_STEP);
			}
		});
		activity.findViewById(R.id.button_increase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setProgress(seekBar.getProgress() + RADIUS_STEP);
			}
		});
		return seekBar;
	}

	/** 37 points (the last repeats the first) of the circle of radius metres round lat, lng, clockwise from north. */
	static double[][] circle(double lat, double lng, int radius) {
		double[][] points = new double[37][];
		// The radius as an angle in radians: metres divided by the sphere's radius in metres. A
		// 500 m radius gives about 0.0000785 rad, which is about 0.0045 degrees.
		double d = radius / 6371008.8;
		// i runs from 0 to 36, covering 0 to 360 degrees in 10-degree steps, so point 36 closes
		// the outline onto point 0.
		for (int i = 0; i <= 36; i++) {
			double b = Math.toRadians(i * 10);
			// Latitude moves by cos(bearing) and longitude by sin(bearing), scaled by 1/cos(lat)
			// because longitude degrees shrink toward the poles. At latitude 35.9, the north point
			// of a 500 m circle is about 0.0045 degrees north, but the east point is about 0.0056
			// degrees east.
			points[i] = new double[] { lat + Math.toDegrees(d * Math.cos(b)),
					lng + Math.toDegrees(d * Math.sin(b) / Math.cos(Math.toRadians(lat))) };
		}
		return points;
	}

	/** The point DeviceZoneEdit passed as "lat" and "lng" texts, or null when there is none yet. */
	static double[] startPoint(Intent intent) {
		try {
			// A missing extra makes parseDouble throw, so it also gives null, the same as
			// unparsable text.
			return new double[] { Double.parseDouble(intent.getStringExtra("lat")),
					Double.parseDouble(intent.getStringExtra("lng")) };
		} catch (Exception e) {
			return null;
		}
	}

	/** The "radius" text (metres) within the slider's range, or the default when it is empty. */
	static int startRadius(Intent intent) {
		try {
			// For example, "800.7" gives 800, "50" gives 100 and "9000" gives 5000. A missing or
			// unparsable text falls to the catch and gives 500.
			return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, (int) Double.parseDouble(intent.getStringExtra("radius"))));
		} catch (Exception e) {
			return DEFAULT_RADIUS;
		}
	}
}
