/*
 * Stores the app's settings in the private preferences file "AppData" through one shared instance.
 * Each getter reads one key with its own default, and each setter goes through put, which writes
 * one key and commits it before returning, so a value set on one screen can be read right away on
 * another. GetInstance must be given a Context before any value is used, and only its application
 * context is kept.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. Every value is read and written through the
 * instance returned by GetInstance.
 */
public class AppData {

	/**
	 * Replaced whenever GetInstance is given a different application context.
	 */
	private static AppData mInstance;
	private Context appContext;
	private SharedPreferences sp;

	private AppData(Context context) {
		appContext = context.getApplicationContext();
		sp = appContext.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that two threads asking at once get the same instance. The contexts are
	 * compared by reference.
	 */
	public static synchronized AppData GetInstance(Context context) {
		// A new application (a restarted process) gets its own instance.
		if (mInstance == null || mInstance.appContext != context.getApplicationContext()) {
			mInstance = new AppData(context);
		}
		return mInstance;
	}

	/**
	 * Only Boolean, Integer and String values are expected. A null value fails both instanceof
	 * tests and takes the String branch, and any other type reaches the String cast. commit writes
	 * before it returns.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	// Alarm alerts are on unless a setting turns them off; nothing in the app does yet.
	public boolean getAlarmAlert() {
		return sp.getBoolean("AlarmAlert", true);
	}

	public boolean getAlertVibration() {
		return sp.getBoolean("AlertVibration", true);
	}

	public boolean getAlertSound() {
		return sp.getBoolean("AlertSound", true);
	}

	// The alarm types Home asks GetDeviceStatus for; empty means no filter.
	public String getAlarmSet() {
		return sp.getString("AlarmSet", "");
	}

	public void setCommand(String command) {
		put("Command", command);
	}

	public void setPhoneNumber(String phoneNumber) {
		put("PhoneNumber", phoneNumber);
	}

	public void setUserNewVoiceId(String userNewVoiceId) {
		put("UserNewVoiceId", userNewVoiceId);
	}

	// The whole GetDeviceList reply; "" until the first login, which GetDeviceListArray reads as no list.
	public String getDeviceListArray() {
		return sp.getString("DeviceListArray", "");
	}

	public void setDeviceListArray(String deviceListArray) {
		put("DeviceListArray", deviceListArray);
	}

	public boolean getLoginRemember() {
		return sp.getBoolean("LoginRemember", false);
	}

	public void setLoginRemember(boolean loginRemember) {
		put("LoginRemember", loginRemember);
	}

	/**
	 * 0 until a login type has been stored.
	 */
	public int getLoginType() {
		return sp.getInt("LoginType", 0);
	}

	public void setLoginType(int loginType) {
		put("LoginType", loginType);
	}

	public boolean getMainShow() {
		return sp.getBoolean("MainShow", false);
	}

	public void setMainShow(boolean mainShow) {
		put("MainShow", mainShow);
	}

	/**
	 * 0 until setMapType stores another value.
	 */
	public int getMapType() {
		return sp.getInt("MapType", 0);
	}

	public void setMapType(int mapType) {
		put("MapType", mapType);
	}

	/**
	 * Stored as an int, and 0 until a device has been selected.
	 */
	public int getSelectedDevice() {
		return sp.getInt("SelectedDevice", 0);
	}

	public void setSelectedDevice(int selectedDevice) {
		put("SelectedDevice", selectedDevice);
	}

	public int getSelectedDeviceModel() {
		return sp.getInt("SelectedDeviceModel", 0);
	}

	public void setSelectedDeviceModel(int selectedDeviceModel) {
		put("SelectedDeviceModel", selectedDeviceModel);
	}

	public String getSelectedDeviceName() {
		// Unlike the other string settings this defaults to null, not "", so callers get null
		// until a name is set.
		return sp.getString("SelectedDeviceName", null);
	}

	public void setSelectedDeviceName(String selectedDeviceName) {
		put("SelectedDeviceName", selectedDeviceName);
	}

	public String getSelectedDevicePhone() {
		return sp.getString("SelectedDevicePhone", "");
	}

	public void setSelectedDevicePhone(String selectedDevicePhone) {
		put("SelectedDevicePhone", selectedDevicePhone);
	}

	public String getTimeZone() {
		return sp.getString("TimeZone", "");
	}

	public void setTimeZone(String timeZone) {
		put("TimeZone", timeZone);
	}

	public int getUserId() {
		// 0 until setUserId has been called.
		return sp.getInt("UserId", 0);
	}

	public void setUserId(int userId) {
		put("UserId", userId);
	}

	public String getUserName() {
		return sp.getString("UserName", "");
	}

	public void setUserName(String userName) {
		put("UserName", userName);
	}

	public String getUserPass() {
		return sp.getString("UserPass", "");
	}

	public void setUserPass(String userPass) {
		put("UserPass", userPass);
	}

	public boolean getVoiceShow() {
		return sp.getBoolean("VoiceShow", false);
	}

	public void setVoiceShow(boolean voiceShow) {
		put("VoiceShow", voiceShow);
	}
}
