/*
 * Stand-in for the Baidu map SDK's MKMapStatus (not served by any registry here): the argument of a
 * map status change; the app reads none of it, so it carries nothing.
 */
package com.baidu.mapapi.map;

public class MKMapStatus {
}
