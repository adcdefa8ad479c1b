/*
 * Supplies wheel item text from a fixed string array: the item count is the array length, and
 * getItemText returns null for any index outside 0 to length-1. The array is stored by reference.
 */
package com.lanlaren.wisecity.wheel.widget.adapters;

import android.content.Context;

/**
 * Wheel adapter backed by a plain string array.
 */
public class ArrayStringWheelAdapter extends AbstractWheelTextAdapter {

	// items
	private String items[];
	
	public ArrayStringWheelAdapter(Context context, String[] items) {
		super(context);
		
		this.items = items;
	}
	
    @Override
	public String getItemText(int index) {
		if (index >= 0 && index < items.length) {
			return items[index];
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
