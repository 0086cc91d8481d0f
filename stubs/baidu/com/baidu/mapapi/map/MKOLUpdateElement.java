/*
 * Stand-in for the Baidu map SDK's MKOLUpdateElement (not served by any registry here): one city's
 * local offline map. status: 1 downloading, 3 paused, 4 done; ratio is the percent downloaded.
 */
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
	public boolean update;
}
