/*
 * Stand-in for the Baidu map SDK's GraphicsOverlay (not served by any registry here): keeps
 * graphics and draws each as a polyline in its symbol's colour and width.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {

	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
	}

	public void setData(Graphic graphic) {
		graphics.add(graphic);
	}

	public void removeAll() {
		graphics.clear();
	}

	public List<Graphic> getGraphics() {
		return new ArrayList<Graphic>(graphics);
	}

	@Override
	void draw(Canvas canvas, MapView mapView) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Graphic g : graphics) {
			Symbol.Color c = g.symbol.lineColor;
			paint.setColor(android.graphics.Color.argb(c.alpha, c.red, c.green, c.blue));
			paint.setStrokeWidth(g.symbol.lineWidth);
			for (int i = 1; i < g.geometry.points.length; i++) {
				Point a = mapView.toPixels(g.geometry.points[i - 1]), b = mapView.toPixels(g.geometry.points[i]);
				canvas.drawLine(a.x, a.y, b.x, b.y, paint);
			}
		}
	}
}
