/*
 * Converts a heading into the string resource id that names one of eight compass sectors.
 */
package com.fw.gps.util;

import com.fw.gps.sst.R;

/**
 * Maps a heading in degrees to the name of its compass sector.
 */
public class CaseData {

	// Clockwise from north, one entry per 45-degree sector.
	private static final int[] COURSES = { R.string.course_N, R.string.course_EN, R.string.course_E,
			R.string.course_ES, R.string.course_S, R.string.course_WS, R.string.course_W, R.string.course_WN };

	/**
	 * Each sector is centred on its direction, so 0 to 22 is north and 23 to 67 north-east.
	 */
	public static int returnCourse(int course) {
		// Brings any int into 0..359: -10 becomes 350, which gives (700 + 45) / 90 = 8 and wraps
		// to north.
		int c = ((course % 360) + 360) % 360;
		return COURSES[((c * 2 + 45) / 90) % 8];
	}
}
