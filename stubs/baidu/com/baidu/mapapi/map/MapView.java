/*
 * Stand-in for the Baidu map SDK's MapView (not served by any registry here): a ViewGroup that keeps
 * the map's centre, zoom, satellite mode and overlays in Web Mercator terms, places its child views
 * at their GeoPoints, draws the overlays, and pans when dragged.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** Places a child so that its align point (a Gravity) sits at point, moved by x and y pixels. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public int x;
		public int y;
		public int align;
		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			super(width, height);
			this.point = point;
			this.align = align;
		}
	}

	private static final int MIN_ZOOM = 3, MAX_ZOOM = 19;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MKMapStatusChangeListener statusListener;
	private GeoPoint center = new GeoPoint(0, 0);
	private float zoom = 12;
	private boolean satellite;
	private float lastX, lastY;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	// No zoom buttons or scale bar are drawn here.
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * This is empty here. The Baidu SDK's map view pauses its map rendering in onPause and resumes
	 * it in onResume.
	 */
	public void showScaleControl(boolean show) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public float getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public int getMinZoomLevel() {
		return MIN_ZOOM;
	}

	/** The largest zoom at which both points fit in the view (the screen before the first layout). */
	public int getZoomToBound(GeoPoint a, GeoPoint b) {
		double dx = Math.abs(worldX(a) - worldX(b)) * 256, dy = Math.abs(worldY(a) - worldY(b)) * 256;
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		double fit = Math.min(w / dx, h / dy);
		return (int) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.floor(Math.log(fit) / Math.log(2))));
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
		removeAllViews();
		statusListener = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putIntArray("mapview", new int[] { center.getLatitudeE6(), center.getLongitudeE6() });
		outState.putFloat("mapview.zoom", zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		int[] c = state.getIntArray("mapview");
		if (c != null) {
			moveTo(new GeoPoint(c[0], c[1]), state.getFloat("mapview.zoom", zoom));
		}
	}

	/** Sets centre and zoom (clamped) and tells the status listener when either changed. */
	void moveTo(GeoPoint c, float z) {
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		if (c.getLatitudeE6() == center.getLatitudeE6() && c.getLongitudeE6() == center.getLongitudeE6() && z == zoom) {
			return;
		}
		center = c;
		zoom = z;
		refresh();
		if (statusListener != null) {
			statusListener.onMapStatusChange(new MKMapStatus());
		}
	}

	// Web Mercator world coordinates at zoom 0, each 0..1.
	static double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	static double worldY(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private double scale() {
		return 256 * Math.pow(2, zoom);
	}

	/** The view pixel of a point. */
	Point toPixels(GeoPoint p) {
		return new Point((int) Math.round(getWidth() / 2.0 + (worldX(p) - worldX(center)) * scale()),
				(int) Math.round(getHeight() / 2.0 + (worldY(p) - worldY(center)) * scale()));
	}

	private GeoPoint fromPixels(float x, float y) {
		double wx = worldX(center) + (x - getWidth() / 2.0) / scale();
		double wy = worldY(center) + (y - getHeight() / 2.0) / scale();
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx * 360 - 180) * 1E6));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Dragging pans the map: the point under the finger stays under it.
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Only a one-finger drag is handled here. There is no pinch or double-tap zoom, both
			// of which the Baidu SDK's map view has.
			moveTo(fromPixels(getWidth() / 2f + lastX - e.getX(), getHeight() / 2f + lastY - e.getY()), zoom);
		}
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		measureChildren(widthSpec, heightSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			LayoutParams lp = (LayoutParams) v.getLayoutParams();
			Point p = lp.point != null ? toPixels(lp.point) : new Point(0, 0);
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			int left = p.x + lp.x - ((lp.align & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? w / 2 : 0);
			int top = p.y + lp.y - ((lp.align & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? h : 0);
			v.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Only a flat colour is painted here, a darker one in satellite mode. The Baidu SDK draws
		// map tiles or satellite imagery.
		canvas.drawColor(satellite ? 0xff35553a : 0xfff2efe9);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this);
		}
		super.dispatchDraw(canvas);
	}
}
