/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh
 * library. Maven Central serves that library only as an apklib, and the app calls
 * forceRefreshing(), which the served version lacks. Written from the app's calls.
 *
 * A vertical LinearLayout holding a refresh header (shown while refreshing) above the refreshable
 * view (a ListView or ScrollView made by the subclass). A refresh starts by forceRefreshing() or by
 * the user pulling down at the top (or up at the bottom when the mode is BOTH) by more than 64 dp.
 * As the library calls the refresh listener when the header has scrolled in, not at once, the
 * listener is called a main-loop turn after the view is attached: a list in a pager's fragment
 * (attached before the fragment's onResume binds the app's HTTP service) finds the service bound.
 * onRefreshComplete() ends the refresh and hides the header.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls are allowed: PULL_FROM_START only pull-down, BOTH also pull-up at the end. */
	public static enum Mode {
		PULL_FROM_START, BOTH
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(final PullToRefreshBase<V> refreshView);
	}

	public static interface OnRefreshListener2<V extends View> {
		public void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

		public void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
	}

	public static interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private LoadingLayout mHeader;
	private T mRefreshableView;
	private Mode mMode;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private boolean mRefreshing;
	private boolean mRefreshPending;
	private boolean mRefreshFromStart;
	private float mDownY;
	private int mPullDirection; // 1: pulling down at the start, -1: pulling up at the end

	private final Runnable mCallRefreshListener = new Runnable() {
		@Override
		public void run() {
			mRefreshPending = false;
			mRefreshing = mOnRefreshListener2 != null || mOnRefreshListener != null;
			mHeader.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
			if (mOnRefreshListener2 != null) {
				if (mRefreshFromStart) {
					mOnRefreshListener2.onPullDownToRefresh(PullToRefreshBase.this);
				} else {
					mOnRefreshListener2.onPullUpToRefresh(PullToRefreshBase.this);
				}
			} else if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(PullToRefreshBase.this);
			}
		}
	};

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mMode = Mode.PULL_FROM_START;
		mHeader = new LoadingLayout(context);
		mHeader.setVisibility(View.GONE);
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The XML attributes (divider, fillViewport ...) go to the inner view too; its id and
		// visibility stay its own.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setVisibility(View.VISIBLE);
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	/** Makes the inner view. Called from the constructor, before subclass fields are set. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Children given in XML (for the scroll view, its content) go inside the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup && child != mHeader && child != mRefreshableView) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final ILoadingLayout getLoadingLayoutProxy() {
		return mHeader;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	/** Starts a refresh from the top: shows the header and calls onRefresh / onPullDownToRefresh. */
	public void forceRefreshing() {
		startRefresh(true);
	}

	/** Ends the refresh the listener was called for and hides the header. */
	public final void onRefreshComplete() {
		mRefreshing = false;
		if (!mRefreshPending) {
			mHeader.setVisibility(View.GONE);
		}
	}

	/** True from the start of a refresh (the header shown) until onRefreshComplete(). */
	public final boolean isRefreshing() {
		return mRefreshing || mRefreshPending;
	}

	private void startRefresh(boolean fromStart) {
		// A refresh already waiting for its listener call is not asked for twice.
		if (mRefreshPending) {
			return;
		}
		mRefreshPending = true;
		mRefreshFromStart = fromStart;
		mHeader.setVisibility(View.VISIBLE);
		// One more turn after attaching, as the library's header scroll takes: a service bound in
		// the same turn (a tab's onResume) is connected by then.
		post(new Runnable() {
			@Override
			public void run() {
				post(mCallRefreshListener);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return mPullDirection != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackPull(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPullDirection != 0) {
			float distance = (ev.getY() - mDownY) * mPullDirection;
			if (distance > 64 * getResources().getDisplayMetrics().density && !isRefreshing()) {
				startRefresh(mPullDirection > 0);
			}
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mPullDirection = 0;
		}
		return true;
	}

	private void trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mPullDirection = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPullDirection == 0 && !isRefreshing()) {
					float dy = ev.getY() - mDownY;
					int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
					if (dy > slop && !mRefreshableView.canScrollVertically(-1)) {
						mPullDirection = 1;
					} else if (dy < -slop && mMode == Mode.BOTH && !mRefreshableView.canScrollVertically(1)) {
						mPullDirection = -1;
					}
				}
				break;
			default:
				break;
		}
	}

	/** The refresh header: a "loading" line and the last-updated label. */
	private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
		private final TextView mLastUpdated;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			TextView label = new TextView(context);
			label.setText("正在载入...");
			addView(label);
			mLastUpdated = new TextView(context);
			mLastUpdated.setTextSize(12);
			mLastUpdated.setVisibility(View.GONE);
			addView(mLastUpdated);
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mLastUpdated.setText(label);
			mLastUpdated.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}
}
