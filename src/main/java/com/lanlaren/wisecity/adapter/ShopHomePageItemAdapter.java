/*
 * Shows a shop's products with a picture, title, price, struck-through original price, description
 * and a quantity control tied to the shared shopping cart. The chosen quantity lives on each item
 * in handlerCurrentCount. A plus or minus tap changes it, adds the item to or removes it from the
 * cart that WCShoppingCartManager returns for shopId, and then broadcasts the shop id. On every
 * bind the count is read back from the cart entry keyed by the shop id and the item id as strings,
 * so the row matches the cart after scrolling. shopId is a public field set by the caller, and
 * every cart lookup and broadcast uses it.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCShoppingCartProductItem;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class ShopHomePageItemAdapter extends ArrayAdapter<WCItemItem>
{
	public static final String 		   TAG          = "ShopHomePageItemAdapter";

	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Shop whose cart the quantity buttons edit; restoring counts from the cart is skipped while
     * it is 0 or negative.
     */
    public int shopId;

    private DisplayImageOptions options;

	public ShopHomePageItemAdapter(Activity context, List<WCItemItem> noticeList) {
		super(context, 0, noticeList);
		inflater = context.getLayoutInflater();

		// No placeholder images are configured, so with resetViewBeforeLoading a recycled row's
		// picture is cleared rather than replaced while the new one loads.
		options = new DisplayImageOptions.Builder()
                .delayBeforeLoading(0)
                .resetViewBeforeLoading(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
	} 
	
	private class ViewHolder
	{
        /**
         * 商品图片
         */
        ImageView ivItemPic;
		/**
		 * 商品标题
		 */
		TextView tvItemTitle;
		/**
		 * 商品价格
		 */
		TextView tvItemPrice;
        /**
         * 商品原价格
         */
        TextView tvItemOriginPrice;
        /**
         * 免费
         */
        TextView tvItemNoPrice;
        /**
         * 商品计数容器
         */
        LinearLayout llCountHandlerMain;
        /**
         * 商品数量
         */
        TextView tvCountHandlerCount;
        /**
         * 减商品数量
         */
        ImageView ivCountHandlerMinus;
        /**
         * 加商品数量
         */
        ImageView ivCountHandlerPlus;
        /**
         * 商品售完
         */
        TextView tvNoItemTip;
        /**
         * 直接购买
         */
        TextView tvDirectBuyTip;
        /**
         * 商品描述
         */
        TextView tvItemDesc;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder viewHolder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.listview_shop_home_page_item, null);
			viewHolder = new ViewHolder();
			viewHolder.ivItemPic = (ImageView)convertView.findViewById(R.id.listview_shop_home_page_item_imageview_pic);
			viewHolder.tvItemTitle = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_title);
            viewHolder.tvItemPrice = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_price);
            viewHolder.tvItemOriginPrice = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_originprice);
            viewHolder.tvItemNoPrice = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_noprice);
            viewHolder.llCountHandlerMain = (LinearLayout)convertView.findViewById(R.id.shopping_count_handler_view_linearlayout_main);
            viewHolder.tvCountHandlerCount = (TextView)convertView.findViewById(R.id.shopping_count_handler_view_textview_shopping_count);
            viewHolder.ivCountHandlerMinus = (ImageView)convertView.findViewById(R.id.shopping_count_handler_view_imageview_shopping_minus);
            viewHolder.ivCountHandlerPlus = (ImageView)convertView.findViewById(R.id.shopping_count_handler_view_imageview_shopping_plus);
            viewHolder.tvNoItemTip = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_no_item_tip);
            viewHolder.tvDirectBuyTip = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_direct_buy_tip);
            viewHolder.tvItemDesc = (TextView)convertView.findViewById(R.id.listview_shop_home_page_item_textview_desc);

            // setFlags replaces all paint flags, which drops anti-aliasing, so it is switched back
            // on next. Doing this once at inflation is enough because the paint stays with the
            // recycled view.
            viewHolder.tvItemOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.tvItemOriginPrice.getPaint().setAntiAlias(true);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final WCItemItem item = getItem(position);

        // Only the first image is shown, and its URI is stored as the tag for the completion
        // callback to compare against.
        if (item.getImages() != null && item.getImages().length > 0) {
            viewHolder.ivItemPic.setTag(item.getImages()[0]);
            viewHolder.ivItemPic.setVisibility(View.VISIBLE);
            final ViewHolder board = viewHolder;

            imageLoader.displayImage(item.getImages()[0], viewHolder.ivItemPic, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (!imageUri.equals(board.ivItemPic.getTag())) {
                        board.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
                    }
                }
            });
        } else {
            // Clearing the tag makes a pending load for the row's previous image fail the
            // comparison and leave the fallback drawable.
            viewHolder.ivItemPic.setTag("");
            viewHolder.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
            viewHolder.ivItemPic.setVisibility(View.GONE);
        }

		viewHolder.tvItemTitle.setText(item.getTitle());

        // A price of zero or less counts as free, and the free label replaces the price.
        if (item.getPrice() <= 0) {
            viewHolder.tvItemNoPrice.setVisibility(View.VISIBLE);

            viewHolder.tvItemPrice.setVisibility(View.GONE);
        }
        else {
            viewHolder.tvItemNoPrice.setVisibility(View.GONE);
            viewHolder.tvItemPrice.setVisibility(View.VISIBLE);
            viewHolder.tvItemPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getPrice()));
        }

        // The original price appears only for a priced item whose sales are between 1 and 99 and
        // whose original price is positive; e.g. sales of 100 hide it.
        if (item.getPrice() > 0 && item.getSales() > 0 && item.getSales() < 100 && item.getOriginPrice() > 0) {
            viewHolder.tvItemOriginPrice.setVisibility(View.VISIBLE);
            viewHolder.tvItemOriginPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getOriginPrice()));
        } else {
            viewHolder.tvItemOriginPrice.setVisibility(View.GONE);
        }

        // The order of checks decides which control shows. A free item hides all three even when
        // out of stock, and an item with no stock shows the sold-out tip even if it is a
        // direct-buy item. Only priced, in-stock items that are not direct-buy get the quantity
        // control.
        if (item.getPrice() <= 0) {
            viewHolder.llCountHandlerMain.setVisibility(View.GONE);
            viewHolder.tvNoItemTip.setVisibility(View.GONE);
            viewHolder.tvDirectBuyTip.setVisibility(View.GONE);
        }
        else if (item.getTotalCount() <= 0) {
            viewHolder.llCountHandlerMain.setVisibility(View.GONE);
            viewHolder.tvNoItemTip.setVisibility(View.VISIBLE);
            viewHolder.tvDirectBuyTip.setVisibility(View.GONE);
        }
        else if (item.getDirectBuy() > 0 ) {
            viewHolder.llCountHandlerMain.setVisibility(View.GONE);
            viewHolder.tvNoItemTip.setVisibility(View.GONE);
            viewHolder.tvDirectBuyTip.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.llCountHandlerMain.setVisibility(View.VISIBLE);
            viewHolder.tvNoItemTip.setVisibility(View.GONE);
            viewHolder.tvDirectBuyTip.setVisibility(View.GONE);
        }

        if (Constants.CHECK_VALID_STRING(item.getDesc())) {
            viewHolder.tvItemDesc.setVisibility(View.VISIBLE);
            viewHolder.tvItemDesc.setText(item.getDesc());
        }
        else {
            viewHolder.tvItemDesc.setVisibility(View.GONE);
        }

        // The listeners are reattached on each bind so they act on this position's item and
        // holder.
        final ViewHolder board = viewHolder;
        viewHolder.ivCountHandlerMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Lowers the count by one, refreshes the row, removes the item from the shop's
                // cart and broadcasts. The plus button is shown again because the count is now
                // below both caps.
                if (item.handlerCurrentCount > 0) {
                    int countTmp = item.handlerCurrentCount - 1;
                    if (countTmp >= 0) {
                        item.handlerCurrentCount = Math.max(0, countTmp);

                        setCurrentCount(item.handlerCurrentCount, board);

                        WCShoppingCartItem cartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
                        cartItem.removeFromCartWithItem(item);

                        sendNotificationAfterPlusOrMinus();
                        board.ivCountHandlerPlus.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        viewHolder.ivCountHandlerPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Plus works only while the count is below both getTotalCount (stock) and
                // getLimitCount. E.g. with stock 5, limit 3 and count 2, a tap makes the count 3
                // and then hides plus because 3 reaches the limit.
                if (item.handlerCurrentCount < item.getTotalCount() && item.handlerCurrentCount < item.getLimitCount()) {
                    item.handlerCurrentCount = item.handlerCurrentCount + 1;
                    item.handlerCurrentCount = Math.max(0, item.handlerCurrentCount);

                    setCurrentCount(item.handlerCurrentCount, board);

                    WCShoppingCartItem cartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
                    cartItem.addToCartWithItem(item);

                    sendNotificationAfterPlusOrMinus();

                    if (item.handlerCurrentCount >= item.getTotalCount() || item.handlerCurrentCount >= item.getLimitCount()) {
                        board.ivCountHandlerPlus.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    // A tap at or past either cap only hides the button.
                    board.ivCountHandlerPlus.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Counts are restored only for priced, in-stock items while shopId is positive. The cart
        // map is keyed by the shop id as a string, and each shop's entries are keyed by the item
        // id as a string.
        if (item.getPrice() > 0 && item.getTotalCount() > 0 && shopId > 0) {
            String shopKey = "" + shopId;

            if (WCShoppingCartManager.sharedInstance().getCartDic().containsKey(shopKey)) {
                WCShoppingCartItem cartItem = WCShoppingCartManager.sharedInstance().getCartDic().get(shopKey);

                String cartItemsDicKey = "" + item.getIdd();

                WCShoppingCartProductItem productItem = cartItem.cartItemsDic.get(cartItemsDicKey);
                if (productItem != null) {
                    item.handlerCurrentCount = Math.max(0, productItem.getCount());

                    setCurrentCount(item.handlerCurrentCount, viewHolder);
                    viewHolder.tvCountHandlerCount.setText("" + item.handlerCurrentCount);

                    // Plus stays visible only while the stored count is below both caps; e.g. a
                    // stored count of 3 with stock 10 and limit 3 hides it.
                    int visibility = (productItem.getCount() < item.getTotalCount() && productItem.getCount() < item.getLimitCount()) ? View.VISIBLE : View.INVISIBLE;
                    viewHolder.ivCountHandlerPlus.setVisibility(visibility);
                }
                else {
                    item.handlerCurrentCount = 0;

                    setCurrentCount(0, viewHolder);
                    viewHolder.tvCountHandlerCount.setText("0");

                    viewHolder.ivCountHandlerPlus.setVisibility(View.VISIBLE);
                }
            }
            else {
                // With no cart for this shop the count is reset to 0, and setCurrentCount(0) hides
                // the count and minus while showing plus.
                item.handlerCurrentCount = 0;

                setCurrentCount(0, viewHolder);
                viewHolder.tvCountHandlerCount.setText("0");
            }
        }
		
		return convertView;
	}

    /**
     * Broadcasts the shop id as an int extra after each quantity change; the adapter itself does
     * not listen for it.
     */
    private void sendNotificationAfterPlusOrMinus() {
        Intent intent = new Intent();
        intent.setAction("kBroadcast_ShoppingCartDidClickedPlusOrMinus");
        intent.putExtra("currentHandlerPlusOrMinus_ShopId", shopId);
        WCApplication.getApplication().sendBroadcast(intent);
    }

    /**
     * For a count of zero or less, the count text and minus are hidden and plus is shown. For a
     * positive count, the text and minus are shown, and the plus button's visibility is left to
     * the caller, which checks the caps.
     */
    private void setCurrentCount(int currentCount_, ViewHolder viewHolder) {
        if (currentCount_ <= 0) {
            viewHolder.tvCountHandlerCount.setVisibility(View.GONE);
            viewHolder.ivCountHandlerMinus.setVisibility(View.GONE);
            viewHolder.ivCountHandlerPlus.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.tvCountHandlerCount.setVisibility(View.VISIBLE);
            viewHolder.ivCountHandlerMinus.setVisibility(View.VISIBLE);
            viewHolder.tvCountHandlerCount.setText("" + currentCount_);
        }
    }
}
