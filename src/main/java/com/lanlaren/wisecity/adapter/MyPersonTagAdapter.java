/*
 * Binds tag records to grid cells that show a tag's title and mark its checked state by color,
 * recycling cells through a holder kept in each view's tag.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCTagItem;

import java.util.List;

public class MyPersonTagAdapter extends ArrayAdapter<WCTagItem> {
	private LayoutInflater inflater;
	private Context context;
	
	public MyPersonTagAdapter(Activity activity, List<WCTagItem> friendList) {
		super(activity, 0, friendList);
		this.inflater = activity.getLayoutInflater();
		context = activity;
	}
	
	private class ViewHolderNoticeBoard {
		TextView titleTextView;
		LinearLayout mainLinearLayout;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderNoticeBoard viewHolder;
        if (null == convertView) {
        	convertView = inflater.inflate(R.layout.gridview_my_person_tag, null);
            viewHolder = new ViewHolderNoticeBoard();
            viewHolder.mainLinearLayout = (LinearLayout) convertView.findViewById(R.id.gridview_my_person_tag_main_linearlayout);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.gridview_my_person_tag_textview_title);
        	convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }
        
		// Any exception while binding is caught and ignored, so the cell is returned as far as
		// binding got; a recycled cell may then keep the previous tag's title or colors.
		try{
			WCTagItem wcTagItem = getItem(position);
			// A checked value above 0 gives white text on green, otherwise black text on white;
			// both branches set both colors, so a recycled cell never mixes two states.
			if (wcTagItem.getChecked() > 0) {
				viewHolder.titleTextView.setTextColor(context.getResources().getColor(R.color.white_color));
				viewHolder.mainLinearLayout.setBackgroundResource(R.color.flat_green_color);
			} else {
				viewHolder.titleTextView.setTextColor(context.getResources().getColor(R.color.black_color));
				viewHolder.mainLinearLayout.setBackgroundResource(R.color.white_color);
			}
			viewHolder.titleTextView.setText(wcTagItem.getTitle());			
		} catch (Exception e) {
			
		}
		return convertView;
    }
}
