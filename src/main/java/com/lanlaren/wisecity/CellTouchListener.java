package com.lanlaren.wisecity;

import android.view.MotionEvent;
import android.view.View;

/**
 * On the cell strip of ATestActivity: when a drag ends, snaps the strip to the nearest cell and
 * highlights the cell at the left edge.
 */
public class CellTouchListener implements View.OnTouchListener {

	private final ATestActivity activity;
	private int highlighted;

	public CellTouchListener(ATestActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && activity.cellWidth > 0) {
			int cell = (activity.horizontalScrollView.getScrollX() + activity.cellWidth / 2) / activity.cellWidth;
			activity.horizontalScrollView.smoothScrollTo(cell * activity.cellWidth, 0);
			if (highlighted > 0) {
				activity.setCellHighlight(highlighted, false);
			}
			highlighted = cell + 1;
			activity.setCellHighlight(highlighted, true);
			return true;
		}
		return false;
	}
}
