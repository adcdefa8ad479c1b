/*
 * Shows the user's favourite yellow-page listings with the same row layout and view ids as the
 * home listing. Each favourite is unwrapped to its WCYellowPageItem before binding. Title,
 * description, category, comment count, pinned badge and the dial action follow the same rules as
 * the home list. The status label is always hidden here, and dialing reports no event.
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
import com.lanlaren.wisecity.model.item.WCYellowPageFavoriteItem;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

public class YellowPageMyFavoriteAdapter extends ArrayAdapter<WCYellowPageFavoriteItem>{
	public static final String TAG = "YellowPageMyFavoriteAdapter";

	private LayoutInflater inflater;
	
	private Context context;
	
	public YellowPageMyFavoriteAdapter(Activity context, List<WCYellowPageFavoriteItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
		this.context = context;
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
		
		WCYellowPageFavoriteItem favorite = getItem(position);
		// Every displayed field comes from the wrapped yellow-page item, not from the favourite
		// record itself.
		final WCYellowPageItem item = favorite.getYellowPage();
		holder.tvTitle.setText(item.getName());
		holder.tvDesc.setText((item.getDesc() != null && item.getDesc().length() > 0) ? item.getDesc() : "暂无简介");
		holder.tvType.setText(GlobalUtils.getInstance().getYellowPageTypeNameWithCategoryId(item.getCategoryId()));
		// Status is never shown in this list, so the label is hidden on every bind, whatever its
		// earlier state.
		holder.tvStatus.setVisibility(View.GONE);
		
		// As on the home list, the comment count appears only for status 1 with a positive count.
		if (item.getStatus() != 1 || item.getCommentCount() <= 0) {
			holder.ivCommentIcon.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}else {
			holder.ivCommentIcon.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText("" + item.getCommentCount());
		}

		holder.tvIsTop.setVisibility(item.getPower() > 0 ? View.VISIBLE : View.GONE);
		// The listener is replaced on each bind, and it captures this row's item, so a recycled
		// row dials the phone of the listing it currently shows.
		holder.rlTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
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
