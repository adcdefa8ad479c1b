/*
 * Binds carpool deals held inside favourite wrappers to list rows, using the inflater and context
 * inherited from DealMyFavoriteAdapter. Each list entry's getDealItem supplies the deal, and all
 * row content comes from that deal: route and times, offer or request layout, a status-dependent
 * seat badge and label colours, a status text and a comment count. Row views are inflated once and
 * cached in a holder in the view tag, and every varying property is reset on each bind because
 * rows are recycled.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCDealCarpoolFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealCarpoolItem;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.utils.DateUtil;

import java.util.List;

@SuppressLint("ViewConstructor")
public class DealCarpoolMyFavoriteAdapter extends DealMyFavoriteAdapter {
	public static final String TAG = "DealCarpoolMyFavoriteAdapter";

	public DealCarpoolMyFavoriteAdapter(Activity context, List<WCDealFavoriteItem> newsList) {
		super(context, newsList);
	}
	
	/**
	 * Expects every element to be a WCDealCarpoolFavoriteItem; another WCDealFavoriteItem subtype
	 * makes the cast below throw ClassCastException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder;
		// Only a null convertView triggers inflation and view lookups; otherwise the holder stored
		// in the tag is reused without checking its type.
		if(null == convertView) {
			convertView = inflater.inflate(R.layout.listview_deal_carpool, null);
			holder = new ViewHolderNoticeBoard();
			holder.tvIsTop = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_top);
			holder.tvSupplyPrice = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_supply_price);
			holder.tvSupplyPriceHeader = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_supply_price_header);
			holder.tvSupplyRemainingSeatNum = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_supply_remainingseatnum);
			holder.tvDemandSeatNum = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_demand_seatnum);
			holder.tvStartTime = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_starttime);
			holder.tvStartPlace = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_startplace);
			holder.tvEndPlace = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_endplace);
			holder.tvType = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_type);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_status);
			holder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_addtime);
			holder.ivCommentIcon = (ImageView) convertView.findViewById(R.id.listview_deal_carpool_home_imageview_commentcount);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.listview_deal_carpool_home_textview_commentcount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		WCDealCarpoolFavoriteItem itemF = (WCDealCarpoolFavoriteItem) getItem(position);
		// The wrapper itself is not displayed; a null deal from getDealItem would throw at the
		// first field access below.
		WCDealCarpoolItem item = itemF.getDealItem();
		
		// The tvIsTop label appears only when power is above zero.
		holder.tvIsTop.setVisibility(item.getPower() > 0 ? View.VISIBLE : View.GONE);
		
		holder.tvAddTime.setText(DateUtil.getAddTimeDateStringForDealCell(item.getAddTime()));
		// Formatted start date followed directly by the item's start-time message, with no
		// separator.
		holder.tvStartTime.setText("出发时间: " + DateUtil.getDateStringForCarpoolStartTime(item.getStartTime()) + item.getStartTimeMessage());
		holder.tvStartPlace.setText(item.getStartPlace());
		holder.tvEndPlace.setText(item.getEndPlace());
		// Value 2 selects the request layout (seats wanted, no price); every other value,
		// including unexpected ones, selects the offer layout. A request for 4 seats reads 求4座.
		if (item.getSupplyOrDemand() == 2) {
			holder.tvType.setText("求拼车");
			holder.tvSupplyPrice.setVisibility(View.GONE);
			holder.tvSupplyPriceHeader.setVisibility(View.GONE);
			holder.tvSupplyRemainingSeatNum.setVisibility(View.GONE);
			holder.tvDemandSeatNum.setVisibility(View.VISIBLE);
			holder.tvDemandSeatNum.setText("求" + item.getRemainingSeatNum() + "座");
		} else {
			holder.tvType.setText("找乘客");
			holder.tvSupplyPrice.setVisibility(View.VISIBLE);
			holder.tvSupplyPriceHeader.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvDemandSeatNum.setVisibility(View.GONE);
			// The offer's remaining-seat text is not set here; the status switch below supplies it
			// or replaces it with a status word.
			holder.tvSupplyPrice.setText(item.getPrice() + "");
		}
		
		// Assigned by each switch branch; true only for status 1, otherwise price and seat labels
		// turn grey.
		boolean lightPriceLabel;
		int status = item.getStatus();
		// 1 normal, 2 cancelled, 3 finished, 4 rejected in review, 5 reported, 101-105 expired
		switch (status) {
		// Open status: offers show remaining seats in the theme colour, for example 余1座 with one
		// seat left, while requests keep the badge hidden.
		case 1:
			lightPriceLabel = true;
			if (item.getSupplyOrDemand() == 2) {
				holder.tvSupplyRemainingSeatNum.setVisibility(View.GONE);
			} else {
				holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
				holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.theme_carpool_color));
				holder.tvSupplyRemainingSeatNum.setText("余" + item.getRemainingSeatNum() + "座");
			}
			break;
		// Non-open statuses show their label in the seat badge and force it visible for requests
		// too, undoing the GONE set by the request branch.
		case 2:
			lightPriceLabel = false;
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.status_gray_color));
			holder.tvSupplyRemainingSeatNum.setText("已取消");
			break;
		case 3:
			lightPriceLabel = false;
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.status_gray_color));
			holder.tvSupplyRemainingSeatNum.setText("已结束");
			break;
		case 4:
			lightPriceLabel = false;
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvSupplyRemainingSeatNum.setText("审核被拒");
			break;
		case 5:
			lightPriceLabel = false;
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvSupplyRemainingSeatNum.setText("被举报");
			break;
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			lightPriceLabel = false;
			holder.tvSupplyRemainingSeatNum.setVisibility(View.VISIBLE);
			holder.tvSupplyRemainingSeatNum.setTextColor(context.getResources().getColor(R.color.status_gray_color));
			holder.tvSupplyRemainingSeatNum.setText("已过期");
			break;
			// Unlisted codes hide the badge and fall back to grey labels.
			default:
				lightPriceLabel = false;
				holder.tvSupplyRemainingSeatNum.setVisibility(View.GONE);
				break;
		}
		// All three label colours are set on every bind, visible or not, so a reused row cannot
		// show the previous item's colours.
		if (lightPriceLabel) {
			holder.tvDemandSeatNum.setTextColor(context.getResources().getColor(R.color.theme_carpool_color));
			holder.tvSupplyPrice.setTextColor(context.getResources().getColor(R.color.theme_carpool_color));
			holder.tvSupplyPriceHeader.setTextColor(context.getResources().getColor(R.color.theme_carpool_color));
		} else {
			holder.tvDemandSeatNum.setTextColor(context.getResources().getColor(R.color.status_gray_color));
			holder.tvSupplyPrice.setTextColor(context.getResources().getColor(R.color.status_gray_color));
			holder.tvSupplyPriceHeader.setTextColor(context.getResources().getColor(R.color.status_gray_color));
		}
		
		// The status view repeats the badge's word; cancelled, finished and expired use
		// black_alpha_03 here instead of status_gray_color, while rejected and reported stay red.
		switch (status) {
		case 2:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已取消");
			break;
		case 3:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已结束");
			break;
		case 4:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("审核被拒");
			break;
		case 5:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("被举报");
			break;
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已过期");
			break;
			// Open and unknown codes clear the text without setting a colour, so the previous
			// colour remains but nothing is drawn.
			default:
				holder.tvStatus.setText("");
				break;
		}
		holder.tvStatus.setVisibility(View.VISIBLE);
		
		// Reads status from the item again; only open posts with at least one comment show the
		// icon and count, so status 2 with 3 comments shows neither.
		if (item.getStatus() == 1 && item.getCommentCount() > 0) {
			holder.ivCommentIcon.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(item.getCommentCount() + "");
		} else {
			holder.ivCommentIcon.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}
	/**
	 * Caches the thirteen views found at inflation so rebinding a recycled row skips findViewById.
	 */
	private class ViewHolderNoticeBoard {
		TextView tvIsTop;
		TextView tvSupplyPrice;
		TextView tvSupplyPriceHeader;
		TextView tvSupplyRemainingSeatNum;
		TextView tvDemandSeatNum;
		TextView tvStartTime;
		TextView tvStartPlace;
		TextView tvEndPlace;
		TextView tvType;
		TextView tvStatus;
		TextView tvAddTime;
		ImageView ivCommentIcon;
		TextView tvCommentCount;
    }
}
