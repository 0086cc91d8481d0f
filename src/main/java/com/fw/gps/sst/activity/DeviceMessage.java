/*
 * Lists alarm messages for one device in pages of 30 from GetWarnList, fetches the next page when
 * the list is scrolled to its end, and deletes a message on long press after confirmation. The
 * device comes from AppData's selected device unless the intent carries a non-zero "deviceId".
 * Both requests report to onWebServiceReceive, which tells them apart by the id given to
 * WebService: 0 for a page, 2 for a delete. The load flag blocks a further page request while one
 * is pending, and selectItem holds the row chosen for deletion until its reply arrives.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.model.Alarm;
import com.fw.gps.sst.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CToast;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements WebServiceListener {	
	private List<Alarm> list;
	private ListView listView; 
	private MyListAdapter myListAdapter;
	private int deviceId;
	/**
	 * pageIndex is the last page asked for, from 1; pageCount is the page total from the last
	 * reply, 0 until one arrives, so no scroll load happens before that; lastVisibleIndex is one
	 * past the last visible row.
	 */
	private int pageIndex=1,pageCount,lastVisibleIndex;
	private boolean load;
	/**
	 * -1 while no delete is pending.
	 */
	private int selectItem=-1;
	@Override
    protected void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devicemessage);
        load=false;
        list=new LinkedList<Alarm>();
        listView = (ListView)findViewById(R.id.listView); 
        myListAdapter = new MyListAdapter(this); 
        deviceId=AppData.GetInstance(this).getSelectedDevice();
        // An extra of 0 is treated as absent, so it never overrides the selected device.
        if (getIntent().getIntExtra("deviceId", 0)!=0){
        	 deviceId=getIntent().getIntExtra("deviceId", 0);
        }
        findViewById(R.id.button_back).setOnClickListener(new android.view.View.OnClickListener() {		
        	@Override
        	public void onClick(View v) {
        		finish();				
        	}
        });
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);		
		listView.setOnScrollListener(new OnScrollListener() {			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// With rows 20 to 29 on screen this gives 20 + 10 = 30, equal to the row count
				// when the last row is visible.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;					
			}			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:
						// The next page is fetched only when scrolling stops with the last row
						// visible, more pages remain and no request is pending; with 75 results
						// pageCount is 3, so nothing is fetched after page 3.
						if (lastVisibleIndex == myListAdapter.getCount()&&
								pageIndex<pageCount&&load==false) {
							pageIndex++;
							GetData();
						}
					break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:						
					break;
					case OnScrollListener.SCROLL_STATE_FLING:
					break;
				}				
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new android.view.View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Starts again from page 1. The list is cleared before the reply, so old and new
				// pages never mix, and the list view is told at once.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				pageIndex=1;
				GetData();
			}
		});	
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
		    @Override
		    public boolean onItemLongClick(AdapterView<?> parent, View arg1,int position, long arg3) {
		       selectItem=position;
			   // Ask for confirmation before deleting the message
		       AlertDialog.Builder db = new AlertDialog.Builder(DeviceMessage.this)
														.setTitle(R.string.notice)  
														.setMessage(R.string.sure_to_delete)
		                                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
		                                                    @Override
		                                                    public void onCancel(DialogInterface dialog) {
		                                                        dialog.dismiss();
		                                                    }
		                                                });
		        AlertDialog dialog = db.create(); 
		        dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {  
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	WebService ws = new WebService(DeviceMessage.this,2,true,"ClearExceptionMessageByID");
						 HashMap<String, Object> property = new HashMap<String, Object>();
						 // Login type 0 sends the user id, any other type sends the device id, and
						 // the type itself goes as TypeID.
						 if (AppData.GetInstance(DeviceMessage.this).getLoginType()==0){
							 property.put("ID", AppData.GetInstance(DeviceMessage.this).getUserId());
						 }else{
							 property.put("ID", deviceId); 
						 }
						 property.put("TypeID", AppData.GetInstance(DeviceMessage.this).getLoginType());
						 // The server id of the long-pressed row; the same position is removed
						 // from the list when the reply comes back.
						 property.put("ExceptionID", list.get(selectItem).id);
						 ws.addWebServiceListener(DeviceMessage.this);
						 ws.SyncGet(property);
						 dialog.dismiss();
		             }  
		         });
		         dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {  
		             public void onClick(DialogInterface dialog, int which) {
		                 dialog.dismiss();
		             }  
		         });
		        dialog.show();		       
		        // Returns false, so the long press is not reported as handled.
		        return false;  
		    }
		});	
		GetData();
	}
		
	/**
	 * Sends page pageIndex with 30 rows per page; callers set pageIndex first, 1 for a refresh or
	 * one more for scroll loading.
	 */
	private void GetData(){
		load=true;
		WebService ws = new WebService(this,0,true,"GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID",deviceId);
		property.put("PageNo", pageIndex);
		property.put("PageCount", 30);
		property.put("TypeID", 1);
		property.put("TimeZones", AppData.GetInstance(DeviceMessage.this).getTimeZone());
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);	
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Cleared on every reply, including deletes, error states and failed requests.
		load=false;
		// A failed request (null) has already been reported by WebService; no row is removed.
		if (result == null) {
			return;
		}
		if (id==0){
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				if (state == 0) {
				    	JSONArray jsonArray = jsonObject.getJSONArray("arr");
				    	// Page count rounds up: a resSize of 61 gives (61 + 29) / 30 = 3.
				    	pageCount=(jsonObject.getInt("resSize")+29)/30; 
				   		for (int i = 0, length = jsonArray.length(); i < length; i++) {
				   			JSONObject item = jsonArray.getJSONObject(i);
				   			Alarm a = new Alarm();
				   			a.id = item.getInt("id");
				   			a.time = item.getString("createDate");
				   			a.reTime = item.getString("deviceDate");
				   			a.deviceName=item.getString("name");
				   			a.alarmType=item.getString("warn");			   			
				   			// Rows are appended, so pages build up until a refresh clears the
				   			// list.
				   			list.add(a);
				   		}
				   		myListAdapter.notifyDataSetChanged();
				}else{
					// State 2002 means no results; other non-zero states show a general error.
					if (state == 2002)
						CToast.makeText(this, R.string.no_result, 3000).show();
					else
						CToast.makeText(this, R.string.getdataerror, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (id==2){
			// A delete reply removes the chosen row without reading the result text; only a null
			// result keeps it.
			list.remove(selectItem);					
			selectItem=-1;
			myListAdapter.notifyDataSetChanged();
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
	        // Returns the position, not the Alarm.
	        return position;  
	    }
	    @Override
		public long getItemId(int position) {  
	        return position;  
	    }
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {  
	    	RelativeLayout _rl=null;
	        if(convertView==null){  
	            _rl = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.message_list_item, parent,false);  
	        }else{  
	        	_rl = (RelativeLayout)convertView;  
	        }  
	        // Each row shows name, alarm type and creation time; reTime is not displayed.
	        TextView deviceName=(TextView)_rl.findViewById(R.id.list_item_textView_Name);
	        deviceName.setText(list.get(position).deviceName);
			TextView alarmType=(TextView)_rl.findViewById(R.id.list_item_textView_Status);
			alarmType.setText(list.get(position).alarmType);
			TextView time=(TextView)_rl.findViewById(R.id.list_item_textView_Time);
			time.setText(list.get(position).time);	        
	        return _rl;
	    }	    
	}    
   
}
