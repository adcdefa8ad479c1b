/*
 * Adapts a list of WCRegionItem to a grid with sticky section headers. getView shows each item's
 * show name in a text cell, getHeaderView shows the parent's name, and getHeaderId gives each
 * position its section id. Position 0 is special: it shows the current region from WCRegion rather
 * than the list entry, in the theme color.
 */
package com.lanlaren.wisecity.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCRegionItem;
import com.lanlaren.wisecity.utils.Constants;

import java.util.List;

public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	private List<WCRegionItem> list;
	private LayoutInflater mInflater;
	private Context context;

	public StickyGridAdapter(Activity activity, List<WCRegionItem> list) {
		this.list = list;
		mInflater = LayoutInflater.from(activity);
		this.context = activity;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// Newly inflated cells carry a ViewHolder in their tag, so recycled cells skip
		// findViewById.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.manage_region_grid_item, parent, false);
			mViewHolder.headTitleTextView = (TextView) convertView.findViewById(R.id.manage_region_grid_item_textview_title);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		WCRegionItem regionItem = list.get(position);

		// Only the displayed item is replaced at position 0. getCount, getItem and getHeaderId
		// still use the list entry at that position.
		if (position == 0) {
			regionItem = WCRegion.instance().getCurrentRegionItem();

			mViewHolder.headTitleTextView.setTextColor(this.context.getResources().getColor(R.color.theme_main_color));
		} else {
			mViewHolder.headTitleTextView.setTextColor(this.context.getResources().getColor(R.color.wc_dark_gray_text_color));
		}

		// A null region, or a show name that fails CHECK_VALID_STRING, is displayed as "?".
		if (regionItem == null || !Constants.CHECK_VALID_STRING(regionItem.getShowname())) {
			mViewHolder.headTitleTextView.setText("?");
		} else {
			mViewHolder.headTitleTextView.setText(regionItem.getShowname());
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder mHeaderHolder;
		if (convertView == null) {
			mHeaderHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.manage_region_header, parent, false);
			mHeaderHolder.regionTitleTextView = (TextView) convertView.findViewById(R.id.manage_region_header_textview_title);
			convertView.setTag(mHeaderHolder);
		} else {
			mHeaderHolder = (HeaderViewHolder) convertView.getTag();
		}

		WCRegionItem regionItem = list.get(position);
		mHeaderHolder.regionTitleTextView.setText(regionItem.parentShownameJustForAndroid);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		WCRegionItem regionItem = list.get(position);

		// Uses the parent id when it is positive and the item's own id otherwise. For example,
		// parent id 12 gives 12 for every child of that parent, while an item with parent id 0 and
		// idd 5 gets 5.
		return regionItem.parentIddJustForAndroid > 0 ? regionItem.parentIddJustForAndroid : regionItem
				.getIdd();
	}

	public static class ViewHolder {
		public TextView headTitleTextView;
	}

	public static class HeaderViewHolder {
		public TextView regionTitleTextView;
	}
}
