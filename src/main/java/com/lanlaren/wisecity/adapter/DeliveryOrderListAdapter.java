/*
 * Binds delivery orders to list rows, reusing inflated rows through a view holder kept in each
 * row's tag. For each position, getView writes the send time, a coloured status line and the shop
 * and receiver text. It then sets which action buttons show from the delivery status and whether
 * the current user took the order. The buttons open dial dialogs, a map screen, or a confirm
 * dialog that hands the order to the hosting activity for accepting.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.DeliveryOrderListActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;

import java.util.List;

public class DeliveryOrderListAdapter extends ArrayAdapter<WCOrderItem> {
	
	public static final String TAG = "DeliveryOrderListAdapter";
	
	/**
	 * Holds the row's child views, looked up once at inflate time, so recycled rows skip the
	 * findViewById calls.
	 */
	class ViewHolderNoticeBoard {
		TextView tvItemTotalCount;
		TextView tvSendTime;
		TextView tvShopTitle;
		TextView tvUserTitle;
		TextView tvCallShop;
		TextView tvCallUser;
				
		View viewUnderline;
		
		LinearLayout llBottomBtns;
		LinearLayout llBottomBtnViewMap;
		LinearLayout llBottomBtnDoAccept;
	}
	
	/** 成员变量 */
	private LayoutInflater inflater;
	private Activity activity;
	
	/**
	 * Resource id 0 is passed because getView inflates its own row layout and never relies on the
	 * ArrayAdapter default text view; the inflater and activity are kept for inflating rows,
	 * reading colours and starting dialogs and intents.
	 */
	public DeliveryOrderListAdapter(Activity activity, List<WCOrderItem> noticeList) {	
		super(activity, 0, noticeList);
		this.inflater = activity.getLayoutInflater();
		this.activity = activity;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolderNoticeBoard viewHolder;
		
		/** 如果当前行比对象池还要大，inflate龙出一个新的对象 */
		if (convertView == null) {
			// Inflated without a parent, so the row gets no layout params from the list at inflate
			// time.
			convertView = inflater.inflate(R.layout.listview_delivery_order_list_item, null);
			viewHolder = new ViewHolderNoticeBoard();

			viewHolder.tvItemTotalCount = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_itemtotalcount);
			viewHolder.tvSendTime = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_sendtime);
			viewHolder.tvShopTitle = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_shoptitle);
			viewHolder.tvUserTitle = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_usertitle);
			viewHolder.tvCallShop = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_callshop);
			viewHolder.tvCallUser = (TextView)convertView.findViewById(R.id.listview_delivery_order_list_item_textview_calluser);
			
			viewHolder.viewUnderline = convertView.findViewById(R.id.listview_delivery_order_list_item_view_underline_above_bottom_btns);
			
			viewHolder.llBottomBtns = (LinearLayout)convertView.findViewById(R.id.listview_delivery_order_list_item_linearlayout_bottom_btns);
			viewHolder.llBottomBtnViewMap = (LinearLayout)convertView.findViewById(R.id.listview_delivery_order_list_item_linearlayout_viewmap);
			viewHolder.llBottomBtnDoAccept = (LinearLayout)convertView.findViewById(R.id.listview_delivery_order_list_item_linearlayout_accept);
			
			// The holder goes into the tag so the else branch below can fetch it when the list
			// hands back a recycled row.
			convertView.setTag(viewHolder);
			
		} else {
			/** 如果对象池里有一个，那么用这个就行了 */
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		
		// Every field below is rewritten for this item, because a recycled row still shows the
		// previous item's text and visibility.
		final WCOrderItem item = getItem(position);
		
		viewHolder.tvSendTime.setText("[发货时间] "+DateUtil.getDateStringForOrderAddTime(item.getShopSendOutTime()));
		
		// Status 1 shows red "待接单" with the count. For 2 and 3 the text depends on who holds the
		// order. 4 shows done, 5 and 6 show cancelled, and any other value blanks the text.
		switch (item.getDeliveryStatus()) {
		case 1:
			viewHolder.tvItemTotalCount.setTextColor(activity.getResources().getColor(R.color.status_red_color));
			viewHolder.tvItemTotalCount.setText("待接单 共"+item.getTotalCount()+"件");
			break;
		case 2:
		case 3:
			// For example, status 2 whose delivery user id is the logged-in user shows yellow "已接单
			// 共N件"; if another user took it, the row shows grey "已被抢".
			if (WCUser.user().isCurrentLogonUserWithUserId(item.getDeliveryUserId())) {
				viewHolder.tvItemTotalCount.setTextColor(activity.getResources().getColor(R.color.status_yellow_color));
				viewHolder.tvItemTotalCount.setText("已接单 共"+item.getTotalCount()+"件");
			} else {
				viewHolder.tvItemTotalCount.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
				viewHolder.tvItemTotalCount.setText("已被抢");
			}
			break;
		case 4:
			viewHolder.tvItemTotalCount.setTextColor(activity.getResources().getColor(R.color.wc_dark_gray_text_color));
			viewHolder.tvItemTotalCount.setText("已完成");
			break;
		case 5:
		case 6:
			viewHolder.tvItemTotalCount.setTextColor(activity.getResources().getColor(R.color.wc_light_gray_text_color));
			viewHolder.tvItemTotalCount.setText("已取消");
			break;
		
		default:
			viewHolder.tvItemTotalCount.setText("");
			break;
		}
		// 处理快捷接单按钮
		if (item.getDeliveryStatus() == 1) {
			// Quick accept is offered only while the order still waits for a taker (status 1).
			viewHolder.llBottomBtnDoAccept.setVisibility(View.VISIBLE);
		} else {
			viewHolder.llBottomBtnDoAccept.setVisibility(View.GONE);
		}
		
		// 处理打电话按钮
		if (item.getDeliveryStatus() == 1 
				|| ( (item.getDeliveryStatus() == 3 
				|| item.getDeliveryStatus() == 2) 
				&& WCUser.user().isCurrentLogonUserWithUserId(item.getDeliveryUserId()))) {
			// Call buttons and the bottom bar show for open orders, or for status 2 or 3 orders
			// held by the current user; orders taken by others, finished or cancelled hide them.
			viewHolder.tvCallShop.setVisibility(View.VISIBLE);
			viewHolder.tvCallUser.setVisibility(View.VISIBLE);
			viewHolder.viewUnderline.setVisibility(View.VISIBLE);
			viewHolder.llBottomBtns.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvCallShop.setVisibility(View.GONE);
			viewHolder.tvCallUser.setVisibility(View.GONE);
			viewHolder.viewUnderline.setVisibility(View.GONE);
			viewHolder.llBottomBtns.setVisibility(View.GONE);
		}
		
		// Both titles put the name in 【】 on the first line and the address below, with each value
		// passed through VALID_STRING first.
		viewHolder.tvShopTitle.setText("【"+Constants.VALID_STRING(item.getShop().getName())+"】\n"
		+Constants.VALID_STRING(item.getShop().getAddress()));
		viewHolder.tvUserTitle.setText("【"+Constants.VALID_STRING(item.getAddress().getUsername())+"】\n"
				+Constants.VALID_STRING(item.getAddress().getDetailAddress())+" ["
		+Constants.VALID_STRING(item.getAddress().getAddress())+"]");
		
		// Listeners are set again on every bind so the captured final item matches the row's
		// current position, not the one it showed before recycling.
		viewHolder.tvCallShop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shop contacts string is split on commas, one dialog entry per number; for
				// example "a,b" gives two choices.
				String []contactsArray = item.getShop().getContacts().split(",");

				new AlertDialog.Builder(activity)
				.setTitle("呼叫发货商家")
				.setItems(contactsArray, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Skips any index outside the array before it is used to pick a number.
						if (which < 0 || which >= contactsArray.length) {
							return;
						}
						Intent intent = new Intent();
						// ACTION_DIAL opens the dialer with the number filled in, letting the user
						// place the call.
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+contactsArray[which]));
						activity.startActivity(intent);
					}
				})
				.show();
			}
		});
		
		viewHolder.tvCallUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The receiver has one phone, so the dialog lists a single entry built from it.
				final String []contactsArray = {Constants.VALID_STRING(item.getAddress().getPhone())};
				new AlertDialog.Builder(activity)
				.setTitle("呼叫收货用户")
				.setItems(contactsArray, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which < 0 || which >= contactsArray.length) {
							return;
						}
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:"+contactsArray[which]));
						activity.startActivity(intent);
					}
				})
				.show();	
			}
		});
		
		viewHolder.llBottomBtnViewMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The map screen gets a fixed pin label plus the receiver address coordinates as
				// extras.
				intent.setClass(activity, WCMapShowActivity.class);
				intent.putExtra("pinName", "收货地点");
				intent.putExtra("latitude", item.getAddress().getLatitude());
				intent.putExtra("longitude", item.getAddress().getLongitude());
				activity.startActivity(intent);
			}
		});
		
		viewHolder.llBottomBtnDoAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
				.setTitle("确定要接单吗？")
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Accepting is done by the hosting activity; if the host is not a
							// DeliveryOrderListActivity the cast throws and the empty catch leaves
							// the tap with no effect.
							try {
								((DeliveryOrderListActivity)activity).deliveryOrderCellDidClickedButtonAccept(item);
							} catch (Exception e) {
							
							}
						}
					}
				)
				.setNegativeButton("取消", null)
				.show();
			}
		});
		
		return convertView;
	}
}
