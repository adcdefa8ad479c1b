/*
 * Renders shop earning records as rows showing a time, an order number, a status line and an
 * amount. The item's integer type drives both switches in getView. Types 0 and 1 show the linked
 * order's trade number, and each of types 0 to 3 gets its own amount colour and status text; any
 * other type falls back to grey and an empty status. Each branch sets the text of every view it
 * covers, because rows are recycled and would otherwise keep the previous record's text.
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
import com.lanlaren.wisecity.model.item.WCShopEarningItem;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ShopEarningListAdapter extends ArrayAdapter<WCShopEarningItem>
{
	public static final String TAG = "ShopEarningListAdapter";

    /**
     * Kept to look up colour resources while binding.
     */
    private Context context;
	private LayoutInflater inflater;

	public ShopEarningListAdapter(Activity context, List<WCShopEarningItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();
        this.context = context;
	} 
	
	private class ViewHolder
	{
        /**
         * 产生时间
         */
        TextView tvAddTime;
        /**
         * 对应的订单号
         */
        TextView tvOutTradeNo;
        /**
         * 该项状态
         */
        TextView tvStatus;
        /**
         * 该项的收益
         */
        TextView tvPrice;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_shop_earning_list, null);
			viewHolder = new ViewHolder();
            viewHolder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_shop_earning_list_textview_addtime);
            viewHolder.tvOutTradeNo = (TextView) convertView.findViewById(R.id.listview_shop_earning_list_textview_outtradeno);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.listview_shop_earning_list_textview_status);
            viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.listview_shop_earning_list_textview_price);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final WCShopEarningItem item = getItem(position);

        // The amount is shown without a currency sign; the status labels of types 1 to 3 carry the
        // unit instead.
        viewHolder.tvAddTime.setText(DateUtil.getTimeDateStringWithFormater_yMdHm(item.getAddTime()));
        viewHolder.tvPrice.setText(GlobalUtils.getShownTextWithOrderItemPrice(item.getEarning()));

        // Only types 0 and 1 read item.getOrder(), so those records need a non-null order; other
        // types clear the field so a recycled row loses its old number.
        switch (item.getType()) {
            case 0:
            case 1:
                viewHolder.tvOutTradeNo.setText("订单号: " + Constants.VALID_STRING(item.getOrder().getOutTradeNo()));
                break;
            default:
                viewHolder.tvOutTradeNo.setText("");
                break;
        }

        // Type 0 shows the amount in grey and a red status made of "入账时间 " (posting time) plus the
        // posting date. Type 1 shows a red amount with "已入账(元)" (posted). Type 2 shows a green
        // amount with "提现(元)" (withdrawal). Type 3 shows a yellow amount with "退款(元)" (refund).
        switch (item.getType()) {
            case 0:
                viewHolder.tvPrice.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));

                viewHolder.tvStatus.setText("入账时间 " + DateUtil.getTimeDateStringWithFormater_yMd(item.getPostingTime()));
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.status_red_color));
                break;
            case 1:
                viewHolder.tvPrice.setTextColor(context.getResources().getColor(R.color.status_red_color));

                viewHolder.tvStatus.setText("已入账(元)");
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
                break;
            case 2:
                viewHolder.tvPrice.setTextColor(context.getResources().getColor(R.color.status_green_color));

                viewHolder.tvStatus.setText("提现(元)");
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
                break;
            case 3:
                viewHolder.tvPrice.setTextColor(context.getResources().getColor(R.color.status_yellow_color));

                viewHolder.tvStatus.setText("退款(元)");
                viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
                break;
            // Unknown types clear the status text and leave its colour unchanged; the colour has
            // no effect while the text is empty.
            default:
                viewHolder.tvPrice.setTextColor(context.getResources().getColor(R.color.wc_light_gray_text_color));
                viewHolder.tvStatus.setText("");
                break;
        }
		
		return convertView;
	}

}
