/*
 * Shows the user's devices in a list split into all, online and offline tabs, and lets the user
 * pick one as the selected device. Rows come from a device array cached in Application.
 * setViewType filters that array into the shown list, and if the array is absent it asks the
 * GetDeviceList web service for it. The reply is stored back into Application, and a Handler
 * message reruns setViewType on the current tab, which fills the list on that second pass. Tapping
 * a row copies its fields into AppData and closes the screen, and a successful add-device screen
 * triggers a fresh download.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements OnClickListener, WebServiceListener{

	/**
	 * Rows shown for the current tab, a filtered subset of the Application array rebuilt on every
	 * setViewType call; the adapter and the click handler both index into it by position.
	 */
	private List<JSONObject> list;
	private ListView listView;
	private MyListAdapter myListAdapter;
	private Button button_online,button_offline,button_add,button_all;
	/**
	 * Current tab, 0 all, 1 online, 2 offline; kept so the refresh handler can rebuild the same
	 * tab once downloaded data arrives.
	 */
	private int viewType=0;
	/**
	 * Request code for the add-device screen, matched again in onActivityResult.
	 */
	private final int ADDDEVICE=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);
		findViewById(R.id.button_back).setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		button_all=(Button)findViewById(R.id.button_all);
		button_online=(Button)findViewById(R.id.button_online);
		button_offline=(Button)findViewById(R.id.button_offline);
		button_add=(Button)findViewById(R.id.button_add);
		button_add.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DeviceList.this, AddDevice.class); 
			    startActivityForResult(intent, ADDDEVICE);								
			}
		});
		button_all.setOnClickListener(this);
		button_online.setOnClickListener(this);
		button_offline.setOnClickListener(this);
		list=new LinkedList<JSONObject>();
		listView = (ListView)findViewById(R.id.listView); 
		myListAdapter = new MyListAdapter(this); 
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,long arg3) {								
				try {
					// Copies id, name, model, phone and sendCommand of the tapped row into AppData
					// before closing; if a key is missing the getter throws, the catch keeps the
					// screen open and only the fields written before it stay set.
					AppData.GetInstance(DeviceList.this).setSelectedDevice(list.get(position).getInt("id"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceName(list.get(position).getString("name"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(list.get(position).getInt("model"));
					AppData.GetInstance(DeviceList.this).setSelectedDevicePhone(list.get(position).getString("phone"));
					AppData.GetInstance(DeviceList.this).setCommand(list.get(position).getString("sendCommand"));				    
	    		    myListAdapter.notifyDataSetChanged();
	    			finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
		// Opens on the all tab; this also starts the first download when Application holds no
		// array yet.
		setViewType(0);
	}
	
	
	@Override
	public void onClick(View arg) {
		// Each of the three tab buttons picks its view type; any other view passed here does
		// nothing.
		if (arg==button_all){
			setViewType(0);
		}
		if (arg==button_online){
			setViewType(1);
		}
		if (arg==button_offline){
			setViewType(2);
		}		
	}
	
	/**
	 * Resets every tab to the list_tab colour, then gives only the chosen one list_tab2; text
	 * stays white in all cases.
	 */
	private void setViewType(int _viewType){
		// Cleared first so a tab switch never keeps rows from the previous filter.
		list.clear();
		viewType=_viewType;
		button_all.setBackgroundColor(getResources().getColor(R.color.list_tab));	
		button_online.setBackgroundColor(getResources().getColor(R.color.list_tab));	
		button_offline.setBackgroundColor(getResources().getColor(R.color.list_tab));	
		button_all.setTextColor(Color.rgb(255, 255, 255));
		button_online.setTextColor(Color.rgb(255, 255, 255));
		button_offline.setTextColor(Color.rgb(255, 255, 255));
		switch(viewType){
			case 0://全部
				button_all.setBackgroundColor(getResources().getColor(R.color.list_tab2));		
				button_all.setTextColor(Color.rgb(255, 255, 255));
				break;
			case 1://在线
				button_online.setBackgroundColor(getResources().getColor(R.color.list_tab2));
				button_online.setTextColor(Color.rgb(255, 255, 255));
				break;
			case 2://离线
				button_offline.setBackgroundColor(getResources().getColor(R.color.list_tab2));
				button_offline.setTextColor(Color.rgb(255, 255, 255));
				break;

		}	
		try {			
			if (Application.GetDeviceListArray()!=null){
				int iStatus;
				for (int i=0;i<Application.GetDeviceListArray().length();i++){
					JSONObject item=Application.GetDeviceListArray().getJSONObject(i);					
					// status is either a plain number or "code-text"; only the part before the
					// first dash decides the filter, so "2-x" counts as 2 and "3" as 3.
					if( item.getString("status").indexOf("-")>=0){
						iStatus=Integer.parseInt(item.getString("status").split("-")[0]);
					}else{
						iStatus=item.getInt("status");
					}					
					switch(_viewType){
						case 0://全部
							list.add(item);
							break;
						case 1://在线
							// Codes 1 and 2 are online; every other code, unknown ones included,
							// is offline, so together the two tabs cover every row of the all tab.
							if ( (iStatus==1)|| (iStatus==2))
										list.add(item);	
							break;
						case 2://离线														
								if ( (iStatus!=1)&&(iStatus!=2))
									list.add(item);																						
							break;
					}
				}
			}else{
				// With no cached array the list stays empty for now; the download's reply reaches
				// refreshHandler, which calls this method again with the array in place.
				loadData();
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		myListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Asks for page 1 with a page size of 10000 so the whole device list comes back in one reply,
	 * identified by the user id from AppData.
	 */
	private void loadData(){		 
		WebService ws = new WebService(DeviceList.this,1,
				(String) getResources().getText(R.string.loading),"GetDeviceList");
		 HashMap<String, Object> property = new HashMap<String, Object>();
		 property.put("ID", AppData.GetInstance(DeviceList.this).getUserId());
		 property.put("PageNo", 1);
		 property.put("PageCount", 10000);
		 property.put("TypeID", 0);
		 property.put("IsAll", true);
		 property.put("Language", getResources().getConfiguration().locale.getLanguage());
		 ws.addWebServiceListener(this);
		 // Started with SyncGetReturnByThread; the reply is handed on through refreshHandler
		 // instead of rebuilding the list here.
		 ws.SyncGetReturnByThread(property);			
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;		
		// A failed request (null) has already been reported by WebService.
		if (result == null) {
			return;
		}
		try {
			jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// State 0 stores both the parsed array and the raw reply in Application, then the
			// handler refilters the current tab; any other state only shows an error toast and
			// leaves the list unchanged.
			if (state == 0) {				
				Application app=(Application)getApplication();
				app.SetDeviceListArray(jsonObject.getJSONArray("arr"),result);
				refreshHandler.sendEmptyMessage(0);			
			}else{
				CToast.makeText(this,R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Created while the activity is being built, so it is bound to that thread's looper and
	 * handleMessage runs there; it rebuilds the current tab from the array just stored.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				setViewType(viewType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	protected void onResume() {
		super.onResume();
		// Redraws the rows when the screen comes back into view, without refiltering or
		// refetching.
		myListAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){
	    	case ADDDEVICE:
	    		// Only RESULT_OK from the add screen refetches; the new array replaces the cached
	    		// one when the reply arrives.
	    		if (resultCode==Activity.RESULT_OK){
	    			loadData();
	    		}
	    		break;
	    }
	}
	
	private class MyListAdapter extends BaseAdapter {	
		private Context mContext; 
	    public MyListAdapter(Context context) {  
	        mContext = context;  
	    }
	    @Override
		public int getCount() {  
	        return list.size();  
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
	    	// Reuses a recycled row when given one; name, status text and both colours are set
	    	// again below so it shows the new row.
	    	RelativeLayout _rl=null;
	        if(convertView==null){  
	            _rl = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.devicelist_item, parent,false); 	             
	        }else{  
	        	_rl = (RelativeLayout)convertView;  
	        }  	        
	        try {
	        	TextView textView_name=(TextView)_rl.findViewById(R.id.devicelist_item_textView_name);	        	
				textView_name.setText(list.get(position).getString("name"));				
				TextView textView_status=(TextView)_rl.findViewById(R.id.devicelist_item_textView_status);
				String sStatus="";			
				int iStatus;
				// For "code-text" the code picks the label and the second dash-separated piece is
				// appended, so "1-x" shows the movement label followed by " x"; a plain number
				// gets an empty suffix.
				if( list.get(position).getString("status").indexOf("-")>=0){
					String [] sl=list.get(position).getString("status").split("-");
					iStatus=Integer.parseInt(sl[0]);
					if (sl.length>1)
						sStatus=sl[1];
				}else{
					iStatus=list.get(position).getInt("status");
				}				
				// Codes 0 to 4 each prepend a label; any other code leaves just the suffix, which
				// may be empty.
				switch(iStatus){
					case 0:
						sStatus=getResources().getString(R.string.notenabled)+" "+sStatus;
						break;
					case 1:
						sStatus=getResources().getString(R.string.movement)+" "+sStatus;
						break;
					case 2:
						sStatus=getResources().getString(R.string.stationary)+" "+sStatus;						
						break;
					case 3:
						sStatus=getResources().getString(R.string.offline)+" "+sStatus;
						break;
					case 4:
						sStatus=getResources().getString(R.string.arrears)+" "+sStatus;
						break;
				}				
				textView_status.setText(sStatus);
				// Same online rule as the tab filter: green for codes 1 and 2, grey for the rest.
				if ((iStatus==1)|| (iStatus==2)){
					textView_name.setTextColor(Color.GREEN);
					textView_status.setTextColor(Color.GREEN);
				}else{
					textView_name.setTextColor(Color.GRAY);
					textView_status.setTextColor(Color.GRAY);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			} 	        
	        return _rl;
	    }    
	} 
}
