/*
 * Popup dialog anchored to the bottom of the screen and built from the alert_dialog layout.
 * Callers fill it with a title, messages or custom views and up to two buttons, then call show.
 * Each setter makes its part visible and writes into views found once in the constructor, so
 * setters can be called in any order. Touches are consumed by the content view, and a release
 * above the pop_layout panel dismisses the popup.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fw.gps.sst.R;

public class CPopupWindow extends PopupWindow{
	private Activity activity;
	private LinearLayout main_layout;
	private Button pop_confirm, pop_cancel;
	/**
	 * Inflated root of alert_dialog; every child lookup goes through it.
	 */
	private View mMenuView;
	public CPopupWindow(Activity activity){
		super(activity);
		this.activity = activity;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		this.setContentView(mMenuView);
		// Full width with height fitted to the content; the focusable window takes key and touch
		// input away from the activity beneath.
		this.setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
		this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// ARGB 0xb0000000 is black at alpha 176 of 255, which dims what lies behind the panel.
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				 // Compares the touch y with the top edge of pop_layout. Example: with the top at
				 // 400, a release at y 120 dismisses the popup, while a release at y 500 keeps it
				 // open. Returning true consumes every touch, including down and move events.
				 int height = mMenuView.findViewById(R.id.pop_layout).getTop(); 
					int y = (int) event.getY();
					Log.i("height",String.valueOf(height));
					Log.i("y",String.valueOf(y));
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;  
			}
		});
		main_layout = (LinearLayout)mMenuView.findViewById(R.id.pop_layout);
		pop_confirm = (Button)mMenuView.findViewById(R.id.pop_confirm);
		pop_cancel = (Button)mMenuView.findViewById(R.id.pop_cancel);
	}
	/**
	 * Appends below whatever pop_layout already holds, so repeated calls stack views in call
	 * order.
	 */
	public void addView(View view){
		main_layout.addView(view);
	}
	public void setTitle(int titleID){
		mMenuView.findViewById(R.id.pop_title).setVisibility(View.VISIBLE);
		((TextView)mMenuView.findViewById(R.id.pop_textView_title)).setText(titleID);
	}
	/**
	 * Each call adds a new grey 18sp TextView rather than replacing earlier text.
	 */
	public void setMessage(int resId){
		TextView message_Text = new TextView(activity);
		message_Text.setText(resId);
		message_Text.setTextColor(Color.rgb(0x68, 0x68, 0x68));
		message_Text.setTextSize(18f);
		addView(message_Text);
	}
	public void setMessage(String msg){
		TextView message_Text = new TextView(activity);
		message_Text.setText(msg);
		message_Text.setTextColor(Color.rgb(0x68, 0x68, 0x68));
		message_Text.setTextSize(18f);
		addView(message_Text);
	}
	/**
	 * Shows the cancel button together with its divider view; nothing here dismisses the popup, so
	 * the listener must do that if it is wanted.
	 */
	public void setNegativeButton(int titleID, View.OnClickListener listener){
		mMenuView.findViewById(R.id.pop_cancel_view).setVisibility(View.VISIBLE);
		pop_cancel.setVisibility(View.VISIBLE);
		pop_cancel.setOnClickListener(listener);
		pop_cancel.setText(titleID);
	}
	public void setPositiveButton(int titleID, View.OnClickListener listener){
		mMenuView.findViewById(R.id.pop_confirm_view).setVisibility(View.VISIBLE);
		pop_confirm.setVisibility(View.VISIBLE);
		pop_confirm.setOnClickListener(listener);
		pop_confirm.setText(titleID);
	}
	/**
	 * The activity's content view needs at least one child, which serves as the anchor; the popup
	 * sits at the bottom, centred horizontally.
	 */
	public void show(){
		showAtLocation(getRootView(activity), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private static View getRootView(Activity context)
	{
	    return ((ViewGroup)context.findViewById(android.R.id.content)).getChildAt(0);
	}
}
