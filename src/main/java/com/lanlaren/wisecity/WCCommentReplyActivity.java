/*
 * Shows one comment at the top of a pull-to-refresh list, with the replies to it loaded page by
 * page from the server. onCreate reads the comment and module from the intent extras, builds
 * mIndex and the widgets, and then forces a refresh. Each refresh or page load goes through
 * loadDataFromNet to a bound HttpConnectionService, and MCallBack parses the reply into mIndex
 * before updating the adapter, the empty-list tip and the list's pull mode. Tapping a reply opens
 * an action sheet to delete or report it, reply to it, or open the author's page. The header's own
 * buttons reply to, report or delete the top comment.
 */
package com.lanlaren.wisecity;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.WCCommentReplyAdapter;
import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCCommentReplyIndex;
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
import com.lanlaren.wisecity.view.ActionSheet.ActionSheetListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 留言的回复列表
 * 
 */
public class WCCommentReplyActivity extends FragmentActivity implements
		OnClickListener {
	/**
	 * Request code for WCCommentCreateActivity; onActivityResult refreshes the list when a result
	 * comes back with this code and RESULT_OK.
	 */
	private static final int Request_Code_Reply_Create = 1000;
	private int moduleId;
	private int objectId;

	DisplayImageOptions options;

	private PullToRefreshListView mPullRefreshListView;
	private WCCommentReplyAdapter mAdapter;
	private WCCommentReplyIndex mIndex;

	/**
	 * Set true at the end of onCreate and cleared by the first onResume, so only the first resume
	 * after creation binds the service.
	 */
	private boolean isInitial = false;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	/**
	 * Id of the reply the user confirmed deleting; MDeleteCommentCallBack reads it later to remove
	 * that reply from mIndex.
	 */
	private int toDeleteCommentId;
	/**
	 * The comment whose replies are listed. It comes from the "replyToComment" extra, and its id
	 * keys both mIndex and the network request.
	 */
	private WCCommentItem replyToComment;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ProgressDialog pd;

	/**
	 * Shows the empty-list frame only when mIndex has no items. Its text depends on whether the
	 * last fetch succeeded, so the network-error message appears only after a failed or unparsable
	 * response.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("");
			} else {
				tvNoDataTip.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}

	private HttpConnectionService mService;
	private MConnService mConnService;

	/**
	 * Keeps the service from the binder in mService once binding completes. Until then,
	 * loadDataFromNet and doDeleteAComment cannot reach the server.
	 */
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mConnService lets the next setCurrentConnService bind again. It also makes
			// onDestroy skip unbindService.
			mConnService = null;
		}

	};

	/**
	 * Binds at most once while mConnService is non-null. Binding is asynchronous, so mService
	 * stays null until onServiceConnected runs.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		// Forcing the first page makes loadDataFromNet send fromId 0 instead of the index's paging
		// cursor.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	/**
	 * Requests one page of replies for replyToComment. When the service is not yet bound, no
	 * request is sent; it only starts binding, so the user must refresh again once mService is
	 * set.
	 */
	private void loadDataFromNet() {
		// 封装要上传的参数
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("rid", replyToComment.getIdd());
		// Example: a pull-down sends fromId 0, and a pull-up sends whatever mIndex.getFromId()
		// returns after the previous parse.
		paramsUpload.putInt("fromId",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		if (mService != null) {
			mService.doConnServer("comment/indexReplyApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * Handles the page response. Only state 0 with a non-null data object is parsed into mIndex;
	 * any other valid response leaves the items and the success flag as they were.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result stands for a network failure. The list still has to be told the
			// refresh is complete, or its spinner would keep showing.
			if (jsonStrResult == null) {
				// 网络有问题
				mIndex.isFromNetSuccess = false;

				refreshNoDataTip();

				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCCommentReplyActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
					// The success flag is set before parsing, so a JSONException thrown inside
					// parseList resets it to false in the catch.
					mIndex.isFromNetSuccess = true;

					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();

					mPullRefreshListView
							.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									DateUtil.getDateStr(mIndex
											.getLastUpdateDate()));
				}
			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			} finally {
				// Runs after both success and parse failure, so the tip, the spinner and the pull
				// mode always match the latest state of mIndex.
				refreshNoDataTip();

				mPullRefreshListView.onRefreshComplete();

				// Pull-up is allowed only while the index reports more pages; otherwise only
				// pull-down refresh stays possible.
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH
						: Mode.PULL_FROM_START);
			}
		}
	}

	/**
	 * Shows a blocking progress dialog, dismissing any earlier one first, then asks the server to
	 * delete the reply with the given id. If the service is not bound yet, it dismisses the
	 * dialog, asks the user to retry and starts binding.
	 */
	private void doDeleteAComment(int toDeleteCommentId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "删除中...");
		pd.setCancelable(false);
		pd.show();

		// 封装要上传的参数
		Bundle params = new Bundle();
		params.putInt("did", toDeleteCommentId);
		if (mService != null) {
			mService.doConnServer("comment/deleteApi",
					HttpConnectionUtils.Verb.POST, params,
					new MDeleteCommentCallBack());
		} else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	/**
	 * Handles the delete response. State 0 removes the reply from mIndex locally without
	 * reloading. State 1001 shows the server's "data" text in a dialog, or a failure toast when
	 * there is none. Any other result shows a retry toast.
	 */
	class MDeleteCommentCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCCommentReplyActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					mIndex.deleteAComment(toDeleteCommentId);
					mAdapter.notifyDataSetChanged();
				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("删除失败");
					} else {
						new AlertDialog.Builder(WCCommentReplyActivity.this)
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
				// Rechecks the empty tip, because removing the last reply empties the list.
				refreshNoDataTip();
			}

		}

	}

	private void initialData() {
		// mIndex is keyed by the top comment's id and must exist before getAllWidgets, because the
		// adapter is built on mIndex.getItems().
		mIndex = new WCCommentReplyIndex(replyToComment.getIdd());
	}

	private void getAllWidgets() {
		GlobalUtils.getThemeColorRId(moduleId);

		// 导航
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("留言的回复");
		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		// 空白数据提示
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		// 下拉刷新
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.comment_reply_list_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Both pull directions show the time of the last successful load before
						// starting their request.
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

		// 条目点击
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guests get the login prompt instead of the action sheet.
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(WCCommentReplyActivity.this);
				} else {
					// Subtracts the two rows that come before the replies, one of them being the
					// comment header. Example: position 2 maps to index 0, the first reply.
					// Positions 0 and 1 fall below 0 and are ignored.
					int index = position - 2;
					if (mIndex.getItems() != null && index >= 0
							&& index < mIndex.getItems().size()) {
						final WCCommentItem itemItem = mIndex.getItems().get(
								index);
						// Switches the activity theme to the sheet style before the ActionSheet is
						// built.
						setTheme(R.style.ActionSheetStyleIOS7);
						ActionSheet
								.createBuilder(
										WCCommentReplyActivity.this,
										getSupportFragmentManager())
								.setCancelButtonTitle("取消")
								.setOtherButtonTitles(
										WCUser.user()
												.isCurrentLogonUserWithUserId(
														itemItem.getUserId()) ? "删除"
												: "举报", "回复", "个人主页")
								.setCancelableOnTouchOutside(true)
								.setListener(new ActionSheetListener() {
									@Override
									public void onDismiss(
											ActionSheet actionSheet,
											boolean isCancel) {
									}

									@Override
									public void onOtherButtonClick(
											ActionSheet actionSheet, int index) {
										switch (index) {
										case 0:
											// 举报、删除
											if (WCUser
													.user()
													.isCurrentLogonUserWithUserId(
															itemItem.getUserId())) {
												new AlertDialog.Builder(
														WCCommentReplyActivity.this)
														.setTitle("温馨提示")
														.setMessage("您确定要删除此信息吗？")
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// The id is stored in the field as well as passed
																		// in, because MDeleteCommentCallBack later reads
																		// toDeleteCommentId to remove the reply locally.
																		toDeleteCommentId = itemItem
																				.getIdd();
																		doDeleteAComment(toDeleteCommentId);
																	}
																})
														.setNegativeButton(
																"取消", null)
														.show();
											} else {
												Intent intent = new Intent(
														WCCommentReplyActivity.this,
														WCReportActivity.class);
												intent.putExtra("userId2",
														itemItem.getUserId());
												intent.putExtra("objectId",
														itemItem.getIdd());
												// Kind 11 is the report kind used here for comments,
												// the same value the header's report button sends.
												intent.putExtra(
														"kind",
														11);
												startActivity(intent);
											}
											break;
										case 1:
											// 留言回复
											Intent intent = new Intent(
													WCCommentReplyActivity.this,
													WCCommentCreateActivity.class);
											intent.putExtra("moduleId",
													moduleId);
											intent.putExtra("objectId",
													objectId);
											// Replying to one's own reply addresses the top
											// comment's author; otherwise it addresses the reply's
											// author. In both cases the reply is attached to
											// replyToComment.
											intent.putExtra(
													"replyToUserId",
													WCUser.user()
															.isCurrentLogonUserWithUserId(
																	itemItem.getUserId()) ? replyToComment
															.getUserId()
															: itemItem
																	.getUserId());
											intent.putExtra("replyToComment",
													replyToComment);
											// Started for a result so that a successful post makes
											// onActivityResult refresh the list.
											startActivityForResult(intent,
													Request_Code_Reply_Create);
											break;
										case 2:
											// 个人主页
											Intent intent2 = new Intent();
											intent2.setClass(
													WCCommentReplyActivity.this,
													MyHomePageActivity.class);
											intent2.putExtra("userId",
													itemItem.getUser().getIdd());
											intent2.putExtra("username",
													itemItem.getUser()
															.getUsername());
											startActivity(intent2);
											break;
										}
									}
								}).show();
					}
				}
			}
		});

		// 最后一条出现时，自动加载，不需要用户手动执行上拉操作
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Loads the next page as soon as the last row is visible, but only while
						// mIndex reports more data, so nothing is sent when the list is complete.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// addHeaderView has to run before setAdapter on the inner ListView, so the header is added
		// first.
		registerForContextMenu(actualListView);
		initialAddHeaderView(actualListView);
		// The adapter shares the list object from mIndex, so parseList and deleteAComment need
		// only notifyDataSetChanged. It also gets the top comment's author id.
		mAdapter = new WCCommentReplyAdapter(this, mIndex.getItems(),
				replyToComment.getUserId());
		actualListView.setAdapter(mAdapter);
	}

	/**
	 * 初始化，在下拉刷新的头部，增加评论条目的视图。
	 * 
	 * @param actualListView
	 */
	private void initialAddHeaderView(ListView actualListView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(
				R.layout.listview_comment_list_item, actualListView, false);
		LinearLayout llUserinfo = (LinearLayout) headerView
				.findViewById(R.id.comment_list_item_linearlayout_user_info);
		ImageView ivUserAvatar = (ImageView) headerView
				.findViewById(R.id.comment_list_item_imageview_user_avatar);
		ImageView ivUserSex = (ImageView) headerView
				.findViewById(R.id.comment_list_item_imageview_user_sex);
		TextView tvUserName = (TextView) headerView
				.findViewById(R.id.comment_list_item_textview_user_name);
		TextView tvUserLevel = (TextView) headerView
				.findViewById(R.id.user_level_view_textview_level);
		TextView tvTime = (TextView) headerView
				.findViewById(R.id.comment_list_item_textview_add_time);
		TextView tvContent = (TextView) headerView
				.findViewById(R.id.comment_list_item_textview_content);

		LinearLayout llSingleReply = (LinearLayout) headerView
				.findViewById(R.id.comment_single_reply_tip_view_linearlayout);
		llSingleReply.setVisibility(View.GONE);

		RelativeLayout rlHandleView = (RelativeLayout) headerView
				.findViewById(R.id.comment_bottom_handle_view_main_relativelayout);
		rlHandleView.setVisibility(View.VISIBLE);
		LinearLayout llHandleViewBtnDelete = (LinearLayout) headerView
				.findViewById(R.id.comment_bottom_handle_view_linearlayout_delete);
		ImageView ivHandleViewBtnDelete = (ImageView) headerView
				.findViewById(R.id.comment_bottom_handle_view_imageview_delete);
		TextView tvHandleViewBtnDelete = (TextView) headerView
				.findViewById(R.id.comment_bottom_handle_view_textview_delete);
		LinearLayout llHandleViewBtnReport = (LinearLayout) headerView
				.findViewById(R.id.comment_bottom_handle_view_linearlayout_report);
		LinearLayout llHandleViewBtnReply = (LinearLayout) headerView
				.findViewById(R.id.comment_bottom_handle_view_linearlayout_reply);
		ImageView ivHandleViewBtnReply = (ImageView) headerView
				.findViewById(R.id.comment_bottom_handle_view_imageview_reply);
		TextView tvHandleViewBtnReply = (TextView) headerView
				.findViewById(R.id.comment_bottom_handle_view_textview_reply);

		// 按模块选择图标
		switch (moduleId) {
		case 1:
		case 2:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_shop);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_shop);
			break;
		case 3:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_yp);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_yp);
			break;
		case 4:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_car);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_car);
			break;
		case 5:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_house);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_house);
			break;
		case 6:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_ug);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_ug);
			break;
		case 7:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_job);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_job);
			break;
		case 8:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_forum);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_forum);
			break;
		case 10:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_article);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_article);
			break;
		default:
			ivHandleViewBtnReply.setImageResource(R.drawable.replylight_icon_official);
			ivHandleViewBtnDelete.setImageResource(R.drawable.deletelight_icon_official);
			break;
		}

		int themeColor = GlobalUtils.getThemeColorResourceId(moduleId);
		tvHandleViewBtnReply.setTextColor(themeColor);

		// Owners of the top comment see delete (in the theme color) instead of report. The two are
		// never shown together.
		if (WCUser.user().isCurrentLogonUserWithUserId(
				replyToComment.getUserId())) {
			llHandleViewBtnDelete.setVisibility(View.VISIBLE);
			llHandleViewBtnReport.setVisibility(View.GONE);
			tvHandleViewBtnDelete.setTextColor(themeColor);
		} else {
			llHandleViewBtnDelete.setVisibility(View.GONE);
			llHandleViewBtnReport.setVisibility(View.VISIBLE);
		}

		llHandleViewBtnReply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reply, report and delete buttons each check, in order, for a fast double
				// tap, then login, then network state, and stop at the first check that fails.
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(WCCommentReplyActivity.this);
						return;
					}
					if (SystemUtil.checkNetworkError()) {
						WCApplication.showToast("请连接网络");
						return;
					}
					Intent intent = new Intent(WCCommentReplyActivity.this,
							WCCommentCreateActivity.class);
					intent.putExtra("moduleId", moduleId);
					intent.putExtra("objectId", objectId);
					intent.putExtra("replyToUserId", replyToComment.getUserId());
					intent.putExtra("replyToComment", replyToComment);
					startActivityForResult(intent, Request_Code_Reply_Create);
				}
			}
		});
		llHandleViewBtnReport.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(WCCommentReplyActivity.this);
						return;
					}
					if (SystemUtil.checkNetworkError()) {
						WCApplication.showToast("请连接网络");
						return;
					}
					Intent intent = new Intent(WCCommentReplyActivity.this,
							WCReportActivity.class);
					intent.putExtra("userId2", replyToComment.getUserId());
					intent.putExtra("objectId", replyToComment.getIdd());
					intent.putExtra("kind", 11);
					startActivity(intent);
				}
			}
		});
		llHandleViewBtnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FastClickUtil.isFastDoubleClick()) {
					if (!WCUser.user().isLogon()) {
						GlobalUtils.alertLogin(WCCommentReplyActivity.this);
						return;
					}
					if (SystemUtil.checkNetworkError()) {
						WCApplication.showToast("请连接网络");
						return;
					}
					new AlertDialog.Builder(WCCommentReplyActivity.this)
							.setTitle("温馨提示")
							.setMessage("您确定要删除此信息吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Deleting the top comment is not sent from here. The
											// id is broadcast, and this screen closes, leaving the
											// removal to whatever receives
											// "kBroadcast_Comment_DeleteAComment".
											Intent intent = new Intent();
											intent.setAction("kBroadcast_Comment_DeleteAComment");
											intent.putExtra(
													"toDeleteCommentId",
													replyToComment.getIdd());
											sendBroadcast(intent);
											finish();
										}
									}).setNegativeButton("取消", null).show();
				}
			}
		});

		llUserinfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WCCommentReplyActivity.this,
						MyHomePageActivity.class);
				intent.putExtra("userId", replyToComment.getUser().getIdd());
				intent.putExtra("username", replyToComment.getUser()
						.getUsername());
				startActivity(intent);
			}
		});

		// Avatars use the options built in onCreate, which fall back to the default avatar when
		// the URI is empty or loading fails.
		imageLoader.displayImage(replyToComment.getUser().getAvatar(),
				ivUserAvatar, options, null);
		// A sex value above 0 picks the icon_sex_1 image; 0 or below picks icon_sex_0.
		ivUserSex
				.setImageResource(replyToComment.getUser().getSex() > 0 ? R.drawable.icon_sex_1
						: R.drawable.icon_sex_0);
		tvUserName.setText(replyToComment.getUser().getUsername());
		tvUserLevel.setText("Lv."
				+ GlobalUtils.getLevelWithScore(replyToComment.getUser()
						.getScore()));
		tvUserLevel.setBackgroundResource(GlobalUtils
				.getLevelColorWithScore(replyToComment.getUser().getScore()));
		tvTime.setText(DateUtil.getForumDateStr(replyToComment.getAddTime()));
		tvContent.setText(replyToComment.getContent());
		// Passing false makes the header unselectable, so item clicks are meant for reply rows
		// only.
		actualListView.addHeaderView(headerView, null, false);
	}

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.nav_title_btn_right:
				// Runs the same path as a pull-down, reloading the first page.
				mPullRefreshListView.forceRefreshing();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom-title feature must be requested before setContentView, and the title layout
		// is set just after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_comment_reply);
		getWindow()
				.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.nav_title_common);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			moduleId = bundle.getInt("moduleId");
			// With no extras bundle, moduleId, objectId and replyToComment keep their defaults of
			// 0, 0 and null.
			objectId = bundle.getInt("objectId", 0);
			replyToComment = (WCCommentItem) bundle
					.getSerializable("replyToComment");
		}
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_user_avatar40b)
				.showImageOnFail(R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
		// The order matters: initialData creates mIndex, getAllWidgets builds the adapter from it,
		// and forceRefreshing needs mPullRefreshListView from getAllWidgets.
		initialData();
		getAllWidgets();
		isInitial = true;
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "留言的回复列表");
		if (isInitial) {
			// Binding on the first resume is what lets later refreshes and deletes reach the
			// server; setCurrentConnService returns early if a bind was already started.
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
		// Unbinds only if a connection object is still held, because onServiceDisconnected may
		// already have cleared it.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回复发表成功后刷新列表
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Reply_Create:
				mPullRefreshListView.forceRefreshing();
				break;
			}
		}
	}
}
