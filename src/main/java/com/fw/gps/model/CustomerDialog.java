/*
 * Wraps AlertDialog without adding behaviour: both constructors pass their arguments to the
 * superclass and onCreate only defers to it.
 */
package com.fw.gps.model;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class CustomerDialog extends AlertDialog{

	public CustomerDialog(Context context, int theme) {
		super(context, theme);
	}

	public CustomerDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

}
