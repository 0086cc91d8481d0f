/*
 * Builds the Baidu map screen and asks the server for the track once, in onCreate. When the reply
 * arrives it draws the track as one polyline, zooms to the track's bounding box and hands its
 * length to Playback. Playback owns the slider and the play box, and calls back showPosition for
 * each position it reaches. showPosition moves the mark and updates the texts from the shared
 * track array. GetData, parseTrack, showTexts and Playback are static or nested so that
 * DeviceHistoryViewG reuses them with a Google map.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays back the selected watch's track between the "start" and "end" extras (yyyy/MM/dd HH:mm:ss),
 * fetched with GetDevicesHistory. The track is drawn as a line; while the play box is checked the
 * mark moves one position a second, and the slider picks the position.
 */
public class DeviceHistoryView extends Activity implements WebService.WebServiceListener {

	/**
	 * Milliseconds between playback steps: the delay of every queued step message.
	 */
	static final int PLAY_INTERVAL = 1000;
	private MapView mMapView;
	private MapController mMapController;
	private GraphicsOverlay graphicsOverlay;
	private ImageView mMark;
	private Playback playback;
	/**
	 * The parsed positions. It is null until a usable reply arrives, and Playback stays disabled
	 * until then because showPosition reads it.
	 */
	private JSONArray track;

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
		setContentView(R.layout.devicehistoryview);
		findViewById(R.id.mylocation_button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_Title)).setText(AppData.GetInstance(this).getSelectedDeviceName());
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		mMark = new ImageView(this);
		mMark.setImageResource(R.drawable.location);
		mMark.setVisibility(View.GONE);
		// BOTTOM_CENTER puts the image's bottom centre on its point, which starts null. The mark
		// stays hidden until load shows the first position.
		mMapView.addView(mMark, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));

		// Must be built after setContentView, because its constructor looks up the slider and the
		// play box in this layout.
		playback = new Playback(this) {
			@Override
			void showPosition(int i) {
				DeviceHistoryView.this.showPosition(i);
			}
		};
		// Only sends the request; the reply comes back through onWebServiceReceive.
		GetData(this, "Baidu");
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// parseTrack has already shown any message for an empty or bad reply, so nothing is drawn
		// and play stays disabled.
		track = parseTrack(this, result);
		if (track == null) {
			return;
		}
		try {
			GeoPoint[] points = new GeoPoint[track.length()];
			// The bounds start at the opposite extremes so that the first point sets all four.
			// parseTrack never returns an empty array, so they always end as real coordinates.
			int south = Integer.MAX_VALUE, west = Integer.MAX_VALUE, north = Integer.MIN_VALUE, east = Integer.MIN_VALUE;
			for (int i = 0; i < points.length; i++) {
				points[i] = geoPoint(track.getJSONObject(i));
				south = Math.min(south, points[i].getLatitudeE6());
				north = Math.max(north, points[i].getLatitudeE6());
				west = Math.min(west, points[i].getLongitudeE6());
				east = Math.max(east, points[i].getLongitudeE6());
			}
			Geometry line = new Geometry();
			line.setPolyLine(points);
			Symbol symbol = new Symbol();
			Symbol.Color blue = symbol.new Color();
			blue.green = 102;
			blue.blue = 255;
			blue.alpha = 255;
			symbol.setLineSymbol(blue, 5);
			// Clears any earlier track, so a repeated reply replaces the line rather than adding a
			// second one.
			graphicsOverlay.removeAll();
			graphicsOverlay.setData(new Graphic(line, symbol));
			// Only the zoom is fitted here; the map is centred by showPosition(0), which load
			// calls.
			mMapController.setZoom(mMapView.getZoomToBound(new GeoPoint(south, west), new GeoPoint(north, east)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		playback.load(track.length());
	}

	private GeoPoint geoPoint(JSONObject p) throws JSONException {
		// Converts the server's lat and lng text to the integer microdegree form GeoPoint takes:
		// "22.5" becomes 22500000, and the cast truncates any finer digits.
		return new GeoPoint((int) (Double.parseDouble(p.getString("lat")) * 1E6),
				(int) (Double.parseDouble(p.getString("lng")) * 1E6));
	}

	/** Moves the mark to position i, centres on it and shows its time and speed. */
	private void showPosition(int i) {
		try {
			JSONObject p = track.getJSONObject(i);
			MapView.LayoutParams lp = (MapView.LayoutParams) mMark.getLayoutParams();
			lp.point = geoPoint(p);
			// updateViewLayout applies the new point so the mark moves; the refresh at the end
			// redraws the map.
			mMapView.updateViewLayout(mMark, lp);
			mMark.setVisibility(View.VISIBLE);
			mMapController.setCenter(lp.point);
			showTexts(this, p, i, track.length());
			mMapView.refresh();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Unchecking runs onCheckedChanged, which drops the pending step, so playback does not
		// advance while the screen is paused.
		playback.checkBox_play.setChecked(false);
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The Baidu map view's lifecycle is forwarded by hand, here and in onPause and onDestroy.
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Drops any step still queued, so no message reaches showPosition after the map is
		// destroyed.
		playback.removeMessages(0);
		mMapView.destroy();
		super.onDestroy();
	}

	/**
	 * The play box and the position slider of both history screens: while the box is checked the
	 * slider steps one position a second; each position it reaches is shown through showPosition.
	 */
	abstract static class Playback extends Handler implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
		final CheckBox checkBox_play;
		final SeekBar seekBar_play;

		/**
		 * Handler() binds to the calling thread's looper. It must therefore be constructed on the
		 * UI thread, as both onCreate methods do, and the steps then run there.
		 */
		Playback(Activity activity) {
			seekBar_play = (SeekBar) activity.findViewById(R.id.seekBar_play);
			checkBox_play = (CheckBox) activity.findViewById(R.id.checkBox_play);
			// Nothing to play until the track arrives.
			checkBox_play.setEnabled(false);
			seekBar_play.setEnabled(false);
			seekBar_play.setOnSeekBarChangeListener(this);
			checkBox_play.setOnCheckedChangeListener(this);
		}

		abstract void showPosition(int i);

		/** The track of count positions has arrived: play can start, from the first. */
		void load(int count) {
			// Progress runs from 0 to count-1, one step per position, so 120 positions give a max
			// of 119. With a single position the max is 0, and the first step ends play at once.
			seekBar_play.setMax(count - 1);
			seekBar_play.setEnabled(true);
			checkBox_play.setEnabled(true);
			// Shown directly rather than through a progress change, because setting the max does
			// not itself move the slider to the first position.
			showPosition(0);
		}

		/** One playback step: the next position, or the end of play after the last. */
		@Override
		public void handleMessage(Message msg) {
			// Each step moves the slider, whose change event shows the position, and then queues
			// the next step. At the max, unchecking ends play, and onCheckedChanged drops the
			// queue.
			if (seekBar_play.getProgress() < seekBar_play.getMax()) {
				seekBar_play.setProgress(seekBar_play.getProgress() + 1);
				sendEmptyMessageDelayed(0, PLAY_INTERVAL);
			} else {
				checkBox_play.setChecked(false);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for user drags and for the steps' setProgress alike, so both paths show a
			// position the same way.
			showPosition(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Removing first keeps a single chain of step messages. Checking the box again never
			// doubles the speed, and unchecking it stops play.
			removeMessages(0);
			if (isChecked) {
				// Playing from the end starts again from the first position.
				if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
					// This setProgress shows the first position itself, through onProgressChanged.
					seekBar_play.setProgress(0);
				}
				// The first step comes one interval later, so the current position stays on screen
				// for a full second.
				sendEmptyMessageDelayed(0, PLAY_INTERVAL);
			}
		}
	}

	/** Asks for the selected watch's positions between the activity's "start" and "end" extras. */
	static void GetData(Activity activity, String mapType) {
		WebService ws = new WebService(activity, 0, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(activity).getSelectedDevice());
		property.put("StartTime", activity.getIntent().getStringExtra("start"));
		property.put("EndTime", activity.getIntent().getStringExtra("end"));
		property.put("TimeZones", AppData.GetInstance(activity).getTimeZone());
		// Tells the server which map the caller draws on: "Baidu" or "Google".
		property.put("MapType", mapType);
		// The device's language code, such as "en".
		property.put("Language", activity.getResources().getConfiguration().locale.getLanguage());
		// The activity doubles as the listener, so every caller must implement WebServiceListener
		// or this cast fails.
		ws.addWebServiceListener((WebService.WebServiceListener) activity);
		ws.SyncGet(property);
	}

	/**
	 * The reply's positions ("arr" of lat, lng, time, speed), or null after telling the user there
	 * are none (state 2002 or an empty list) or that the reply was bad. A null reply was already
	 * shown as a network error.
	 */
	static JSONArray parseTrack(Context context, String result) {
		if (result == null) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// A missing "state" or "arr" throws, and is reported as a data error like any other
			// unparsable reply.
			if (state == 0 && jsonObject.getJSONArray("arr").length() > 0) {
				return jsonObject.getJSONArray("arr");
			}
			// A state of 0 at this point means the list was empty, so both it and 2002 show
			// no_result. Any other state shows getdataerror.
			CToast.makeText(context, state == 0 || state == 2002 ? R.string.no_result : R.string.getdataerror, 3000).show();
		} catch (JSONException e) {
			CToast.makeText(context, R.string.getdataerror, 3000).show();
		}
		return null;
	}

	/** Shows "Progress: i+1/count" and the position's time and speed. */
	static void showTexts(Activity activity, JSONObject p, int i, int count) throws JSONException {
		((TextView) activity.findViewById(R.id.textView_process)).setText(activity.getString(R.string.process)
				+ ": " + (i + 1) + "/" + count);
		((TextView) activity.findViewById(R.id.textView_speed)).setText(p.getString("time") + "  "
				+ activity.getString(R.string.speed) + ":" + p.getString("speed") + "Km/h");
	}
}
