/*
 * Shows one floor of a forum thread as a fixed header view, with the replies to that floor listed
 * below it and loaded page by page. onCreate reads the floor and the thread owner's id from the
 * intent extras, builds mIndex, builds the widgets and header, and then forces a refresh. Pull
 * gestures and the last-item listener set the paging flag on mIndex and post to "forum/indexApi"
 * through the bound HttpConnectionService; MCallBack parses the answer into mIndex, whose item
 * list the adapter shares. Tapping a reply opens an action sheet to delete or report it, reply to
 * it or open the author's page; a delete posts to "forum/deleteApi", and MDeleteForumCallBack
 * removes the item by toDeleteForumId.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.adapter.ForumReplyAdapter;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMainIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network requests go out only once mService is set by MConnService, so the service binding that
 * starts in onResume must finish before any list load or delete can be sent.
 */
public class ForumReplyActivity extends FragmentActivity implements
		View.OnClickListener {

	private PullToRefreshListView mPullRefreshListView;
    private ForumReplyAdapter mAdapter;
	/**
	 * Holds the paging state, the request filters and the reply list. The same list object is
	 * handed to mAdapter, so parsing into mIndex followed by notifyDataSetChanged is all it takes
	 * to update the rows.
	 */
	private WCForumMainIndex mIndex;

	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;

	private MConnService mConnService;
	private HttpConnectionService mService;
	/**
	 * Set at the end of onCreate and cleared in the first onResume, so the service binding in
	 * onResume is started only once per creation rather than on every resume.
	 */
	private boolean isInitial = false;

	/**
	 * Request code for ForumCreateActivity; a RESULT_OK with this code makes onActivityResult
	 * reload the list.
	 */
	private final static int Request_Code_Reply_Create = 1000;

	/**
	 * Written just before doDeleteAForum runs and read later by MDeleteForumCallBack, so the
	 * callback knows which reply to drop from mIndex when the server confirms.
	 */
	private int toDeleteForumId;

	/**
	 * User id of the thread owner, taken from the "mainForumUserIdd" extra; the header shows its
	 * owner tag only when the floor's author has this id.
	 */
	private int mainForumUserIdd;
	/**
	 * The floor whose replies are listed, taken from the "replyToForumItem" extra. initialData and
	 * getAllWidgets dereference it without a check, so the extra is required.
	 */
	private WCForumItem replyToForumItem;

	/**
	 * The empty-list tip is shown only when mIndex has no items. It stays blank if the last load
	 * reached the server, and shows the network error text if the load failed.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("");
			} else {
				tvNoDataTip.setText(this.getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	/**
	 * Guarded by mConnService, so calling this repeatedly does not bind twice. mService itself is
	 * filled in later, asynchronously, by MConnService.onServiceConnected.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	/**
	 * A pull-down always reloads from the first page; loadDataFromNet sends page 0 while this flag
	 * is true.
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	/**
	 * A pull-up or reaching the end asks for the page after those already held, using
	 * mIndex.getCurPage().
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/**
	 * Sends the filters that initialData fixed: type, category, thread id and the floor replied
	 * to. If the service is not bound yet, this only starts the binding and the request itself is
	 * not sent.
	 */
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putInt("type", mIndex.type);
		params.putInt("categoryId", mIndex.categoryId);
		params.putInt("forumMainId", mIndex.mainId);
		params.putInt("forumReplyToId", mIndex.replyToId);

		// For example, after two pages have been loaded, a pull-up sends getCurPage(), while a
		// pull-down sends 0 whatever the current page.
		params.putInt("curPage",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
		if (mService != null) {
			mService.doConnServer("forum/indexApi", HttpConnectionUtils.Verb.POST, params,
					new MCallBack());
		} else {
			this.setCurrentConnService();
		}
	}

	/**
	 * Handles the list response. A null string is treated as a network failure. Otherwise the data
	 * is used only when "state" is 0 and "data" is present.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {

			// On a null result the pull mode is left as it was, because only the non-null branch's
			// finally block recomputes it.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {

					JSONObject jsonObj = JSONUtils.isValidate(
							ForumReplyActivity.this, jsonStrResult);
					if (jsonObj != null) {
						// Any other state, or a missing "data", leaves mIndex untouched. The
						// finally block still ends the refresh animation and updates the tip.
						if (!jsonObj.isNull("state")) {
							if (jsonObj.getInt("state") == 0) {
								if (!jsonObj.isNull("data")) {
									mIndex.isFromNetSuccess = true;
									mIndex.parseList(jsonObj
											.getJSONObject("data"));
									mAdapter.notifyDataSetChanged();
									mPullRefreshListView
											.getLoadingLayoutProxy()
											.setLastUpdatedLabel(
													DateUtil.getDateStr(mIndex
															.getLastUpdateDate()));
								}
							}
						}
					}

				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				} finally {
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// Pull-up stays enabled only while the index reports more pages. Otherwise
					// only pull-from-start remains, so the user cannot page past the end.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}

		}
	}

	/**
	 * Handles the delete response. The progress dialog from doDeleteAForum is dismissed first, so
	 * it closes on every outcome, including a JSON error.
	 */
	class MDeleteForumCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumReplyActivity.this, jsonStrResult);
				// State 0 means the delete succeeded, and the reply matching toDeleteForumId is
				// removed locally, with no reload from the server.
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					mIndex.deleteAForumItem(toDeleteForumId);
					mAdapter.notifyDataSetChanged();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("删除失败");
					} else {
						new AlertDialog.Builder(ForumReplyActivity.this)
								.setTitle("温馨提示")
								.setMessage(jsonObj.getString("data"))
								.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally {
				// After a removal the list may now be empty, so the tip is recomputed on every
				// path.
				refreshNoDataTip();
			}
		}
	}

	/**
	 * Fixes the query for this screen: a type of 7, a category of 0, and the thread and floor ids
	 * of replyToForumItem. It must run before getAllWidgets, which hands mIndex.getItems() to the
	 * adapter.
	 */
	private void initialData() {
      
		mIndex = new WCForumMainIndex(7,0,replyToForumItem.getForumMainId(),replyToForumItem.getIdd());
	}
	
	/**
	 * Avatar display options, built in onCreate, with the default avatar used for empty and failed
	 * loads.
	 */
	DisplayImageOptions options;
	/**
	 * Picture display options, built in onCreate, with a placeholder used while loading, on
	 * failure and for an empty URI.
	 */
	DisplayImageOptions picOptions;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Wires the title bar, the empty tip, the pull-to-refresh list and its listeners, and the
	 * floor header, then attaches the adapter. The header is added in initialAddHeaderView before
	 * setAdapter is called.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		// The title shows the floor number; for example, floor 3 gives "3楼".
		tvTitle.setText(replyToForumItem.getFloor() + "楼");

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);


		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_reply_list_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView
								.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));

						doHttpPullDownToRefresh();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView
								.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}

				});

		// Login is checked first, so a guest gets the login prompt instead of the action sheet.
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(ForumReplyActivity.this);
				} else {
					// two header views precede the list items
					int index = position - 2;
					// For example, position 2 maps to reply 0. Taps on the header rows give a
					// negative index and are ignored, as are positions past the end of the list.
					if (mIndex.getItems() != null && index >= 0
							&& index < mIndex.getItems().size()) {
						final WCForumItem itemItem = mIndex.getItems().get(
								index);
						// The theme is switched before ActionSheet.createBuilder runs, so the
						// sheet is built with the iOS7 action sheet style.
						setTheme(R.style.ActionSheetStyleIOS7);
						ActionSheet
								.createBuilder(
										ForumReplyActivity.this,
										getSupportFragmentManager())
								.setCancelButtonTitle("取消")
								.setOtherButtonTitles(
										WCUser.user()
												.isCurrentLogonUserWithUserId(
														itemItem.getUserId()) ? "删除"
												: "举报", "回复", "个人主页")
								.setCancelableOnTouchOutside(true)
								.setListener(new ActionSheet.ActionSheetListener() {

									@Override
									public void onOtherButtonClick(
											ActionSheet actionSheet, int index) {
										// Button 0 is either delete or report, as chosen when the
										// titles were set, and the same ownership test is run
										// again here to pick the action. Button 1 is reply and
										// button 2 is the author's page.
										switch (index) {
										case 0: {
											if (WCUser.user()
													.isCurrentLogonUserWithUserId(
															itemItem.getUserId())) {
												new AlertDialog.Builder(
														ForumReplyActivity.this)
														.setTitle("温馨提示")
														.setMessage(
																"您确定要删除此信息吗？")
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// The id is stored in the field, not just passed
																		// along, because MDeleteForumCallBack reads it once
																		// the server answers.
																		toDeleteForumId = itemItem
																				.getIdd();
																		doDeleteAForum(toDeleteForumId);
																	}

																}).setNegativeButton("取消", null).show();
											} else {
												// Reports carry the author as "userId2", the reply
												// id as "objectId" and a kind of 4. The header's
												// report button sends the same kind.
												Intent intent = new Intent(
														ForumReplyActivity.this,
														WCReportActivity.class);
												intent.putExtra(
														"userId2",
														itemItem.getUserId());
												intent.putExtra("objectId",
														itemItem.getIdd());
												intent.putExtra(
														"kind",
														4);
												startActivity(intent);
											}
											break;
										}
										case 1: {
											
											Intent intent = new Intent();
											intent.setClass(
													ForumReplyActivity.this,
													ForumCreateActivity.class);
											intent.putExtra(
													"initialCategoryIndex", 0);
											intent.putExtra(
													"doType",
													3);
											intent.putExtra("originForum",
													replyToForumItem);
											// When the tapped reply is the current user's own, the
											// reply is addressed to the floor's author instead.
											// When it is someone else's, the reply is addressed to
											// that person.
											intent.putExtra(
													"replyToUser",
													WCUser.user()
															.isCurrentLogonUserWithUserId(
																	itemItem.getUserId()) ? replyToForumItem
															.getUser()
															: itemItem
																	.getUser());
											// A request code is used so that onActivityResult can
											// reload the list after a reply is posted.
											startActivityForResult(intent, Request_Code_Reply_Create);
											
											
											break;
										}
										case 2: {
											Intent intent = new Intent();
											intent.setClass(
													ForumReplyActivity.this,
													MyHomePageActivity.class);
											intent.putExtra("userId", itemItem
													.getUser().getIdd());
											intent.putExtra("username",
													itemItem.getUser()
															.getUsername());
											startActivity(intent);
											break;
										}
										default:
											break;
										}

									}

									@Override
									public void onDismiss(
											ActionSheet actionSheet,
											boolean isCancel) {

									}

								}).show();
					}
				}

			}
		});

		// Reaching the last row loads the next page without a gesture, but only while hasMoreData
		// reports more pages.
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		// The header has to be added to the inner ListView, not the pull-to-refresh wrapper, and
		// before setAdapter is called.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		initialAddHeaderView(actualListView);
		mAdapter = new ForumReplyAdapter(ForumReplyActivity.this,
				mIndex.getItems(),replyToForumItem.getUserId());
		actualListView.setAdapter(mAdapter);

	}
	
	
	/**
	 * Fills the floor's own post into a list-item layout and adds it as a non-selectable header.
	 * It also wires the header's reply, report and delete buttons, which act on replyToForumItem
	 * rather than on a row.
	 */
	private void initialAddHeaderView(ListView actualListView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(
				R.layout.listview_forum_detail_item, actualListView,
				false);
		
		// The layout has eight picture slots, and image i of the floor is shown in slot i.
		ImageView[] ivPics = new ImageView[8];
		
		ImageView ivUserAvatar = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_user_avatar);
		ImageView ivUserSex = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_user_sex);
		TextView tvUserName = (TextView) headerView.findViewById(R.id.forum_detail_item_textview_user_name);
		TextView tvUserLevel = (TextView) headerView.findViewById(R.id.user_level_view_textview_level);
		TextView tvIsOwner = (TextView) headerView.findViewById(R.id.forum_detail_item_textview_is_mainforum_owner);
		TextView tvFloor= (TextView) headerView.findViewById(R.id.forum_detail_item_textview_floor);
		TextView tvTime = (TextView) headerView.findViewById(R.id.forum_detail_item_textview_add_time);
		TextView tvContent = (TextView) headerView.findViewById(R.id.forum_detail_item_textview_content);
		
		ivPics[0] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic0);
		ivPics[1] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic1);
		ivPics[2] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic2); 
		ivPics[3] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic3);
		ivPics[4] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic4);
		ivPics[5] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic5);
		ivPics[6] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic6);
		ivPics[7] = (ImageView) headerView.findViewById(R.id.forum_detail_item_imageview_pic7); 
		
		final LinearLayout llSingleReply = (LinearLayout) headerView.findViewById(R.id.comment_single_reply_tip_view_linearlayout);
		LinearLayout llHandleViewBtnDelete = (LinearLayout) headerView.findViewById(R.id.comment_bottom_handle_view_linearlayout_delete);
		ImageView ivHandleViewBtnDelete = (ImageView) headerView.findViewById(R.id.comment_bottom_handle_view_imageview_delete);
		TextView tvHandleViewBtnDelete = (TextView) headerView.findViewById(R.id.comment_bottom_handle_view_textview_delete);
		LinearLayout llHandleViewBtnReport = (LinearLayout) headerView.findViewById(R.id.comment_bottom_handle_view_linearlayout_report);
		LinearLayout llHandleViewBtnReply = (LinearLayout) headerView.findViewById(R.id.comment_bottom_handle_view_linearlayout_reply);
		ImageView ivHandleViewBtnReply = (ImageView) headerView.findViewById(R.id.comment_bottom_handle_view_imageview_reply);
		TextView tvHandleViewBtnReply = (TextView) headerView.findViewById(R.id.comment_bottom_handle_view_textview_reply);
		
		
		final WCForumItem item = replyToForumItem;
		
		LinearLayout llUserinfo = (LinearLayout) headerView.findViewById(R.id.forum_detail_item_linearlayout_user_info);
		llUserinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item != null) {
					if (item.getUser() != null) {
						Intent intent = new Intent();
						intent.setClass(ForumReplyActivity.this,
								MyHomePageActivity.class);
						intent.putExtra("userId", item.getUser().getIdd());
						intent.putExtra("username", item.getUser()
								.getUsername());
						startActivity(intent);
					}
				}
			}
		});
	
		if (item.getUser() != null) {
			if (item.getUser().getAvatar() != null
					&& item.getUser().getAvatar().length() > 0) {
				// The URL is stored as the view's tag before loading starts. When loading
				// completes, a URI that no longer matches the tag gets the default avatar instead
				// of the loaded image, and the tag is then cleared.
				ivUserAvatar.setTag(item.getUser().getAvatar());
				imageLoader
						.displayImage(
								item.getUser().getAvatar(),
								ivUserAvatar,
								options,
								new SimpleImageLoadingListener() {

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										if (!imageUri.equals(ivUserAvatar
												.getTag())) {
											ivUserAvatar
													.setImageResource(R.drawable.icon_user_avatar40b);
										}
										ivUserAvatar.setTag("");
									}
								});
			} else {
				ivUserAvatar.setTag("");
				ivUserAvatar
						.setImageResource(R.drawable.icon_user_avatar40b);
			}
		} else {
			ivUserAvatar.setTag("");
			ivUserAvatar
					.setImageResource(R.drawable.icon_user_avatar40b);
		}
		

		if (item.getUser() != null) {
			// A sex value above 0 shows one icon, and 0 or below shows the other. The level text
			// and its background colour are both derived from the user's score.
			ivUserSex.setImageResource(item.getUser().getSex() > 0 ? R.drawable.icon_sex_1
					: R.drawable.icon_sex_0);
			tvUserName.setText(item.getUser().getUsername());
			tvUserLevel.setText("Lv."
					+ GlobalUtils.getLevelWithScore(item.getUser()
							.getScore()));
			tvUserLevel.setBackgroundResource(GlobalUtils
					.getLevelColorWithScore(item.getUser().getScore()));
		}
		tvTime.setText(DateUtil.getForumDateStr(item.getAddTime()));

		tvIsOwner
				.setVisibility(item.getUserId() == mainForumUserIdd ? View.VISIBLE
						: View.GONE);


		tvFloor.setText(""+item.getFloor());
		
		tvContent.setText(item.getContent());
		
		
		// All eight slots are hidden and untagged first, so that only the slots filled by the loop
		// below become visible.
		for (ImageView ivPic : ivPics) {
			ivPic.setVisibility(View.GONE);
			ivPic.setTag("");
		}

		if (item.getImages() != null && item.getImages().length > 0) {
			

			for (int i = 0; i < item.getImages().length ; i++) {
				String imageUrl = item.getImages()[i];

				final ImageView ivPic = ivPics[i];
				ivPic.setVisibility(View.VISIBLE);
				ivPic.setTag(imageUrl);
				imageLoader.displayImage(imageUrl, ivPic, picOptions,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(
									String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(
									String imageUri, View view,
									FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(
									String imageUri, View view,
									Bitmap loadedImage) {
								if (!imageUri.equals(ivPic.getTag())) {
									ivPic.setImageResource(R.drawable.default_pic600400_3dot2);
								}
								ivPic.setTag("");
							}
						});
				
				// The loop index is copied into a final local so that each click listener opens
				// the image pager at its own picture.
				final int picPostion = i;
				ivPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The fast-click check stops a quick double tap from opening the pager
						// twice.
						if (!FastClickUtil.isFastDoubleClick()) {
							Intent intent = new Intent(
									ForumReplyActivity.this,
									ImagePagerActivity.class);
							intent.putExtra(
									"com.lanlaren.wisecity.Images",
									item.getImages());
							intent.putExtra(
									"com.lanlaren.wisecity.Image_Position",
									picPostion);
							intent.putExtra(
									"com.lanlaren.wisecity.Show_Bottom",
									true);
							startActivity(intent);
						}
					}
				});
			}

		}
		
		
		// The single-reply tip section of the shared item layout is always hidden in this header.
		llSingleReply.setVisibility(View.GONE);
		
		
		ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_forum);
		ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_forum);
		
		int themeColor = GlobalUtils.getThemeColorResourceId(8);
		
		tvHandleViewBtnReply.setTextColor(themeColor);
		
		// The floor's author sees a delete button and no report button. Everyone else sees the
		// report button only.
		if (WCUser.user().isCurrentLogonUserWithUserId(item.getUserId())) {
			llHandleViewBtnDelete.setVisibility(View.VISIBLE);
			llHandleViewBtnReport.setVisibility(View.GONE);

			tvHandleViewBtnDelete.setTextColor(themeColor);

			
		}else {
			llHandleViewBtnDelete.setVisibility(View.GONE);
			llHandleViewBtnReport.setVisibility(View.VISIBLE);
		}
		
		
		
		// Each header button checks, in order, for a fast double click, then login, then the
		// network, and acts only when all three pass.
		llHandleViewBtnReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(ForumReplyActivity.this);
					}else {
						if (SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else {
							Intent intent = new Intent();
							intent.setClass(
									ForumReplyActivity.this,
									ForumCreateActivity.class);
							intent.putExtra(
									"initialCategoryIndex", 0);
							intent.putExtra(
									"doType",
									3);
							// Here the reply always goes to the floor's own author, unlike the row
							// sheet, which may pick the tapped reply's author.
							intent.putExtra("originForum",
									item);
							intent.putExtra(
									"replyToUser",
									item.getUser());
							startActivityForResult(intent, Request_Code_Reply_Create);
						}
					}
				}
			}
    	});
		
		
		llHandleViewBtnReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(ForumReplyActivity.this);
					}else {
						if (SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else {
							Intent intent = new Intent(ForumReplyActivity.this,
									WCReportActivity.class);
							intent.putExtra("userId2",
									item.getUserId());
							intent.putExtra("objectId",
									item.getIdd());
							intent.putExtra("kind",
									4);
							startActivity(intent);
						}
					}
				}
				
			}
		});
		
		
		llHandleViewBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(ForumReplyActivity.this);
					}else {
						if (SystemUtil.checkNetworkError()){
							WCApplication.showToast("请连接网络");
						}else {
							new AlertDialog.Builder(
									ForumReplyActivity.this)
									.setTitle("温馨提示")
									.setMessage(
											"您确定要删除此信息吗？")
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The floor is not deleted through the API from this
													// screen. Its id is sent in a broadcast with this
													// action, and the activity then closes.
													Intent intent = new Intent();
													intent.setAction("kBroadcast_Comment_DeleteAReplyToMainForum");
													intent.putExtra("toDeleteAReplyToMainForumId",
															item.getIdd());
													sendBroadcast(intent);
													finish();
												}

											}).setNegativeButton("取消", null).show();
						}
					}
				}
				
				
			}
		});
		
		
		
		
		
		// Passing false for isSelectable keeps the header from being selectable as a list item.
		actualListView.addHeaderView(headerView, null, false);
	}

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back: {
				finish();
				break;
			}
            // The right title button reloads the list by forcing the pull-to-refresh view into its
            // refreshing state.
            case R.id.nav_title_btn_right:
                mPullRefreshListView.forceRefreshing();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comment_reply);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		 Bundle bundle = getIntent().getExtras();
		 // Without extras, replyToForumItem stays null and the initialData call below would fail
		 // on it.
		 if(bundle != null){
			 mainForumUserIdd = bundle.getInt("mainForumUserIdd");
			 replyToForumItem = (WCForumItem) bundle.getSerializable("replyToForumItem");
		 }
		 
			options = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
					.showImageOnFail(R.drawable.icon_user_avatar40b)
					.delayBeforeLoading(0).resetViewBeforeLoading(true)
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.build();

			picOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
					.showImageOnFail(R.drawable.default_pic600400_3dot2)
					.showImageOnLoading(R.drawable.default_pic600400_3dot2).delayBeforeLoading(0)
					.resetViewBeforeLoading(true).cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
					.build();

		// The order matters: mIndex must exist before the widgets and adapter are built, and
		// isInitial is set before the first onResume so that the service gets bound.
		initialData();
		getAllWidgets();

		isInitial = true;

		// This forced refresh is the only trigger for the first load, since nothing else here
		// calls loadDataFromNet directly.
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        GlobalUtils.onResumeAndPageStart(this, "留言的回复列表");
		// isInitial is true only on the first resume after onCreate, so the binding is requested
		// once here. Later calls rely on the null guard in setCurrentConnService.
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		GlobalUtils.onPauseAndPageEnd(this, "留言的回复列表");
	}

	@Override
	protected void onDestroy() {
		// The binding is released and its reference cleared, so mConnService no longer points at
		// an unbound connection.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Bridges the service binding to the activity. The binder is cast to
	 * HttpConnectionService.MBinder to reach the service instance that every request goes through.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// Only the connection reference is cleared here, so a later setCurrentConnService call
			// binds again. mService keeps its last value.
			mConnService = null;
		}

	}

    /**
     * The progress dialog shown during a delete, which MDeleteForumCallBack dismisses.
     */
    private ProgressDialog pd;
	/**
	 * Any previous dialog is dismissed before a new one is shown. The new dialog cannot be
	 * cancelled, so the user waits for the server's answer.
	 */
	private void doDeleteAForum(int toDeleteForumId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(ForumReplyActivity.this,
				"删除中...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();
		params.putInt("id", toDeleteForumId);
		if (mService != null) {
			mService.doConnServer("forum/deleteApi", HttpConnectionUtils.Verb.POST, params,
					new MDeleteForumCallBack());
		} else {
			this.setCurrentConnService();
		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK with Request_Code_Reply_Create triggers a refresh. Cancelled replies and
		// other request codes change nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Reply_Create: {
                mPullRefreshListView.forceRefreshing();
				break;
			}
			}
		}
	}

}
