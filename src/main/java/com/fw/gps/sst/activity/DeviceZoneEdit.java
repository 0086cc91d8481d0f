/*
 * Form for creating a geofence, or editing one passed in from DeviceZone, and saving it with a
 * SaveGeofence request. The New extra of the launching intent decides whether the fields are
 * prefilled and which zone id is sent; a missing extra counts as new. Latitude, longitude and
 * radius cannot be typed: tapping any of them opens a map picker, and onActivityResult copies the
 * picked values back. Saving validates the fields and then sends them, and onWebServiceReceive
 * finishes with result code 1 on success, which makes DeviceZone reload its list.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;

public class DeviceZoneEdit extends Activity implements WebService.WebServiceListener{

	private CheckBox radioButton_Enable;
	private Intent intent;
	/**
	 * Zone id sent on save: 0 for a new zone, otherwise the id from the launching intent.
	 */
	private int GeofenceID;
	private EditText edtit_lat;
	private EditText edtit_lng;
	private EditText edtit_radius;
	private EditText edtit_name;
	private Button button_back;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone_eidt);
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		button_back = (Button) findViewById(R.id.button_back);
		edtit_name = (EditText) findViewById(R.id.editText_name);
		edtit_lng = (EditText) findViewById(R.id.EditText_lng);
		edtit_lat = (EditText) findViewById(R.id.EditText_lat);
		edtit_radius = (EditText) findViewById(R.id.EditText_radius);
		radioButton_Enable = (CheckBox) findViewById(R.id.radioButton_enable);
		intent = getIntent();
		GeofenceID = 0;
		// Because the default is true, an intent without a New extra opens as a new zone.
		if (intent.getBooleanExtra("New", true) == false) {
			GeofenceID = intent.getIntExtra("id", 0);
			edtit_name.setText(intent.getStringExtra("name"));
			edtit_lng.setText(intent.getStringExtra("lng"));
			edtit_lat.setText(intent.getStringExtra("lat"));
			edtit_radius.setText(intent.getStringExtra("radius"));
			textView_Title.setText(getResources().getString(
					R.string.editelEctronic));
			radioButton_Enable.setChecked(intent.getBooleanExtra("enable",
					false));
		} else {
			textView_Title.setText(getResources().getString(
					R.string.addElectronic));
			// A new zone starts enabled.
			radioButton_Enable.setChecked(true);
		}

		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_CANCELED is not 1, so DeviceZone does not reload after a back press.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// These three fields take no focus and show no cursor, so the keyboard never edits them;
		// their click listeners below open the picker instead.
		edtit_lng.setCursorVisible (false);  
		edtit_lng.setFocusable (false);  
		edtit_lng.setFocusableInTouchMode (false);  
		edtit_lat.setCursorVisible (false);  
		edtit_lat.setFocusable (false);  
		edtit_lat.setFocusableInTouchMode (false);  
		edtit_radius.setCursorVisible (false);  
		edtit_radius.setFocusable (false);  
		edtit_radius.setFocusableInTouchMode (false);  
		edtit_lng.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent();
				// Map type 1 selects DeviceZonePointG, and any other value selects
				// DeviceZonePoint. The current texts and the New flag are handed over so the
				// picker can start from them, and all three fields use request code 1.
				if(AppData.GetInstance(DeviceZoneEdit.this).getMapType()==1)
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				}else
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				_intent.putExtra("lng", edtit_lng.getText().toString());
				_intent.putExtra("lat", edtit_lat.getText().toString());
				_intent.putExtra("radius", edtit_radius.getText().toString());
				_intent.putExtra("New", intent.getBooleanExtra("New", true));
				startActivityForResult(_intent, 1);
			}
		});
		edtit_lat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent();
				// Same picker launch as for the longitude field.
				if(AppData.GetInstance(DeviceZoneEdit.this).getMapType()==1)
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				}else
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				_intent.putExtra("lng", edtit_lng.getText().toString());
				_intent.putExtra("lat", edtit_lat.getText().toString());
				_intent.putExtra("radius", edtit_radius.getText().toString());
				_intent.putExtra("New", intent.getBooleanExtra("New", true));
				startActivityForResult(_intent, 1);
			}
		});
		edtit_radius.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent _intent = new Intent();
				// Same picker launch as for the longitude field.
				if(AppData.GetInstance(DeviceZoneEdit.this).getMapType()==1)
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePointG.class);
				}else
				{
					_intent.setClass(DeviceZoneEdit.this, DeviceZonePoint.class);
				}
				_intent.putExtra("lng", edtit_lng.getText().toString());
				_intent.putExtra("lat", edtit_lat.getText().toString());
				_intent.putExtra("radius", edtit_radius.getText().toString());
				_intent.putExtra("New", intent.getBooleanExtra("New", true));
				startActivityForResult(_intent, 1);
			}
		});
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checks run in the order name, point, radius. The first failure shows its
						// toast and stops the save, and a name of only spaces counts as empty
						// because of trim.
						if (edtit_name.getText().toString().trim() == null
								|| edtit_name.getText().toString().trim()
										.length() == 0) {
							CToast.makeText(DeviceZoneEdit.this,
									R.string.name_empty, 3000).show();
							return;
						}
						if (edtit_lat.getText().toString().trim() == null
								|| edtit_lat.getText().toString().trim()
										.length() == 0
								|| edtit_lng.getText().toString().trim() == null
								|| edtit_lng.getText().toString().trim()
										.length() == 0) {
							CToast.makeText(DeviceZoneEdit.this,
									R.string.point_empty, 3000).show();
							return;
						}
						if (edtit_radius.getText().toString().trim() == null
								|| edtit_radius.getText().toString().trim()
										.length() == 0) {
							CToast.makeText(DeviceZoneEdit.this,
									R.string.radius_empty, 3000).show();
							return;
						}
                        double lat=0;
                        double lng=0;
						// Both coordinates must parse as numbers, so text such as "22.5a" gives
						// point_error.
						try {
							lat = Double.parseDouble(edtit_lat.getText().toString());
						    lng = Double.parseDouble(edtit_lng.getText().toString());
						} catch (Exception e) {
							CToast.makeText(DeviceZoneEdit.this,
									R.string.point_error, 3000).show();
							return;
						}
						double radius = 0;
						try {
							radius = Double.parseDouble(edtit_radius.getText().toString());
							// The radius is parsed as a double, so "99.5" fails with
							// radius_error_100 while "100" passes. Text that does not parse gives
							// radius_error.
							if(radius < 100)
							{
								CToast.makeText(DeviceZoneEdit.this,
										R.string.radius_error_100, 3000).show();
								return;
							}
						} catch (Exception e) {
							CToast.makeText(DeviceZoneEdit.this,
									R.string.radius_error, 3000).show();
							return;
						}
						
						
						
						WebService ws = new WebService(DeviceZoneEdit.this,
								0, true, "SaveGeofence");
						HashMap<String, Object> property = new HashMap<String, Object>();
						// Login type 0 sends the stored user id; any other login type sends -1.
						if(AppData.GetInstance(DeviceZoneEdit.this).getLoginType()==0)
						{
							property.put("UserID", AppData.GetInstance(
									DeviceZoneEdit.this).getUserId());
						}else
						{
							property.put("UserID", -1);
						}
						property.put("DeviceID", AppData.GetInstance(
								DeviceZoneEdit.this).getSelectedDevice());
						property.put("GeofenceName", edtit_name.getText().toString().trim());
						// The values are formatted again from the parsed doubles, so "22.50" is
						// sent as "22.5" and a radius of "300" as "300.0".
						property.put("Lat", String
								.valueOf(lat));
						property.put("Lng", String
								.valueOf(lng));
						// A ticked box sends "0" and an unticked one "1", the same encoding
						// DeviceZone reads back into Enable.
						property.put("isEnable",
								(radioButton_Enable.isChecked()) ? "0" : "1");
						property.put("Radius", String.valueOf(radius));
						property.put("GeofenceID", GeofenceID);
						property.put("MapType", "Baidu");
						ws.addWebServiceListener(DeviceZoneEdit.this);
						ws.SyncGet(property);
					}
				});
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		// Any positive number in the reply counts as a successful save, and result code 1 tells
		// DeviceZone to reload once this activity closes.
		if (Integer.parseInt(result) > 0) {
			CToast.makeText(this, R.string.saveSucess, 3000).show();
			setResult(1);
			finish();
		} else {
			CToast.makeText(this, R.string.savefailed,
					3000).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 from the picker overwrites the fields. The request code is not
		// checked, since all three fields launch the picker with the same code. The picker returns
		// lat and lng as doubles and radius as an int, so 22.5 shows as "22.5" and 300 as "300";
		// missing extras fall back to 0.
		if (1 == resultCode) {
			edtit_lat.setText(String.valueOf(data.getDoubleExtra("lat", 0.0)));
			edtit_lng.setText(String.valueOf(data.getDoubleExtra("lng", 0.0)));
			edtit_radius.setText(String.valueOf(data.getIntExtra("radius", 0)));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
