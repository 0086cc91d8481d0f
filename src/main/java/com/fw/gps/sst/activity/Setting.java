/*
 * Shows the settings menu for the selected tracker, loads its current settings from the web
 * service on creation, and turns each menu row into a popup, a device command or another screen.
 * Every web reply arrives in onWebServiceReceive, which branches on the integer request type given
 * to each WebService: 0 load, 1 and 10 command send, 2 response poll, 100 device phone, 101 alarm
 * switches, 3 step data. Edited values wait in the bak fields until the server accepts the
 * command, and only then are copied into the displayed fields. An accepted type 1 send shows a
 * loading dialog, arms a 50 second timer and polls GetResponse up to three times. The timer, the
 * poll outcomes and the dismiss handler share the timer field and loadingProgressDialog, and each
 * of them ends by dismissing that dialog.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends Activity implements WebServiceListener,
		OnCheckedChangeListener, OnTouchListener {
	private ListView listView;
	/**
	 * Values from the last GetDeviceSetInfo reply; they prefill the dialogs and change only on a
	 * successful reload or an accepted command.
	 */
	private String phonenumber;
	private String sos1;
	private String sos2;
	private String sos3;
	/**
	 * Alarm switches kept as the strings "1" or "0"; the alert dialog ticks a box only when its
	 * value parses to 1, so null or empty leaves the box unticked.
	 */
	private String setting_sos;
	private String setting_geofance;
	private String setting_low_power;
	private String setting_cast_off;
	/**
	 * Read only for model 150; any non-null value other than "False" shows the sport toggle as on,
	 * so "True" shows on and null shows off.
	 */
	private String jbqkg;
	private String centerPhone;
	private String weight;
	private String pace;
	/**
	 * Selected device model; 71 and 150 choose the menu in onCreate, and 150 also reads jbqkg and
	 * gets the sport toggle row.
	 */
	private int model;
	/**
	 * Id returned by an accepted SendCommandByAPP call; each GetResponse poll sends it as
	 * CommandID.
	 */
	private int commandId;
	/**
	 * Number of GetResponse polls made for the current command, reset to 1 on each accepted send;
	 * polling stops once it reaches 3.
	 */
	private int getResponseTimes;
	/**
	 * Upload interval in seconds, matched against the spinner options 30, 600, 3600 and 43200 (12
	 * × 3600 for the 12-hour entry); stays 600 until a reply carries a non-empty uploadTime.
	 */
	private int uploadTime = 600;
	private MyListAdapter myListAdapter;
	private String command;
	/**
	 * String resource ids of the menu rows, indexed by list position; a slot left 0 is a blank
	 * row.
	 */
	private int[] list;
	/**
	 * Pending values typed into a dialog; the type 1 and 10 success branches copy them into the
	 * shown fields, chosen by the command that was sent.
	 */
	private String bakphonenumber;
	private String baksos1;
	private String baksos2;
	private String baksos3;
	private String bakcenterPhone;
	private int bakuploadTime = 600;
	private ToggleButton tbtn_GPS, tbtn_remote, tbtn_sport;
	/**
	 * Stays false until the first settings reply is parsed, so the sport toggle sends no command
	 * before the device state is known.
	 */
	private boolean istbtnLoad = false;

	/**
	 * Timeout for the current command, shared by the reply code and the timer's own thread; every
	 * poll outcome cancels it, and the task sets it to null when it fires.
	 */
	Timer timer;
	/**
	 * Last loading dialog created; it is never reset to null, so the timeout task treats it as
	 * present once any dialog has been created.
	 */
	private Dialog loadingProgressDialog;
	/**
	 * Built on the main thread with the no-argument Handler constructor, so the dialog is created
	 * and shown there; callers on other threads post an empty message instead of touching the UI.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				loadingProgressDialog = createLoadingDialog(Setting.this,
						getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Dismisses the most recent loading dialog on the main thread; reached from the timeout task
	 * and from every end of polling.
	 */
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse request for commandId with the app's time zone; its reply comes back
	 * as type 2, which may post to this handler again for the next poll.
	 */
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				WebService ws = new WebService(Setting.this, 2, false,
						"GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones",
						AppData.GetInstance(Setting.this).getTimeZone());
				ws.addWebServiceListener(Setting.this);
				ws.SyncGetReturnByThread(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Picks the menu rows for the device model, wires row taps to showAlertDialog and starts the
	 * settings load whose reply refreshes the adapter.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		model = AppData.GetInstance(this).getSelectedDeviceModel();
		if (model == 71) {
			list = new int[12];
			list[0] = R.string.centernumber;
			list[1] = R.string.sosnumber;
			list[2] = R.string.traninterval;
			list[3] = R.string.devicenumber;
			list[4] = R.string.deviceinfo;
			list[5] = R.string.systeminfo;
			list[6] = R.string.remote_nursing;
			list[7] = R.string.callphone;
			list[8] = R.string.devicerestart;
			list[9] = R.string.shutdown;
			list[10] = R.string.changeusername;
			list[11] = R.string.change_password;
		} else if (model == 150) {
			list = new int[15];
			list[0] = R.string.centernumber;
			list[1] = R.string.devicenumber;
			list[2] = R.string.sosnumber;
			list[3] = R.string.traninterval;
			list[4] = R.string.alert_setting;
			list[6] = R.string.systeminfo;
			list[7] = R.string.remote_nursing;
			list[8] = R.string.devicerestart;
			list[9] = R.string.shutdown;
			list[11] = R.string.changeusername;
			list[12] = R.string.change_password;
			list[13]=R.string.deviceinfo;
			list[14]=R.string.sport_pattern;
		}

		myListAdapter = new MyListAdapter(Setting.this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The tapped position selects a string id, and showAlertDialog compares that id
				// against resource ids to decide what to open.
				showAlertDialog(list[position]);
			}
		});
		// Called after the adapter is attached, so the notifyDataSetChanged posted by the reply
		// redraws rows that already exist.
		loadData();
	}

	/**
	 * Requests GetDeviceSetInfo for the selected device as type 0; the reply fills the fields and
	 * refreshes the list, and a confirmed command calls it again to pick up the new state.
	 */
	private void loadData() {
		WebService ws = new WebService(this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceSetInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Dispatches on the row's string id: dialog branches build a CPopupWindow whose confirm button
	 * sends a command or service call, and the others start another activity; an id that matches
	 * no branch is ignored.
	 */
	private void showAlertDialog(int id) {
		if (R.string.traninterval == id) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			String[] items = new String[4];
			items[0] = getResources().getString(R.string.gps_location_30);
			items[1] = getResources().getString(R.string.gps_location_600);
			items[2] = getResources().getString(R.string.gps_location_3600);
			items[3] = getResources().getString(R.string.gps_location_12hours);
			ArrayAdapter<String> aa = new ArrayAdapter<String>(Setting.this,
					R.layout.spinner_item, items);
			final Spinner spinner1 = new Spinner(Setting.this);
			spinner1.setBackgroundResource(R.drawable.button2_normal);
			spinner1.setAdapter(aa);

			// Maps seconds to a spinner position, e.g. 3600 selects index 2; any other value
			// leaves the spinner at its first item, 30 seconds.
			switch (uploadTime) {
			case 30:
				spinner1.setSelection(0);
				break;
			case 600:
				spinner1.setSelection(1);
				break;
			case 3600:
				spinner1.setSelection(2);
				break;
			case 43200:
				spinner1.setSelection(3);
				break;
			}
			linearLayout.addView(spinner1);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Turns the chosen position back into seconds, e.g. index 3 becomes 43200; the
					// value is pending until the D1 send is accepted.
					bakuploadTime = spinner1.getSelectedItemPosition();
					switch (bakuploadTime) {
					case 0:
						bakuploadTime = 30;
						break;
					case 1:
						bakuploadTime = 600;
						break;
					case 2:
						bakuploadTime = 3600;
						break;
					case 3:
						bakuploadTime = 43200;
						break;
					}

					// Sent as type 1, so uploadTime is only updated when the server accepts the
					// command, before the device itself answers.
					sendCommand("D1", String.valueOf(bakuploadTime), 1);
					dialog.dismiss();
				}
			});

			dialog.show();
		} else if (R.string.centernumber == id) {

			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.centernumber));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			// Prefilled from centerPhone, which changes only after an accepted S2 send.
			input1.setText(centerPhone);
			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			linearLayout.addView(input1);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {

					bakcenterPhone = input1.getText().toString();
					// The number goes to the device as command S2; the type 1 success branch
					// copies bakcenterPhone into centerPhone because command is "S2".
					sendCommand("S2", bakcenterPhone, 1);

					dialog.dismiss();
				}
			});

			dialog.show();
		}

		else if (R.string.devicenumber == id) {

			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.devicenumber));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(phonenumber);
			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			linearLayout.addView(input1);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					bakphonenumber = input1.getText().toString();
					// An empty entry opens a fresh copy of this dialog, prefilled again from
					// phonenumber, without dismissing the current one.
					if (bakphonenumber.length() == 0) {
						showAlertDialog(id);
					} else {
						// The device phone is saved through SetDevicePhone as type 100, not as a
						// device command; phonenumber and the stored AppData phone change only
						// when that reply is 0.
						WebService ws = new WebService(Setting.this,
								100,
								(String) getResources().getText(R.string.loading),
								"SetDevicePhone");
						HashMap<String, Object> property = new HashMap<String, Object>();
						property.put("DeviceID", AppData.GetInstance(Setting.this)
								.getSelectedDevice());
						property.put("PhoneNumber", bakphonenumber);
						ws.addWebServiceListener(Setting.this);
						ws.SyncGet(property);

						dialog.dismiss();
					}
				}
			});

			dialog.show();

		} else if (R.string.sosnumber == id) {

			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// One LayoutParams object gives a 15 pixel top margin to the second and third fields;
			// the first keeps its default spacing.
			lp.setMargins(0, 15, 0, 0);

			// 号码1
			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.sosnumber) + "1");
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(sos1);
			linearLayout.addView(input1);

			// 号码2
			final EditText input2 = new EditText(Setting.this);
			input2.setHint(getResources().getString(R.string.sosnumber) + "2");
			input2.setFocusable(true);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);
			input2.setText(sos2);
			input2.setLayoutParams(lp);
			linearLayout.addView(input2);

			// 号码3
			final EditText input3 = new EditText(Setting.this);
			input3.setHint(getResources().getString(R.string.sosnumber) + "3");
			input3.setFocusable(true);
			input3.setInputType(InputType.TYPE_CLASS_PHONE);
			input3.setText(sos3);
			input3.setLayoutParams(lp);
			linearLayout.addView(input3);

			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			input2.setTextColor(Color.WHITE);
			input2.setHintTextColor(Color.WHITE);
			input2.setBackgroundResource(R.drawable.button2_normal);
			input3.setTextColor(Color.WHITE);
			input3.setHintTextColor(Color.WHITE);
			input3.setBackgroundResource(R.drawable.button2_normal);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					baksos1 = input1.getText().toString();
					baksos2 = input2.getText().toString();
					baksos3 = input3.getText().toString();
					// The three numbers travel as one comma-joined parameter, e.g. "111,222," when
					// the third field is empty.
					sendCommand("S8", baksos1 + "," + baksos2 + ","
							+ baksos3, 1);
					dialog.dismiss();
				}
			});

			dialog.show();

		} else if (R.string.systeminfo == id) {
			Intent intentS = new Intent();
			intentS.setClass(this, DeviceMessage.class);
			startActivity(intentS);
		} else if (R.string.change_password == id) {
			Intent intentP = new Intent();
			intentP.setClass(this, Password.class);
			startActivity(intentP);
		} else if (R.string.devicerestart == id) {
			CPopupWindow dialog = new CPopupWindow(this);
			dialog.setTitle(id);
			dialog.setMessage(R.string.sure_send_command);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sent as type 10, so a successful reply only shows the sending toast; no
					// loading dialog, timer or polling follows.
					sendCommand("R1", "", 10);
					dialog.dismiss();
				}
			});

			dialog.show();
		} else if (R.string.shutdown == id) {
			CPopupWindow dialog = new CPopupWindow(this);
			dialog.setTitle(id);
			dialog.setMessage(R.string.sure_send_command);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Also sent as type 10, so confirmation stops at the server accepting the
					// send.
					sendCommand("S81", "", 10);
					dialog.dismiss();
				}
			});

			dialog.show();
		} else if (R.string.changeusername == id) {
			Intent intentU = new Intent();
			intentU.setClass(this, UserName.class);
			startActivity(intentU);
		} else if (R.string.callphone == id) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(R.string.devicenumber));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(phonenumber);
			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			linearLayout.addView(input1);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					String phone = input1.getText().toString();
					// An empty number reopens this dialog and shows a toast; the current popup
					// stays open.
					if (phone.length() == 0) {
						showAlertDialog(id);
						Toast.makeText(Setting.this,
								R.string.centernumberempty, 3000).show();
					} else {
						// The number is stored in AppData first, then ACTION_CALL places the call
						// directly, which on Android needs the CALL_PHONE permission.
						AppData.GetInstance(Setting.this).setPhoneNumber(phone);
						Intent intent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + phone));
						startActivity(intent);
						dialog.dismiss();
					}

				}
			});

			dialog.show();
		} else if (R.string.remote_nursing == id) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			final EditText input1 = new EditText(Setting.this);
			input1.setHint(getResources().getString(
					R.string.listening_number));
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(centerPhone);
			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			linearLayout.addView(input1);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The number lands in bakcenterPhone but the command is MONITOR, and the reply
					// commits bakcenterPhone only for S2, so centerPhone keeps its old value.
					bakcenterPhone = input1.getText().toString();
					sendCommand("MONITOR", bakcenterPhone, 1);
					dialog.dismiss();

				}
			});

			dialog.show();
		} else if (R.string.weight_pace == id) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout ll1 = new LinearLayout(Setting.this);
			ll1.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv1 = new TextView(this);
			tv1.setWidth(90);
			tv1.setText(R.string.weight);
			final EditText input1 = new EditText(Setting.this);
			input1.setFocusable(true);
			input1.setInputType(InputType.TYPE_CLASS_PHONE);
			input1.setText(weight);
			input1.setTextColor(Color.WHITE);
			input1.setHintTextColor(Color.WHITE);
			input1.setBackgroundResource(R.drawable.button2_normal);
			TextView tv3 = new TextView(this);
			tv3.setText(R.string.kg);
			ll1.addView(tv1);
			ll1.addView(input1);
			ll1.addView(tv3);
			linearLayout.addView(ll1);

			LinearLayout ll2 = new LinearLayout(Setting.this);
			ll2.setOrientation(LinearLayout.HORIZONTAL);
			TextView tv2 = new TextView(this);
			tv2.setWidth(90);
			tv2.setText(R.string.pace);
			final EditText input2 = new EditText(Setting.this);
			input2.setFocusable(true);
			input2.setInputType(InputType.TYPE_CLASS_PHONE);
			input2.setText(pace);
			input2.setTextColor(Color.WHITE);
			input2.setHintTextColor(Color.WHITE);
			input2.setBackgroundResource(R.drawable.button2_normal);
			TextView tv4 = new TextView(this);
			tv4.setText(R.string.cm);
			ll2.addView(tv2);
			ll2.addView(input2);
			ll2.addView(tv4);
			linearLayout.addView(ll2);

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					String et1 = input1.getText().toString();
					String et2 = input2.getText().toString();
					if (TextUtils.isEmpty(et1) && TextUtils.isEmpty(et2)) {
						return;
					} else {
						WebService ws = new WebService(Setting.this,
								3,
								true,
								"UpdateStep");
						HashMap<String, Object> property = new HashMap<String, Object>();
						property.put("DeviceID", AppData.GetInstance(Setting.this)
								.getSelectedDevice());
						property.put("Tizhong", et1);
						property.put("Buju", et2);
						ws.addWebServiceListener(Setting.this);
						ws.SyncGet(property);

						dialog.dismiss();
					}
				}
			});

			dialog.show();

		} else if (R.string.alert_setting == id) {
			LinearLayout linearLayout = new LinearLayout(Setting.this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			rp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			rp2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			rp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			RelativeLayout relativeLayout1 = new RelativeLayout(this);
			RelativeLayout relativeLayout2 = new RelativeLayout(this);
			RelativeLayout relativeLayout3 = new RelativeLayout(this);
			RelativeLayout relativeLayout4 = new RelativeLayout(this);
			linearLayout.addView(relativeLayout1);
			linearLayout.addView(relativeLayout2);
			linearLayout.addView(relativeLayout3);
			linearLayout.addView(relativeLayout4);

			TextView textView1 = new TextView(this);
			textView1.setText(R.string.alert_setting_cast_off);
			final CheckBox checkbox1 = new CheckBox(this);
			relativeLayout1.addView(textView1, rp1);
			relativeLayout1.addView(checkbox1, rp2);

			TextView textView2 = new TextView(this);
			textView2.setText(R.string.alert_setting_sos);
			final CheckBox checkbox2 = new CheckBox(this);
			relativeLayout2.addView(textView2, rp1);
			relativeLayout2.addView(checkbox2, rp2);

			TextView textView3 = new TextView(this);
			textView3.setText(R.string.alert_setting_geofance);
			final CheckBox checkbox3 = new CheckBox(this);
			relativeLayout3.addView(textView3, rp1);
			relativeLayout3.addView(checkbox3, rp2);

			TextView textView4 = new TextView(this);
			textView4.setText(R.string.alert_setting_low_power);
			final CheckBox checkbox4 = new CheckBox(this);
			relativeLayout4.addView(textView4, rp1);
			relativeLayout4.addView(checkbox4, rp2);

			// Each box is ticked only when its field parses to exactly 1.
			if (setting_cast_off != null && setting_cast_off.length() > 0
					&& Integer.parseInt(setting_cast_off) == 1) {
				checkbox1.setChecked(true);
			}
			if (setting_sos != null && setting_sos.length() > 0
					&& Integer.parseInt(setting_sos) == 1) {
				checkbox2.setChecked(true);
			}
			if (setting_geofance != null && setting_geofance.length() > 0
					&& Integer.parseInt(setting_geofance) == 1) {
				checkbox3.setChecked(true);
			}
			if (setting_low_power != null && setting_low_power.length() > 0
					&& Integer.parseInt(setting_low_power) == 1) {
				checkbox4.setChecked(true);
			}

			CPopupWindow dialog = new CPopupWindow(this);
			dialog.addView(linearLayout);
			dialog.setTitle(id);
			dialog.setNegativeButton(R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveButton(R.string.confirm, new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved through UpdateAlarmSetting as type 101; the reply only shows a success
					// or failure toast.
					WebService ws = new WebService(Setting.this,
							101,
							true,
							"UpdateAlarmSetting");

					// The fields are overwritten before the request is sent, so they hold the new
					// choice even when the save reply is not 0.
					setting_sos = checkbox2.isChecked() ? "1" : "0";
					setting_geofance = checkbox3.isChecked() ? "1" : "0";
					setting_low_power = checkbox4.isChecked() ? "1" : "0";
					setting_cast_off = checkbox1.isChecked() ? "1" : "0";

					HashMap<String, Object> property = new HashMap<String, Object>();
					property.put("DeviceID", AppData.GetInstance(Setting.this)
							.getSelectedDevice());
					property.put("sos", setting_sos);
					property.put("geofance", setting_geofance);
					property.put("lowpower", setting_low_power);
					property.put("caseoff", setting_cast_off);
					ws.addWebServiceListener(Setting.this);
					ws.SyncGet(property);
					dialog.dismiss();
				}
			});
			dialog.show();

		} else if (R.string.deviceinfo == id) {
			Intent intentD = new Intent();
			intentD.setClass(this, DeviceInfo.class);
			startActivity(intentD);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!tbtn_remote.isChecked()) {
			sendCommand("SoundON", "", 1);
		} else {
			sendCommand("SoundOFF", "", 1);
		}
		return true;
	}

	/**
	 * commandType is remembered in command because the success branches of the reply decide by it
	 * which pending values to commit. A second send before the reply overwrites it. id selects the
	 * reply branch: 1 polls for the device response, 10 only reports sending.
	 */
	private void sendCommand(String commandType, String content, int id) {
		command = commandType;
		WebService ws = new WebService(this, id, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", commandType);
		property.put("Model", 0);
		property.put("Paramter", content);

		ws.addWebServiceListener(this);
		ws.SyncGet(property);

	}

	/**
	 * Handles every web reply by request type; types 1 and 2 form the command path: accept, show
	 * loading, arm the timeout, then poll until the device answers, polling ends or the timer
	 * fires.
	 */
	@Override
	public void onWebServiceReceive(String method, int type, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		// Type 0 is the settings load; the fields change only when state is 0, and any missing key
		// throws JSONException, which leaves the rest of that reply unread.
		if (type == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					phonenumber = jsonObject.getString("phoneNumber");
					sos1 = jsonObject.getString("sos1");
					sos2 = jsonObject.getString("sos2");
					sos3 = jsonObject.getString("sos3");
					setting_sos = jsonObject.getString("setting_sos");
					setting_geofance = jsonObject.getString("setting_geofance");
					setting_low_power = jsonObject
							.getString("setting_low_power");
					setting_cast_off = jsonObject.getString("setting_cast_off");
					centerPhone = jsonObject.getString("centerPhone");
					// An empty uploadTime keeps the previous interval, 600 on first load.
					if (jsonObject.getString("uploadTime").length() > 0) {
						uploadTime = Integer.parseInt(jsonObject
								.getString("uploadTime"));
					}
					weight = jsonObject.getString("tizhong");
					pace = jsonObject.getString("buju");
					if (model == 150) {
						jbqkg = jsonObject.getString("jbqkg");
					}
				}
				// The refresh is posted with runOnUiThread so rows are rebuilt on the main thread;
				// it runs even when state is not 0.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						myListAdapter.notifyDataSetChanged();
					}
				});
				// Set after any reply that parses, so the sport toggle starts sending commands
				// from then on.
				istbtnLoad = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 1) {
			// Codes -1 to -5 each show a toast and end the flow; any other result is taken as the
			// new command id.
			if (result.equals("-1"))
				CToast.makeText(this, R.string.device_notexist, 3000).show();
			else if (result.equals("-2"))
				CToast.makeText(this, R.string.device_offline, 3000).show();
			else if (result.equals("-3"))
				CToast.makeText(this, R.string.command_send_failed, 3000).show();
			else if (result.equals("-4"))
				CToast.makeText(this, R.string.command_invalid, 3000).show();
			else if (result.equals("-5"))
				CToast.makeText(this, R.string.commandsaved, 3000).show();
			else {
				// The send was accepted, so the pending value matching the command is committed;
				// other commands commit nothing here.
				if (command.equals("S2"))
					centerPhone = bakcenterPhone;
				else if (command.equals("S8")) {
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				} else if (command.equals("D1"))
					uploadTime = bakuploadTime;
				// Shows the loading dialog through the main-thread handler before the timeout and
				// polling start.
				loadingDialogHandler.sendEmptyMessage(0);

				// Any earlier timeout is cancelled first, so at most one timeout is pending.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}

				timer = new Timer();
				// After 50000 ms (50 seconds) without a poll outcome, the task shows the timeout
				// toast and dismisses the dialog.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// The timer thread has no Looper of its own. One is prepared so the toast
						// can be created there, and quit before loop() so that the thread ends.
						Looper.prepare();
						// True once any loading dialog has been created.
						if (loadingProgressDialog != null) {

							CToast.makeText(Setting.this,
									R.string.commandsendtimeout, 3000).show();

							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						// Clears the shared field so later cancel checks skip this finished timer.
						timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();

					}
				}, 50000);

				// The first poll counts as 1; e.g. a result of "123" becomes commandId 123 and
				// triggers the first GetResponse.
				getResponseTimes = 1;
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (type == 10) {
			// Type 10 reuses the same error codes; on success it commits pending values and shows
			// the sending toast without polling.
			if (result.equals("-1"))
				CToast.makeText(this, R.string.device_notexist, 3000).show();
			else if (result.equals("-2"))
				CToast.makeText(this, R.string.device_offline, 3000).show();
			else if (result.equals("-3"))
				CToast.makeText(this, R.string.command_send_failed, 3000).show();
			else if (result.equals("-4"))
				CToast.makeText(this, R.string.command_invalid, 3000).show();
			else if (result.equals("-5"))
				CToast.makeText(this, R.string.commandsaved, 3000).show();
			else {
				if (command.equals("S2"))
					centerPhone = bakcenterPhone;
				else if (command.equals("S8")) {
					sos1 = baksos1;
					sos2 = baksos2;
					sos3 = baksos3;
				} else if (command.equals("D1")) {
					uploadTime = bakuploadTime;
					if (bakuploadTime == 30)
						tbtn_GPS.setChecked(true);
					else
						tbtn_GPS.setChecked(false);
				} else if (command.equals("SoundON"))
					tbtn_remote.setChecked(true);
				else if (command.equals("SoundOFF"))
					tbtn_remote.setChecked(false);
				CToast.makeText(this, R.string.commandsending, 3000).show();
			}
		} else if (type == 2) {

			// Type 2 is a GetResponse poll reply; state 0 with isResponse 0 means the device has
			// not answered yet.
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					int isResponse = jsonObject.getInt("isResponse");
					if (isResponse == 0) {
						// Polls before the count reaches 3 wait 5000 ms and poll again, so at most
						// three requests go out: counts 1 and 2 each retry, and count 3 reports
						// the timeout.
						if (getResponseTimes < 3) {
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						} else {
							CToast.makeText(this,
									R.string.commandsendtimeout, 3000).show();

							// 如果定时器正在进行
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}

							loadingDialogDismissHandler.sendEmptyMessage(0);
						}

					} else {
						// The device answered: the timeout is cancelled, the dialog dismissed, and
						// settings are reloaded so the list shows the new state.
						CToast.makeText(this, R.string.commandsendsuccess, 3000)
								.show();

						// 如果定时器正在进行
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}

						loadingDialogDismissHandler.sendEmptyMessage(0);

						loadData();
					}
				} else if (state == 2002) {
					// 如果定时器正在进行
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					loadingDialogDismissHandler.sendEmptyMessage(0);

					CToast.makeText(this, R.string.no_result, 3000).show();
				} else {
					// 如果定时器正在进行
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}

					loadingDialogDismissHandler.sendEmptyMessage(0);

					CToast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type == 100) {
			// Type 100 is the device phone save; a reply of 0 commits the number locally and in
			// AppData.
			if (Integer.parseInt(result) == 0) {
				phonenumber = bakphonenumber;
				AppData.GetInstance(Setting.this).setSelectedDevicePhone(
						bakphonenumber);
				CToast.makeText(this, R.string.save_successfully, 3000).show();
			} else
				CToast.makeText(this, R.string.save_unsuccessfully, 3000)
						.show();
		} else if (type == 101) {
			// Type 101 is the alarm switch save; only the toast depends on the reply.
			if (Integer.parseInt(result) == 0) {
				CToast.makeText(this, R.string.save_successfully, 3000).show();
			} else
				CToast.makeText(this, R.string.save_unsuccessfully, 3000)
						.show();
		} else if (type == 3) {
			// Type 3 is the step save; a reply of "1" closes this screen, and anything else keeps
			// it open.
			if (result.equals("1")) {
				Toast.makeText(Setting.this, R.string.save_successfully, 3000)
						.show();
				finish();
			} else {
				Toast.makeText(Setting.this, R.string.save_unsuccessfully, 3000)
						.show();
			}
		}

	}

	/**
	 * Renders the menu rows from list; the sport row also owns the toggle that sends step
	 * commands.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// Counts every slot, blank ones included, so positions match list indices.
			return list.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each call inflates a new row, so the sport row is rebuilt,
			// and tbtn_sport replaced, on every refresh.
			View view;
			// unset slots in the list render as blank rows
			if (list[position] == 0) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.setting_item3, parent, false);
			} else if(list[position] == R.string.sport_pattern){
				view = LayoutInflater.from(Setting.this).inflate(
						R.layout.setting_item2, null);
				if (model == 150) {
					tbtn_sport = (ToggleButton) view
							.findViewById(R.id.toggleButton);

					if (jbqkg != null && !jbqkg.equals("False")) {
						tbtn_sport.setChecked(true);
					} else
						tbtn_sport.setChecked(false);

					// The listener is attached after the initial setChecked, so drawing the row
					// sends nothing; only a user toggle after the first load sends STEPON or
					// STEPOFF.
					tbtn_sport
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (istbtnLoad) {

										if (isChecked) {
											// Sent as type 1 with no parameter, so it follows the
											// full accept, timeout and polling path.
											sendCommand("STEPON", null, 1);
										} else {
											sendCommand("STEPOFF", null, 1);
										}
									}
								}
							});
				}
				TextView textView_name = (TextView) view
						.findViewById(R.id.textView_name);
				textView_name.setText(getResources()
						.getString(list[position]));
			} else {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.setting_item, parent, false);

				TextView textView_name = (TextView) view
						.findViewById(R.id.textView_name);
				textView_name.setText(getResources()
						.getString(list[position]));
			}
			return view;
		}
	}

	/**
	 * 得到自定义的progressDialog
	 *
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {

		// Builds a loading dialog from the progressdialog layout with its animation already
		// running; because it cannot be cancelled, the caller must dismiss it, as
		// loadingDialogDismissHandler does.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);// 得到加载view

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局

		// 加载动画
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);

		// 提示文字
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);

		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.progressdialog);

		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息

		// 创建自定义样式dialog
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

		return loadingDialog;

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

}
