/*
 * Binds contact items to one-line list rows: ArrayAdapter holds the list, and getView inflates a
 * row once, caches its TextView in a holder stored in the view tag, and formats the text by the
 * item's kind.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCContactUsItem;

import java.util.List;

public class ContactUsAdapter extends ArrayAdapter<WCContactUsItem> {
	public static final String TAG = "ContactUsAdapter";
	/**
	 * Taken from the activity at construction and reused for every row inflation.
	 */
	private LayoutInflater inflater;
	
	public ContactUsAdapter(Activity context, List<WCContactUsItem> newsList) {
		super(context, 0, newsList);
        inflater = context.getLayoutInflater();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder;
		if(null == convertView) {
			convertView = inflater.inflate(R.layout.listview_contact_us, null);
			holder = new ViewHolderNoticeBoard();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.listview_contact_us_textview_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		WCContactUsItem item = getItem(position);
		int kind = item.getKind();
		// Each branch sets visibility as well as text because a recycled row may have been hidden
		// by the default case; for name A and phone 123, kind 1 gives "A (123)", kind 2 gives "A",
		// and kinds 3 and 4 give "A: 123".
		switch (kind) {
		case 1:
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(item.getName() + " (" + item.getPhone() + ")");
			break;
		case 2:
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(item.getName());
			break;
		case 3:
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(item.getName() + ": " + item.getPhone());
			break;
		case 4:
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(item.getName() + ": " + item.getPhone());
			break;
		default:
			holder.tvTitle.setVisibility(View.GONE);
			break;
		}
		
		return convertView;
	}
	private class ViewHolderNoticeBoard {
		TextView tvTitle;
    }
}
