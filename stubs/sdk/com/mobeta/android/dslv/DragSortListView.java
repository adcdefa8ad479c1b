/*
 * Stand-in for com.mobeta.android.dslv.DragSortListView (DragSortListView, in the variant the app
 * uses, which has RemoveAlertListener; not served on Maven Central). Written from the app's calls.
 *
 * A ListView that reorders and removes rows by touch; positions passed to the listeners are
 * adapter positions (header rows not counted):
 * - Drag: a touch that starts on a row's drag handle (the view whose id the layout attribute
 *   drag_handle_id names, else the view with id "drag_handle") and moves vertically drags that
 *   row; on release DropListener.drop(from, to) is called with the row under the finger. Near the
 *   top or bottom quarter the list scrolls at DragScrollProfile.getSpeed(w, t) pixels per ms
 *   (w: 0..1, how far into the edge; t: ms since the last move), as the app sets it.
 * - Remove: a horizontal fling of a row (more than a third of the list's width) asks
 *   RemoveAlertListener.shouldRemove(which) when one is set (the app then confirms and calls
 *   removeItem), else calls RemoveListener.remove(which). removeItem(which) calls
 *   RemoveListener.remove(which).
 * The layout attributes drag_enabled / remove_enabled (when given as false) turn these off; other
 * attributes (remove_mode, float colours ...) are ignored. No floating row image is drawn.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		public void drop(int from, int to);
	}

	public interface RemoveListener {
		public void remove(int which);
	}

	/** Asked instead of removing at once when the user flings a row away. */
	public interface RemoveAlertListener {
		public void shouldRemove(int which);
	}

	public interface DragScrollProfile {
		float getSpeed(float w, long t);
	}

	private static final int IDLE = 0, MAYBE_DRAG = 1, DRAGGING = 2, FLINGING = 3;

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private RemoveAlertListener mRemoveAlertListener;
	private DragScrollProfile mDragScrollProfile;
	private int mDragHandleId;
	private boolean mDragEnabled = true;
	private boolean mRemoveEnabled = true;

	private int mState = IDLE;
	private int mTouchPosition = INVALID_POSITION;
	private float mDownX, mDownY;
	private long mLastMoveTime;

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				String name = attrs.getAttributeName(i);
				if ("drag_handle_id".equals(name)) {
					mDragHandleId = attrs.getAttributeResourceValue(i, 0);
				} else if ("drag_enabled".equals(name)) {
					mDragEnabled = attrs.getAttributeBooleanValue(i, true);
				} else if ("remove_enabled".equals(name)) {
					mRemoveEnabled = attrs.getAttributeBooleanValue(i, true);
				}
			}
		}
		if (mDragHandleId == 0) {
			mDragHandleId = getResources().getIdentifier("drag_handle", "id", context.getPackageName());
		}
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		mRemoveListener = listener;
	}

	public void setRemoveAlertListener(RemoveAlertListener listener) {
		mRemoveAlertListener = listener;
	}

	public void setDragScrollProfile(DragScrollProfile profile) {
		mDragScrollProfile = profile;
	}

	/** Removes the row at adapter position which: calls RemoveListener.remove(which). */
	public void removeItem(int which) {
		if (mRemoveListener != null) {
			mRemoveListener.remove(which);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		if (mState == DRAGGING || mState == FLINGING) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int before = mState;
		track(ev);
		if (before == DRAGGING || before == FLINGING || mState == DRAGGING || mState == FLINGING) {
			if (before != DRAGGING && before != FLINGING) {
				// Stop the list's own scrolling for this gesture.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void track(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = x;
				mDownY = y;
				mLastMoveTime = SystemClock.uptimeMillis();
				mTouchPosition = pointToPosition((int) x, (int) y);
				mState = mTouchPosition != INVALID_POSITION && mDragEnabled && isOnDragHandle(mTouchPosition, x, y)
						? MAYBE_DRAG : IDLE;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				float dx = x - mDownX, dy = y - mDownY;
				if (mState == MAYBE_DRAG && Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
					mState = DRAGGING;
				} else if ((mState == IDLE || mState == MAYBE_DRAG) && mRemoveEnabled
						&& mTouchPosition != INVALID_POSITION && Math.abs(dx) > slop && Math.abs(dx) > 2 * Math.abs(dy)) {
					mState = FLINGING;
				}
				if (mState == DRAGGING) {
					dragScroll(y);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mState == DRAGGING) {
					int to = positionAt(y);
					int headers = getHeaderViewsCount();
					if (mDropListener != null && to != INVALID_POSITION && mTouchPosition >= headers) {
						mDropListener.drop(mTouchPosition - headers, to - headers);
					}
				} else if (mState == FLINGING && Math.abs(x - mDownX) > getWidth() / 3f) {
					int which = mTouchPosition - getHeaderViewsCount();
					if (which >= 0 && which < getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
						if (mRemoveAlertListener != null) {
							mRemoveAlertListener.shouldRemove(which);
						} else {
							removeItem(which);
						}
					}
				}
				mState = IDLE;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				mState = IDLE;
				break;
			default:
				break;
		}
	}

	/** The data row under y; above or below the rows gives the first or last data row. */
	private int positionAt(float y) {
		int first = getHeaderViewsCount();
		int last = getCount() - getFooterViewsCount() - 1;
		if (last < first) {
			return INVALID_POSITION;
		}
		int position = pointToPosition((int) mDownX, (int) y);
		if (position == INVALID_POSITION) {
			position = y < getHeight() / 2f ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return Math.max(first, Math.min(last, position));
	}

	private boolean isOnDragHandle(int position, float x, float y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null || mDragHandleId == 0 ? null : row.findViewById(mDragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		int[] handleAt = new int[2];
		int[] listAt = new int[2];
		handle.getLocationInWindow(handleAt);
		getLocationInWindow(listAt);
		float left = handleAt[0] - listAt[0], top = handleAt[1] - listAt[1];
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}

	private void dragScroll(float y) {
		long now = SystemClock.uptimeMillis();
		long t = now - mLastMoveTime;
		mLastMoveTime = now;
		float edge = getHeight() / 4f;
		if (mDragScrollProfile == null || edge <= 0) {
			return;
		}
		float w;
		int direction;
		if (y < edge) {
			w = (edge - y) / edge;
			direction = -1;
		} else if (y > getHeight() - edge) {
			w = (y - (getHeight() - edge)) / edge;
			direction = 1;
		} else {
			return;
		}
		int pixels = (int) Math.min(getHeight(), mDragScrollProfile.getSpeed(Math.min(1f, w), t) * Math.max(1, t));
		if (pixels > 0) {
			scrollListBy(direction * pixels);
		}
	}
}
