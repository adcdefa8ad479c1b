/*
 * Binds order records to list rows for an order list screen. getView recycles row views through a
 * holder kept in each view's tag. It then fills a header with either the buyer's avatar and name
 * or the shop's logo and name, up to three item lines plus a summary line, the add time, a status
 * label or pay button, and the total fee. Images load asynchronously through the shared
 * ImageLoader, so each image view's tag holds its latest requested URI to keep late results off
 * recycled rows. The two public flags are read on every bind, so a change only affects rows bound
 * after it.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCOrderItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class MyOrdersListAdapter extends ArrayAdapter<WCOrderItem> {
	public static final String TAG = "MyOrdersListAdapter";
	private LayoutInflater inflater;
	private Activity activity;

    /**
     * Shared image loader; both option sets below are passed to it per request, and its listener
     * callbacks drive the URI-tag checks in getView.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The avatar and logo options differ only in the placeholder drawable used for an empty URI, a
     * failed load and while loading.
     */
    private DisplayImageOptions optionsUserAvatar;
    private DisplayImageOptions optionsShopLogo;
    
    /**
     * Set by the owner after construction. When true, an unpaid order (status 0) whose userId
     * belongs to the logged-in user shows the pay button in place of the status label; every other
     * order still shows its status.
     */
    public boolean shouldShowGoOnPayButton;
    /**
     * Chooses the header source: true shows the buyer, false shows the shop. Both flags start
     * false in the constructor.
     */
    public boolean topShowUserNotShop;
	
	public MyOrdersListAdapter(Activity activity, List<WCOrderItem> noticeList) {
		// Resource id 0 is passed because getView inflates its own row layout and never relies on
		// ArrayAdapter's default view creation.
		super(activity, 0, noticeList);
		inflater = activity.getLayoutInflater();
		this.activity = activity;
		shouldShowGoOnPayButton = false;
		topShowUserNotShop = false;
		// resetViewBeforeLoading clears a recycled row's old image before the new request starts,
		// and RGB_565 stores each pixel in two bytes with no alpha channel, half the memory of
		// ARGB_8888.
		optionsUserAvatar = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.icon_user_avatar)
		.showImageOnFail(R.drawable.icon_user_avatar)
	    .showImageOnLoading(R.drawable.icon_user_avatar)
	    .delayBeforeLoading(0)
	    .resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .considerExifParams(true)
	    .build();
		
		optionsShopLogo = new DisplayImageOptions.Builder()
	    .showImageForEmptyUri(R.drawable.icon_welfare_detail_shop)
		.showImageOnFail(R.drawable.icon_welfare_detail_shop)
	    .showImageOnLoading(R.drawable.icon_welfare_detail_shop)
	    .delayBeforeLoading(0)
	    .resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
	    .bitmapConfig(Bitmap.Config.RGB_565)
	    .considerExifParams(true)
	    .build();
	}
	
	/**
	 * Holds the row's subviews, found once at inflation so that recycled rows skip findViewById;
	 * the four item slots match the four item lines of the row layout.
	 */
	class ViewHolderNoticeBoard{
		ImageView ivLogo;
		TextView tvTitle;
		
		TextView tvAddTime;
		
		RelativeLayout rlItem1;
		RelativeLayout rlItem2;
		RelativeLayout rlItem3;
		RelativeLayout rlItem4;

		TextView tvItem1Title;
		TextView tvItem2Title;
		TextView tvItem3Title;
		TextView tvItem4Title;
		
		TextView tvItem1Count;
		TextView tvItem2Count;
		TextView tvItem3Count;
		TextView tvItem4Count;
		
		TextView tvStatus;
		TextView tvTotalFee;
		
		TextView tvDoPayButton;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderNoticeBoard viewHolder;
        if (null == convertView) {
        	// Inflating with a null parent means the layout's root layout params are not applied,
        	// and the list supplies its own params for the row.
        	convertView = inflater.inflate(R.layout.listview_my_orders_list_item, null);
            viewHolder = new ViewHolderNoticeBoard();
            
            viewHolder.ivLogo = (ImageView) convertView.findViewById(R.id.listview_my_orders_list_item_imageview_logo);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_title);
            
            viewHolder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_addtime);
            
            viewHolder.rlItem1 = (RelativeLayout) convertView.findViewById(R.id.listview_my_orders_list_item_relativelayout_item1);
            viewHolder.rlItem2 = (RelativeLayout) convertView.findViewById(R.id.listview_my_orders_list_item_relativelayout_item2);
            viewHolder.rlItem3 = (RelativeLayout) convertView.findViewById(R.id.listview_my_orders_list_item_relativelayout_item3);
            viewHolder.rlItem4 = (RelativeLayout) convertView.findViewById(R.id.listview_my_orders_list_item_relativelayout_item4);

            viewHolder.tvItem1Title = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item1_title);
            viewHolder.tvItem2Title = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item2_title);
            viewHolder.tvItem3Title = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item3_title);
            viewHolder.tvItem4Title = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item4_title);

            viewHolder.tvItem1Count = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item1_count);
            viewHolder.tvItem2Count = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item2_count);
            viewHolder.tvItem3Count = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item3_count);
            viewHolder.tvItem4Count = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_item4_count);
            
            viewHolder.tvDoPayButton = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_do_pay_btn);
            viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_status);
            viewHolder.tvTotalFee = (TextView) convertView.findViewById(R.id.listview_my_orders_list_item_textview_total_fee);
            
        	convertView.setTag(viewHolder);
        } else {
        	// A recycled row carries the holder stored at inflation, so this cast relies on
        	// convertView being one of this adapter's own rows.
        	viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
        }
        
        WCOrderItem noticeItem = getItem(position);
        
        // When true, the row shows the buyer's name and avatar; when false, the shop's name and
        // logo. If the order has no user or shop attached, the title is cleared and the placeholder
        // is shown.
        if (topShowUserNotShop) {
	        if (noticeItem.getUser() != null) {
				viewHolder.tvTitle.setText(Constants.VALID_STRING(noticeItem.getUser().getUsername()));
				if (noticeItem.getUser() != null && null != noticeItem.getUser().getAvatar() && noticeItem.getUser().getAvatar().length() > 0) {
					// The tag records the URI this row last requested. Rows are recycled while
					// loads are still running, so the listener compares the finished URI with the
					// tag. A mismatch means the row now shows another order, and the placeholder
					// is put back.
					viewHolder.ivLogo.setTag(noticeItem.getUser().getAvatar());
					final ViewHolderNoticeBoard board = viewHolder;
					imageLoader.displayImage(noticeItem.getUser().getAvatar(), viewHolder.ivLogo, optionsUserAvatar,
						new  SimpleImageLoadingListener(){
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// A matching URI means the loaded image still belongs to this row and
							// stays; only a mismatch needs the reset below.
							if(imageUri.equals(board.ivLogo.getTag())) {
								
							}else{
								board.ivLogo.setImageResource(R.drawable.icon_user_avatar);
							}
						}
					});
				} else {
					// An empty tag makes any late completion from this row's earlier request fail
					// the URI check, so the placeholder set here is restored instead of the old
					// avatar being kept.
					viewHolder.ivLogo.setTag("");
					viewHolder.ivLogo.setImageResource(R.drawable.icon_user_avatar);
				}
			} else {
				viewHolder.tvTitle.setText("");
				viewHolder.ivLogo.setTag("");
				viewHolder.ivLogo.setImageResource(R.drawable.icon_user_avatar);
			}
        } else {
        	if (noticeItem.getShop() != null) {
				viewHolder.tvTitle.setText(Constants.VALID_STRING(noticeItem.getShop().getName()));
				if (noticeItem.getShop() != null && null != noticeItem.getShop().getLogo() && noticeItem.getShop().getLogo().length() > 0) {
					// Same URI-tag guard as the avatar branch, with the shop placeholder as the
					// fallback.
					viewHolder.ivLogo.setTag(noticeItem.getShop().getLogo());
					final ViewHolderNoticeBoard board = viewHolder;
					imageLoader.displayImage(noticeItem.getShop().getLogo(), viewHolder.ivLogo, optionsShopLogo,
						new  SimpleImageLoadingListener(){
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							
						}
	
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if(imageUri.equals(board.ivLogo.getTag())) {
								
							}else{
								board.ivLogo.setImageResource(R.drawable.icon_welfare_detail_shop);
							}
						}
					});
				} else {
					viewHolder.ivLogo.setTag("");
					viewHolder.ivLogo.setImageResource(R.drawable.icon_welfare_detail_shop);
				}
			} else {
				viewHolder.tvTitle.setText("");
				viewHolder.ivLogo.setTag("");
				viewHolder.ivLogo.setImageResource(R.drawable.icon_welfare_detail_shop);
			}
        }
        
        // The add time text is produced by DateUtil's order-specific formatter.
        viewHolder.tvAddTime.setText(DateUtil.getDateStringForOrderAddTime(noticeItem.getAddTime()));

        // Orders bought directly in the shop show no item list: the first slot carries a fixed
        // label with an empty count, and slots 2 to 4 are hidden.
        if (noticeItem.isBuyDirectInShop()) {
        	viewHolder.rlItem1.setVisibility(View.VISIBLE);
        	viewHolder.tvItem1Title.setText("现场买单");
            viewHolder.tvItem1Count.setText("");
            viewHolder.rlItem2.setVisibility(View.GONE);
            viewHolder.rlItem3.setVisibility(View.GONE);
            viewHolder.rlItem4.setVisibility(View.GONE);
        } else {
        	// Slot n (1 to 3) shows item n-1 only when the list has more than n-1 entries. Every
        	// slot is set VISIBLE or GONE explicitly because a recycled row keeps the previous
        	// order's visibility. With 2 items, slots 1 and 2 show and slots 3 and 4 are gone.
        	if (noticeItem.getItems() != null && noticeItem.getItems().size() > 0) {
        		viewHolder.rlItem1.setVisibility(View.VISIBLE);
                WCItemItem itemItem1 = noticeItem.getItems().get(0);
                viewHolder.tvItem1Title.setText(Constants.VALID_STRING(itemItem1.getTitle()));
                // The count is prefixed with x; for example, a buy count of 2 shows as x2.
                viewHolder.tvItem1Count.setText("x" + itemItem1.getBuyCount());
            } else {
            	viewHolder.rlItem1.setVisibility(View.GONE);
            }
            
            if (noticeItem.getItems() != null && noticeItem.getItems().size() > 1) {
            	viewHolder.rlItem2.setVisibility(View.VISIBLE);
                WCItemItem itemItem2 = noticeItem.getItems().get(1);
                viewHolder.tvItem2Title.setText(Constants.VALID_STRING(itemItem2.getTitle()));
                viewHolder.tvItem2Count.setText("x" + itemItem2.getBuyCount());
            } else {
            	viewHolder.rlItem2.setVisibility(View.GONE);
            }
            
            if (noticeItem.getItems() != null && noticeItem.getItems().size() > 2) {
            	viewHolder.rlItem3.setVisibility(View.VISIBLE);
                WCItemItem itemItem3 = noticeItem.getItems().get(2);
                viewHolder.tvItem3Title.setText(Constants.VALID_STRING(itemItem3.getTitle()));
                viewHolder.tvItem3Count.setText("x" + itemItem3.getBuyCount());
            } else {
            	viewHolder.rlItem3.setVisibility(View.GONE);
            }
            
            // The fourth slot only appears with more than three items, and it summarizes instead
            // of listing. It shows a fixed label and the order's total count, not the list size.
            // With 5 items, slots 1 to 3 show items 0 to 2, and slot 4 shows getTotalCount()
            // wrapped in fixed text.
            if (noticeItem.getItems() != null && noticeItem.getItems().size() > 3) {
            	viewHolder.rlItem4.setVisibility(View.VISIBLE);
                viewHolder.tvItem4Title.setText("查看更多...");
                viewHolder.tvItem4Count.setText("共" + (noticeItem.getTotalCount()) + "件");
            } else {
            	viewHolder.rlItem4.setVisibility(View.GONE);
            }
        }
        
        // show go on pay button
        if (shouldShowGoOnPayButton 
        		&& noticeItem.getStatus() == 0 
        		&& WCUser.user().isCurrentLogonUserWithUserId(noticeItem.getUserId())) {
        	// All three conditions must hold: the flag is on, the status is 0, and the order's
        	// userId is the logged-in user. Otherwise the status label shows instead, so exactly
        	// one of the two views is visible.
        	viewHolder.tvDoPayButton.setVisibility(View.VISIBLE);
        	viewHolder.tvStatus.setVisibility(View.GONE);
        } else {
        	viewHolder.tvDoPayButton.setVisibility(View.GONE);
        	viewHolder.tvStatus.setVisibility(View.VISIBLE);
        	// The status text combines the status, evaluated and drawback values in GlobalUtils,
        	// while the text color is chosen below in this method.
        	viewHolder.tvStatus.setText(GlobalUtils.getOrderStatusText(noticeItem.getStatus(), noticeItem.getEvaluated(), noticeItem.getDrawbackStatus()));
        	
        	// Color precedence: a drawback status above 0 gives red. Otherwise an evaluated order
        	// gives light gray, and only then does the status code pick the color. For example,
        	// status 10 with evaluated 1 is light gray, not the status gray.
        	if(noticeItem.getDrawbackStatus() > 0){
        		viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));	
        	}else if(noticeItem.getEvaluated() > 0){
        		viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.wc_light_gray_text_color));	
        	} else {
        		// Red for codes 0, 3, 6, 9 and 13, yellow for 11, 12 and 16, and gray for every
        		// other listed code and for unknown codes through default.
        		switch (noticeItem.getStatus()) {
					case -1:// '已退款-1',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 0:// '待付款',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));
						break;
					case 1:// '付款失败',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 2:// '付款异常',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 3:// '待发货',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));
						break;
					case 4:// '发货失败',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 5:// '发货异常',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 6:// '待自取',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));
						break;
					case 7:// '自取完成',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 8:// '配送中',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 9:// '待收货',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));
						break;
					case 10:// '收货完成',已完成
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 11:// '申请退款',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_yellow_color));
						break;
					case 12:// '申请退货退款',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_yellow_color));
						break;
					case 13:// '确认已退货',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_red_color));
						break;
					case 14:// 退货退款完成
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 15:// '申请商品补寄',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					case 16:// '商品补寄中',
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_yellow_color));
						break;
					case 17://补寄完成
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
					default:
						viewHolder.tvStatus.setTextColor(activity.getResources().getColor(R.color.status_gray_color));
						break;
    			}
        	}
        }
        
        // The total fee is formatted by GlobalUtils and prefixed with a currency sign; together
        // with the steps above, every view in the recycled row is rebound.
        viewHolder.tvTotalFee.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(noticeItem.getTotalFee()));
		
		return convertView;
    }
	
}
