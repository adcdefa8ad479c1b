/*
 * Shows yellow-page listings in listview_yellowpage_home rows with name, description, category
 * name, optional status, comment count, pinned badge and a tap-to-dial area. The showStatus flag,
 * set at construction, decides whether the status label is filled and shown at all. A new click
 * listener is attached on every bind, and it captures the current item, so the dial target follows
 * row recycling.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

public class YellowPageHomeAdapter extends ArrayAdapter<WCYellowPageItem>{
	public static final String TAG = "YellowPageHomeAdapter";

	private LayoutInflater inflater;
	
	private Context context;
	
	/**
	 * When false, the status label is hidden and its text and colour are left untouched.
	 */
	private boolean showStatus = false;
	
	public YellowPageHomeAdapter(Activity context, List<WCYellowPageItem> noticeList, boolean showStatus) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
		this.context = context;
		this.showStatus = showStatus;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_yellowpage_home, null);
			holder = new ViewHolderNoticeBoard();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_desc);
			holder.tvType = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_type);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_status);
			holder.ivCommentIcon = (ImageView) convertView.findViewById(R.id.listview_yellowpage_home_imageview_commentcount);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_commentcount);
			holder.rlTel = (RelativeLayout) convertView.findViewById(R.id.listview_yellowpage_home_relativelayout_tel);
			holder.tvIsTop = (TextView) convertView.findViewById(R.id.listview_yellowpage_home_textview_top);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		final WCYellowPageItem item = getItem(position);
		holder.tvTitle.setText(item.getName());
		// A missing or empty description is replaced by a fixed placeholder text.
		holder.tvDesc.setText((item.getDesc() != null && item.getDesc().length() > 0) ? item.getDesc() : "暂无简介");
		holder.tvType.setText(GlobalUtils.getInstance().getYellowPageTypeNameWithCategoryId(item.getCategoryId()));
		if (showStatus) {
			holder.tvStatus.setText(GlobalUtils.getYellowPageStatus(item.getStatus()));
			// The colour is chosen per status code. Codes 2, 3 and 4 share the theme main colour.
			// Code 1 is coloured green, but its text is cleared, so approved-state rows show no
			// label. Codes outside 0..4 keep whatever colour the view had and get empty text.
			switch (item.getStatus()) {
			case 0:
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.theme_map_color));
				break;
			case 1:
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_green_color));
				holder.tvStatus.setText("");
				break;
			case 2:
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.theme_main_color));
				break;
			case 3:
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.theme_main_color));
				break;
			case 4:
				holder.tvStatus.setTextColor(context.getResources().getColor(R.color.theme_main_color));
				break;
			default:
				holder.tvStatus.setText("");
				break;
			}
		}
		// Visibility is set on every bind, regardless of the switch, so a recycled row's label
		// matches this adapter's flag.
		holder.tvStatus.setVisibility(showStatus ? View.VISIBLE : View.GONE);
		
		// The comment count is shown only for status 1 with at least one comment. For example,
		// status 2 with 5 comments, or status 1 with 0 comments, both hide the icon and the count.
		if (item.getStatus() != 1 || item.getCommentCount() <= 0) {
			holder.ivCommentIcon.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}else {
			holder.ivCommentIcon.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText("" + item.getCommentCount());
		}

		// A power value above zero marks the listing as pinned and shows the top badge.
		holder.tvIsTop.setVisibility(item.getPower() > 0 ? View.VISIBLE : View.GONE);
		holder.rlTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event name is passed to GlobalUtils.onEvent before the dialer opens.
				GlobalUtils.onEvent(context, "YPDirectCall");
				Intent intent = new Intent();
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + item.getPhone()));
				context.startActivity(intent);

			}
		});
		return convertView;
	}
	
	class ViewHolderNoticeBoard {
		TextView tvTitle;
		TextView tvDesc;
		TextView tvType;
		TextView tvStatus;
		ImageView ivCommentIcon;
		TextView tvCommentCount;
		TextView tvIsTop;
		RelativeLayout rlTel;
	}

}
