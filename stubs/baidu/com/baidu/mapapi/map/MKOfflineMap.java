/*
 * Stand-in for the Baidu map SDK's MKOfflineMap (not served by any registry here): a small list of
 * cities, and per-city download records kept for the app's life. A started download gains STEP
 * percent every STEP_MS on the main looper and each step is reported to the listener as type 0 with
 * the city id. scan() imports the files named "<cityID>.dat" in the external storage's "offlinemap"
 * folder as finished maps. destroy() pauses the running downloads.
 */
package com.baidu.mapapi.map;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

public class MKOfflineMap {

	static final int DOWNLOADING = 1, PAUSED = 3, DONE = 4;
	private static final int STEP = 10, STEP_MS = 1000;
	private static final String[] CITY_NAMES = { "北京市", "上海市", "广州市", "深圳市", "杭州市" };
	private static final int[] CITY_SIZES = { 31457280, 28311552, 22020096, 19922944, 16777216 };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private static final ArrayList<MKOLUpdateElement> records = new ArrayList<MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	private final Runnable step = new Runnable() {
		public void run() {
			boolean more = false;
			for (MKOLUpdateElement e : new ArrayList<MKOLUpdateElement>(records)) {
				if (e.status == DOWNLOADING) {
					e.ratio = Math.min(100, e.ratio + STEP);
					e.status = e.ratio == 100 ? DONE : DOWNLOADING;
					more |= e.status == DOWNLOADING;
					report(0, e.cityID);
				}
			}
			if (more) {
				handler.postDelayed(this, STEP_MS);
			}
		}
	};

	public boolean init(MapController controller, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < CITY_NAMES.length; i++) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			// City ids here are just list positions counted from 1. They are not the city codes
			// that the Baidu SDK uses.
			r.cityID = i + 1;
			r.cityName = CITY_NAMES[i];
			r.size = CITY_SIZES[i];
			list.add(r);
		}
		return list;
	}

	public boolean start(int cityID) {
		if (cityID < 1 || cityID > CITY_NAMES.length) {
			return false;
		}
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null) {
			e = record(cityID, 0);
		}
		if (e.ratio == 100) {
			return false;
		}
		e.status = DOWNLOADING;
		handler.removeCallbacks(step);
		handler.postDelayed(step, STEP_MS);
		report(0, cityID);
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = getUpdateInfo(cityID);
		if (e == null || e.status != DOWNLOADING) {
			return false;
		}
		e.status = PAUSED;
		return true;
	}

	public boolean remove(int cityID) {
		return records.remove(getUpdateInfo(cityID));
	}

	public int scan() {
		int count = 0;
		File dir = new File(Environment.getExternalStorageDirectory(), "offlinemap");
		for (int id = 1; id <= CITY_NAMES.length; id++) {
			MKOLUpdateElement e = getUpdateInfo(id);
			if (new File(dir, id + ".dat").isFile() && (e == null || e.status != DONE)) {
				records.remove(e);
				record(id, 100).status = DONE;
				count++;
			}
		}
		if (count > 0) {
			report(6, count);
		}
		return count;
	}

	public MKOLUpdateElement getUpdateInfo(int cityID) {
		for (MKOLUpdateElement e : records) {
			if (e.cityID == cityID) {
				return e;
			}
		}
		return null;
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>(records);
	}

	public void destroy() {
		handler.removeCallbacks(step);
		for (MKOLUpdateElement e : records) {
			e.status = e.status == DOWNLOADING ? PAUSED : e.status;
		}
		listener = null;
	}

	private MKOLUpdateElement record(int cityID, int ratio) {
		MKOLUpdateElement e = new MKOLUpdateElement();
		e.cityID = cityID;
		e.cityName = CITY_NAMES[cityID - 1];
		e.ratio = ratio;
		records.add(e);
		return e;
	}

	private void report(int type, int state) {
		if (listener != null) {
			listener.onGetOfflineMapState(type, state);
		}
	}
}
