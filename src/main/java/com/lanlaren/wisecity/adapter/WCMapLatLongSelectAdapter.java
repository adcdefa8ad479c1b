/*
 * Lists map points of interest from the AMap search service, showing each one's title and snippet.
 * The first row is drawn as selected, with the icon in selected state and the theme colour on both
 * texts. All other rows use gray text. Rows are recycled through a ViewHolderNoticeBoard kept in
 * the view's tag.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.utils.Constants;

import java.util.List;

@SuppressLint("ViewConstructor")
public class WCMapLatLongSelectAdapter extends ArrayAdapter<PoiItem>{
	public static final String TAG = "WCMapLatLongSelectAdapter";

	protected LayoutInflater inflater;

	protected Context context;
	
	public WCMapLatLongSelectAdapter(Activity context, List<PoiItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
		this.context = context;
	}

	/**
	 * Both branches set the icon state and both text colours, so a recycled row that was once row
	 * 0 loses its highlight when it is rebound to another position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_map_latlong_select_item, null);
			holder = new ViewHolderNoticeBoard();
			holder.icIcon = (ImageView) convertView.findViewById(R.id.listview_map_latlong_select_item_imageview_icon);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.listview_map_latlong_select_item_textview_title);
			holder.tvSubTitle = (TextView) convertView.findViewById(R.id.listview_map_latlong_select_item_textview_subtitle);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		PoiItem item = getItem(position);
		// Only position 0 counts as the selected entry; the adapter keeps no other selection
		// state.
		if (position == 0) {
			holder.icIcon.setSelected(true);
			holder.tvTitle.setTextColor(context.getResources().getColor(R.color.theme_main_color));
			holder.tvSubTitle.setTextColor(context.getResources().getColor(R.color.theme_main_color));
		}else {
			holder.icIcon.setSelected(false);
			holder.tvTitle.setTextColor(context.getResources().getColor(R.color.wc_dark_gray_text_color));
			holder.tvSubTitle.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
		}
		holder.tvTitle.setText(Constants.VALID_STRING(item.getTitle()));
		holder.tvSubTitle.setText(Constants.VALID_STRING(item.getSnippet()));
		
		return convertView;
	}
	
	private class ViewHolderNoticeBoard {
		ImageView icIcon;
		TextView tvTitle;
		TextView tvSubTitle;
	}
}
