/*
 * Shows each item as a row from the modify item layout with its title set. Recycled rows reuse the
 * holder saved in their tag, so only the first bind of a row runs findViewById.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;

import java.util.List;

public class ShopItemsManageItemModifyAdapter extends ArrayAdapter<WCItemItem>{
	public static final String TAG = "ShopItemsManageItemModifyAdapter";
	private LayoutInflater inflater;
	
	public ShopItemsManageItemModifyAdapter(Activity activity, List<WCItemItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderShopManageEmployee viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shop_items_manage_item_modify, null);

            viewHolder = new ViewHolderShopManageEmployee();
            // This layout uses its own modify-specific title id, unlike the category modify
            // adapter, which shares the plain layout's id.
            viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_items_manage_item_modify_tv_title);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderShopManageEmployee) convertView.getTag();
        }

        WCItemItem itemItem = getItem(position);
        // The raw getTitle() value goes straight to setText, whereas the plain item adapter passes
        // it through Constants.VALID_STRING first.
        viewHolder.tvTitle.setText(itemItem.getTitle());
		
		return convertView;
	}
	
	class ViewHolderShopManageEmployee {
        TextView tvTitle;
        LinearLayout llDelete;
	}
}
