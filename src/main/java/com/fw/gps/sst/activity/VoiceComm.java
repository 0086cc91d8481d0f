/*
 * Chat screen that exchanges voice clips and text messages with the selected device through
 * web-service calls. Replies all come back to onWebServiceReceive and are routed by request id: 0
 * is a page of history from GetVoiceList, 1 is a message just sent, and 2 is new messages found by
 * polling. lastVoiceId ties history and polling together. Polling sends nothing while it is -1, a
 * history reply seeds it, and each poll reply moves it forward. For model 150 devices, onResume
 * starts a thread that makes mhandler poll every 5 seconds, and onPause interrupts it. A device
 * passed in the intent temporarily replaces the shared selection, which onDestroy puts back.
 */
package com.fw.gps.sst.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.AudioRecorder;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.ChatMsgViewAdapter;
import com.fw.gps.util.MListView;
import com.fw.gps.util.RecordButton;
import com.fw.gps.util.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声音通信
 * 
 */
@SuppressLint("HandlerLeak")
public class VoiceComm extends Activity implements WebService.WebServiceListener {

	/**
	 * Device that was selected before this screen opened; onDestroy writes it back to the shared
	 * selection.
	 */
	private int deviceId;
	
	private MListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

	/**
	 * 1-based page number for GetVoiceList. Pull-to-refresh increments it, and a device change
	 * resets it to 1.
	 */
	private int pageIndex=1;
	/**
	 * True while a pull-down load is pending, so the id 0 reply finishes the refresh animation
	 * instead of scrolling to the bottom.
	 */
	private boolean downRefresh=false;
	private TextView textView_Title;

	private LinearLayout ll_nosupport;

	private RelativeLayout rl_voice;

	Button button_send;
	EditText editText_Message;

	RecordButton button;
	/**
	 * Duration of the last message sent, used to label its row when the id 1 reply arrives.
	 */
	private float mRecodeTime;
	
	/**
	 * Id passed to GetVoiceNew. -1 means history has not answered yet, and polling is skipped
	 * until then.
	 */
	private int lastVoiceId=-1;
	private Thread getThread=null;

	private AudioRecorder mAudioRecorder;

	CheckBox checkBox_type;

	/**
	 * Device whose messages are currently listed; onResume compares it with the shared selection
	 * to detect a switch.
	 */
	private int DeviceId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.voicecomm);

		ll_nosupport=(LinearLayout) findViewById(R.id.ll_nosupport);
		rl_voice=(RelativeLayout) findViewById(R.id.rl_voice);
		checkBox_type=(CheckBox) findViewById(R.id.checkBox_type);
		button_send=(Button) findViewById(R.id.button_send);
		editText_Message=(EditText) findViewById(R.id.editText_Message);
		button = (RecordButton) findViewById(R.id.btn_record);
		
		// Checked means voice mode, which shows the record button; unchecked shows the text field
		// and send button.
		checkBox_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					button.setVisibility(View.VISIBLE);
					button_send.setVisibility(View.GONE);
					editText_Message.setVisibility(View.GONE);
				}else{					
					button.setVisibility(View.GONE);
					button_send.setVisibility(View.VISIBLE);
					editText_Message.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The listener only fires on a change, so if the box is already checked the same
		// visibilities are also set directly below.
		checkBox_type.setChecked(true);
		button.setVisibility(View.VISIBLE);
		button_send.setVisibility(View.GONE);
		editText_Message.setVisibility(View.GONE);
		
		Intent intent=getIntent();
		textView_Title=(TextView) findViewById(R.id.textView_Title);
		
		// The previous selection is saved before the intent's device becomes the shared selection,
		// so later requests use the intent's device.
		if(!TextUtils.isEmpty(intent.getStringExtra("deviceId"))){
			this.deviceId=AppData.GetInstance(VoiceComm.this).getSelectedDevice();
			AppData.GetInstance(VoiceComm.this).setSelectedDevice(Integer.valueOf(intent.getStringExtra("deviceId")));
		}else{
			this.deviceId=AppData.GetInstance(VoiceComm.this).getSelectedDevice();
		}
		// Taken after the extra, so that onResume does not load the same list again.
		DeviceId=AppData.GetInstance(VoiceComm.this).getSelectedDevice();
		
		// 语音
		button.setAudioRecord(new AudioRecorder());
		button.setOnFinish(new RecordButton.OnFinish() {
			// SendVoice reads the recording from its own fixed path, not from fileName.
			public void Finish(String fileName, float recodeTime) {
				mRecodeTime = recodeTime;
				SendVoice(recodeTime);
			}
		});

		// Only model 150 loads history here; other models start with an empty list.
		if (AppData.GetInstance(VoiceComm.this).getSelectedDeviceModel() == 150) {
			GetVoiceList();
		}
		
		mListView = (MListView) findViewById(R.id.listview);
		mAdapter = new ChatMsgViewAdapter(VoiceComm.this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount() - 1);
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {
			@Override
			public void toRefresh() {
				// Loads the next older page, which the id 0 branch prepends above the current
				// rows.
				pageIndex++;
				GetVoiceList();
				downRefresh=true;
			}
		});

		AppData.GetInstance(VoiceComm.this).setVoiceShow(true);

		button_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank text is ignored. The field is cleared as soon as the request is made, not
				// when the reply comes back.
				if(editText_Message.getText().toString().trim().length()>0){
					// A text has no duration: the reply's row shows 0.
					mRecodeTime = 0;
					WebService ws = new WebService(VoiceComm.this,
							1,null, "SendVoice");
					HashMap<String, Object> property = new HashMap<String, Object>();
					property.put("DeviceID", AppData.GetInstance(VoiceComm.this)
							.getSelectedDevice());
					// Type "1" marks text and "0" marks a recording, with Length 0 for text.
					property.put("Type", "1");
					property.put("Voice", editText_Message.getText().toString().trim());
					property.put("Length", 0);

					ws.addWebServiceListener(VoiceComm.this);
					ws.SyncGet(property);
					
					editText_Message.setText("");
				}
			}
		});
	}

	/**
	 * 上传语声
	 */
	private void SendVoice(float recordTime) {
		// If the file cannot be read, voice may be empty or incomplete, and the request is still
		// sent.
		String voice = "";
		try {
			InputStream instream;
			File file = new File(Application.getContext().getFilesDir()
					.getAbsolutePath() + "/TestRecord/"
					+ "SendVoice" + ".amr");
			instream = new FileInputStream(file);
			if (instream != null) {
				byte[] buffer = new byte[1024];
				int hasRead = 0;
				try {
					while ((hasRead = instream.read(buffer)) > 0) {
						// Passing hasRead encodes only the bytes actually read. A 2500-byte file
						// is read as 1024, 1024 and 452 bytes, giving 5000 hex characters.
						voice += bytesToHexString(buffer, hasRead);
					}
				} finally {
					instream.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		WebService ws = new WebService(VoiceComm.this,
				1,null, "SendVoice");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(VoiceComm.this)
				.getSelectedDevice());
		property.put("Type", "0");
		property.put("Voice", voice);
		// Truncated to whole seconds, so 3.7 is sent as 3.
		property.put("Length", (int)recordTime);

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * 流转16进制字符串
	 * 
	 * @param src
	 *            字節流
	 * @return 16进制字符串
	 */
	public static String bytesToHexString(byte[] src, int length) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Returns null for a null or empty buffer, or for a length of zero or one past the buffer
		// size.
		if (src == null || src.length <= 0 || length <= 0 || length > src.length) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			// The mask turns negative bytes into 0..255, so -1 becomes "ff", and the padding turns
			// 10 into "0a".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	// 获取时间
	private String getDate() {
		Calendar c = Calendar.getInstance();

		String year = String.valueOf(c.get(Calendar.YEAR));
		// Calendar months start at 0, hence the +1. No field is zero-padded, so minute 5 prints as
		// "5", not "05".
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));

		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "/" + month + "/" + day + " " + hour + ":"
				+ mins);

		return sbBuffer.toString();
	}

	private void GetVoiceList() {
		WebService ws = new WebService(VoiceComm.this,
				0,null, "GetVoiceList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(VoiceComm.this)
				.getSelectedDevice());
		property.put("PageNo", pageIndex);
		// Pages hold 30 messages; the reply is handled under id 0.
		property.put("PageCount", 30);

		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}
	
	private void GetVoiceNew() {
		// Polling stays idle until a history reply has set lastVoiceId, to a real id or to 0 when
		// there was no history.
		if(lastVoiceId!=-1){
			WebService ws = new WebService(VoiceComm.this,
					2,false, "GetVoiceNew");
			HashMap<String, Object> property = new HashMap<String, Object>();
			property.put("DeviceID", AppData.GetInstance(VoiceComm.this)
					.getSelectedDevice());
			property.put("VoiceId", lastVoiceId);
			
			ws.addWebServiceListener(this);
			ws.SyncGet(property);
		}
	}

	@Override
	protected void onResume() {
		// Reloads from page 1 when the shared device selection changed while this screen was
		// paused. The old rows are cleared first so the two devices' messages do not mix.
		if(DeviceId!=AppData.GetInstance(VoiceComm.this).getSelectedDevice() && 
				AppData.GetInstance(VoiceComm.this).getSelectedDeviceModel() == 150){
			DeviceId=AppData.GetInstance(VoiceComm.this).getSelectedDevice();
			pageIndex=1;
			// No polling until the new device's first page has set lastVoiceId.
			lastVoiceId=-1;
			mDataArrays.clear();			
			mAdapter.notifyDataSetChanged();
			GetVoiceList();
		}
		
		// Model 71 gets the not-supported panel instead of the chat controls.
		if (AppData.GetInstance(VoiceComm.this).getSelectedDeviceModel() == 71) {
			rl_voice.setVisibility(View.GONE);
			ll_nosupport.setVisibility(View.VISIBLE);
		} else {
			rl_voice.setVisibility(View.VISIBLE);
			ll_nosupport.setVisibility(View.GONE);
		}
		
		if (AppData.GetInstance(VoiceComm.this).getSelectedDeviceModel() == 150) {
			// A new poller is created on every resume. The sleep in onPause's interrupted thread
			// throws InterruptedException, which ends the loop.
			getThread = new Thread(new Runnable() {			
				@Override
				public void run() {
					try {
						while (true) {
							mhandler.sendEmptyMessage(0);
							Thread.sleep(5000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			getThread.start();
		}

		AppData.GetInstance(VoiceComm.this).setVoiceShow(true);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(getThread!=null){
			getThread.interrupt();
		}
		AppData.GetInstance(VoiceComm.this).setVoiceShow(false);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		AppData.GetInstance(VoiceComm.this).setVoiceShow(false);
		// Restores the selection that was active before an intent device replaced it.
		AppData.GetInstance(VoiceComm.this).setSelectedDevice(this.deviceId);
		super.onDestroy();
	}
	
	/**
	 * Created with the activity on the main thread, so GetVoiceNew and the list updates it causes
	 * run on the UI thread.
	 */
	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNew();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Estimates an AMR file's length in milliseconds by walking its frames at 20 ms each, after
	 * the 6-byte header.
	 */
	public static long getAmrDuration(File file) throws IOException {
		long duration = -1;
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0,
				0, 0 };
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			int frameCount = 0;
			int packedPos = -1;
			byte[] datas = new byte[1]; // 采集一帧数据
			long length = file.length();// 文件长度
			int pos = 6; // 设置初始位置
			while (pos <= length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// Bits 3-6 of the frame header give the frame type, which indexes packedSize. For
				// example, 0x3C gives type 7, so the position advances by 31+1 = 32 bytes.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}
			// When the loop instead exits because pos passed the length, duration is still -1
			// here, so the result is 20 times the frame count minus 1.
			duration += frameCount * 20;
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		return duration;
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			// State 0 means success for every request id; 2002 means the history call returned
			// nothing.
			int state = jsonObject.getInt("state");
			if(id==0){
				if (state == 0) {
					JSONArray voiceArray = jsonObject.getJSONArray("arr");
					for (int i = 0; i < voiceArray.length(); i++) {
						JSONObject item = voiceArray.getJSONObject(i);
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setId(item.getString("VoiceId"));
						
						// Rows are inserted at the top, so the array's first item ends up at the
						// bottom. When the list was empty, that item's id becomes the polling
						// start.
						if(mDataArrays.size()==0){
							lastVoiceId=Integer.parseInt(entity.getId());
						}
						
						entity.setPath(item.getString("Path"));
						entity.setDate(item.getString("CreateTime"));
						entity.setType(Integer.parseInt(item.getString("Type")));
						entity.setTime(item.getString("Length")+ "\"");
						if (item.getString("Source").equals("1")) {
							entity.setFromMe(false);
						}else {
							entity.setFromMe(true);
						}
						
						if(mDataArrays.size()==0){
							lastVoiceId=Integer.parseInt(entity.getId());
						}
						
						mDataArrays.add(0,entity);
					}

					mAdapter.notifyDataSetChanged();
					
					if(downRefresh){
						mListView.onRefreshFinished();
						downRefresh=false;
					}else{
						// After a normal load the view jumps to the newest message at the bottom.
						mListView.setSelection(mListView.getCount() - 1);
					}
					
				}else if(state==2002){					
					Toast.makeText(VoiceComm.this, R.string.no_result, 3000)
					.show();
					
					if(downRefresh){
						mListView.onRefreshFinished();
						downRefresh=false;
					}
					
					// With no history, 0 is used so that polling can still start.
					if(lastVoiceId==-1){
						lastVoiceId=0;
					}
				}
			}else if(id==2){
				if (state == 0) {
					JSONArray voiceArray = jsonObject.getJSONArray("arr");
					for (int i = 0; i < voiceArray.length(); i++) {
						JSONObject item = voiceArray.getJSONObject(i);
						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setId(item.getString("VoiceId"));
						entity.setPath(item.getString("Path"));
						entity.setDate(item.getString("CreateTime"));
						entity.setType(Integer.parseInt(item.getString("Type")));
						if (item.getString("Source").equals("1")) {
							entity.setFromMe(false);
						}else {
							entity.setFromMe(true);
						}
						entity.setTime(item.getString("Length")+ "\"");
						
						// Items are appended in array order, so lastVoiceId ends up as the id of
						// the array's last item.
						lastVoiceId=Integer.parseInt(entity.getId());

						mDataArrays.add(entity);
					}

					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			}else if (id == 1) {
				if (state == 0) {
					ChatMsgEntity entity = new ChatMsgEntity();	
					
					if(mDataArrays.size()!=0){
						// The server reply carries no id, so the local row takes the last row's id
						// plus 1, or lastVoiceId+1 when the list is empty.
						entity.setId(String.valueOf(Integer.valueOf(mDataArrays.get(mDataArrays.size()-1).getId()).intValue()+1));
					}else{
						entity.setId(String.valueOf(lastVoiceId+1));
					}
					entity.setDate(getDate());
					entity.setPath(jsonObject.getString("Path"));
					entity.setType(Integer.parseInt(jsonObject.getString("Type")));
					// The label uses the stored duration truncated to seconds: 3.7 shows as 3" and
					// text shows as 0".
					entity.setTime((int) mRecodeTime + "\"");
					entity.setFromMe(true);

					mDataArrays.add(entity);

					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			}
		} catch (JSONException e) {
			// Rows added before a parse error stay in mDataArrays, but the adapter is not
			// notified.
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no repeat opens the exit confirmation instead of finishing. Back is consumed;
		// every other key goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		final CPopupWindow dialog = new CPopupWindow(VoiceComm.this);
		dialog.setTitle(R.string.notice);
		dialog.setMessage(R.string.sure_to_exit);
		dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();

				// Both visibility flags are cleared before the process is killed. Cancel only
				// closes the popup.
				AppData.GetInstance(VoiceComm.this).setVoiceShow(false);
				AppData.GetInstance(VoiceComm.this).setMainShow(false);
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
