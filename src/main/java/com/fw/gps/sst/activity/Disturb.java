/*
 * Edits up to four daily silence periods for the selected device and sends them to it as one
 * command through the WebService helper. On start it fetches the device's current settings and
 * fills eight read-only time fields, each of which opens a 24-hour time picker. Saving joins the
 * periods into a comma-separated list of start-end pairs and sends it. onWebServiceReceive tells
 * the three requests apart by their id: 0 is the fetch, 1 the send, and 2 a poll for the device's
 * answer. After a send is accepted, a spinner stays up while the reply is polled up to three
 * times, and a timer ends the wait if no answer comes first; the dialog, the timer and the poll
 * counter are shared between these callbacks.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Disturb extends Activity implements OnClickListener,
        WebServiceListener {
    /**
     * Slot n is the pair editText_Startn and editText_Endn; each field holds HH:mm text or is
     * empty.
     */
    EditText editText_Start1, editText_Start2, editText_Start3, editText_Start4;
    EditText editText_End1, editText_End2, editText_End3, editText_End4;
    JSONObject jsonObject;
    /**
     * Scratch value shared by the time click listener and its picker callback; each click reloads
     * it from the tapped field before the picker opens.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Used both to parse the fields' text and to format the picked time, so a field holds 24-hour
     * HH:mm after a pick, e.g. 7:05 PM becomes 19:05.
     */
    SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");
    /**
     * Timeout timer for the current send; cancelled and replaced on each new accepted send, and
     * set to null by its own task when it fires.
     */
    Timer timer;
    /**
     * Spinner shown while waiting for the device; non-null means a wait is still in progress,
     * which the timeout task checks before it reports a timeout.
     */
    private ProgressDialog loadingProgressDialog;
    /**
     * Number of GetResponse polls made for the current command, starting at 1 for the first poll.
     */
    private int getResponseTimes;
    /**
     * Id the server returned for the last accepted command, sent back with each GetResponse poll.
     */
    private int commandId;
    
	/**
	 * Shows the waiting spinner. A Handler built with the no-argument constructor binds to the
	 * Looper of the thread that creates the activity, which is the main thread, so messages posted
	 * here run there.
	 */
	private Handler loadingDialogHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			try{
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Disturb.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			}catch(Exception e){e.printStackTrace();}
		}
	};
	/**
	 * Dismisses the spinner on the main thread, so the timer thread can end the wait through a
	 * message; clearing the field marks the wait as over.
	 */
	private Handler loadingDialogDismissHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			try{
				super.handleMessage(msg);
				
				if(loadingProgressDialog != null)
				{
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			}catch(Exception e){e.printStackTrace();}
		}
	};
	
	/**
	 * Issues one GetResponse poll for commandId under request id 2; its answer comes back to
	 * onWebServiceReceive.
	 */
	private Handler getResponseHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			try{
				super.handleMessage(msg);
				
				WebService ws = new WebService(Disturb.this, 2, false, "GetResponse");
				HashMap<String, Object> property = new HashMap<String, Object>();
				property.put("CommandID", commandId);
				property.put("TimeZones", AppData.GetInstance(Disturb.this).getTimeZone());
				ws.addWebServiceListener(Disturb.this);
				ws.SyncGetReturnByThread(property);
			}catch(Exception e){e.printStackTrace();}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.disturb);

        findViewById(R.id.btn_save).setOnClickListener(this);

        // Shared by all eight fields. It seeds the picker from the tapped field's text, so the
        // dialog opens at that field's current value.
        OnClickListener timeClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                final EditText et = (EditText) v;
                try {
                    Date date = sdftime.parse(et.getText().toString());
                    calendar.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An empty or malformed field, such as a slot never set, opens the picker at
                    // 00:00 instead.
                    Date date = new Date();
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);

                    calendar.setTime(date);
                }
                TimePickerDialog dialog = new TimePickerDialog(Disturb.this,
                        new OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view,
                                                  int hourOfDay, int minute) {
                                // After clearing focus, the hour and minute are read back from the
                                // picker view itself rather than from the callback arguments.
                                view.clearFocus();
                                int hour = view.getCurrentHour();
                                int minute2 = view.getCurrentMinute();
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute2);
                                et.setText(sdftime.format(calendar.getTime()));
                            }

                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar
                        .get(Calendar.MINUTE), true);
                dialog.show();
            }

        };

        // Each field is made non-focusable with a hidden cursor, so a tap opens the picker instead
        // of the keyboard and only picked times reach the text.
        editText_Start1 = (EditText) findViewById(R.id.editText_Start1);
        editText_Start1.setOnClickListener(timeClickListener);
        editText_Start1.setCursorVisible(false);
        editText_Start1.setFocusable(false);
        editText_Start1.setFocusableInTouchMode(false);
        editText_End1 = (EditText) findViewById(R.id.editText_End1);
        editText_End1.setOnClickListener(timeClickListener);
        editText_End1.setCursorVisible(false);
        editText_End1.setFocusable(false);
        editText_End1.setFocusableInTouchMode(false);

        editText_Start2 = (EditText) findViewById(R.id.editText_Start2);
        editText_Start2.setOnClickListener(timeClickListener);
        editText_Start2.setCursorVisible(false);
        editText_Start2.setFocusable(false);
        editText_Start2.setFocusableInTouchMode(false);
        editText_End2 = (EditText) findViewById(R.id.editText_End2);
        editText_End2.setOnClickListener(timeClickListener);
        editText_End2.setCursorVisible(false);
        editText_End2.setFocusable(false);
        editText_End2.setFocusableInTouchMode(false);

        editText_Start3 = (EditText) findViewById(R.id.editText_Start3);
        editText_Start3.setOnClickListener(timeClickListener);
        editText_Start3.setCursorVisible(false);
        editText_Start3.setFocusable(false);
        editText_Start3.setFocusableInTouchMode(false);
        editText_End3 = (EditText) findViewById(R.id.editText_End3);
        editText_End3.setOnClickListener(timeClickListener);
        editText_End3.setCursorVisible(false);
        editText_End3.setFocusable(false);
        editText_End3.setFocusableInTouchMode(false);

        editText_Start4 = (EditText) findViewById(R.id.editText_Start4);
        editText_Start4.setOnClickListener(timeClickListener);
        editText_Start4.setCursorVisible(false);
        editText_Start4.setFocusable(false);
        editText_Start4.setFocusableInTouchMode(false);
        editText_End4 = (EditText) findViewById(R.id.editText_End4);
        editText_End4.setOnClickListener(timeClickListener);
        editText_End4.setCursorVisible(false);
        editText_End4.setFocusable(false);
        editText_End4.setFocusableInTouchMode(false);

        // The settings are fetched only after every field is bound, because the reply writes into
        // them.
        loadData();
    }

    /**
     * Requests the device's settings under request id 0; the reply fills the fields in
     * onWebServiceReceive.
     */
    private void loadData() {
        WebService ws = new WebService(this, 0, (String) getResources()
                .getText(R.string.loading), "GetDeviceSetInfo");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
    }

    public void onClick(View v) {
        save();
    }

    /**
     * A slot with only one end set is cleared completely, so each slot is sent either as a full
     * pair or as a bare "-". Example: start 22:00 with an empty end becomes two empty fields and
     * sends "-" for that slot.
     */
    private void save() {
        if (editText_Start1.getText().toString().length() == 0
                || editText_End1.getText().toString().length() == 0) {
            editText_Start1.setText("");
            editText_End1.setText("");
        }

        if (editText_Start2.getText().toString().length() == 0
                || editText_End2.getText().toString().length() == 0) {
            editText_Start2.setText("");
            editText_End2.setText("");
        }

        if (editText_Start3.getText().toString().length() == 0
                || editText_End3.getText().toString().length() == 0) {
            editText_Start3.setText("");
            editText_End3.setText("");
        }

        if (editText_Start4.getText().toString().length() == 0
                || editText_End4.getText().toString().length() == 0) {
            editText_Start4.setText("");
            editText_End4.setText("");
        }

        // Always four pairs joined by commas, e.g. slot 1 set to 22:00-07:00 and the rest empty
        // gives "22:00-07:00,-,-,-".
        StringBuilder commandString = new StringBuilder();
        commandString.append(editText_Start1.getText().toString()).append("-")
                .append(editText_End1.getText().toString());
        commandString.append(",");
        commandString.append(editText_Start2.getText().toString()).append("-")
                .append(editText_End2.getText().toString());
        commandString.append(",");
        commandString.append(editText_Start3.getText().toString()).append("-")
                .append(editText_End3.getText().toString());
        commandString.append(",");
        commandString.append(editText_Start4.getText().toString()).append("-")
                .append(editText_End4.getText().toString());

        // Request id 1 routes the server's reply to the send branch of onWebServiceReceive.
        sendCommand("SILENCETIME", commandString.toString(), 1);
    }

    /**
     * Sends a command for the selected device; the id is handed back with the reply so
     * onWebServiceReceive can tell which request answered. SN is sent empty and Model as 0.
     */
    private void sendCommand(String commandType, String content, int id) {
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Lets a tap outside a focused text field close the keyboard. Only ACTION_DOWN is checked, and
     * it still goes on to normal dispatch; other actions go to the window first and reach
     * onTouchEvent only if nothing there consumed them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isDispatchTouchEvent = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            isDispatchTouchEvent = super.dispatchTouchEvent(ev);
        } else {
            if (getWindow().superDispatchTouchEvent(ev)) {
                isDispatchTouchEvent = true;
            } else {
                isDispatchTouchEvent = onTouchEvent(ev);
            }
        }

        return isDispatchTouchEvent;
    }

    // True when the focused view is an EditText and the touch lies outside its bounds
    public boolean isShouldHideInput(View v, MotionEvent event) {
        // The bounds use strict comparisons, so a touch exactly on an edge counts as outside: with
        // left 100 and width 200, a touch at x 300 hides the keyboard.
        boolean hide = false;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (!(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom)) {
                hide = true;
            }
        }
        return hide;
    }

    @Override
    public void onWebServiceReceive(String method, int id, String result) {
        // A failed request (null) has already been reported by WebService.
        if (result == null) {
            return;
        }
        // Request id 0 is the settings reply. Only state 0 is applied; silencetime is a comma list
        // of start-end pairs in slot order, the same shape save builds.
        if (id == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                    String[] silencetimeArray = null;
                    String silencetime = jsonObject.getString("silencetime");

                    // A value shorter than four characters is treated as no periods and leaves
                    // every field unchanged.
                    if (silencetime != null && silencetime.length() >= 4)
                        silencetimeArray = silencetime.split(",");

                    if (silencetimeArray != null && silencetimeArray.length >= 1) {
                        // An entry of length one or less, such as the "-" of an empty slot, is
                        // skipped and its fields keep their current text; "22:00-07:00,-,-,-"
                        // fills only slot 1.
                        if (silencetimeArray[0].length() > 1) {
                            String[] timeArray = silencetimeArray[0].split("-");

                            editText_Start1.setText(timeArray[0]);
                            editText_End1.setText(timeArray[1]);
                        }
                    }

                    if (silencetimeArray != null && silencetimeArray.length >= 2) {
                        if (silencetimeArray[1].length() > 1) {
                            String[] timeArray = silencetimeArray[1].split("-");

                            editText_Start2.setText(timeArray[0]);
                            editText_End2.setText(timeArray[1]);
                        }
                    }

                    if (silencetimeArray != null && silencetimeArray.length >= 3) {
                        if (silencetimeArray[2].length() > 1) {
                            String[] timeArray = silencetimeArray[2].split("-");

                            editText_Start3.setText(timeArray[0]);
                            editText_End3.setText(timeArray[1]);
                        }
                    }

                    if (silencetimeArray != null && silencetimeArray.length >= 4) {
                        if (silencetimeArray[3].length() > 1) {
                            String[] timeArray = silencetimeArray[3].split("-");

                            editText_Start4.setText(timeArray[0]);
                            editText_End4.setText(timeArray[1]);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (id == 1) {
            // For request id 1, the replies -1 to -4 are rejections shown as messages; any other
            // reply is taken as the new command's id.
            if (result.equals("-1")) {
                Toast.makeText(this, R.string.device_notexist, 3000).show();
            } else if (result.equals("-2")) {
                Toast.makeText(this, R.string.device_offline, 3000).show();
            } else if (result.equals("-3")) {
                Toast.makeText(this, R.string.command_send_failed, 3000).show();
            } else if (result.equals("-4")) {
                Toast.makeText(this, R.string.command_invalid, 3000).show();
            } else {
            	// Accepted: show the spinner, restart the timeout, then start polling for the
            	// device's answer.
            	loadingDialogHandler.sendEmptyMessage(0);
            	
            	// A timer left from an earlier send is cancelled so its task cannot end the new
            	// wait.
            	if(timer != null)
            	{
            		timer.cancel();
            		timer.purge();
            	}
            	
            	timer = new Timer();
            	// Fires after 5 * 10000 = 50,000 ms. It reports a timeout only while the spinner
            	// is still up, so a wait already ended by a poll result is not reported again.
            	timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						// The timer thread has no Looper, and Toast needs one. It is quit before
						// loop(), which then runs what is queued and returns, so the thread ends.
						Looper.prepare();
						if(loadingProgressDialog != null)
                        {
                        	Toast.makeText(Disturb.this, R.string.commandsendtimeout, 3000).show();
                        	loadingDialogDismissHandler.sendEmptyMessage(0);
                        }
                        timer = null;
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}, 5 * 10000);
                
                // The counter is reset before the first poll so each command gets its own three
                // attempts; the reply text is parsed as the command id.
                getResponseTimes = 1;
                commandId = Integer.parseInt(result);
                getResponseHandler.sendEmptyMessage(0);
            }
        } else if (id == 2) {
            // Request id 2 is a poll reply. State 0 with isResponse 0 means no answer yet; state
            // 2002 and any other state end the wait, each with its own message.
            try {
                JSONObject jsonObject = new JSONObject(result);
                int state = jsonObject.getInt("state");
                if (state == 0) {
                	if(jsonObject.getInt("isResponse") == 0) {
                		// Up to three polls, 5 s apart: after attempts 1 and 2 it polls again, and
                		// the third unanswered reply, with the counter at 3, reports a timeout and
                		// stops the timer.
                		if(getResponseTimes < 3){
                			try {
                				// The pause runs on whichever thread delivers this callback,
                				// before the next poll is queued.
                				Thread.sleep(5000);
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                			getResponseTimes++;
                			getResponseHandler.sendEmptyMessage(0);
                		} else {
                			Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
                			
                			if(timer != null){
                				timer.cancel();
                				timer.purge();
                			}
                			loadingDialogDismissHandler.sendEmptyMessage(0);
                		}
                	} else {
                		// The device answered: the wait ends, and the settings are fetched again
                		// so the fields show the values the server now returns.
                		Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
                		
                		if(timer != null){
                			timer.cancel();
                			timer.purge();
                		}
                		loadingDialogDismissHandler.sendEmptyMessage(0);
                		
                		loadData();
                		
                    } 	
                } else if (state == 2002) {
                	// Each ending path cancels the timer and dismisses the spinner, so the timeout
                	// task has nothing left to report.
                	if(timer != null){
            			timer.cancel();
            			timer.purge();
            		}
                	loadingDialogDismissHandler.sendEmptyMessage(0);
                	Toast.makeText(this, R.string.no_result, 3000).show();
                } else {
                	if(timer != null){
            			timer.cancel();
            			timer.purge();
            		}
                	loadingDialogDismissHandler.sendEmptyMessage(0);
                	Toast.makeText(this, R.string.getdataerror, 3000).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
