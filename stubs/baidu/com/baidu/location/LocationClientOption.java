/*
 * Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry here):
 * whether GPS is read, the coordinate type asked for (fixes are passed on unconverted) and the
 * reporting period in ms.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
