/*
 * Shows each item as a one-line row carrying its title, with rows recycled through a holder kept
 * in the view's tag so the title view is found only at inflation.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.utils.Constants;

import java.util.List;

public class ShopItemsManageItemAdapter extends ArrayAdapter<WCItemItem>{
	public static final String TAG = "ShopItemsManageItemAdapter";
	private LayoutInflater inflater;
	
	public ShopItemsManageItemAdapter(Activity activity, List<WCItemItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderShopManageEmployee viewHolder;
        // Only a null convertView triggers inflation; a recycled row keeps its holder, so only the
        // text changes when the row is rebound.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shop_items_manage_item, null);

            viewHolder = new ViewHolderShopManageEmployee();
            viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_items_manage_item_tv_title);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderShopManageEmployee) convertView.getTag();
        }

        WCItemItem itemItem = getItem(position);
        // Unlike the modify item adapter, which sets the raw title, this one passes the title
        // through Constants.VALID_STRING and shows whatever string that returns.
        viewHolder.tvTitle.setText(Constants.VALID_STRING(itemItem.getTitle()));
		
		return convertView;
	}
	
	class ViewHolderShopManageEmployee {
        TextView tvTitle;
	}
}
