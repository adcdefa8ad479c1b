package com.lanlaren.wisecity.wheel.widget;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a label for item to be used as wheel item
	 * @param index the item index
	 * @return the label of item
	 */
	public String getItem(int index);
	
	/**
	 * Gets maximum item length. It is used to determine the wheel width.
	 * @return the maximum item length
	 */
	public int getMaximumLength();
}
