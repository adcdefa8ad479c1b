/*
 * Subclass of TimePicker that only passes its three-argument constructor through and adds no
 * behaviour.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class CarpoolTimePicker extends TimePicker {

	public CarpoolTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
}
