/*
 * Stand-in for the Baidu map SDK's LocationData (not served by any registry here): the position the
 * MyLocationOverlay shows, in degrees, with its accuracy in metres and direction in degrees.
 */
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;
}
