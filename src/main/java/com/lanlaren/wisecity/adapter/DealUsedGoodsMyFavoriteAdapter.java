/*
 * Renders a favourites list whose entries each wrap a used-goods deal, using the inflater and
 * context from DealMyFavoriteAdapter and the same row layout as the used-goods home list. getView
 * inflates that layout only when no recycled view is offered, keeps the child views in a holder
 * stored as the view's tag, unwraps the favourite to its used-goods item and binds it. Demand
 * entries hide the picture; other entries show category, price and the first image, loaded
 * asynchronously with the ImageView's tag recording the URL it expects. Status colour and text and
 * the comment count follow from the item's status code.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealUsedGoodsItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * List elements must be WCDealUsedGoodsFavoriteItem instances; getView casts each one and would
 * throw ClassCastException otherwise.
 */
@SuppressLint("ViewConstructor")
public class DealUsedGoodsMyFavoriteAdapter extends DealMyFavoriteAdapter {

	public static final String TAG = "DealUsedGoodsMyFavoriteAdapter";

	/**
	 * Requests go through the loader's shared singleton instance.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * One placeholder stands in for empty URIs, failures and loads in progress;
	 * reset-before-loading stops a recycled view from briefly showing the previous picture, and
	 * images are disc-cached, scaled exactly, decoded as RGB_565, EXIF-rotated and drawn with 3dp
	 * rounded corners.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
			.showImageOnFail(R.drawable.default_pic70_3dot2)
			.showImageOnLoading(R.drawable.default_pic70_3dot2)
			.delayBeforeLoading(0).resetViewBeforeLoading(true)
			.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3.0F)))
			.build();

	public DealUsedGoodsMyFavoriteAdapter(Activity activity, List<WCDealFavoriteItem> noticeList
	) {
		super(activity, noticeList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder;

		// New rows are inflated and their children looked up once; the resulting holder travels
		// with the view as its tag.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.listview_deal_usedgoods, null);

			//////////////////////////////////////////////////////////////////////////
			// New holder view
			viewHolder = new ViewHolderNoticeBoard();

			viewHolder.tvIsTop = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_top);

			viewHolder.ivPic = (ImageView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_iv_pic);

			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_title);

			viewHolder.tvSubTitle = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_subtitle);

			viewHolder.tvPrice = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_price);
			viewHolder.tvType = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_type);
			viewHolder.tvStatus = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_status);

			viewHolder.tvAddTime = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_addtime);

			viewHolder.ivCommentIcon = (ImageView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_imageview_commentcount);
			viewHolder.tvCommentCount = (TextView) convertView
					.findViewById(R.id.listview_deal_usedgoods_home_textview_commentcount);
			convertView.setTag(viewHolder);
		} else {
			// Any recycled view was created by this method, so its tag is this holder type.
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		//////////////////////////////////////////////////////////////////////////

		final WCDealUsedGoodsFavoriteItem dealUsedGoodsFavoriteItem = (WCDealUsedGoodsFavoriteItem) getItem(position);
		// Everything displayed is read from the wrapped used-goods item, not from the favourite
		// wrapper itself.
		final WCDealUsedGoodsItem dealUsedGoodsItem = dealUsedGoodsFavoriteItem.getDealItem();

		// Set the top logo
		viewHolder.tvIsTop
				.setVisibility(dealUsedGoodsItem.getPower() > 0 ? View.VISIBLE
						: View.GONE);

		// Title
		viewHolder.tvTitle.setText(dealUsedGoodsItem.getTitle());

		// Only supply value 2 is a demand entry; every other value is rendered as a sale.
		switch (dealUsedGoodsItem.getSupplyOrDemand()) {
		// 1=出售 2=求购
		case 2: {
			// Setting the tag to "" ensures a load still in flight for this reused view fails the
			// URL comparison when it finishes.
			viewHolder.ivPic.setTag("");
			viewHolder.ivPic.setVisibility(View.GONE);

			viewHolder.tvSubTitle.setText(dealUsedGoodsItem.getDesc());
			viewHolder.tvPrice.setText("");
			viewHolder.tvType.setText("求购");
		}
			break;

		default: {
			// Re-showing the picture matters because an earlier demand binding on the same view
			// may have hidden it.
			viewHolder.ivPic.setVisibility(View.VISIBLE);
			viewHolder.tvSubTitle.setText(GlobalUtils.getInstance().
					getUsedGoodsKindString(dealUsedGoodsItem.getpCategoryId()));
			viewHolder.tvPrice.setText(dealUsedGoodsItem.getPrice());
			viewHolder.tvType.setText("出售");
			if (null != dealUsedGoodsItem.getImages()
					&& dealUsedGoodsItem.getImages().length > 0) {
				// Recording the URL first lets the completion callback tell whether the view still
				// belongs to this item.
				viewHolder.ivPic.setTag(dealUsedGoodsItem.getImages()[0]);
				// The listener is an anonymous class and viewHolder is assigned more than once, so
				// it captures this final alias instead.
				final ViewHolderNoticeBoard board = viewHolder;
				imageLoader.displayImage(dealUsedGoodsItem.getImages()[0],
						viewHolder.ivPic, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								// A mismatch means the row was rebound to another item during
								// loading, so the placeholder overwrites the result.
								if (!imageUri
										.equals(board.ivPic.getTag())) {
									board.ivPic
											.setImageResource(R.drawable.default_pic70_3dot2);
								}
							}
						});
			}
			else
			{
				// A null or empty image array skips the loader entirely: the placeholder is set
				// and the tag cleared.
				viewHolder.ivPic
						.setTag("");
				viewHolder.ivPic
						.setImageResource(R.drawable.default_pic70_3dot2);
			}
		}
			break;
		}

		// 配置时间
		viewHolder.tvAddTime.setText(DateUtil.getAddTimeDateStringForDealCell(dealUsedGoodsItem.getAddTime()));

		//===================================================================================================
		// 配置交易状态
		//===================================================================================================
		switch (dealUsedGoodsItem.getStatus())
		{

		// Each status case sets both text and colour, grey (black_alpha_03) for cancelled, ended
		// and expired and red (flat_red_color) for rejected and reported.
		case 2:
			// 2-已取消
		{
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			viewHolder.tvStatus.setText("已取消");
		}
		break;

		case 3:
			// 3-已结束
		{
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			viewHolder.tvStatus.setText("已结束");
		}
		break;

		case 4:
			// 4-审核被拒
		{
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			viewHolder.tvStatus.setText("审核被拒");
		}
		break;

		case 5:
			// 5-被举报
		{
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			viewHolder.tvStatus.setText("被举报");
		}
		break;

		// The range 101 to 105 maps to a single expired label.
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
			// 101~105-已过期
		{
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			viewHolder.tvStatus.setText("已过期");
		}
		break;

		default:
			viewHolder.tvStatus.setText("");
			break;
		}
		// The status view is kept visible whether or not it has text.
		viewHolder.tvStatus.setVisibility(View.VISIBLE);

		// 配置评论数
		if ((1 == dealUsedGoodsItem.getStatus()) && (dealUsedGoodsItem.getCommentCount() > 0)) {

			// Icon and count appear together only for status 1 with a positive count, e.g. status
			// 1 and count 2 shows "2"; otherwise both are hidden so a reused row loses any old
			// count.
			viewHolder.ivCommentIcon.setVisibility(View.VISIBLE);
			viewHolder.tvCommentCount.setVisibility(View.VISIBLE);
			viewHolder.tvCommentCount.setText("" +
					dealUsedGoodsItem.getCommentCount());
		} else {
			viewHolder.ivCommentIcon.setVisibility(View.GONE);
			viewHolder.tvCommentCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds one used-goods row's child views so each rebind reuses them instead of searching the
	 * view tree.
	 */
	private class ViewHolderNoticeBoard {
		TextView tvAddTime;
		TextView tvIsTop;
		ImageView ivPic;
		TextView tvTitle;
		TextView tvSubTitle;
		TextView tvPrice;
		TextView tvType;
		TextView tvStatus;
		ImageView ivCommentIcon;
		TextView tvCommentCount;
	}
}
