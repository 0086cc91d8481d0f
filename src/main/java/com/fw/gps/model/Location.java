/*
 * Plain public fields with no behaviour, filled directly by the reply parser. Positions are
 * doubles here, not integers.
 */
package com.fw.gps.model;

/**
 * The last position of a device, filled from a GetTracking reply.
 */
public class Location {

	public int deviceid;
	public String name;
	public String time;
	public double lng;
	public double lat;
	/**
	 * Heading in degrees, as the server sends it.
	 */
	public String course;
	public double speed;
	public boolean isStop;
	/**
	 * 0 LBS, 1 GPS, 2 WIFI.
	 */
	public int isGPS;
	public String strStatus;
	public int intStatus;

}
