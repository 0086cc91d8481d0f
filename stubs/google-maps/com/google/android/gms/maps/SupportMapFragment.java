/*
 * Stand-in for the Google Maps Android API's SupportMapFragment (not served by any registry here):
 * a support-v4 Fragment, declared in a layout, whose view is the map's surface (dragging it pans
 * when scroll gestures are on) with the SDK's built-in zoom controls at its bottom right. getMap()
 * makes the GoogleMap on first use once the fragment is attached, so it works right after
 * setContentView.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private float lastX, lastY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(GoogleMap.NORMAL_COLOUR);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_MOVE && getMap().getUiSettings().isScrollGesturesEnabled()) {
					getMap().scrollBy(lastX - e.getX(), lastY - e.getY());
				}
				lastX = e.getX();
				lastY = e.getY();
				return true;
			}
		});
		LinearLayout zoom = new LinearLayout(getActivity());
		zoom.setOrientation(LinearLayout.VERTICAL);
		// These buttons are always added; in the SDK, UiSettings.setZoomControlsEnabled(false)
		// hides them.
		zoom.addView(zoomButton("+", "Zoom in", 1));
		zoom.addView(zoomButton("-", "Zoom out", -1));
		view.addView(zoom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
		return view;
	}

	private Button zoomButton(String text, String description, final int step) {
		Button button = new Button(getActivity());
		button.setText(text);
		button.setContentDescription(description);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getMap().moveCamera(step > 0 ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomOut());
			}
		});
		return button;
	}

	/**
	 * getMap builds the map once the activity is attached, even before onCreateView; the SDK's
	 * getMap gives null until the fragment's view exists.
	 */
	public GoogleMap getMap() {
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity(), this);
		}
		return map;
	}
}
