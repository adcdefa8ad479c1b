package com.lanlaren.wisecity;

import android.view.ViewTreeObserver;

/**
 * Before the cell strip of ATestActivity is first drawn, aligns its scroll to a cell boundary,
 * then removes itself from the observer it was registered on.
 */
public class CellPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	private final ATestActivity activity;
	private final ViewTreeObserver observer;

	public CellPreDrawListener(ATestActivity activity, ViewTreeObserver observer) {
		this.activity = activity;
		this.observer = observer;
	}

	@Override
	public boolean onPreDraw() {
		if (observer.isAlive()) {
			observer.removeOnPreDrawListener(this);
		}
		if (activity.cellWidth > 0) {
			int scrollX = activity.horizontalScrollView.getScrollX();
			activity.horizontalScrollView.scrollTo(scrollX - scrollX % activity.cellWidth, 0);
		}
		return true;
	}
}
