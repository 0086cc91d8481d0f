/*
 * Shows the geofences of the device selected in AppData as a list and lets the user open, add or
 * delete them. GetData sends a GetGeofence request with id 0, and onWebServiceReceive rebuilds the
 * shared list from the JSON reply and refreshes MyListAdapter, which reads that list directly. A
 * tap or the edit option forwards the chosen zone's fields to DeviceZoneEdit, while the add button
 * and the refresh broadcast open it empty. Deletion sends DelGeofence with id 1, and both a
 * successful delete and an editor result code of 1 lead back to GetData, so the list is fetched
 * again.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.Zone;
import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceZone extends Activity implements WebService.WebServiceListener {

	/**
	 * Zones shown by the list. It is cleared and refilled on every GetGeofence reply, and the
	 * click handlers and the adapter read it by index, so positions in the view and in this list
	 * match.
	 */
	private List<Zone> list;
	private MyListAdapter myListAdapter;
	private ListView listView;
	/**
	 * Position of the row last tapped or long-pressed, which the dialog callbacks use to find the
	 * zone. GetData resets it to -1 before each reload.
	 */
	private int selectItem = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		list = new LinkedList<Zone>();

		listView = (ListView) findViewById(R.id.devicezone_listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setClickable(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem = position;
				myListAdapter.notifyDataSetChanged();
				// Every field the editor needs is sent as an extra: id as an int, enable as a
				// boolean, and name, lat, lng and radius as the strings parsed from the reply.
				// These match the getStringExtra and getBooleanExtra reads in DeviceZoneEdit, and
				// New false makes the editor prefill from them.
				Intent _intent = new Intent();
				_intent.putExtra("id", list.get(selectItem).id);
				_intent.putExtra("New", false);
				_intent.putExtra("name", list.get(selectItem).name);
				_intent.putExtra("lat", list.get(selectItem).lat);
				_intent.putExtra("lng", list.get(selectItem).lng);
				_intent.putExtra("enable", list.get(selectItem).Enable);
				_intent.putExtra("radius", list.get(selectItem).radius);
				_intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
				// Request code 0 is not checked on return; only the result code decides whether
				// the list reloads.
				startActivityForResult(_intent, 0);
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem = position;
				// Only visible rows have child views, so getChildAt returns null past them and the
				// null check skips those indexes. For example, with first visible position 5 and a
				// long press on position 7, child 2 turns orange and the other children turn
				// white.
				for (int i = 0; i < parent.getCount(); i++) {
					View v = parent.getChildAt(i);
					if (v != null) {
						// Children are numbered from the first visible row.
						if (position == parent.getFirstVisiblePosition() + i) {
							v.setBackgroundColor(Color.rgb(255, 117, 0));
						} else {
							v.setBackgroundColor(Color.WHITE);
						}
					}
				}
				AlertDialog.Builder db = new AlertDialog.Builder(
						DeviceZone.this);
				db.setTitle(R.string.Options)
						.setItems(
								new String[] {
										getResources().getString(
												R.string.editelEctronic),
										getResources().getString(
												R.string.deleteElectronic) },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Item 0 is the edit option and item 1 the delete option,
										// following the order of the string array above.
										if (which == 0) {
											Intent _intent = new Intent();
											_intent.putExtra("id",
													list.get(selectItem).id);
											_intent.putExtra("New", false);
											_intent.putExtra("name",
													list.get(selectItem).name);
											_intent.putExtra("lat",
													list.get(selectItem).lat);
											_intent.putExtra("lng",
													list.get(selectItem).lng);
											_intent.putExtra("enable",
													list.get(selectItem).Enable);
											_intent.putExtra("radius",
													list.get(selectItem).radius);

											_intent.setClass(DeviceZone.this,
													DeviceZoneEdit.class);
											startActivityForResult(_intent, 0);
										} else if (which == 1) {
											// The options dialog is closed before the confirmation
											// dialog is built, so only one dialog is on screen.
											dialog.dismiss();
											AlertDialog.Builder db = new AlertDialog.Builder(
													DeviceZone.this);
											db.setTitle(R.string.notice)
													.setMessage(
															R.string.sure_to_delete)
													.setOnCancelListener(
															new DialogInterface.OnCancelListener() {

																@Override
																public void onCancel(
																		DialogInterface cancelledDialog) {
																	cancelledDialog.dismiss();
																}

															});
											AlertDialog dialog2 = db.create();
											dialog2
													.setButton(
															getResources()
																	.getString(
																			R.string.confirm),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface confirmDialog,
																		int button) {
																	// Request id 1 routes the reply to the delete branch
																	// of onWebServiceReceive rather than to list
																	// parsing.
																	WebService ws = new WebService(
																			DeviceZone.this,
																			1,
																			true,
																			"DelGeofence");
																	HashMap<String, Object> property = new HashMap<String, Object>();
																	// The zone is looked up through selectItem at the
																	// moment confirm is pressed, not when the dialog
																	// opened.
																	property
																			.put(
																					"GeofenceID",
																					list
																							.get(
																									selectItem).id);
																	property
																			.put(
																					"DeviceID",
																					AppData
																							.GetInstance(
																									DeviceZone.this)
																							.getSelectedDevice());
																	ws
																			.addWebServiceListener(DeviceZone.this);
																	ws
																			.SyncGet(property);
																	confirmDialog
																			.dismiss();
																}

															});
											dialog2
													.setButton2(
															getResources()
																	.getString(
																			R.string.cancel),
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface cancelDialog,
																		int button) {
																	cancelDialog
																			.dismiss();
																}

															});
											dialog2.show();
										}
									}
								}).setNegativeButton(
								getResources().getString(R.string.cancel), null);
						// The negative button has a null listener, so pressing it only closes the
						// dialog.
						AlertDialog dialog = db.create();
				dialog.show();
				// Consumed, so the release does not also open the editor.
				return true;
			}

		});
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_add).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent _intent = new Intent();
						// New true makes DeviceZoneEdit start with empty fields, a zone id of 0
						// and the enable box ticked.
						_intent.putExtra("New", true);
						_intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
						startActivityForResult(_intent, 0);
					}
				});
		// The first load starts at the end of onCreate, after the adapter is attached, so the
		// reply can notify it.
		GetData();
	}

	/**
	 * Fetches the zones for the device currently selected in AppData, passing its time zone and a
	 * fixed Baidu map type.
	 */
	private void GetData() {
		selectItem = -1;
		WebService ws = new WebService(this, 0, true,
				"GetGeofence");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// The list is emptied before the state check. A reply with a nonzero state, such
				// as {"state":1}, therefore leaves the view empty instead of showing the old
				// zones.
				list.clear();
				if (jsonObject.getInt("state") == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("geofences");
					int arrayLength = jsonArray.length();

					for (int i = 0; i < arrayLength; i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Zone z = new Zone();
						z.id = item.getInt("geofenceID");
						z.name = item.getString("fenceName");
						z.lng = item.getString("lng");
						z.lat = item.getString("lat");
						z.radius = item.getString("radius");
						z.createTime = item.getString("createTime");
						// An isEnable of 0 sets Enable true, and any other number gives false.
						// DeviceZoneEdit sends "0" for a ticked box, the same encoding.
						z.Enable = (Integer.parseInt(item
								.getString("isEnable")) == 0) ? true : false;
						list.add(z);
					}
				}
				myListAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				// The list may be cleared or partly filled, and the view is told so.
				myListAdapter.notifyDataSetChanged();
				e.printStackTrace();
			}
		} else {
			// A delete reply of exactly 1 counts as success and triggers a reload. Any other
			// number, such as 0, keeps the current list and shows the failure toast.
			if(Integer.parseInt(result) == 1)
			{
				GetData();
				CToast.makeText(this, R.string.deleteSuccess, 3000).show();
			}else
			{
				CToast.makeText(this, R.string.deleteFailed, 3000).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DeviceZoneEdit sets result 1 only after a successful save, so a back press
		// (RESULT_CANCELED) leaves the list untouched.
		if (1 == resultCode) {
			GetData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds each row to the zone at the same index of the outer list, so after
	 * notifyDataSetChanged it shows whatever GetData last loaded.
	 */
	private class MyListAdapter extends BaseAdapter {
		
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * Returns the position itself rather than the Zone; this activity reads zones from list
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout _rl = null;
			// A recycled row is reused as is, so every field below is set again for the new
			// position; otherwise it would keep showing the previous zone.
			if (convertView == null) {
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.devicezone_list_item, parent, false);
			} else {
				_rl = (RelativeLayout) convertView;
			}
			RadioButton enable = (RadioButton) _rl
			.findViewById(R.id.myzone_list_item_radioButton_enable);
			enable.setChecked(list.get(position).Enable);		
			// The radio button only displays the enable state and cannot be toggled from the list.
			enable.setEnabled(false);	
			TextView name = (TextView) _rl
					.findViewById(R.id.myzone_list_item_textView_name);
			name.setText(list.get(position).name);
			TextView lat = (TextView) _rl
			.findViewById(R.id.myzone_list_item_textView_lat);
			lat.setText(list.get(position).lat);
			TextView lng = (TextView) _rl
			.findViewById(R.id.myzone_list_item_textView_lng);
			lng.setText(list.get(position).lng);
			TextView radius = (TextView) _rl
			.findViewById(R.id.myzone_list_item_textView_radius);
			radius.setText(list.get(position).radius);
			return _rl;
		}
	}

	/**
	 * Opens an empty editor whenever the refresh action is broadcast while this screen is resumed.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.fw.gps.refresh")) {
				Intent _intent = new Intent();
				_intent.putExtra("New", true);
				_intent.setClass(DeviceZone.this, DeviceZoneEdit.class);
				startActivityForResult(_intent, 0);
			}
		}
	};
	@Override
    protected void onPause(){    
		super.onPause();    
		// Paired with the registration in onResume, so the receiver is registered only between
		// onResume and onPause, and each unregister matches one register.
		unregisterReceiver(refreshReceiver);    
    }
    @Override
    protected void onResume(){    
    	super.onResume();   
		IntentFilter refreshFilter = new IntentFilter();
		refreshFilter.addAction("com.fw.gps.refresh");
		registerReceiver(refreshReceiver, refreshFilter);    	
    }
}
