/*
 * Shows each shop item category as a one-line row holding its category name, backed by the list
 * passed to the constructor. Rows are inflated once and then recycled, with a holder kept in the
 * row's tag so the title view is looked up only when a row is first inflated.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;

import java.util.List;

public class ShopItemCategoryManageAdapter extends ArrayAdapter<WCShopItemCategoryItem>{
	public static final String TAG = "ShopItemCategoryManageAdapter";
	private LayoutInflater inflater;
	
	public ShopItemCategoryManageAdapter(Activity activity, List<WCShopItemCategoryItem> noticeList) {
        super(activity, 0, noticeList);
        inflater = activity.getLayoutInflater();
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderShopManageEmployee viewHolder;
        // A null convertView means the ListView has no row to recycle; otherwise the cast below
        // relies on the row having been inflated here with the holder as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_shop_item_category_manage, null);

            viewHolder = new ViewHolderShopManageEmployee();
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
	}
}
