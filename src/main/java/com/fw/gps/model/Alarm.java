/*
 * Public mutable fields only, with no behaviour; whoever parses the reply fills them directly.
 */
package com.fw.gps.model;

/**
 * One alarm message of a GetWarnList reply.
 */
public class Alarm {

	public int id;
	public String time;
	public String reTime;
	public String deviceName;
	public String alarmType;

}
