package com.lanlaren.wisecity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays out all its rows, for use inside a ScrollView; rows can also be added one by
 * one with addView.
 */
public class CustomInScrollViewListView extends LinearLayout {

	public CustomInScrollViewListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public CustomInScrollViewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
