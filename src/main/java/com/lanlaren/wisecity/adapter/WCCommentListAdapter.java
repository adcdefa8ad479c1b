/*
 * Shows the comments on one object inside one module. Each row shows the author, time, content, a
 * preview of the first reply, and reply, report or delete actions. moduleId and objectId are fixed
 * at construction: they choose the action icons and theme colour, and they are passed on to the
 * reply and comment-create screens. getView rebinds every part of a recycled row, including its
 * click listeners, so each listener captures the comment for the current position. Deleting
 * happens outside the adapter: after the user confirms, a broadcast carries the comment id to
 * whichever receiver handles it.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.MyHomePageActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.WCCommentCreateActivity;
import com.lanlaren.wisecity.WCCommentReplyActivity;
import com.lanlaren.wisecity.WCReportActivity;
import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

public class WCCommentListAdapter extends ArrayAdapter<WCCommentItem> {

	public static final String TAG = "WCCommentListAdapter";

	/**
	 * Module and object the comments belong to. They are forwarded in intents, and moduleId also
	 * picks the icon set and theme colour.
	 */
	private int moduleId;
	private int objectId;
	/**
	 * Kept as an Activity, not just a Context, because startActivityForResult for the reply screen
	 * is an Activity method.
	 */
	private Activity activity;
	
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Unlike the follow list's options, no image is configured for the loading state, only for an
	 * empty URI and for failure.
	 */
	DisplayImageOptions options;
	
	public WCCommentListAdapter( Activity activity,
			List<WCCommentItem> friendList, int moduleId, int objectId) {
		// Resource id 0 is passed because getView inflates its own row layout instead of relying
		// on ArrayAdapter's default view.
		super(activity, 0, friendList);
		inflater = activity.getLayoutInflater();
		context = activity;
		this.activity = activity;
		this.moduleId = moduleId;
		this.objectId = objectId;
		
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri( R.drawable.icon_user_avatar40b)
				.showImageOnFail( R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType( ImageScaleType.EXACTLY )
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderEvaluateAll holder;

		// Child views are looked up only for a newly inflated row. A recycled row returns its
		// holder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_comment_list_item, null);
			holder = new ViewHolderEvaluateAll();
			holder.llUserinfo = (LinearLayout) convertView.findViewById(R.id.comment_list_item_linearlayout_user_info);
			holder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.comment_list_item_imageview_user_avatar);
			holder.ivUserSex = (ImageView) convertView.findViewById(R.id.comment_list_item_imageview_user_sex);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.comment_list_item_textview_user_name);
			holder.tvUserLevel = (TextView) convertView.findViewById(R.id.user_level_view_textview_level);
			holder.tvTime = (TextView) convertView.findViewById(R.id.comment_list_item_textview_add_time);
			holder.tvContent = (TextView) convertView.findViewById(R.id.comment_list_item_textview_content);
			holder.llSingleReply = (LinearLayout) convertView.findViewById(R.id.comment_single_reply_tip_view_linearlayout);
			holder.tvReplyContent = (TextView) convertView.findViewById(R.id.comment_single_reply_tip_view_textview_content);
			holder.tvReplyAddTime = (TextView) convertView.findViewById(R.id.comment_single_reply_tip_view_textview_time);
			holder.tvReplyCountTip = (TextView) convertView.findViewById(R.id.comment_single_reply_tip_view_textview_replycount);
			holder.llHandleViewBtnDelete = (LinearLayout) convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_delete);
			holder.ivHandleViewBtnDelete = (ImageView) convertView.findViewById(R.id.comment_bottom_handle_view_imageview_delete);
			holder.tvHandleViewBtnDelete = (TextView) convertView.findViewById(R.id.comment_bottom_handle_view_textview_delete);
			holder.llHandleViewBtnReport = (LinearLayout) convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_report);
			holder.llHandleViewBtnReply = (LinearLayout) convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_reply);
			holder.ivHandleViewBtnReply = (ImageView) convertView.findViewById(R.id.comment_bottom_handle_view_imageview_reply);
			holder.tvHandleViewBtnReply = (TextView) convertView.findViewById(R.id.comment_bottom_handle_view_textview_reply);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderEvaluateAll) convertView.getTag();
		}
		
		// Final so the click listeners below capture the comment at this position, not a later one
		// shown in the same recycled view.
		final WCCommentItem item = getItem(position);
		
		// 1) avatar
        if (item.getUser() != null && item.getUser().getAvatar() != null 
        		&& item.getUser().getAvatar().length() > 0) {
       		// The URL stored as the tag lets the load callback detect that the view was rebound to
       		// a different comment before the image arrived.
       		holder.ivUserAvatar.setTag(item.getUser().getAvatar());
       		final ViewHolderEvaluateAll all = holder;
            imageLoader.displayImage( item.getUser().getAvatar(), 
            		holder.ivUserAvatar, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// the view was reused for another comment meanwhile
					if( !imageUri.equals( all.ivUserAvatar.getTag()) ){
						all.ivUserAvatar.setImageResource( R.drawable.icon_user_avatar40b);
					}
				}
            });
        } else {
       		// An empty tag makes any load still running for the view's earlier comment fail the
       		// tag comparison and show the default avatar instead.
       		holder.ivUserAvatar.setTag("");
       		holder.ivUserAvatar.setImageResource( R.drawable.icon_user_avatar40b);
        }

        // When there is no author, every author widget is cleared, including the badge background
        // (resource 0 removes it), so a recycled row keeps nothing from its earlier author.
        if (item.getUser() != null) {
        	// sex
        	holder.ivUserSex.setImageResource( (item.getUser().getSex() > 0 ? R.drawable.icon_sex_1 : R.drawable.icon_sex_0) );
		
        	// 2) username
        	holder.tvUserName.setText(item.getUser().getUsername());
        
        	// 3) level
        	holder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(item.getUser().getScore()));
        	holder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(item.getUser().getScore()));
        } else {
        	holder.ivUserSex.setImageDrawable(null);
        	holder.tvUserName.setText("");
        	holder.tvUserLevel.setText("");
        	holder.tvUserLevel.setBackgroundResource(0);
        }
		
        // 3) time
        holder.tvTime.setText(DateUtil.getForumDateStr(item.getAddTime()));
        
        // 4) content
        holder.tvContent.setText(item.getContent());
        
        // 5) single reply view
        if (item.getReplyComments() == null || item.getReplyComments().size() <= 0) {
			// The preview is hidden when the reply list is null or empty.
			holder.llSingleReply.setVisibility(View.GONE);
		} else {
			// Only the first stored reply is previewed. The count tip uses getReplyCount, not the
			// size of the stored list.
			holder.llSingleReply.setVisibility(View.VISIBLE);
			final WCCommentItem innerComment = item.getReplyComments().get(0);
			
			holder.tvReplyAddTime.setText(DateUtil.getForumDateStr(innerComment.getAddTime()));
			holder.tvReplyCountTip.setText("更多" + item.getReplyCount() + "条回复...");
			// nameLen stays 0 for a missing username. The text then starts with ": " and the span
			// covers just the colon.
			int nameLen = 0;
			if (innerComment.getUser().getUsername() != null) {
				nameLen = innerComment.getUser().getUsername().length();
			}
			String replyContent = (innerComment.getUser().getUsername() == null ? "" : innerComment.getUser().getUsername()) + ": " + innerComment.getContent();
			holder.tvReplyContent.setText(replyContent);
			// The span runs from 0 to nameLen + 1 and covers the name plus the colon. For example,
			// username "Ann" with content "hi" gives "Ann: hi", nameLen 3, and characters 0 to 3
			// ("Ann:") get the username style.
			SpannableString styledText = new SpannableString(replyContent);
			styledText.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), 0, nameLen + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tvReplyContent.setText(styledText, TextView.BufferType.SPANNABLE);
			
			// Tapping the preview opens the reply screen for this whole comment thread.
			holder.llSingleReply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Returns without acting when isFastDoubleClick reports true. The same guard
					// starts every action listener below.
					if (FastClickUtil.isFastDoubleClick()) {
						return;
					}
					
					Intent intent = new Intent(context, WCCommentReplyActivity.class);
					intent.putExtra("moduleId", moduleId);
					intent.putExtra("objectId", objectId);
					// The whole comment travels in the intent, so WCCommentItem has to be
					// Serializable or Parcelable for putExtra to accept it.
					intent.putExtra("replyToComment", item);
					context.startActivity(intent);
				}
			});
		}
        
        // theme color
      	switch (moduleId) {
      	// Modules 1 and 2 share the shop icons. Any module id not listed falls back to the
      	// official icons.
      	case 1:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_shop);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_shop);
      		break;
      	case 2:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_shop);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_shop);
      		break;
      	case 6:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_ug);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_ug);
      		break;
      	case 4:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_car);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_car);
      		break;
      	case 5:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_house);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_house);
      		break;
      	case 8:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_forum);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_forum);
      		break;
      	case 3:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_yp);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_yp);
      		break;
      	case 10:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_article);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_article);
      		break;
      	case 7:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_job);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_job);
      		break;
      	default:
      		holder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_official);
      		holder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_official);
      		break;
      	}
      	
      	// Resolved once from the module and applied to the reply label here and to the delete
      	// label below.
      	int themeColorResourceId = GlobalUtils.getThemeColorResourceId(moduleId);
      	
      	holder.tvHandleViewBtnReply.setTextColor(themeColorResourceId);
      	
        // current cell is login user
        if (WCUser.user().isCurrentLogonUserWithUserId(item.getUserId())) {
        	holder.llHandleViewBtnDelete.setVisibility(View.VISIBLE);
        	holder.llHandleViewBtnReport.setVisibility(View.GONE);
        	// The delete label colour is set only on rows where the delete button is visible.
        	holder.tvHandleViewBtnDelete.setTextColor(themeColorResourceId);
        } else {
        	holder.llHandleViewBtnDelete.setVisibility(View.GONE);
        	holder.llHandleViewBtnReport.setVisibility(View.VISIBLE);
        }
        
        // personal center
        holder.llUserinfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass( context, MyHomePageActivity.class );
				intent.putExtra("userId", item.getUser().getIdd() );
				intent.putExtra("username", item.getUser().getUsername() );
				activity.startActivity(intent); 
			}
		});
        
        // reply
        holder.llHandleViewBtnReply.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick()) {
					return;
				}
				
				// The checks run in order: fast tap, login, then network. A logged-out user
				// therefore sees the login prompt before any network message.
				if( !WCUser.user().isLogon() ) {
					GlobalUtils.alertLogin(context);
					return;
				}
				if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("请连接网络");
					return;
				}
				
				Intent intent = new Intent(context, WCCommentCreateActivity.class);
				intent.putExtra("moduleId", moduleId);
				intent.putExtra("objectId", objectId);
				intent.putExtra("replyToUserId", item.getUserId());
				intent.putExtra("replyToComment", item);
				// Request code 1000 identifies this screen's result in the hosting activity's
				// onActivityResult.
				activity.startActivityForResult(intent, 1000);
			}
		});
        
        // report
        holder.llHandleViewBtnReport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick()) {
					return;
				}
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(context);
					return;
				}
				if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("请连接网络");
					return;
				}
				
				// The report targets this comment by its id, with the comment's author sent as
				// userId2.
				Intent intent = new Intent(context, WCReportActivity.class);
				intent.putExtra("userId2", item.getUserId());
				intent.putExtra("objectId", item.getIdd());
				intent.putExtra("kind", 11); // Comment;
				context.startActivity(intent);
			}
		});
        
		// delete
        holder.llHandleViewBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (FastClickUtil.isFastDoubleClick()) {
					return;
				}
				
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(context);
					return;
				}
				if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("请连接网络");
					return;
				}
				
				// Deletion asks for confirmation first. Only the positive button sends the
				// broadcast; the negative button has no listener and just closes the dialog.
				new AlertDialog.Builder(context)
					.setTitle("温馨提示")
			     	.setMessage("您确定要删除此信息吗？")
			      	.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			         	public void onClick(DialogInterface dialog, int whichButton) {
			        	 	Intent intent = new Intent();
							// The adapter's own list is not changed here. Removal is left to the
							// receiver of this action, which gets the comment id rather than a row
							// position.
							intent.setAction("kBroadcast_Comment_DeleteAComment");
							intent.putExtra("toDeleteCommentId", item.getIdd());
							context.sendBroadcast(intent);
			         	}
			       	})
			       	.setNegativeButton("取消", null)
			     	.show();
			}
		});

		return convertView;
	}

	/**
	 * Holds the child views of one inflated comment row, stored in that row's tag.
	 */
	private class ViewHolderEvaluateAll {
		LinearLayout llUserinfo;
		ImageView ivUserAvatar;
		ImageView ivUserSex;
		TextView tvUserName;
		TextView tvUserLevel;
		TextView tvTime;
		TextView tvContent;
		LinearLayout llSingleReply;
		TextView tvReplyContent;
		TextView tvReplyAddTime;
		TextView tvReplyCountTip;
		LinearLayout llHandleViewBtnDelete;
		ImageView ivHandleViewBtnDelete;
		TextView tvHandleViewBtnDelete;
		LinearLayout llHandleViewBtnReport;
		LinearLayout llHandleViewBtnReply;
		ImageView ivHandleViewBtnReply;
		TextView tvHandleViewBtnReply;
	}

	/**
	 * Process-wide singleton from the image library, the same instance the follow list adapter
	 * obtains.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

}
