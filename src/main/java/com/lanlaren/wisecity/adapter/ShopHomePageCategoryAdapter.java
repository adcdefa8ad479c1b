/*
 * Lists shop item categories and highlights the row whose position equals curSelectCategoryIndex.
 * The highlighted row gets theme-coloured text on a white background with the selection indicator
 * visible; other rows get dark grey text on a clear background with the indicator gone. The index
 * is a public field read only inside getView, so changing it affects rows only once they are
 * rebound, such as after notifyDataSetChanged. It defaults to 0, so the first row starts
 * highlighted.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;

import java.util.List;

public class ShopHomePageCategoryAdapter extends ArrayAdapter<WCShopItemCategoryItem>
{
    private Context context;
	public static final String TAG = "ShopHomePageCategoryAdapter";

	private LayoutInflater inflater;
    /**
     * Position to highlight; a value outside the list's range leaves every row unhighlighted.
     */
    public int curSelectCategoryIndex;

	public ShopHomePageCategoryAdapter(Activity context, List<WCShopItemCategoryItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
        this.context = context;
	} 
	
	private class ViewHolder
	{
        View viewIsSelected;
		TextView tvTitle;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_shop_home_page_category, null);
			viewHolder = new ViewHolder();
            viewHolder.viewIsSelected = convertView.findViewById(R.id.listview_shop_home_page_category_view_isselected);
            viewHolder.tvTitle = (TextView)convertView.findViewById(R.id.listview_shop_home_page_category_textview_title);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final WCShopItemCategoryItem item = getItem(position);

        viewHolder.tvTitle.setText(item.getCategoryName());

        // Both branches set text colour, background and indicator, because a recycled row may have
        // been the highlighted one.
        if (position == curSelectCategoryIndex) {
            viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.theme_map_color));
            viewHolder.tvTitle.setBackgroundColor(context.getResources().getColor(R.color.white_color));

            viewHolder.viewIsSelected.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tvTitle.setTextColor(context.getResources().getColor(R.color.wc_dark_gray_text_color));
            viewHolder.tvTitle.setBackgroundColor(context.getResources().getColor(R.color.clear_color));

            viewHolder.viewIsSelected.setVisibility(View.GONE);
        }
		
		return convertView;
	}

}
