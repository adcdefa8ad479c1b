/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of the Android-PullToRefresh
 * library (served on Maven Central only as an apklib). Written from the app's calls.
 *
 * Wraps a ListView (getRefreshableView()). Like the real list, the inner ListView holds one
 * non-selectable header row at position 0, so the app's item-click handlers subtract 1 (and 2 when
 * the app adds its own header). The last-item-visible listener fires once each time the list is
 * scrolled to its last row (for paging), not while a refresh runs; it fires again only after the
 * last row has left the screen (e.g. when the next page was appended).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;
	private boolean mLastItemReported;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		listView.setId(android.R.id.list);
		// The header row at position 0 (empty; the refresh header itself sits above the list).
		listView.addHeaderView(new FrameLayout(context), null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible) {
					reportLastItemVisible();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				if (!mLastItemVisible) {
					mLastItemReported = false;
				} else if (view.canScrollVertically(-1)) {
					// Scrolled down to its end (not a list that fits on the screen).
					reportLastItemVisible();
				}
			}
		});
		return listView;
	}

	private void reportLastItemVisible() {
		if (mOnLastItemVisibleListener != null && !mLastItemReported && !isRefreshing()) {
			mLastItemReported = true;
			mOnLastItemVisibleListener.onLastItemVisible();
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}
}
