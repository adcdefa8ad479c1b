/*
 * Shows five rows at a time: the adapter's items from currentItem − 2 to currentItem + 2, with
 * blank rows where the index runs past either end, and the middle row highlighted. Every change
 * goes through setCurrentItem, which clamps the index and rebuilds all rows. A tap on a row
 * selects it, and a vertical drag steps the current item.
 */
package com.lanlaren.wisecity.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.lanlaren.wisecity.wheel.widget.adapters.WheelViewAdapter;

/**
 * A picker wheel: shows the current item between its neighbours; a tap on a neighbour or a
 * vertical drag moves the current item.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;
	private static final int DRAG_STEP_PX = 40;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private float downY;

	public WheelView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		// Reapplies the current index so that it is clamped to the new adapter's range and the
		// rows are rebuilt from it.
		setCurrentItem(currentItem);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			currentItem = 0;
			return;
		}
		// With 12 items, 15 becomes 11 and −3 becomes 0; with no adapter or no items, the rows
		// already shown are left alone.
		currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		int half = VISIBLE_ITEMS / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			View item = viewAdapter.getItem(i, null, this);
			if (item == null) {
				item = new View(getContext());
				// The placeholder keeps the current item in the middle row near either end of the
				// list.
				item.setMinimumHeight(DRAG_STEP_PX);
			}
			item.setBackgroundColor(i == currentItem ? Color.parseColor("#DDEEFF") : Color.TRANSPARENT);
			final int index = i;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		}
		// Taking over only after more than 40 px keeps shorter movements as taps on the rows.
		return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > DRAG_STEP_PX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A drag up of 85 px gives 2 steps, moving two items forward; downY then resets to the
			// finger, so the leftover 5 px is dropped.
			int steps = (int) ((downY - event.getY()) / DRAG_STEP_PX);
			if (steps != 0) {
				setCurrentItem(currentItem + steps);
				downY = event.getY();
			}
		}
		return true;
	}
}
