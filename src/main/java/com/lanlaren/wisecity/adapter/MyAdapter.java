/*
 * Shows each string in the list as a row title, inflating the row layout once per view and reusing
 * the holder stored as the view's tag when a row is recycled.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;

import java.util.List;

public class MyAdapter extends ArrayAdapter<String> {
	
	public static final String TAG = "MyAdapter";
	private LayoutInflater inflater;
	
	public MyAdapter (Activity activity, List<String> noticeList) {
		super(activity, 0, noticeList);
		
		inflater = activity.getLayoutInflater();
	}
	
	private class ViewHolderNoticeBoard {
		TextView tvTitle;
	}
	
	/**
	 * Only the title text is rebound on each call, so the recycled view's holder is looked up
	 * through the tag set at inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.listview_my, null);
			
			viewHolder = new ViewHolderNoticeBoard();
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_my_textview_title);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// 数据绑定
		String title = getItem(position);
		viewHolder.tvTitle.setText(title);
		
		return convertView;
	}

}
