/*
 * Builds toasts that use the app's own toast layout instead of the platform's default view. Both
 * makeText overloads inflate R.layout.toast, put the text into its R.id.text view and set the
 * duration. They return the toast unshown, so callers must call show.
 */
package com.fw.gps.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.sst.R;

public class CToast extends Toast{

	public CToast(Context context) {
		super(context);
	}
	/**
	 * Takes a string resource id; the String overload below differs only in how the text is set.
	 */
	public static Toast makeText(Context context, int resId, int duration){
		CToast toast = new CToast(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.toast, null);
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(resId);
        toast.setView(v);
        toast.setDuration(duration);
        return toast;
	}
	public static Toast makeText(Context context, String text, int duration){
		CToast toast = new CToast(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.toast, null);
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(text);
        toast.setView(v);
        toast.setDuration(duration);
        return toast;
	}
}
