/*
 * Stand-in for the Baidu map SDK's MKOLSearchRecord (not served by any registry here): a city whose
 * offline map can be downloaded, with its package size in bytes.
 */
package com.baidu.mapapi.map;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
