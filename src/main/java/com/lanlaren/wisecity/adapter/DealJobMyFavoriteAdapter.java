/*
 * Renders one row of a favourites list whose entries each wrap a job deal, using the inflater and
 * context that DealMyFavoriteAdapter sets up. getView inflates the job row layout only when no
 * recycled view is offered, caches the row's children in a holder kept as the view's tag, then
 * unwraps the favourite to its job item and fills the top badge, title, add time, subtitle,
 * salary, type label, status and comment count. Visibilities are set on every call because a
 * reused row keeps whatever the previous item left on it.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCDealFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealJobFavoriteItem;
import com.lanlaren.wisecity.model.item.WCDealJobItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

/**
 * Every list element must really be a WCDealJobFavoriteItem, since getView casts getItem's result
 * to that type and would throw ClassCastException for any other favourite subtype.
 */
@SuppressLint("ViewConstructor")
public class DealJobMyFavoriteAdapter extends DealMyFavoriteAdapter {

	public static final String TAG = "DealJobMyFavoriteAdapter";

	public DealJobMyFavoriteAdapter(Activity activity, List<WCDealFavoriteItem> noticeList) {
		super(activity, noticeList);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard viewHolder;

		// A fresh row costs one inflate plus one findViewById per child; the holder saves those
		// lookups for every later reuse of the same view.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.listview_deal_job, null);

			//////////////////////////////////////////////////////////////////////////
			// New holder view
			viewHolder = new ViewHolderNoticeBoard();

			viewHolder.tvIsTop = (TextView) convertView
					.findViewById(R.id.listview_deal_job_home_textview_top);

			viewHolder.tvJobTitle = (TextView) convertView
					.findViewById(R.id.listview_deal_job_home_textview_title);

			viewHolder.tvSubTitle = (TextView) convertView
					.findViewById(R.id.listview_deal_job_home_textview_subtitle);

			viewHolder.tvSalary = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_salary);
			viewHolder.tvType = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_type);
			viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_status);
			viewHolder.tvAddTime = (TextView) convertView
					.findViewById(R.id.listview_deal_job_home_textview_addtime);

			viewHolder.ivCommentIcon = (ImageView) convertView
					.findViewById(R.id.listview_deal_job_home_imageview_commentcount);
			viewHolder.tvCommentCount = (TextView) convertView
					.findViewById(R.id.listview_deal_job_home_textview_commentcount);

			convertView.setTag(viewHolder);
		} else {
			// Recycled rows were built by this method, so the tag is always the holder stored
			// above.
			viewHolder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		//////////////////////////////////////////////////////////////////////////

		final WCDealJobFavoriteItem dealJobFavoriteItem = (WCDealJobFavoriteItem) getItem(position);
		// The favourite is only a wrapper; all displayed fields come from the inner job item.
		final WCDealJobItem dealJobItem = dealJobFavoriteItem.getDealItem();

		// Set the top logo
		viewHolder.tvIsTop.setVisibility(dealJobItem.getPower() > 0 ? View.VISIBLE : View.GONE);

		// Job title
		viewHolder.tvJobTitle.setText(dealJobItem.getJobTitle());

		// Add time
		viewHolder.tvAddTime.setText(DateUtil.getAddTimeDateStringForDealCell(dealJobItem.getAddTime()));

		// Supply value 1 shows the company with the salary, and 2 shows the description with the
		// salary cleared so a reused row does not keep a previous salary.
		switch (dealJobItem.getSupplyOrDemand()) {
			case 1:
				viewHolder.tvSubTitle.setText(dealJobItem.getCompany());
				viewHolder.tvSalary.setText(dealJobItem.getSalary());
				break;
			case 2:
				viewHolder.tvSubTitle.setText(dealJobItem.getDesc());
				viewHolder.tvSalary.setText("");
				break;
		}

		// The type label comes from the global lookup, keyed by the fixed category argument 3 and
		// this item's supply-or-demand value.
		viewHolder.tvType.setText(GlobalUtils.getInstance().getDealTypeNameWithCategoryId(3, dealJobItem.getSupplyOrDemand()));

		//===================================================================================================
		// 配置交易状态
		//===================================================================================================
		switch (dealJobItem.getStatus()) {

			// Cancelled, ended and expired states use the black_alpha_03 colour, while rejected
			// and reported states use flat_red_color; each case sets both colour and text.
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

			// All five codes from 101 to 105 collapse to the same expired label.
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
		// The status view stays visible even when its text is empty, so the row layout keeps its
		// shape.
		viewHolder.tvStatus.setVisibility(View.VISIBLE);

		// 配置评论数
		if ((1 == dealJobItem.getStatus()) && (dealJobItem.getCommentCount() > 0)) {

			// The count appears only when status is 1 and there is at least one comment; with
			// status 1 and count 3 the label reads "3", while any other status or a zero count
			// takes the else branch and hides both views.
			viewHolder.ivCommentIcon.setVisibility(View.VISIBLE);
			viewHolder.tvCommentCount.setVisibility(View.VISIBLE);
			viewHolder.tvCommentCount.setText("" + dealJobItem.getCommentCount());
		} else {
			viewHolder.ivCommentIcon.setVisibility(View.GONE);
			viewHolder.tvCommentCount.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the child views of one inflated job row so rebinding skips findViewById.
	 */
	private class ViewHolderNoticeBoard {
		TextView tvIsTop;
		TextView tvJobTitle;
		TextView tvSubTitle;
		TextView tvSalary;
		TextView tvType;
		TextView tvStatus;
		TextView tvAddTime;
		ImageView ivCommentIcon;
		TextView tvCommentCount;
	}
}
