/*
 * Shows each shop item category as a row from the modify category layout, filling in only its
 * name. A holder stored in the row's tag lets recycled rows skip the view lookup, so a bind is one
 * getItem and one setText.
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
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;

import java.util.List;

public class ShopItemCategoryManageModifyAdapter extends ArrayAdapter<WCShopItemCategoryItem>{
	public static final String TAG = "ShopItemCategoryManageModifyAdapter";
	private LayoutInflater inflater;
	
	public ShopItemCategoryManageModifyAdapter(Activity activity, List<WCShopItemCategoryItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderShopManageEmployee viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shop_item_category_manage_modify, null);

            viewHolder = new ViewHolderShopManageEmployee();
            // This title id is the same one the plain category adapter looks up, so the modify
            // layout must contain a view with this id, or tvTitle is null and the setText below
            // fails.
            viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_shop_item_category_manage_item_tv_title);
            convertView.setTag(viewHolder);
        } else {
        	viewHolder = (ViewHolderShopManageEmployee) convertView.getTag();
        }

        WCShopItemCategoryItem shopItemCategoryItem = getItem(position);
        viewHolder.tvTitle.setText(shopItemCategoryItem.getCategoryName());
		
		return convertView;
	}
	
	class ViewHolderShopManageEmployee {
        TextView tvTitle;
        LinearLayout llDelete;
	}
}
