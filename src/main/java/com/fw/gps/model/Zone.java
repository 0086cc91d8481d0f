/*
 * Public-field record of one zone; coordinates and radius stay strings.
 */
package com.fw.gps.model;

public class Zone {

	public int id;
	public String name;
	public String lat;
	public String lng;
	public String radius;
	public String createTime;
	public boolean Enable;
	
}
