/*
 * Lets the user browse the cities offered for offline map download, start downloads, and manage
 * the packages already on the device through the Baidu MKOfflineMap API. onCreate makes sure the
 * shared BMapManager exists, then builds a MapView whose controller initialises mOffline with this
 * activity as its listener. initView fills two lists: allMapList backs AllListAdapter, while
 * localMapList and localMapDict back LocalMapAdapter. Those two local collections are rebuilt
 * together by updateView, which runs after download-progress callbacks and after remove taps. Two
 * tab buttons switch which list layout is visible.
 */
package com.fw.gps.sst.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.sst.R;
import com.fw.gps.util.Application;
import com.fw.gps.util.CPopupWindow;
import com.fw.gps.util.CToast;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener
{
	private MapView mMapView = null;
	private MKOfflineMap mOffline = null;
	private MapController mMapController = null;
	// 保存本地离线地图信息的ArrayList
	private ArrayList<MKOLUpdateElement> localMapList = null;
	// 按城市ID保存本地离线地图信息的HashMap
	private HashMap<String, MKOLUpdateElement> localMapDict = null;
	// 保存全国所有离线城市信息的ArrayList
	private ArrayList<MKOLSearchRecord> allMapList = null;
	// 所有离线城市的适配器
	private AllListAdapter myAllListAdapter;
	// 本地离线地图的适配器
	private LocalMapAdapter lAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 初始化BMapManager
		Application app = (Application) this.getApplication();
		// The manager is kept on the Application and created only once per process; it is set up
		// here, before the MapView below is constructed.
		if (app.mBMapManager == null)
		{
			app.mBMapManager = new BMapManager(this.getApplicationContext());
			app.mBMapManager.init(new Application.MyGeneralListener());
		}
		setContentView(R.layout.offlinemap);

		this.findViewById(R.id.clButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab));
		this.findViewById(R.id.localButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab));

		((Button) this.findViewById(R.id.clButton)).setTextColor(Color.WHITE);
		((Button) this.findViewById(R.id.localButton)).setTextColor(Color.WHITE);

		// The MapView is never attached to the layout; it only supplies the controller that
		// mOffline.init needs, and its onPause, onResume and destroy calls are kept in step with
		// the activity.
		mMapView = new MapView(this);
		mMapController = mMapView.getController();
		// 获取MKOfflineMap实例
		mOffline = new MKOfflineMap();
		// 初始化MKOfflineMap，第一个参数为地图控制器，第二个参数为离线地图下载状态监听者
		mOffline.init(mMapController, this);

		findViewById(R.id.button_back).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		initView();
	}

	private void initView()
	{
		/**
		 * 获取所有支持离线下载的城市及下载状态
		 */
		ListView allCityList = (ListView) findViewById(R.id.allcitylist);
		allCityList.setCacheColorHint(Color.TRANSPARENT);
		allCityList.setTextFilterEnabled(true);
		// A null result is replaced by an empty list, so getCount and the item click handler can
		// always index it.
		allMapList = mOffline.getOfflineCityList();
		if (allMapList == null)
		{
			allMapList = new ArrayList<MKOLSearchRecord>();
		}
		myAllListAdapter = new AllListAdapter(this);
		allCityList.setAdapter(myAllListAdapter);
		allCityList.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View itemView, final int position,
					long id)
			{
				final CPopupWindow dialog = new CPopupWindow(OfflineMap.this);
				dialog.setTitle(R.string.notice);
				// position is final so the confirm handler below can use it to look up the cityID
				// of the tapped row.
				dialog.setMessage("确定要下载"
						+ allMapList.get(position).cityName + "的离线地图吗");
				dialog.setPositiveButton(R.string.confirm, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
						// This only starts the download; its progress comes back later through
						// onGetOfflineMapState.
						mOffline.start(allMapList.get(position).cityID);
					}
				});
				dialog.setNegativeButton(R.string.cancel, new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});

		/**
		 * 获取已下过的离线地图信息
		 */
		localMapDict = new HashMap<String, MKOLUpdateElement>();
		// The dictionary keys are cityID turned into strings, so a cityID of 131 is stored under
		// "131".
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null)
		{
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		for (MKOLUpdateElement item : localMapList)
		{
			localMapDict.put(String.valueOf(item.cityID), item);
		}

		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		localMapListView.setCacheColorHint(Color.TRANSPARENT);
		localMapListView.setTextFilterEnabled(true);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);

		LinearLayout cl = (LinearLayout) this.findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) this.findViewById(R.id.localmap_layout);
		lm.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);

		/**
		 * 默认显示城市列表
		 */
		clickCityListButton(null);
	}

	/**
	 * Marks the city-list tab as selected with list_tab2 and the other tab with list_tab. The view
	 * argument is not read, which is why initView can pass null.
	 */
	public void clickCityListButton(View view)
	{
		LinearLayout cl = (LinearLayout) this.findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) this.findViewById(R.id.localmap_layout);
		lm.setVisibility(View.GONE);
		cl.setVisibility(View.VISIBLE);
		this.findViewById(R.id.clButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab2));
		this.findViewById(R.id.localButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab));
	}

	public void clickLocalMapListButton(View view)
	{
		LinearLayout cl = (LinearLayout) this.findViewById(R.id.citylist_layout);
		LinearLayout lm = (LinearLayout) this.findViewById(R.id.localmap_layout);
		lm.setVisibility(View.VISIBLE);
		cl.setVisibility(View.GONE);
		this.findViewById(R.id.clButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab));
		this.findViewById(R.id.localButton).setBackgroundColor(getResources()
				.getColor(R.color.list_tab2));
	}

	public void importFromSDCard(View view)
	{
		// scan returns how many packages it imported, so 0 covers both packages put in the wrong
		// place and packages already imported.
		int num = mOffline.scan();
		String msg = "";
		if (num == 0)
		{
			msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
		}
		else
		{
			msg = String.format("成功导入 %d 个离线包，可以在下载管理查看", num);
		}
		CToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Re-queries the SDK and rebuilds both local collections, then redraws only the local list;
	 * the all-cities list is not refreshed here.
	 */
	public void updateView()
	{
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null)
		{
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		// The dictionary is cleared before refilling so that cities removed through the SDK drop
		// out of it.
		localMapDict.clear();
		for (MKOLUpdateElement item : localMapList)
		{
			localMapDict.put(String.valueOf(item.cityID), item);
		}
		lAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		// Every pause runs a scan again, and its count is discarded.
		mOffline.scan();
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		mMapView.onResume();
		super.onResume();
	}

	/**
	 * Sizes below 1 MiB are shown as whole kilobytes with the fraction cut off, e.g. 524288 gives
	 * "512K" and 1048575 gives "1023K". Larger sizes get one decimal of megabytes, e.g. 3145728
	 * gives "3.0M". The decimal separator follows the default locale.
	 */
	public String formatDataSize(int size)
	{
		String ret = "";
		if (size < (1024 * 1024))
		{
			ret = String.format("%dK", size / 1024);
		}
		else
		{
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy()
	{
		// 销毁离线地图模块
		mOffline.destroy();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state)
	{
		switch (type)
		{
		case 0:
		{
			// 下载进度更新
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);
			if (update != null)
			{
				updateView();
			}
		}
			break;
		case 6:
			// 有新离线地图安装
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		default:
			break;
		}
	}

	/**
	 * 全国离线城市列表的适配器
	 */
	private class AllListAdapter extends BaseAdapter
	{

		private Context mContext;

		public AllListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			// Reads the outer allMapList, which initView has set to a non-null list before this
			// adapter is created.
			return allMapList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not the record; rows are bound by indexing allMapList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout _rl;
			if (convertView == null)
			{
				_rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(
						R.layout.offlinemap_all_item, parent, false);
			}
			else
			{
				_rl = (RelativeLayout) convertView;
			}

			((TextView) _rl.findViewById(R.id.textView_title)).setText(allMapList
					.get(position).cityName);
			((TextView) _rl.findViewById(R.id.textView_size)).setText(formatDataSize(
					allMapList.get(position).size));

			return _rl;
		}
	}

	public class LocalMapAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// updateView replaces localMapList instead of changing it in place; the adapter reads
			// the field on every call, so the new list shows after notifyDataSetChanged.
			return localMapList.size();
		}

		@Override
		public Object getItem(int index)
		{
			return localMapList.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(int index, View view, ViewGroup arg2)
		{
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			if (view == null)
			{
				// Inflated without a parent, and a recycled row is reused as is; initViewItem then
				// rebinds everything.
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			initViewItem(view, e);
			return view;
		}

		/**
		 * Rebinds every label and both click listeners each time a row is shown, because a
		 * recycled row still carries the previous city's state and listeners.
		 */
		void initViewItem(View view, final MKOLUpdateElement e)
		{
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update)
			{
				update.setText("可更新");
			}
			else
			{
				update.setText("最新");
			}
			// 状态3：已暂停
			if (e.status == 3)
			{
				start.setText("开始");
				start.setEnabled(true);
			}
			// 状态1：下载中
			else if (e.status == 1)
			{
				start.setText("暂停");
				start.setEnabled(true);
			}
			else
			{
				// Neither paused nor downloading: when an update exists the button reads "更新" and
				// is enabled. Otherwise a partial download (ratio below 100) offers "开始", and a
				// complete, current map shows a disabled "更新".
				if (e.update)
				{
					start.setText("更新");
					start.setEnabled(true);
				}
				else
				{
					if (e.ratio < 100)
					{
						start.setText("开始");
						start.setEnabled(true);
					}
					else
					{
						start.setText("更新");
						start.setEnabled(false);
					}
				}
			}

			remove.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mOffline.remove(e.cityID);
					updateView();
				}
			});

			start.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The click repeats the label decision using e as it was captured when the row
					// was bound.
					if (e.status == 3)
					{
						mOffline.start(e.cityID);
					}
					else if (e.status == 1)
					{
						mOffline.pause(e.cityID);
					}
					else
					{
						// The ratio is tested before the update flag here, so a partial download
						// that also has an update is resumed with start even though its label
						// reads "更新".
						if (e.ratio < 100)
						{
							mOffline.start(e.cityID);
						}
						else if (e.update)
						{
							// An update is applied by removing the local package and downloading
							// it again.
							mOffline.remove(e.cityID);
							mOffline.start(e.cityID);
						}
					}
					// This only redraws from the current localMapList without re-querying, so the
					// new status appears once a progress callback calls updateView.
					lAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
