/*
 * Lays out its children four to a row as equal squares separated by a gap scaled by screen
 * density, and gives each added child click and long-click listeners. A click reports the child's
 * current index to the item listener. When long click is enabled, a long press records that child
 * as dragged, and onInterceptTouchEvent then takes later touches from the children. The next
 * ACTION_UP in dispatchTouchEvent moves the dragged child to the cell under the finger and tells
 * the rearrange listener.
 */
package com.lanlaren.wisecity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * A grid of square cells. A tap on a cell reports its index; with long-click enabled, a long
 * press picks a cell up and dropping it on another cell moves it there.
 */
public class GDragViewGroup extends ViewGroup {

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}

	private static final int COLUMNS = 4;
	private static final int SPACING_DP = 6;

	private OnRearrangeListener onRearrangeListener;
	private AdapterView.OnItemClickListener onItemClickListener;
	private boolean longClickEnabled;
	private int draggedIndex = -1;

	public GDragViewGroup(Context context) {
		super(context);
	}

	public GDragViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		onRearrangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void enableLongClickListener(boolean enable) {
		longClickEnabled = enable;
		// Clearing draggedIndex also ends any drag in progress, so onInterceptTouchEvent stops
		// taking touches.
		draggedIndex = -1;
	}

	private int spacing() {
		return (int) (SPACING_DP * getResources().getDisplayMetrics().density);
	}

	private int cellSize(int width) {
		// Width 1080 at density 3 gives a gap of 18 and a cell of (1080 − 5·18) / 4 = 247, the
		// division dropping the remainder.
		return (width - spacing() * (COLUMNS + 1)) / COLUMNS;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int cell = cellSize(width);
		int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		// The row count rounds up: 9 children give (9 + 3) / 4 = 3 rows and a height of 3·(247 +
		// 18) + 18 = 813.
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		setMeasuredDimension(width, rows * (cell + spacing()) + spacing());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cell = cellSize(r - l);
		for (int i = 0; i < getChildCount(); i++) {
			// Child 5 sits in column 1, row 1, so left = top = 18 + 265 = 283.
			int left = spacing() + (i % COLUMNS) * (cell + spacing());
			int top = spacing() + (i / COLUMNS) * (cell + spacing());
			getChildAt(i).layout(left, top, left + cell, top + cell);
		}
	}

	/** Index of the cell at x, y, or -1. */
	private int indexAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onViewAdded(final View child) {
		super.onViewAdded(child);
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					// The index is looked up at click time, so it stays right after children move;
					// it is passed as both position and id, with a null parent view.
					int index = indexOfChild(v);
					onItemClickListener.onItemClick(null, v, index, index);
				}
			}
		});
		child.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!longClickEnabled) return false;
				draggedIndex = indexOfChild(v);
				v.setAlpha(0.5f);
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return draggedIndex >= 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (draggedIndex >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
			int from = draggedIndex;
			int to = indexAt(event.getX(), event.getY());
			draggedIndex = -1;
			View child = getChildAt(from);
			child.setAlpha(1f);
			// A drop on a gap (index −1) or on the same cell only restores the alpha. Otherwise
			// the child is re-inserted at the target: moving from 1 to 3 puts it in cell 3 and
			// shifts the old cells 2 and 3 back one.
			if (to >= 0 && to != from) {
				removeViewAt(from);
				addView(child, to);
				if (onRearrangeListener != null) {
					onRearrangeListener.onRearrange(from, to);
				}
			}
			// The ACTION_UP is consumed, so the children never get it and the drop fires no click.
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
}
