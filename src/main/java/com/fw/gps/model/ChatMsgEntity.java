/*
 * A plain bean with getters and setters and no checks. Every field stays null, 0 or false until it
 * is set. An entity whose type is never set therefore reads as type 0, the recording case. Whether
 * the path holds a file or the text depends entirely on the type the caller set.
 */
package com.fw.gps.model;

/**
 * One chat message. Type 0 is a recording at path; type 1 is a text message, whose text the path
 * carries.
 */
public class ChatMsgEntity {

	private String id;
	private String path;
	private String date;
	private int type;
	private String time;
	/**
	 * True for a message sent from this device; false, the default, for one received.
	 */
	private boolean fromMe;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The length shown beside a recording, such as 5".
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isFromMe() {
		return fromMe;
	}

	public void setFromMe(boolean fromMe) {
		this.fromMe = fromMe;
	}

}
