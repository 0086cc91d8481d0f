/*
 * Stand-in for the Baidu map SDK's Symbol (not served by any registry here): a line's colour and
 * width.
 */
package com.baidu.mapapi.map;

public class Symbol {

	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;
	}

	Color lineColor = new Color();
	int lineWidth = 1;

	public void setLineSymbol(Color color, int width) {
		lineColor = color;
		lineWidth = width;
	}
}
