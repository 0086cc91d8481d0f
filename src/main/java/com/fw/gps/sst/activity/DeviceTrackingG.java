/*
 * Shows the selected device and the phone's own position on a map and refreshes the device
 * position every cutdowntime seconds. A thread started in onResume posts a tick to mhandler each
 * second; when the countdown reaches zero, mhandler calls GetData, whose reply comes back through
 * onWebServiceReceive with id 0. That reply fills location and posts to refreshhandler, which
 * moves or creates the car marker, asks for the address (reply id 1), draws the line to the phone
 * and updates the distance. onMyLocationChange feeds phone fixes into the same drawLine and
 * setDistance path. location_type decides whether onCameraChange pins the camera to the phone or
 * to the car.
 */
package com.fw.gps.sst.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.model.Location;
import com.fw.gps.sst.R;
import com.fw.gps.sst.service.Alert;
import com.fw.gps.sst.service.NewVoiceService;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three listener interfaces deliver, in order, web service replies, phone position fixes and
 * camera moves.
 */
public class DeviceTrackingG extends FragmentActivity implements WebService.WebServiceListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener {

	private GoogleMap mMap; // Might be null if Google Play services APK is not
							// available.
	private TextView textview_address, textView_timeout;
	/**
	 * Holds the latest device fix. Each reply with state 0 replaces it with a new object, and it
	 * stays null until the first such reply.
	 */
	private Location location;
	/**
	 * Created on the first refresh, then moved and re-iconed on later refreshes, so there is at
	 * most one car marker.
	 */
	private Marker markerCar;
	private View markerView;
	/**
	 * Read again in each onResume, so a newly selected device is used from the next resume on.
	 */
	private int deviceId = 0;
	Button button_location;
	/**
	 * Each drawLine hides the previous line before it adds a new one.
	 */
	private Polyline thePolyline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicetrackingg);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The refresh button sends a location command through shandler instead of fetching
				// tracking data directly. The reply only produces a toast.
				shandler.sendEmptyMessage(0);
			}
		});

		textview_address = (TextView) findViewById(R.id.textView_address);
		// Placeholder text until the first address reply replaces it.
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		
		// No points exist yet, so this only hides the distance row until both are known.
		setDistance();

		button_location = (Button) findViewById(R.id.button_location);
		button_location.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press cycles the mode. 0 goes to 1 (follow the phone), and 1 goes to 2
				// (follow the car) only when a device fix exists, otherwise back to 0. 2 goes back
				// to 0, which re-enables scrolling and fits both points. Scrolling is off in modes
				// 1 and 2 because onCameraChange snaps the camera back to the followed point
				// anyway.
				if (location_type == 0) {
					location_type = 1;
					button_location.setBackgroundResource(R.drawable.location_person);
					mMap.getUiSettings().setScrollGesturesEnabled(false);
					if(location_person != null){
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
					}
				} else if (location_type == 1) {
					if (location != null) {
						location_type = 2;
						if(location_car != null){
							mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
						}
						mMap.getUiSettings().setScrollGesturesEnabled(false);
						location_type = 2;
						button_location.setBackgroundResource(R.drawable.location_car);
					} else {
						location_type = 0;
						button_location.setBackgroundResource(R.drawable.location_normal);
						mMap.getUiSettings().setScrollGesturesEnabled(true);
						showAll();
					}
				} else {
					location_type = 0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					mMap.getUiSettings().setScrollGesturesEnabled(true);
					showAll();
				}
			}
		});
		
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()){
					mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}else{
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
	}
	
	/**
	 * Sends command type CR to the selected device with id 101, so the reply is routed to the
	 * toast branch of onWebServiceReceive.
	 */
	private void sendCommand() {
		WebService ws = new WebService(DeviceTrackingG.this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", "CR");
		property.put("Model", 0);
		property.put("Paramter", "");
		ws.addWebServiceListener(DeviceTrackingG.this);
		ws.SyncGet(property);
	}
	
	/**
	 * Reports whether a data directory exists for the given package name under /data/data.
	 */
	private boolean isInstallByread(String packageName) {
	    return new File("/data/data/" + packageName).exists();
	} 

	/**
	 * Called from every onResume, but setUpMap runs only once, on the first time the map is
	 * obtained, so the listeners are registered a single time.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}
	
	/**
	 * firstLoad is passed to the WebService for the first GetTracking request only, and GetData
	 * clears it afterwards. getAddressFistLoad limits the loading text to the first address
	 * request, so later requests leave the previous address on screen until the new one arrives.
	 */
	private boolean firstLoad = true;
	private boolean getAddressFistLoad = true;

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		// The built-in my-location button is hidden; button_location takes its place.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		
	}
	
	/**
	 * Does nothing until one of the two points is known, because LatLngBounds.Builder.build()
	 * throws IllegalStateException when nothing was included. The 50 is padding in pixels.
	 */
	private void showAll() {
		if (location_person == null && location_car == null) {
			return;
		}
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if(location_person != null){
			bounds.include(location_person);
		}
		if(location_car != null){
			bounds.include(location_car);
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
	
	private void setDistance(){
		// Runs only when both points exist and neither phone coordinate is 0 or -1. Points are
		// converted to integer microdegree GeoPoints for DistanceUtil, for example latitude 22.5
		// becomes 22500000.
		if(location_car != null && location_person != null && location_person.latitude != 0 && location_person.longitude != 0 && location_person.latitude != -1 && location_person.longitude != -1){
			double distance = DistanceUtil.getDistance(new GeoPoint((int)(location_car.latitude * 1E6), (int)(location_car.longitude * 1E6)), new GeoPoint((int)(location_person.latitude * 1E6), (int)(location_person.longitude * 1E6)));
			// Distances of 3,000,000 m or more hide the row. Below 1000 m the value is shown in
			// metres, otherwise in whole kilometres truncated, so 2750 m shows as 2km.
			if(distance < 3000000){
				findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
				if(distance < 1000){
					((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int)distance + "m");
				}else{
					((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int)(distance / 1000) + "km");
				}
			}else {
				findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			}
			
			// Rebuilds the same marker title as refreshhandler, so a phone move also updates the
			// distance line in the info window. location is set whenever location_car is, because
			// location_car is only built from it.
			String status = "";
			// An intStatus outside 0 to 4 leaves the status text empty; the same holds for isGPS
			// outside 0 to 2 below.
			switch(location.intStatus){
			case 0:
				status = getResources().getString(R.string.notenabled) + " " + location.strStatus;
				break;
			case 1:
				status = getResources().getString(R.string.movement) + " " + location.strStatus;
				break;
			case 2:
				status = getResources().getString(R.string.stationary) + " " + location.strStatus;
				break;
			case 3:
				status = getResources().getString(R.string.offline) + " " + location.strStatus;
				break;
			case 4:
				status = getResources().getString(R.string.arrears) + " " + location.strStatus;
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
			// course must be an integer string; CaseData.returnCourse maps it to a string resource
			// id.
			String viewText = location.name + " " + strLocation + " " + status + "\n" + location.time + "\n" + getResources().getString(R.string.speed) + ":" + location.speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
			if(distance < 3000000){
				if(distance < 1000){
					viewText +=  "\n" + getResources().getString(R.string.distance_between_you_and_car) + " " + (int)distance + "m";
				}else{
					viewText +=  "\n" + getResources().getString(R.string.distance_between_you_and_car) + " " + (int)(distance / 1000) + "km";
				}
			}
			if(markerCar != null){
				markerCar.setTitle(viewText);
			}
		}else{
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}
	
	/**
	 * getThread is the ticker thread, cutdowntime the seconds between fetches and cutdown the
	 * ticks left. location_type is 0 for free, 1 for following the phone and 2 for following the
	 * car. isFirst allows one initial camera move to the car.
	 */
	private Thread getThread = null;
	private int cutdowntime = 15;
	private int cutdown = cutdowntime;
	private int location_type = 0;
	boolean isFirst = true;
	private LatLng location_car, location_person;
	
	
	/**
	 * Each message is one second tick. With cutdown at 15, fifteen ticks bring it to 0, which
	 * calls GetData and resets it to 15 before the label is updated.
	 */
	private Handler mhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				cutdown--;
				if(cutdown <= 0 ){
					GetData();
					cutdown = cutdowntime;
				}
				// The #n in the refresh_timeout text is replaced with the seconds left.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
				return;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs sendCommand from a handler message posted by the refresh button.
	 */
	private Handler shandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				super.handleMessage(msg);
				sendCommand();
				return;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onPause() {
		// The interrupt surfaces at Thread.sleep and ends the ticker loop. onResume starts a fresh
		// thread each time.
		if (getThread != null) {
			getThread.interrupt();
		}
		// The map is null where the map service is unavailable.
		if (mMap != null) {
			mMap.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// A cutdown of 1 makes the very next tick reach zero, so data is fetched right after
		// resuming instead of after a full countdown.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Loops until onPause interrupts it, posting one tick per second.
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1 * 1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		
		// The map must be obtained before the next line uses mMap; it stays null where the map
		// service is unavailable.
		setUpMapIfNeeded();
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
		}
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		/*************************************** get data ***********************************/
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this).getSelectedDevice();
					location.name = AppData.GetInstance(this).getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject.getString("lng"));
					location.lat = Double.parseDouble(jsonObject.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1 ? true : false;
					location.isGPS = jsonObject.getInt("isGPS");
					location.strStatus = "";
					// A status such as "2-x" is split into intStatus 2 and strStatus "x". A status
					// with no dash is read as a plain integer, and strStatus stays empty.
					if(jsonObject.getString("status").indexOf("-") >= 0){
						String[] sl = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(sl[0]);
						if(sl.length > 1)
						location.strStatus = sl[1];
					}else{
						location.intStatus = jsonObject.getInt("status");
					}
				}
				refreshhandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 101) {
			// Reply codes -1 to -4 each show a specific error toast; any other reply counts as the
			// command being accepted.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}
			else{
				Toast.makeText(this, R.string.location_message, 3000).show();
			}
		}
		/*************************************** get address ***********************************/
		else {
			// Any id other than 0 and 101 is treated as an address reply, which in practice is id
			// 1 from GetAddress. An empty reply keeps the current text.
			if (result.length() > 0) {
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + result);
			}
		}
	}

	/**
	 * Requests the latest fix for deviceId with id 0, passing the time zone, the map type and the
	 * UI language.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Google");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}

	/**
	 * The coordinates are sent as strings with id 1, so the reply lands in the address branch of
	 * onWebServiceReceive.
	 */
	private void GetAddress(final double lat, final double lng) {
		if(getAddressFistLoad){
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		}
		WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		getAddressFistLoad = false;
	}

	private Handler refreshhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The address is requested before location_car is updated from the same fix.
				GetAddress(location.lat, location.lng);
				location_car = new LatLng(location.lat, location.lng);
				
				// The marker icon is an inflated map_item view that combines the location drawable
				// with the device name, turned into a bitmap below.
				final Drawable image = getResources().getDrawable(R.drawable.location);
				markerView = getLayoutInflater().inflate(R.layout.map_item, null);
				final TextView textView = (TextView) markerView.findViewById(R.id.textView_map_item);
				ImageView imageView = (ImageView) markerView.findViewById(R.id.imageView_map_item);
				imageView.setImageDrawable(image);
				textView.setText(location.name);
				String status = "";
				switch(location.intStatus){
				case 0:
					status = getResources().getString(R.string.notenabled) + " " + location.strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " " + location.strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary) + " " + location.strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " " + location.strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " " + location.strStatus;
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
				// The title text becomes the info window content through CustomInfoWindowAdapter.
				String viewText = location.name + " " + strLocation + " " + status + "\n" + location.time + "\n" + getResources().getString(R.string.speed) + ":" + location.speed + "Km/h  " + getResources().getString(R.string.course) + ":" + getResources().getString(CaseData.returnCourse(Integer.parseInt(location.course)));
				// The distance is appended only under the same conditions setDistance checks.
				if(location_car != null && location_person != null && location_person.latitude != 0 && location_person.longitude != 0 && location_person.latitude != -1 && location_person.longitude != -1){
					double distance = DistanceUtil.getDistance(new GeoPoint((int)(location_car.latitude * 1E6), (int)(location_car.longitude * 1E6)), new GeoPoint((int)(location_person.latitude * 1E6), (int)(location_person.longitude * 1E6)));
					if(distance < 3000000){
						if(distance < 1000){
							viewText +=  "\n" + getResources().getString(R.string.distance_between_you_and_car) + " " + (int)distance + "m";
						}else{
							viewText +=  "\n" + getResources().getString(R.string.distance_between_you_and_car) + " " + (int)(distance / 1000) + "km";
						}
					}
				}
				
				Bitmap bitmap = convertViewToBitmap(markerView);
				if(markerCar != null){
					markerCar.setPosition(location_car);
					markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
					markerCar.setTitle(viewText);
				}else{
					// The x anchor puts the icon's centre, plus 5 px, on the point. For example, a
					// 40 px icon in a 120 px bitmap gives (20 + 5) / 120, about 0.21. A y of 1
					// anchors at the bottom edge, and -0.1 lifts the info window slightly above
					// the bitmap.
					markerCar = mMap.addMarker(new MarkerOptions().position(location_car).title(viewText) 
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
							.anchor(((float) image.getIntrinsicWidth() / 2 + 5) / bitmap.getWidth(), 1f)
							.infoWindowAnchor(((float) image.getIntrinsicWidth() / 2 + 5) / bitmap.getWidth(), - 0.1f));
				}
				
				// Both calls need location_car to be set first.
				drawLine();
				setDistance();
				
				// In mode 2 the camera recentres on the car on every refresh; otherwise it moves
				// only on the first refresh.
				if(location_type == 2){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
				}else if(isFirst){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
				}
				isFirst = false;
				// Reshowing the info window makes it render the new title.
				markerCar.showInfoWindow();

				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * view转换bitmap
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its natural size. It is then laid out at
		// 0,0, and its drawing cache is returned as the bitmap.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void onCameraChange(CameraPosition cp) {
		// In modes 1 and 2, any camera move away from the followed point snaps back to it. Because
		// the check uses exact equality, the snap's own camera change causes no further move.
		if(location_type == 1){
			if(location_person != null){
				if(cp.target.latitude != location_person.latitude || cp.target.longitude != location_person.longitude){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
			}
			
		}else if(location_type == 2){
			if(location_car != null){
				if(cp.target.latitude != location_car.latitude || cp.target.longitude != location_car.longitude){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_car));
				}
			}
		}
		// Reopened after every camera change so the device's info window stays visible.
		if(markerCar != null){
			markerCar.showInfoWindow();
		}
	}
	

	
	@Override
	public void onMyLocationChange(android.location.Location location) {
		// The first phone fix is stored before showAll so the bounds can include it. Later fixes
		// skip the fit.
		if(location_person == null){
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(), location.getLongitude());
		
		// Only mode 1 follows the phone on each fix.
		if(location_type == 1){
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
		drawLine();
		setDistance();
	}
	
	public void drawLine(){
		if(location_car != null && location_person != null){
			if (thePolyline != null) {
				thePolyline.setVisible(false);
			}
			int color = Color.rgb(0, 255, 51);
			PolylineOptions pOptions = new PolylineOptions().add(location_car).add(location_person);
			thePolyline = mMap.addPolyline(pOptions.color(color).width(5));
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the exit prompt instead of closing the screen. Back is consumed; every other
		// key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming stops both services before the process is killed; cancelling only closes the
	 * prompt.
	 */
	protected void dialog() {
		final CPopupWindow dialog = new CPopupWindow(this);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(R.string.sure_to_exit);
		dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent sIntent = new Intent(
						DeviceTrackingG.this,NewVoiceService.class);
				stopService(sIntent);
				Intent aIntent = new Intent(
						DeviceTrackingG.this,Alert.class);
				stopService(aIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Reuses one inflated pop_view for every marker and fills only its title text. Because
	 * getInfoWindow returns a view, that view replaces the whole default info window frame.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);

		CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {
			
			final TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
			titleUi.setText(marker.getTitle());
		}
	}
}
