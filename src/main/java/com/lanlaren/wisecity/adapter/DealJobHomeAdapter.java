/*
 * Renders job deals as recycled, text-only list rows. getView casts each item to WCDealJobItem and
 * fills the title and time. It fills the subtitle and salary according to getSupplyOrDemand, then
 * adds a type label, a colored status label and, for status 1 only, a comment count.
 */
package com.lanlaren.wisecity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCDealJobItem;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

@SuppressLint("ViewConstructor")
public class DealJobHomeAdapter extends DealHomeAdapter {
	public static final String TAG = "DealJobHomeAdapter";
	/**
	 * The list must hold WCDealJobItem objects, because getView casts each item to that type.
	 */
	public DealJobHomeAdapter(Activity activity, List<WCDealItem> noticeList, boolean showStatus_) {
		super(activity, noticeList , showStatus_);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderNoticeBoard holder;
		// A new row is inflated and its views are looked up once; a recycled row gets its holder
		// back from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_deal_job, null);
			holder = new ViewHolderNoticeBoard();
			holder.tvIsTop = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_top);
			holder.tvJobTitle = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_title);
			holder.tvSubTitle = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_subtitle);
			holder.tvSalary = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_salary);
			
			holder.tvType = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_type);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_status);
			holder.tvAddTime = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_addtime);
			holder.ivCommentIcon =  (ImageView) convertView.findViewById(R.id.listview_deal_job_home_imageview_commentcount);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.listview_deal_job_home_textview_commentcount);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderNoticeBoard) convertView.getTag();
		}
		WCDealJobItem dealJob = (WCDealJobItem) getItem(position);
		// Any power above zero shows the top marker.
		holder.tvIsTop.setVisibility(dealJob.getPower() > 0 ? View.VISIBLE : View.GONE);
		holder.tvJobTitle.setText(dealJob.getJobTitle());
		holder.tvAddTime.setText(DateUtil.getAddTimeDateStringForDealCell(dealJob.getAddTime()));
		
		// Value 1 shows the company and salary, and value 2 shows the description with an empty
		// salary.
		switch (dealJob.getSupplyOrDemand()) {
		case 1:
			holder.tvSubTitle.setText(dealJob.getCompany());
			holder.tvSalary.setText(dealJob.getSalary());
			break;
		case 2:
			holder.tvSubTitle.setText(dealJob.getDesc());
			holder.tvSalary.setText("");
			break;
		}
		// The type label uses category id 3 with the same value, so value 2 looks up category 3,
		// type 2.
		holder.tvType.setText(GlobalUtils.getInstance().getDealTypeNameWithCategoryId(3,dealJob.getSupplyOrDemand()));
		
		// Statuses 2, 3 and 101 to 105 are grey, and 4 and 5 are red; 101 to 105 all share one
		// label.
		switch (dealJob.getStatus()) {
		case 2: // 已取消
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已取消");
			break;
		case 3: // 已结束
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已结束");
			break;
		case 4: // 审核被拒
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("审核被拒");
			break;
		case 5: // 被举报
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.flat_red_color));
			holder.tvStatus.setText("被举报");
			break;
		case 101:// 已过期
		case 102:
		case 103:
		case 104:
		case 105:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.black_alpha_03));
			holder.tvStatus.setText("已过期");
			break;
		// Any other status, including 1, clears the text and keeps the previous color.
		default:
			holder.tvStatus.setText("");
			break;
		}
		holder.tvStatus.setVisibility(View.VISIBLE);
		
		
		// The count shows only for status 1 with at least one comment. For example, status 1 with
		// 3 comments shows "3", while status 3 hides both views.
		if(dealJob.getStatus()==1 && dealJob.getCommentCount()>0){
			holder.ivCommentIcon.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setVisibility(View.VISIBLE);
			holder.tvCommentCount.setText(""+dealJob.getCommentCount());
		}else{
			holder.ivCommentIcon.setVisibility(View.GONE);
			holder.tvCommentCount.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's nine views so that a recycled row skips findViewById.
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
