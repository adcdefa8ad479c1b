/*
 * Base adapter for deal list rows. It stores the activity's layout inflater and context for
 * subclasses to use when they build rows in getView, plus the caller's showStatus flag.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.lanlaren.wisecity.model.item.WCDealItem;

import java.util.List;

public class DealHomeAdapter extends ArrayAdapter<WCDealItem>{
	protected LayoutInflater inflater;
	protected Context context;
	protected boolean showStatus = false;
	public DealHomeAdapter(Activity activity, List<WCDealItem> noticeList,
			boolean showStatus_) {
		super(activity, 0,noticeList);
		inflater = activity.getLayoutInflater();
		this.context = activity;
		this.showStatus = showStatus_;
	}
}
