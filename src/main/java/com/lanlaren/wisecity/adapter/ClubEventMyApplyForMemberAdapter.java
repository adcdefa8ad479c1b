/*
 * Binds each WCClubEventAddMemberItem to a row of three text views: a title whose prefix depends
 * on the item's kind, a status badge whose colour and label depend on its status, and a subtitle.
 * Rows are recycled through a ViewHolder kept in each view's tag, so every call sets every field.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCClubEventAddMemberItem;
import com.lanlaren.wisecity.utils.Constants;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ClubEventMyApplyForMemberAdapter extends ArrayAdapter<WCClubEventAddMemberItem> {

	@SuppressWarnings("unused")
	public static final String TAG = "ClubEventMyApplyForMemberAdapter";

	private LayoutInflater inflater;

	public ClubEventMyApplyForMemberAdapter(Activity context , List<WCClubEventAddMemberItem> noticeList) {
		// Resource id 0 is passed because getView inflates its own layout and never calls the
		// superclass version.
		super(context, 0, noticeList);

		inflater = context.getLayoutInflater() ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		// A null convertView means no recycled row is available, so the three lookups run once
		// here and are cached in the holder; a recycled row takes its holder back from the tag.
		if(convertView ==null) {
			convertView = inflater.inflate(R.layout.listview_clubevent_myapply_formember, null) ;
			viewHolder = new ViewHolder() ;

			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_clubevent_myapply_formember_textview_title) ;
			viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.listview_clubevent_myapply_formember_textview_status) ;
			viewHolder.tvSubTitle = (TextView) convertView.findViewById(R.id.listview_clubevent_myapply_formember_textview_subtitle) ;

			convertView.setTag(viewHolder) ;
		}else {
			viewHolder = (ViewHolder) convertView.getTag() ;
		}

		WCClubEventAddMemberItem item = getItem(position) ;
		// Kind 1 gets the club-joining prefix and kind 3 the event-joining prefix; any other kind
		// shows the bare object title.
		switch(item.getKind()) {
		case 1:
			viewHolder.tvTitle.setText("加入俱乐部: " + Constants.VALID_STRING(item.getObjectTitle())) ;
			break;
		case 3:
			viewHolder.tvTitle.setText("参加活动: " + Constants.VALID_STRING(item.getObjectTitle())) ;
			break;
		default:
			viewHolder.tvTitle.setText("" + Constants.VALID_STRING(item.getObjectTitle())) ;
			break;
		}
		switch(item.getStatus()){
		case 1:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_yellow_color) ;
			viewHolder.tvStatus.setText("等待验证") ;
			viewHolder.tvSubTitle.setText(Constants.VALID_STRING(item.getMessage())) ;
			break;
		case 2:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_green_color) ;
			viewHolder.tvStatus.setText("已同意") ;
			viewHolder.tvSubTitle.setText(Constants.VALID_STRING(item.getMessage())) ;
			break;
		case 3:
			viewHolder.tvStatus.setBackgroundResource(R.color.status_red_color) ;
			viewHolder.tvStatus.setText("被拒绝") ;
			// Only status 3 shows getRejectMsg; every other status, including unknown ones, shows
			// getMessage.
			viewHolder.tvSubTitle.setText(Constants.VALID_STRING(item.getRejectMsg())) ;
			break;
		default:
			// Unknown statuses clear the badge colour and text so a recycled row never keeps an
			// earlier item's badge.
			viewHolder.tvStatus.setBackgroundResource(R.color.clear_color) ;
			viewHolder.tvStatus.setText("") ;
			viewHolder.tvSubTitle.setText(Constants.VALID_STRING(item.getMessage())) ;
			break;
		}
		return convertView ;
	}

	private class ViewHolder {
		TextView tvTitle ;
		TextView tvStatus ;
		TextView tvSubTitle ;
	}
}
