/*
 * Shows the selected device's latest tracked position and the phone's own position on one map, and
 * refreshes the device position on a countdown. onResume starts a thread that posts to mhandler
 * once a second; when the countdown hits zero, GetData asks for the tracking record,
 * onWebServiceReceive parses it into the location field and posts refreshhandler, which moves the
 * marker and popup, asks for the address and recenters. In parallel, the location client feeds
 * MyLocationListenner, which updates location_person. Both paths end in drawLine and setDistance,
 * so the line and distance follow whichever position changed last. location_type is cycled by the
 * location button and read by the map-status listener and both update paths.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.sst.R;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements WebService.WebServiceListener {
	/**
	 * Read from AppData here and again on every onResume, so a device picked elsewhere takes
	 * effect when the activity returns; sent as DeviceID by GetData.
	 */
	private int deviceId = 0;
	private MapView mMapView = null;
	private MapController mMapController = null;
	private TextView textView_timeout;
	/**
	 * Seconds between tracking requests; cutdown is reset to this after each fetch.
	 */
	private int cutdowntime = 15;
	/**
	 * Decremented once per mhandler tick. onResume sets it to 1 so the very first tick reaches
	 * zero and fetches at once.
	 */
	private int cutdown = 15;
	private TextView textview_address;
	/**
	 * True only between onResume and onPause; a phone fix that arrives while false stops the
	 * location client instead of updating the map.
	 */
	private boolean start;
	// 窗口
	private View mPopupW = null;
	private TextView popupText = null;
	private ImageView mMark;
	/**
	 * Device position as integer degrees times 1E6, built in refreshhandler from location.lat and
	 * location.lng.
	 */
	private GeoPoint location_car;
	/**
	 * Phone position in the same 1E6 integer form, replaced on every fix from the location client.
	 */
	private GeoPoint location_person;
	/**
	 * Last tracking record parsed in onWebServiceReceive; it is replaced only when the reply has
	 * state 0, otherwise the previous record stays.
	 */
	private Location location;
	/**
	 * 0 fits both points, 1 keeps the map on the phone, 2 keeps it on the device; the location
	 * button cycles 0, 1, 2, 0.
	 */
	private int location_type = 0;
	/**
	 * Holds only the device-to-phone line; drawLine empties it before adding the new line.
	 */
	private GraphicsOverlay graphicsOverlay;
	Button button_location;
	LocationClient mLocClient;
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	locationOverlay myLocationOverlay = null;
	boolean isRequest = false;// 是否手动触发请求定位
	/**
	 * Set true in onCreate; the first device update uses it to center on the device at zoom 16,
	 * then refreshhandler clears it.
	 */
	boolean isFirstLoc = false;// 是否首次定位
	/**
	 * Tick thread, replaced on every onResume and interrupted in onPause.
	 */
	private Thread getThread = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirstLoc = true;

		// 首先初始化BMapManager. 这个地方不要忘记
		Application app = (Application) this.getApplication();
		// The map manager lives on the Application object, so it is created once per process and
		// reused by later activities; it is set up before setContentView inflates the layout
		// holding the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(DeviceTracking.this);
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapManager.init(new Application.MyGeneralListener());
		}

		setContentView(R.layout.devicetracking);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Refresh does not fetch tracking data; it has shandler send the CR
						// command, whose reply comes back with id 101 as a toast.
						shandler.sendEmptyMessage(0);
					}
				});
		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(DeviceTracking.this)
				.getSelectedDeviceName()
				+ ":"
				+ getResources().getString(R.string.loading));
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		// 获取地图控件引用
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);// 设置点击事件
		mMapView.setBuiltInZoomControls(false);// 关闭系统缩放按钮
		mMapView.showScaleControl(true);// 显示比例尺
		mMapController.setZoom(14);// 设置地图zoom级别
		// Starting center only; the first device update replaces it.
		mMapController.setCenter(new GeoPoint(35915000, 112403500));

		deviceId = AppData.GetInstance(this).getSelectedDevice();

		// 定位初始化
		mLocClient = new LocationClient(this.getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// A fix every 10000 ms. The client is only configured here; onResume starts it and onPause
		// stops it.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);

		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);

		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		// Marker and popup are added hidden with no map point; refreshhandler later anchors both
		// to location_car and shows them.
		mMark = new ImageView(this);
		mMapView.addView(mMark, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);

		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);

		mMapView.addView(mPopupW, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);

		// While following (type 1 or 2), any pan that moves the center off the followed point is
		// undone by recentering. Comparing first means setCenter is skipped when the map is
		// already there, and in type 0 the user can pan freely.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MKMapStatus arg0) {
				if (location_type == 1) {
					if (location_person != null
							&& (mMapView.getMapCenter().getLatitudeE6() != location_person
									.getLatitudeE6() || mMapView.getMapCenter()
									.getLongitudeE6() != location_person
									.getLongitudeE6())) {
						mMapController.setCenter(location_person);
					}
				} else if (location_type == 2) {
					if (location_car != null
							&& (mMapView.getMapCenter().getLatitudeE6() != location_car
									.getLatitudeE6() || mMapView.getMapCenter()
									.getLongitudeE6() != location_car
									.getLongitudeE6())) {
						mMapController.setCenter(location_car);
					}
				}
			}
		});
		mMapView.refresh();

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// After zooming, zoom-in is disabled at the maximum level and zoom-out
						// re-enabled, since there is now room to zoom back; the zoom-out handler
						// mirrors this at the minimum.
						mMapController.setZoom(mMapView.getZoomLevel() + 1);
						if (mMapView.getZoomLevel() >= mMapView
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMapController.setZoom(mMapView.getZoomLevel() - 1);
						if (mMapView.getZoomLevel() <= mMapView
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});
		// Both positions are still null here, so this only hides the distance row.
		setDistance();
		button_location = (Button) findViewById(R.id.button_location);
		button_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Entering mode 1 or 2 animates to that point if it is known yet; going back to 0
				// fits both points through showAllPoint.
				if (location_type == 0) {
					if (location_person != null) {
						mMapController.animateTo(location_person);
					}
					location_type = 1;
					button_location
							.setBackgroundResource(R.drawable.location_person);
				} else if (location_type == 1) {
					if (location_car != null) {
						mMapController.animateTo(location_car);
					}
					location_type = 2;
					button_location
							.setBackgroundResource(R.drawable.location_car);
				} else if (location_type == 2) {
					location_type = 0;
					button_location
							.setBackgroundResource(R.drawable.location_normal);
					showAllPoint();
				}
			}
		});
		CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
		checkBox_maptype
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Reads the state through findViewById rather than the isChecked argument;
						// both give the same value.
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMapView.setSatellite(true);
						} else {
							mMapView.setSatellite(false);
						}
					}

				});

	}

	/**
	 * Asks the server to send the CR command to the selected device, with empty SN and parameter;
	 * id 101 routes the reply to the toast branch of onWebServiceReceive.
	 */
	private void sendCommand() {
		WebService ws = new WebService(DeviceTracking.this, 101, true,
				"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(DeviceTracking.this)
				.getSelectedDevice());
		property.put("CommandType", "CR");
		property.put("Model", 0);
		property.put("Paramter", "");
		ws.addWebServiceListener(DeviceTracking.this);
		ws.SyncGet(property);
	}

	private void setDistance() {
		// A phone coordinate of 0 or -1 in either axis counts as no fix, so the distance row is
		// hidden until a real fix arrives.
		if (location_car != null && location_person != null
				&& location_person.getLatitudeE6() != 0
				&& location_person.getLongitudeE6() != 0
				&& location_person.getLatitudeE6() != -1
				&& location_person.getLongitudeE6() != -1) {

			// Distance in meters. Up to 3,000,000 m it is shown; under 1000 m in whole meters,
			// otherwise in truncated kilometers, e.g. 2750 m gives (int) 2.75 = 2 km.
			double distance = DistanceUtil.getDistance(location_car,
					location_person);
			if (distance <= 3000000) {
				findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
				if (distance < 1000) {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " " + (int) distance + "m");
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources().getString(
									R.string.distance_between_you_and_car)
									+ " "
									+ (int) (distance / 1000.0) + "km");
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}

			// Rebuilds the same popup text as refreshhandler, so a new phone fix also refreshes
			// the distance line in the popup.
			String status = "";
			// Picks a status word by intStatus and appends the server text; a value outside 0 to 4
			// leaves the status empty.
			switch (location.intStatus) {
			case 0:
				status = getResources().getString(R.string.notenabled) + " "
						+ location.strStatus;
				break;
			case 1:
				status = getResources().getString(R.string.movement) + " "
						+ location.strStatus;
				break;
			case 2:
				status = getResources().getString(R.string.stationary) + " "
						+ location.strStatus;
				break;
			case 3:
				status = getResources().getString(R.string.offline) + " "
						+ location.strStatus;
				break;
			case 4:
				status = getResources().getString(R.string.arrears) + " "
						+ location.strStatus;
				break;
			}
			String strLocation = "";
			// isGPS 0, 1 or 2 picks the fix source label; any other value leaves it empty.
			switch (location.isGPS) {
			case 0:
				strLocation = "LBS";
				break;
			case 1:
				strLocation = "GPS";
				break;
			case 2:
				strLocation = "WIFI";
				break;
			}
			String viewText = location.name + " " + strLocation + " " + status
					+ "\n" + location.time + "\n"
					+ getResources().getString(R.string.speed) + ":"
					+ location.speed + "Km/h  "
					+ getResources().getString(R.string.course) + ":"
					+ getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));

			if (distance <= 3000000) {
				if (distance < 1000) {
					viewText += "\n"
							+ getResources().getString(
									R.string.distance_between_you_and_car)
							+ " " + (int) distance + "m";
				} else {
					viewText += "\n"
							+ getResources().getString(
									R.string.distance_between_you_and_car)
							+ " "
							+ (int) (distance / 1000.0) + "km";
				}
			}
			popupText.setText(viewText);
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * Draws a single straight segment between device and phone in opaque green (0, 255, 51), width
	 * 5; nothing is drawn until both points are known.
	 */
	public void drawLine() {
		if (location_car != null && location_person != null) {
			graphicsOverlay.removeAll();
			Geometry lineGeometry = new Geometry();
			GeoPoint[] linePoints = new GeoPoint[2];
			linePoints[0] = location_car;
			linePoints[1] = location_person;
			lineGeometry.setPolyLine(linePoints);
			Symbol lineSymbol = new Symbol();
			Symbol.Color lineColor = lineSymbol.new Color();
			lineColor.red = 0;
			lineColor.green = 255;
			lineColor.blue = 51;
			lineColor.alpha = 255;
			lineSymbol.setLineSymbol(lineColor, 5);
			Graphic lineGraphic = new Graphic(lineGeometry, lineSymbol);
			graphicsOverlay.setData(lineGraphic);
		}
	}

	/**
	 * Builds the bounding box of the two points: lower-left takes the smaller latitude and
	 * longitude, upper-right the larger. For example, phone (30000000, 120000000) and car
	 * (31000000, 119000000) give box (30000000, 119000000) to (31000000, 120000000) and center
	 * (30500000, 119500000).
	 */
	private void showAllPoint() {
		if (location_person != null && location_car != null) {
			int ptLBLat = location_person.getLatitudeE6();
			int ptLBLng = location_person.getLongitudeE6();
			int ptRTLat = location_person.getLatitudeE6();
			int ptRTLng = location_person.getLongitudeE6();
			if (location_car.getLatitudeE6() > ptRTLat) {
				ptRTLat = location_car.getLatitudeE6();
			}
			if (location_car.getLatitudeE6() < ptLBLat) {
				ptLBLat = location_car.getLatitudeE6();
			}
			if (location_car.getLongitudeE6() > ptRTLng) {
				ptRTLng = location_car.getLongitudeE6();
			}
			if (location_car.getLongitudeE6() < ptLBLng) {
				ptLBLng = location_car.getLongitudeE6();
			}
			GeoPoint ptLB = new GeoPoint(ptLBLat, ptLBLng);
			GeoPoint ptRT = new GeoPoint(ptRTLat, ptRTLng);
			// The zoom is chosen by the map view to fit the box. The sums in the center stay
			// within int range, since doubled E6 coordinates are at most 360,000,000.
			mMapController.setZoom(mMapView.getZoomToBound(ptLB, ptRT));
			mMapController.setCenter(new GeoPoint((ptLBLat + ptRTLat) / 2,
					(ptLBLng + ptRTLng) / 2));
		} else if (location_car != null) {
			mMapController.setZoom(15);
			mMapController.setCenter(location_car);
		} else if (location_person != null) {
			mMapController.setZoom(15);
			mMapController.setCenter(location_person);
		}
	}

	/**
	 * Created during activity construction, so it runs on the main thread; its only job is to send
	 * the command.
	 */
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * One tick per message: count down, fetch and reload to 15 at zero, then show the remaining
	 * seconds in place of #n. onResume and the new thread each post one message right away, so the
	 * count goes 1, then 0 (fetch, reset to 15), then 14.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				cutdown--;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n",
						String.valueOf(cutdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Uses id 0, so the reply is parsed in onWebServiceReceive. firstLoad is true only for the
	 * first request since the activity was created, because onResume does not reset it.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(DeviceTracking.this);
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}

	private boolean firstLoad = true;
	/**
	 * Only the first address lookup shows the loading text; later lookups keep the old address on
	 * screen until the new one arrives.
	 */
	private boolean getAddressFistLoad = true;

	private void GetAddress(double lat, double lng) {
		if (getAddressFistLoad) {
			textview_address.setText(AppData.GetInstance(
					DeviceTracking.this).getSelectedDeviceName()
					+ ":"
					+ getResources().getString(R.string.loading));
		}
		// Uses id 1, which falls to the last branch of onWebServiceReceive; the coordinates are
		// sent as decimal strings.
		WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(DeviceTracking.this);
		ws.SyncGet(property);
		getAddressFistLoad = false;
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared and the map view destroyed before the superclass call.
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// start is cleared first, so a fix that arrives after this point stops the client rather
		// than drawing.
		start = false;
		if (getThread != null) {
			// Interrupting ends the tick loop: the sleep throws InterruptedException, and it also
			// throws at once if the flag was set while the thread was posting.
			getThread.interrupt();
		}
		mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		start = true;
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// Forces a fetch on the first tick after every resume, not after a full 15 seconds.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Posts one tick per second; only an interrupt ends the loop.
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		mMapView.onResume();
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored.
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			myLocationOverlay.setData(locData);
			// Degrees are scaled by 1E6 and truncated by the int cast, e.g. 39.9151234 becomes
			// 39915123.
			location_person = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			if (start) {
				// The map follows the phone only in mode 1; the line and distance are refreshed in
				// every mode.
				if (location_type == 1) {
					mMapController.setCenter(location_person);
				}
				drawLine();
				setDistance();
				mMapView.refresh();
			} else {
				if (mLocClient != null) {
					mLocClient.stop();
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Returning true from dispatchTap takes taps on the own-position marker without showing
	 * anything.
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}

	}

	/**
	 * Runs after every tracking reply, including replies without state 0, in which case it redraws
	 * from the previous record. Any exception is printed, and the update stops wherever it was.
	 */
	private Handler refreshhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The address lookup starts before the marker moves; its reply updates
				// textview_address separately.
				GetAddress(location.lat, location.lng);
				location_car = new GeoPoint((int) (location.lat * 1E6),
						(int) (location.lng * 1E6));
				mMark.setImageResource(R.drawable.location);
				MapView.LayoutParams geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
				geoLm.x = 0;// 这个位移和pop_view的位移不同
				geoLm.y = 0;
				geoLm.point = location_car;
				mMapView.updateViewLayout(mMark, geoLm);
				mMark.setVisibility(View.VISIBLE);

				String status = "";
				switch (location.intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled) + " "
							+ location.strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " "
							+ location.strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary)
							+ " " + location.strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				}
				String strLocation = "";
				switch (location.isGPS) {
				case 0:
					strLocation = "LBS";
					break;
				case 1:
					strLocation = "GPS";
					break;
				case 2:
					strLocation = "WIFI";
					break;
				}
				String viewText = location.name + " " + strLocation + " "
						+ status + "\n" + location.time + "\n"
						+ getResources().getString(R.string.speed) + ":"
						+ location.speed + "Km/h  "
						+ getResources().getString(R.string.course) + ":"
						+ getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));

				if (location_car != null && location_person != null
						&& location_person.getLatitudeE6() != 0
						&& location_person.getLongitudeE6() != 0
						&& location_person.getLatitudeE6() != -1
						&& location_person.getLongitudeE6() != -1) {
					double distance = DistanceUtil.getDistance(location_car,
							location_person);
					if (distance <= 3000000) {
						if (distance < 1000) {
							viewText = viewText
									+ "\n"
									+ getResources().getString(
											R.string.distance_between_you_and_car)
									+ " " + (int) distance + "m";
						} else {
							viewText = viewText
									+ "\n"
									+ getResources().getString(
											R.string.distance_between_you_and_car)
									+ " " + (int) (distance / 1000.0) + "km";
						}
					}
				}
				popupText.setText(viewText);

				MapView.LayoutParams geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
				geoLp.x = 0;// 这个位移和mark的位移不同
				geoLp.y = 0;
				geoLp.point = location_car;
				// Lifts the popup 22 dp above the device point so it sits above the marker, which
				// keeps a zero offset.
				geoLp.y = -dip2px(22);
				mMapView.updateViewLayout(mPopupW, geoLp);
				mPopupW.setVisibility(View.VISIBLE);
				// Mode 2 and the first update center on the device, and the first also zooms to
				// 16; in mode 0 the fit-both step runs only when isRequest or isFirstLoc is set.
				if (location_type == 2 || isFirstLoc) {
					mMapController.setCenter(location_car);
					if (isFirstLoc) {
						mMapController.setZoom(16);
					}
				} else if (location_type == 0) {
					if (isRequest || isFirstLoc) {
						isRequest = false;
						showAllPoint();
					}
				}
				// Cleared so later refreshes keep the user's zoom.
				isFirstLoc = false;
				drawLine();
				// Also updates the distance row, and rewrites the popup text set just above.
				setDistance();
				mMapView.refresh();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		// Id 0 is the tracking reply, 101 the command reply, and any other id the address lookup.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(
							DeviceTracking.this).getSelectedDevice();
					location.name = AppData.GetInstance(DeviceTracking.this)
							.getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.isGPS = jsonObject.getInt("isGPS");
					location.strStatus = "";
					// status is either a bare number or number-dash-text: "2-abc" gives intStatus
					// 2 and strStatus "abc", "3" gives 3 with empty text. Only the part after the
					// first dash is kept, so "2-a-b" gives "a".
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1) {
							location.strStatus = sl[1];
						}
					} else {
						location.intStatus = jsonObject.getInt("status");
					}
				}
				// Posted whether or not state was 0.
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 101) {
			// -1 to -4 map to their failure toasts; any other reply shows the location message.
			if (result.equals("-1")) {
				Toast.makeText(DeviceTracking.this, R.string.device_notexist,
						3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(DeviceTracking.this, R.string.device_offline,
						3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(DeviceTracking.this,
						R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(DeviceTracking.this, R.string.command_invalid,
						3000).show();
			} else {
				Toast.makeText(DeviceTracking.this, R.string.location_message,
						3000).show();
			}
		} else {
			// An empty address reply keeps the text that is already shown.
			if (result.length() > 0) {
				textview_address.setText(AppData.GetInstance(
						DeviceTracking.this).getSelectedDeviceName()
						+ ":" + result);
			}
		}
	}

	/**
	 * Scales by screen density and rounds by adding 0.5 before truncating, e.g. 22 dp at density
	 * 2.75 gives 60.5 + 0.5 = 61 px.
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * The inverse of dip2px with the same rounding, e.g. 61 px at density 2.75 gives 22.18 + 0.5,
	 * so 22 dp.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Only the first event of a held key opens the dialog, so holding back does not stack
			// dialogs.
			if (event.getRepeatCount() == 0) {
				dialog();
			}
			break;
		default:
			break;
		}
		// Back is consumed, so it never closes the activity directly; it only opens the exit
		// dialog. Every other key goes on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出对话框
	 */
	protected void dialog() {
		// Confirm stops the two services and then ends the whole process; cancel only closes the
		// dialog.
		final CPopupWindow dialog = new CPopupWindow(DeviceTracking.this);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(R.string.sure_to_exit);
		dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent sIntent = new Intent(DeviceTracking.this,
						NewVoiceService.class);
				stopService(sIntent);
				Intent aIntent = new Intent(DeviceTracking.this, Alert.class);
				stopService(aIntent);
				// Killing the process ends the app outright, so no later lifecycle callbacks such
				// as onPause or onDestroy run.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
