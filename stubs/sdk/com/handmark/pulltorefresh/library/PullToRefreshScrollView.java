/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshScrollView of the
 * Android-PullToRefresh library (served on Maven Central only as an apklib). Written from the
 * app's calls: it wraps a ScrollView (getRefreshableView()); the content given in the layout XML
 * goes inside that ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView = new ScrollView(context, attrs);
		scrollView.setId(View.NO_ID);
		return scrollView;
	}
}
