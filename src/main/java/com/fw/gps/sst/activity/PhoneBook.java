/*
 * Shows ten name and phone slots for the selected device, fills them from a GetDeviceSetInfo reply
 * and sends them back as a PHB command. Every web request reports to onWebServiceReceive, which
 * branches on the request id: 0 is the load, 1 is the send, 2 is a response poll. After a send is
 * accepted, a loading dialog opens, a 50-second timer is armed and GetResponse is polled up to
 * three times with 5-second pauses. The poll outcomes cancel the timer and close the dialog
 * through a handler, and a confirmed command triggers a reload.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBook extends Activity implements WebService.WebServiceListener{
	private Dialog loadingProgressDialog;
	private EditText[] et_name, et_phone;
	/**
	 * Resource ids pair by index with et_name and et_phone; both arrays have ten entries, matching
	 * the fixed bound of 10 used in every loop.
	 */
	private int[] id_name = new int[]{R.id.et_name1, R.id.et_name2, R.id.et_name3, R.id.et_name4, R.id.et_name5, R.id.et_name6, R.id.et_name7, R.id.et_name8, R.id.et_name9, R.id.et_name10};
	private int[] id_phone = new int[]{R.id.et_phone1, R.id.et_phone2, R.id.et_phone3, R.id.et_phone4, R.id.et_phone5, R.id.et_phone6, R.id.et_phone7, R.id.et_phone8, R.id.et_phone9, R.id.et_phone10};
	/**
	 * Holds the book as "phone,name" entries joined by "-"; first taken from the intent, then
	 * replaced by the server value when a load succeeds.
	 */
	private String dhb;
	String[] dhbArray;
	private boolean istbtnLoad = false;
	
	/**
	 * Counts GetResponse polls for the current command; reset to 1 on each accepted send, and
	 * polling stops once it reaches 3.
	 */
	private int getResponseTimes;
	/**
	 * Numeric id parsed from the SendCommandByAPP reply and sent as CommandID in every poll.
	 */
	private int commandId;
	
	/**
	 * Fallback 50-second timeout for the pending command; replaced on each accepted send and
	 * cancelled when a poll settles the outcome.
	 */
	Timer timer;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * messages posted from the timer or callback threads run the dialog work there.
	 */
	private Handler loadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				// A new dialog is built on every message and overwrites the field, so a later
				// dismiss only reaches the latest one.
				loadingProgressDialog = PhoneBook.createLoadingDialog(PhoneBook.this, PhoneBook.this.getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler loadingDialogDismissHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				// Guards the case where a dismiss arrives before any dialog was created.
				if (loadingProgressDialog != null) {
					loadingProgressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private Handler getResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				super.handleMessage(message);
				// Id 2 routes the reply into the polling branch of onWebServiceReceive.
				WebService ws = new WebService(PhoneBook.this, 2, false, "GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(PhoneBook.this).getTimeZone());
				ws.addWebServiceListener(PhoneBook.this);
				ws.SyncGetReturnByThread(property);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.phonebook);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirm();
			}
		});
		
		dhb = getIntent().getStringExtra("dhb");
		
		et_name = new EditText[10];
		et_phone = new EditText[10];
		for (int i = 0; i < 10; i++) {
			et_name[i] = (EditText) findViewById(id_name[i]);
			// The hint is the localized name label plus the slot number, e.g. label + "3" for the
			// third slot.
			et_name[i].setHint(getResources().getString(R.string.name)+(i+1));
			et_phone[i] = (EditText) findViewById(id_phone[i]);
		}
		
		loadData();
	}
	
	/**
	 * Always joins ten "phone,name" pairs with nine "-", empty fields included; e.g. only slot 1
	 * set to 123/Ann gives "123,Ann-,-,-,-,-,-,-,-,-,".
	 */
	private void confirm() {
		String dhbs = "";
		for (int i = 0; i < 10; i++) {
			dhbs += et_phone[i].getText().toString() + "," + et_name[i].getText().toString();
			if (i < 9) {
				dhbs += "-";
			}
		}
		// Id 1 makes the reply land in the send branch of onWebServiceReceive.
		sendCommand("PHB", dhbs, 1);
	}
	
	private void loadData() {
		// Id 0 makes the reply land in the load branch, which fills the text fields.
		WebService ws = new WebService(this, 0, (String) this.getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}
	
	private void sendCommand(String commandType, String content, int id) {
		WebService ws = new WebService(PhoneBook.this, id, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(PhoneBook.this).getSelectedDevice());
		property.put("CommandType", commandType);
		property.put("Model", 0);
		property.put("Paramter", content);
		ws.addWebServiceListener(PhoneBook.this);
		ws.SyncGet(property);
	}
	
	@Override
	public void onWebServiceReceive(String callbackName, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					dhb = jsonObject.getString("dhb");
					// A value of four characters or fewer is treated as empty and leaves every
					// field as it is.
					if (dhb != null && dhb.length() > 4) {
						// E.g. "123,Ann-,-" splits into "123,Ann" and ","; the loop stops at the
						// array's length, and "," splits into zero parts, so that slot's fields
						// stay unchanged.
						dhbArray = dhb.split("-");
						for (int i = 0; i < 10; i++) {
							if (dhbArray == null || dhbArray.length < i+1 || dhbArray[i] == null) {
								break;
							}
							String[] phoneArray = dhbArray[i].split(",");
							if (phoneArray != null && phoneArray.length >= 1) {
								et_phone[i].setText(phoneArray[0]);
							}
							if (phoneArray != null && phoneArray.length >= 2) {
								et_name[i].setText(phoneArray[1]);
							}
						}
					}
				}
				// Set whenever the reply parses, whatever its state.
				this.istbtnLoad = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			// Codes -1 to -4 are send errors shown as toasts; any other reply is treated as the
			// new command's numeric id.
			if (result.equals("-1")) {
				CToast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				CToast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				CToast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				CToast.makeText(this, R.string.command_invalid, 3000).show();
			} else {
				loadingDialogHandler.sendEmptyMessage(0);
				// Cancels an earlier timer so only one timeout is pending per send.
				if (timer != null) {
					timer.cancel();
					timer.purge();
				}
				timer = new Timer();
				// Runs on the Timer thread after 50 s. The looper is prepared before the toast,
				// and the dismiss goes through the main-thread handler. The looper is quit before
				// Looper.loop(), which then runs what is queued and returns.
				timer.schedule(new TimerTask() {
					public void run() {
						Looper.prepare(); 
						if (loadingProgressDialog != null) {
							CToast.makeText(PhoneBook.this, R.string.commandsendtimeout, 3000).show();
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
						// Clearing the field makes the later cancel paths skip this finished
						// timer.
						timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 50*1000);
				// Starts at 1 because the first poll is sent immediately below.
				getResponseTimes = 1;
				commandId = Integer.parseInt(result);
				getResponseHandler.sendEmptyMessage(0);
			}
		} else if (id == 2) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
					if (jsonObject.getInt("isResponse") == 0) {
						// With the counter at 1 and 2 it retries, so three polls run in total; an
						// unanswered third reply shows the timeout. The sleep blocks the thread
						// that delivers this callback.
						if (getResponseTimes < 3) {
							try {
								Thread.sleep(5*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseTimes++;
							getResponseHandler.sendEmptyMessage(0);
						} else {
							CToast.makeText(this, R.string.commandsendtimeout, 3000).show();
						    if (timer != null) {
						    	timer.cancel();
						    	timer.purge();
						    }
						    loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						// A nonzero isResponse means the device answered; the reload shows the
						// stored book.
						CToast.makeText(this, R.string.commandsendsuccess, 3000).show();
						if (timer != null) {
					    	timer.cancel();
					    	timer.purge();
					    }
					    loadingDialogDismissHandler.sendEmptyMessage(0);
					    loadData();
					}
				} else if (state == 2002) {
					if (timer != null) {
				    	timer.cancel();
				    	timer.purge();
				    }
				    loadingDialogDismissHandler.sendEmptyMessage(0);
					CToast.makeText(this, R.string.no_result, 3000).show();
				} else {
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
		}
	}
	
	/**
	 * Builds the spinner dialog from the progressdialog layout, starts the rotation animation on
	 * its image and sets the message; it cannot be cancelled, so only an explicit dismiss closes
	 * it.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.progressdialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.progressdialog);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}
}
