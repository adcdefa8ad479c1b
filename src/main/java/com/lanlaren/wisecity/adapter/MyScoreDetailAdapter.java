/*
 * Binds score-change records to list rows that show a signed, colored score, a title and an add
 * time, recycling rows through a holder kept in each view's tag.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCScoreItem;

import java.util.List;

@SuppressLint("ViewConstructor")
public class MyScoreDetailAdapter extends ArrayAdapter<WCScoreItem> {
	public static final String TAG = "MyScoreDetailAdapter";
	private LayoutInflater inflater;
	private Context context;
	
	public MyScoreDetailAdapter(Activity activity, List<WCScoreItem> noticeList) {
		// Resource id 0 because rows come from getView's own inflation.
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		context = activity;
	}
	
	private class ViewHolderNoticeBoard{
		TextView tvScore;
		TextView tvTitle;
		TextView tvAddTime;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderNoticeBoard viewHolder;
        if (null == convertView) {
        	convertView = inflater.inflate(R.layout.listview_my_score_detail, null);
            viewHolder = new ViewHolderNoticeBoard();
            
            viewHolder.tvScore = (TextView) convertView.findViewById(R.id.listview_my_score_detail_textview_score);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_my_score_detail_textview_title);
            viewHolder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_my_score_detail_textview_addtime);
            
        	convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }
        
        WCScoreItem scoreItem = getItem(position);
        // Negative scores are red and printed as-is, since the number carries its own minus sign;
        // zero and positive scores are green with a plus added. For -5 the text is -5, for 0 it is
        // +0, and for 3 it is +3.
        if (scoreItem.getScore() < 0) {
        	viewHolder.tvScore.setTextColor(context.getResources().getColor(R.color.flat_red_color));
        	viewHolder.tvScore.setText("" + scoreItem.getScore());
        } else {
        	viewHolder.tvScore.setTextColor(context.getResources().getColor(R.color.flat_green_color));
        	viewHolder.tvScore.setText("+" + scoreItem.getScore());
        }
        // The title and add time are set straight from the record, with no formatting here.
        viewHolder.tvTitle.setText(scoreItem.getTitle());
        viewHolder.tvAddTime.setText(scoreItem.getAddTime());

		return convertView;
    }
	
}
