/*
 * Base adapter for favourite-deal lists that keeps the activity's LayoutInflater and the activity
 * as context for subclasses; it passes 0 as the row resource, so subclasses override getView to
 * inflate their rows.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;

import java.util.List;

public class DealMyFavoriteAdapter extends ArrayAdapter<WCDealFavoriteItem>{

	protected LayoutInflater inflater;
	protected Context context;
	
	public DealMyFavoriteAdapter(Activity activity, List<WCDealFavoriteItem> noticeList) {
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		context = activity;
	}
}
