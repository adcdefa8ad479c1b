/*
 * Binds forum posts into list rows, where the item at position 0 is handled as the main post and
 * later items as its replies. getView reuses each row through a holder kept in the row's tag, then
 * fills in the author, time, floor label, text, up to eight pictures, a preview of the first
 * nested reply and the action buttons. Avatars and pictures load asynchronously through the shared
 * image loader. Each image view is tagged with its URL so a late load landing on a recycled row
 * can be detected. The caller sets mainForumUserIdd, which drives the owner badge and is forwarded
 * to the reply screen.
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

import com.lanlaren.wisecity.ForumCreateActivity;
import com.lanlaren.wisecity.ForumReplyActivity;
import com.lanlaren.wisecity.MyHomePageActivity;
import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.WCReportActivity;
import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCForumItem;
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

public class ForumDetailAdapter extends ArrayAdapter<WCForumItem>{
	public static final String TAG = "ForumDetailAdapter";
	/**
	 * Caches the child views of one inflated row so findViewById runs only when a row is first
	 * created; the holder is stored as the row's tag.
	 */
	private class ViewHolderEvaluateAll {
		ImageView ivUserAvatar;
		ImageView ivUserSex;
		TextView tvUserName;
		TextView tvUserLevel;
		LinearLayout llUserinfo;
		TextView tvTime;
		TextView tvContent;
		TextView tvFloor;

		/**
		 * Eight slots, one per picture view in the row layout; an item's images fill them in order
		 * from index 0.
		 */
		ImageView ivPics[] = new ImageView[8];
		TextView tvIsOwner;

		LinearLayout llSingleReply;
		TextView tvReplyContent;
		TextView tvReplyAddTime;
		TextView tvReplyCountTip;
		
		LinearLayout llHandleViewBtnDelete;
		ImageView ivHandleViewBtnDelete;
		TextView tvHandleViewBtnDelete;
		LinearLayout llHandleViewBtnReply;
		ImageView ivHandleViewBtnReply;
		TextView tvHandleViewBtnReply;
		LinearLayout llHandleViewBtnReport;
	}
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Avatar options: show the default avatar for an empty or failed URI, and clear a recycled
	 * view before loading so the previous user's face never lingers.
	 */
	DisplayImageOptions options;
	/**
	 * Picture options, which differ from the avatar ones by also showing the placeholder while a
	 * load is still in progress.
	 */
	DisplayImageOptions picOptions;
	private Context context;
	private Activity activity;
	/**
	 * Compared with each item's userId to show the owner badge and passed on to the reply screen,
	 * so it must be set before rows are bound.
	 */
	public int mainForumUserIdd;
	
	public ForumDetailAdapter(Activity activity, List<WCForumItem> friendList) {
		// Resource id 0 because getView inflates its own layout and never uses ArrayAdapter's
		// default text view.
		super(activity, 0, friendList);
		this.inflater = activity.getLayoutInflater();
		this.context = activity;
		this.activity = activity;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
		.showImageOnFail(R.drawable.icon_user_avatar40b)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
		picOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
		.showImageOnFail(R.drawable.default_pic600400_3dot2)
		.showImageOnLoading(R.drawable.default_pic600400_3dot2)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolderEvaluateAll viewHolder;
		// A null convertView means the list has no row to recycle, so the layout is inflated and
		// all child views are looked up once.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_forum_detail_item, null);
			viewHolder = new ViewHolderEvaluateAll();
			viewHolder.llUserinfo = (LinearLayout)convertView.findViewById(R.id.forum_detail_item_linearlayout_user_info);
			viewHolder.ivUserAvatar = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_user_avatar);
			viewHolder.ivUserSex = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_user_sex);
			viewHolder.tvUserName = (TextView)convertView.findViewById(R.id.forum_detail_item_textview_user_name);
			viewHolder.tvUserLevel = (TextView)convertView.findViewById(R.id.user_level_view_textview_level);
			viewHolder.tvIsOwner = (TextView)convertView.findViewById(R.id.forum_detail_item_textview_is_mainforum_owner);
			viewHolder.tvFloor = (TextView)convertView.findViewById(R.id.forum_detail_item_textview_floor);
			viewHolder.tvTime = (TextView)convertView.findViewById(R.id.forum_detail_item_textview_add_time);
			viewHolder.tvContent = (TextView)convertView.findViewById(R.id.forum_detail_item_textview_content);
			
			viewHolder.ivPics[0] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic0);
			viewHolder.ivPics[1] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic1);
			viewHolder.ivPics[2] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic2);
			viewHolder.ivPics[3] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic3);
			viewHolder.ivPics[4] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic4);
			viewHolder.ivPics[5] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic5);
			viewHolder.ivPics[6] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic6);
			viewHolder.ivPics[7] = (ImageView)convertView.findViewById(R.id.forum_detail_item_imageview_pic7);
			
			viewHolder.llSingleReply = (LinearLayout)convertView.findViewById(R.id.comment_single_reply_tip_view_linearlayout);
			viewHolder.tvReplyContent = (TextView)convertView.findViewById(R.id.comment_single_reply_tip_view_textview_content);
			viewHolder.tvReplyAddTime = (TextView)convertView.findViewById(R.id.comment_single_reply_tip_view_textview_time);
			viewHolder.tvReplyCountTip = (TextView)convertView.findViewById(R.id.comment_single_reply_tip_view_textview_replycount);
			
			viewHolder.llHandleViewBtnDelete = (LinearLayout)convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_delete);
			viewHolder.ivHandleViewBtnDelete = (ImageView)convertView.findViewById(R.id.comment_bottom_handle_view_imageview_delete);
			viewHolder.tvHandleViewBtnDelete = (TextView)convertView.findViewById(R.id.comment_bottom_handle_view_textview_delete);
			viewHolder.llHandleViewBtnReport = (LinearLayout)convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_report);
			viewHolder.llHandleViewBtnReply = (LinearLayout)convertView.findViewById(R.id.comment_bottom_handle_view_linearlayout_reply);
			viewHolder.ivHandleViewBtnReply = (ImageView)convertView.findViewById(R.id.comment_bottom_handle_view_imageview_reply);
			viewHolder.tvHandleViewBtnReply = (TextView)convertView.findViewById(R.id.comment_bottom_handle_view_textview_reply);
			convertView.setTag(viewHolder);
		} else {
			// Recycled rows keep the holder built when they were first inflated.
			viewHolder = (ViewHolderEvaluateAll)convertView.getTag();
		}
		
		final WCForumItem item = getItem(position);
		if (item.getUser() != null && item.getUser().getAvatar() != null && item.getUser().getAvatar().length() > 0) {
			// The tag is set before the load starts so the completion callback can tell whether
			// this view still shows the same avatar.
			viewHolder.ivUserAvatar.setTag(item.getUser().getAvatar());
			final ViewHolderEvaluateAll all = viewHolder;
			imageLoader.displayImage(item.getUser().getAvatar(), viewHolder.ivUserAvatar, options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The tag no longer matches, so the view now belongs to another item and the
					// late bitmap is replaced by the placeholder.
					if (!imageUri.equals(all.ivUserAvatar.getTag())) {
						all.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
					} 
				}});
		} else {
			// An empty tag makes any load still pending for the row's previous item fail the URI
			// check, so the placeholder stays.
			viewHolder.ivUserAvatar.setTag("");
			viewHolder.ivUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
		}
		if (item.getUser() != null) {
			// Any sex value above 0 gets icon_sex_1; zero and negatives get icon_sex_0.
			viewHolder.ivUserSex.setImageResource((item.getUser().getSex() > 0)?R.drawable.icon_sex_1:R.drawable.icon_sex_0);
			viewHolder.tvUserName.setText(item.getUser().getUsername());
			// Level text and badge background are both derived from the same score, so they always
			// agree.
			viewHolder.tvUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(item.getUser().getScore()));
			viewHolder.tvUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(item.getUser().getScore()));
		} else {
			viewHolder.ivUserSex.setImageResource(R.drawable.icon_sex_0);
			viewHolder.tvUserName.setText("");
			viewHolder.tvUserLevel.setText("");
		}
		viewHolder.tvTime.setText(DateUtil.getForumDateStr(item.getAddTime()));
		// The badge appears when this post's author matches mainForumUserIdd, so the main post
		// always shows it, as do replies by the same user.
		viewHolder.tvIsOwner.setVisibility(item.getUserId() == mainForumUserIdd?View.VISIBLE:View.GONE);
		// A positive floor shows its number, e.g. floor 3 shows "3"; zero or below shows a fixed
		// label instead.
		if (item.getFloor() > 0) {
			viewHolder.tvFloor.setText(""+item.getFloor());
		} else {
			viewHolder.tvFloor.setText("主");
		}
		viewHolder.tvContent.setText(item.getContent());
		
		// Every slot is hidden and untagged first, because a recycled row may still show pictures
		// from an item that had more images.
		for (ImageView imageView : viewHolder.ivPics) {
			imageView.setVisibility(View.GONE);
			imageView.setTag("");
		}
		if (item.getImages() != null && item.getImages().length > 0) {
			// Image i goes into slot i, and picPostion keeps a per-iteration copy of i for the
			// click listener.
			for (int i=0;i<item.getImages().length;i++) {
				String imageUrl = item.getImages()[i];
				final ImageView ivPic = viewHolder.ivPics[i];
				final int picPostion = i;
				ivPic.setVisibility(View.VISIBLE);
				ivPic.setTag(imageUrl);
				
				imageLoader.displayImage(imageUrl, ivPic, picOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Same recycling check as for the avatar: the view's tag no longer matches
						// this URI, so the placeholder is put back.
						if (!imageUri.equals(ivPic.getTag())) {
							ivPic.setImageResource(R.drawable.default_pic600400_3dot2);
						} 
					}});
				
				ivPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Ignores a second tap that comes too soon after the previous one, so one
						// gesture does not open the screen twice.
						if (FastClickUtil.isFastDoubleClick())
							return;
						
						Intent intent = new Intent(context, ImagePagerActivity.class);
						// The whole image array and the tapped index are passed so the pager opens
						// on the picture that was tapped and can page through the rest.
						intent.putExtra("com.lanlaren.wisecity.Images", item.getImages());
						intent.putExtra("com.lanlaren.wisecity.Image_Position", picPostion);
						intent.putExtra("com.lanlaren.wisecity.Show_Bottom", true);
						context.startActivity(intent);
					}
				});
			}
		}
		
		// Only the first nested reply is previewed; the tip line reports the item's own reply
		// count.
		if (item.getReplyForums() != null && item.getReplyForums().size() > 0) {
			viewHolder.llSingleReply.setVisibility(View.VISIBLE);
			WCForumItem replyForum = item.getReplyForums().get(0);
			viewHolder.tvReplyAddTime.setText(DateUtil.getForumDateStr(replyForum.getAddTime()));
			viewHolder.tvReplyCountTip.setText("更多"+item.getReplyCount()+"条回复...");
			
			// set single reply content, with the username part styled
			int usernameLength = replyForum.getUser().getUsername() == null ? 0 : replyForum.getUser().getUsername().length();
			String replyForumString = new StringBuilder(replyForum.getUser().getUsername() == null ? "" : replyForum.getUser().getUsername()).append(": ")
					.append(replyForum.getContent()).toString();
			viewHolder.tvReplyContent.setText(replyForumString);
			SpannableString styledText = new SpannableString(replyForumString);
			// The span runs from 0 to usernameLength+1 and so covers the name plus its colon; for
			// "Ann" the text is "Ann: hi" and span 0..4 styles "Ann:". With a null name only ":"
			// is styled.
			styledText.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), 0, usernameLength+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.tvReplyContent.setText(styledText, TextView.BufferType.SPANNABLE);
			
			viewHolder.llSingleReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (FastClickUtil.isFastDoubleClick())
						return;
					
					// Tapping the preview opens the full reply thread for this item.
					Intent intent = new Intent(context, ForumReplyActivity.class);
					intent.putExtra("mainForumUserIdd", mainForumUserIdd);
					intent.putExtra("replyToForumItem", item);
					context.startActivity(intent);
				}
			});
		} else {
			viewHolder.llSingleReply.setVisibility(View.GONE);
		}
		
		viewHolder.ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_forum);
		viewHolder.ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_forum);
		// Reply and delete labels share this colour; report text keeps its layout colour.
		int themeColor = GlobalUtils.getThemeColorResourceId(8);
		viewHolder.tvHandleViewBtnReply.setTextColor(themeColor);
		// Posts by the logged-in user offer delete; everyone else's posts offer report instead, so
		// exactly one of the two is visible.
		if (WCUser.user().isCurrentLogonUserWithUserId(item.getUserId())) {
			viewHolder.llHandleViewBtnDelete.setVisibility(View.VISIBLE);
			viewHolder.llHandleViewBtnReport.setVisibility(View.GONE);
			// is current logon user
			viewHolder.tvHandleViewBtnDelete.setTextColor(themeColor);
		} else {
			// is report user
			viewHolder.llHandleViewBtnDelete.setVisibility(View.GONE);
			viewHolder.llHandleViewBtnReport.setVisibility(View.VISIBLE);
		}
		
		// Opens the author's home page with the author's id and name.
		viewHolder.llUserinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, MyHomePageActivity.class);
				intent.putExtra("userId", item.getUser().getIdd());
				intent.putExtra("username", item.getUser().getUsername());
				activity.startActivity(intent);
			}
		});
		viewHolder.llHandleViewBtnReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick())
					return;

				// Login is checked before the network, so a logged-out user sees the login prompt
				// even when offline.
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(context);
					return;
				} else if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("请连接网络");
					return;
				}

				Intent intent = new Intent();
				intent.setClass(context, ForumCreateActivity.class);
				intent.putExtra("initialCategoryIndex", 0); // 选择哪一个类别Index的话题
				intent.putExtra("originForum", item);
				// Position 0 is the main post, so replying to it uses doType 2; any other row is a
				// comment, and its author is sent along as the reply target.
				if (position == 0) {
					intent.putExtra("doType", 2); // 单独发帖(回复的是主贴)
				} else {
					intent.putExtra("doType", 3); // 回复的是评论
					intent.putExtra("replyToUser", item.getUser());
				}
				
				// Request code 1000 routes the result back to the hosting activity's
				// onActivityResult.
				activity.startActivityForResult(intent, 1000);
			}
		});
		viewHolder.llHandleViewBtnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick())
					return;

				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(context);
					return;
				} else if (SystemUtil.checkNetworkError()){
					WCApplication.showToast("请连接网络");
					return;
				}
				Intent intent = new Intent(context, WCReportActivity.class);
				// Report kind 4 is passed along with the author and the post's id.
				intent.putExtra("userId2", item.getUserId());
				intent.putExtra("objectId", item.getIdd());
				intent.putExtra("kind", 4);
				context.startActivity(intent);
			}
		});
		viewHolder.llHandleViewBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FastClickUtil.isFastDoubleClick())
					return;

				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(context);
					return;
				} else if (SystemUtil.checkNetworkError()){
					WCApplication.showToast("请连接网络");
					return;
				}
				
				// Deletion needs an explicit confirmation; the cancel button has no listener and
				// just closes the dialog.
				new AlertDialog.Builder(context)
				.setTitle("温馨提示")
				.setMessage("您确定要删除此信息吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter does not remove the item itself. It only sends this
						// broadcast, with a different extra key for the main post and for a reply,
						// and it leaves the removal to whatever receives the action.
						Intent intent = new Intent();
						intent.setAction("kBroadcast_Comment_DeleteAReplyToMainForum");
						if (position == 0) {
							intent.putExtra("toDeleteMainForumItemIdd", item.getIdd());
						} else {
							intent.putExtra("toDeleteAReplyToMainForumId", item.getIdd());
						}
						
						context.sendBroadcast(intent);
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		// The same view, new or recycled, is returned with every field and listener rebound for
		// this position.
		return convertView;
	}

}
