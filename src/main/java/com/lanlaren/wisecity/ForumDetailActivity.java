/*
 * Shows one forum thread: a header for the main post above a pull-to-refresh list of replies,
 * loaded page by page from the server through a bound HttpConnectionService. Each network action
 * builds a Bundle of parameters and passes it to mService.doConnServer with a callback object.
 * That callback parses the JSON reply and updates the shared WCForumMainIndex, the header and the
 * bottom buttons. While mService is still null, an action only starts binding the service and
 * sends nothing. A title popup and a reverse button choose the query type and reload the list, and
 * a broadcast asks the screen to delete the main post or a reply.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ForumDetailAdapter;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMainIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetailActivity extends Activity implements OnClickListener {
	/**
	 * Request code for the reply editor; onActivityResult reloads the list when that editor
	 * returns RESULT_OK.
	 */
	private static final int Request_Code_Reply_Create = 1000;
	/**
	 * Set in onCreate and cleared in the first onResume, so onResume binds the service on the
	 * first show only, not on every resume.
	 */
	private boolean isInitial = false;
	/**
	 * Read from the launch extras; when true, finish() opens MainTabActivity before this screen
	 * closes.
	 */
	private boolean fromNotificationClicked = false;

	/**
	 * Id of the thread shown; it seeds mIndex and is sent as forumId or objid. It stays 0 when the
	 * intent carries no extras.
	 */
	private int mainForumItemIdd;

	private TextView tvTitle;
	/**
	 * 0 or 1, an index into titles; together with shouldReverse it selects the query type in
	 * resetForumIndexHttpIndexType.
	 */
	private int indexTitle;
	private String[] titles;
	private PopupWindow m_popupWindow;

	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private RelativeLayout relativeLayoutContent;

	private RelativeLayout rlBottomButtons;
	private ImageButton ibFavorite;
	private ImageButton ibSupport;
	private ImageButton ibReverse;
	private ImageButton ibReply;
	private ImageButton ibShare;

	private boolean shouldReverse = false;

	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * -1 means no delete of the main post is pending; MDeleteCommentCallBack treats any positive
	 * value as a delete of the main post rather than of a reply.
	 */
	private int toDeleteMainForumItemIdd = -1;
	private int toDeleteAReplyToMainForumId;

	private PullToRefreshListView mPullRefreshListView;
	private ForumDetailAdapter mAdapter;
	/**
	 * Paging state and items shared by the adapter, the refresh listeners and every callback.
	 */
	private WCForumMainIndex mIndex;

	private View headerView;
	private TextView headerTvTitle;
	private TextView headerTvCategory;
	private TextView headerTvSupportCount;
	private TextView headerTvReplyCount;
	private ProgressDialog pd;

	/**
	 * Creates a fresh MConnService and binds; mService is only set later, in onServiceConnected.
	 */
	private void setCurrentConnService() {
		Intent serviceIntent = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(serviceIntent, mConnService, Context.BIND_AUTO_CREATE);
	}

	private void doHttpPullDownToRefresh() {
		// Forcing the first page makes loadDataFromNet send curPage 0 instead of the index's
		// current page.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}

	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();

		paramsUpload.putInt("type", mIndex.type);
		paramsUpload.putInt("categoryId", mIndex.categoryId);
		paramsUpload.putInt("forumMainId", mIndex.mainId);
		paramsUpload.putInt("forumReplyToId", mIndex.replyToId);

		// E.g. a pull-down sends curPage 0, while a pull-up sends whatever getCurPage() reports
		// for the next request.
		paramsUpload.putInt("curPage",
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());

		// No request is queued when the service is unbound; the user has to trigger the load again
		// once binding has completed.
		if (mService != null) {
			mService.doConnServer("forum/indexApi", Verb.POST,
					paramsUpload, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * The same endpoint deletes either a main post or a reply; the callback tells them apart by
	 * toDeleteMainForumItemIdd.
	 */
	private void doDeleteAReplyForum(int toDeleteReplyForumId) {
		// Dismiss any earlier dialog first so that pd always refers to the dialog currently on
		// screen.
		if (pd != null)
			pd.dismiss();
		pd = DialogUtils.getProgressDialogWithMessage(ForumDetailActivity.this,
				"删除中...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();
		params.putInt("id", toDeleteReplyForumId);

		if (mService != null) {
			mService.doConnServer("forum/deleteApi", Verb.POST,
					params, new MDeleteCommentCallBack());
		} else {
			setCurrentConnService();
		}
	}

	private void doPushANewsBroadcast(String pushTitle) {
		if (pd != null)
			pd.dismiss();
		pd = DialogUtils.getProgressDialogWithMessage(ForumDetailActivity.this,
				"推送中...");
		pd.setCancelable(false);
		pd.show();

		Bundle params = new Bundle();
		// Pushes are tied to the current thread id; the title comes from the push dialog in
		// onClick.
		params.putInt("objid", mainForumItemIdd);
		params.putString("ctx", pushTitle);

		if (mService != null) {
			mService.doConnServer("push/pushANewsBroadcastApi", Verb.POST, params,
					new MPushANewsBroadcastCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * Maps the two view choices to a query type: indexTitle 1 gives 5, or 6 when reversed; any
	 * other value gives 3, or 4 when reversed. The index is reset, the adapter is notified, and
	 * the list reloads.
	 */
	private void resetForumIndexHttpIndexType() {
		int indexType;
		switch (indexTitle) {
		case 1:
			if (shouldReverse) {
				indexType = 6;
			} else {
				indexType = 5;
			}
			break;
		default:
			if (shouldReverse) {
				indexType = 4;
			} else {
				indexType = 3;
			}
			break;
		}
		mIndex.resetWithIndexTypeAndForumMainId(indexType, mainForumItemIdd);
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.forceRefreshing();
	}

	/**
	 * Type 3 matches indexTitle 0 without reversal, the default branch of
	 * resetForumIndexHttpIndexType, so the first load and later resets use the same mapping.
	 */
	private void initialData() {
		titles = new String[] { "全部话题", "只看楼主" };
		indexTitle = 0;

		mIndex = new WCForumMainIndex(3, 0, mainForumItemIdd, 0);
	}

	/**
	 * Builds the title popup; its two entries send their clicks to this activity's onClick, which
	 * handles the view switch.
	 */
	private void init() {
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.popup_menu_forum_detail,
				null, true);

		TextView tvTitle0 = (TextView) contentView
				.findViewById(R.id.popup_menu_forum_detail_cate_textview_0);
		TextView tvTitle1 = (TextView) contentView
				.findViewById(R.id.popup_menu_forum_detail_cate_textview_1);

		tvTitle0.setOnClickListener(this);
		tvTitle1.setOnClickListener(this);

		// The final true makes the popup focusable, so it takes key events while shown.
		m_popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());// 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.setAnimationStyle(R.style.PopupAnimation);

		// A tap on the popup's content area outside the two entries simply closes it.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_popupWindow.dismiss();
			}
		});
	}

	private void getAllWidgets() {
		// nav title begin
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("全部话题");

		ImageView ivSanjiao = (ImageView) findViewById(R.id.nav_title_iv_down_arrow);
		ivSanjiao.setVisibility(View.VISIBLE);

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		Button btnBehindTitle = (Button) findViewById(R.id.nav_title_btn_behind_titletext);
		btnBehindTitle.setVisibility(View.VISIBLE);
		btnBehindTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss before showing again so that a second tap re-anchors the popup below the
				// button instead of stacking a second one.
				if (!FastClickUtil.isFastDoubleClick()) {
					if (m_popupWindow.isShowing()) {
						m_popupWindow.dismiss();
					}
					m_popupWindow.showAsDropDown(v);
				}
			}
		});
		// nav title end

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		relativeLayoutContent = (RelativeLayout) findViewById(R.id.forum_detail_relativelayout_content);
		relativeLayoutContent.setVisibility(View.VISIBLE);

		rlBottomButtons = (RelativeLayout) findViewById(R.id.forum_detail_bottom_relativelayout);
		// Hidden until setDataForMainForumItemView finds a loaded main post.
		rlBottomButtons.setVisibility(View.GONE);

		ibFavorite = (ImageButton) findViewById(R.id.forum_detail_bottom_ib_favorite);
		ibSupport = (ImageButton) findViewById(R.id.forum_detail_bottom_ib_support);
		ibReverse = (ImageButton) findViewById(R.id.forum_detail_bottom_ib_reverse);
		ibReply = (ImageButton) findViewById(R.id.forum_detail_bottom_ib_reply);
		ibShare = (ImageButton) findViewById(R.id.forum_detail_bottom_ib_share);
		ibFavorite.setOnClickListener(this);
		ibSupport.setOnClickListener(this);
		ibReverse.setOnClickListener(this);
		ibReply.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		// 测试按钮
		Button ibPush = (Button) findViewById(R.id.forum_detail_bottom_ib_sssppp);
		ibPush.setVisibility(View.GONE);
			
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.forum_detail_pulltorefresh_listview);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The label shows the index's last update time before the request goes
						// out.
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
						doHttpPullDownToRefresh();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Reaching the list end loads the next page automatically, but only while
						// the index reports more data.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		// The header is added before setAdapter because older Android versions reject
		// addHeaderView once an adapter is set.
		initialAddMainForumItemView(actualListView);

		// The adapter is handed the index's item list, so parseList results appear after
		// notifyDataSetChanged.
		mAdapter = new ForumDetailAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}

	private void initialAddMainForumItemView(ListView actualListView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.listview_forum_detail_header,
				actualListView, false);
		headerTvTitle = (TextView) headerView
				.findViewById(R.id.forum_detail_header_textview_title);
		headerTvCategory = (TextView) headerView
				.findViewById(R.id.forum_detail_header_textview_category);
		headerTvSupportCount = (TextView) headerView
				.findViewById(R.id.forum_detail_header_tv_supportcount);
		headerTvReplyCount = (TextView) headerView
				.findViewById(R.id.forum_detail_header_tv_replycount);

		// The header is added as non-selectable, so taps on it are not treated as row clicks.
		actualListView.addHeaderView(headerView, null, false);
		setContentDataForMainForumItemView();
	}

	/**
	 * Fills the header from mIndex.mainForumItem, or hides it while no main post exists. It runs
	 * at widget setup and again after every load.
	 */
	private void setContentDataForMainForumItemView() {
		if (mIndex.mainForumItem == null) {
			headerView.setVisibility(View.GONE);
		} else {
			headerView.setVisibility(View.VISIBLE);

			if (mIndex.mainForumItem.getTitle() != null
					&& mIndex.mainForumItem.getTitle().length() > 0) {
				headerTvTitle.setVisibility(View.VISIBLE);
				headerTvTitle.setText(mIndex.mainForumItem.getTitle());
			} else {
				headerTvTitle.setVisibility(View.GONE);
			}

			// Category id is turned into a name and shown in brackets, e.g. "[name]".
			headerTvCategory.setText("["+GlobalUtils.getInstance().getForumCategoryNameWithCategoryId(
					mIndex.mainForumItem.getCategoryId())+"]");
			headerTvSupportCount.setText(""+mIndex.mainForumItem.getSupportCount());
			headerTvReplyCount.setText(""+mIndex.mainForumItem.getReplyCount());

			// Bottom buttons mirror the server flags: any value above 0 shows them as selected.
			ibFavorite.setSelected(mIndex.mainForumItem.getFavorited() > 0);
			ibSupport.setSelected(mIndex.mainForumItem.getSupported() > 0);
		}
	}

	/**
	 * Adds to the header update: the no-data tip and the bottom bar swap visibility depending on
	 * whether a main post loaded.
	 */
	private void setDataForMainForumItemView() {
		if (mIndex.mainForumItem == null) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			tvNoDataTip.setText(getResources().getString(
					R.string.network_error_no_data_tip_text));
			rlBottomButtons.setVisibility(View.GONE);
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
			rlBottomButtons.setVisibility(View.VISIBLE);
			
			setContentDataForMainForumItemView();
		}
	}

	
	/**
	 * The request direction comes from the current flag: favorited 1 sends doType -1 to undo, and
	 * favorited 0 sends doType 1 to add.
	 */
	private void doFavoriteFromNet() {
		showPd(true, "请稍等");
		boolean toDoFavorite = mIndex.mainForumItem.getFavorited() > 0 ? false
				: true;

		Bundle params = new Bundle();
		params.putInt("forumId", mainForumItemIdd);
		params.putInt("doType", toDoFavorite ? 1 : -1);

		if (mService != null) {
			mService.doConnServer("forum/favoriteApi", Verb.POST,
					params, new MFavoriteCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * Uses the same endpoint as favorites, told apart by doType 2 to support or -2 to undo.
	 */
	private void doSupportFromNet() {
		showPd(true, "请稍等");
		boolean toDoSupport = mIndex.mainForumItem.getSupported() > 0 ? false
				: true;

		Bundle params = new Bundle();
		params.putInt("forumId", mainForumItemIdd);
		params.putInt("doType", toDoSupport ? 2 : -2);

		if (mService != null) {
			mService.doConnServer("forum/favoriteApi", Verb.POST,
					params, new MSupportCallBack());
		} else {
			setCurrentConnService();
		}
	}

	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			// -1 marks "not a popup entry"; the popup cases below set a positive value instead.
			int clickedTitleIndex = -1;
			switch (v.getId()) {
			case R.id.popup_menu_forum_detail_cate_textview_0:
				// 100 and 101 stay positive for the > 0 test; subtracting 100 later gives the
				// titles index, e.g. 101 becomes 1.
				clickedTitleIndex = 100;
				break;
			case R.id.popup_menu_forum_detail_cate_textview_1:
				clickedTitleIndex = 101;
				break;
			}

			if (clickedTitleIndex > 0) {
				if (m_popupWindow.isShowing()) {
					m_popupWindow.dismiss();
				}
				// Until the main post loads, choosing a view only retries the load.
				if (mIndex.mainForumItem == null) {
					startLoadMainForumItemFromNet();
				} else {
					clickedTitleIndex-=100;
					// Picking the view already shown does nothing, which avoids a needless reload.
					if (clickedTitleIndex != indexTitle) {
						indexTitle = clickedTitleIndex;
						tvTitle.setText(titles[clickedTitleIndex]);
						
						resetForumIndexHttpIndexType();
					}
				}
			} else {
				switch (v.getId()) {
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
				case R.id.nav_title_btn_right:
					// Each bottom action below needs a loaded main post; without one, the click
					// only retries the load.
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						mPullRefreshListView.forceRefreshing();
					}
					break;
				case R.id.forum_detail_bottom_ib_favorite:
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						// 检查是否登录
						if (!WCUser.user().isLogon()) {
							GlobalUtils.alertLogin(this);
						} else {
							// Confirmation is asked only for undoing a favorite; adding one is
							// sent at once.
							if (mIndex.mainForumItem.getFavorited() > 0) {
								new AlertDialog.Builder(ForumDetailActivity.this)
										.setTitle("确定要取消关注该话题吗？")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														doFavoriteFromNet();
													}
												}).setNegativeButton("取消", null).show();
							} else {
								doFavoriteFromNet();
							}
						}
					}
					break;
				case R.id.forum_detail_bottom_ib_support:
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						// 检查是否登录
						if (!WCUser.user().isLogon()) {
							GlobalUtils.alertLogin(this);
						} else {
							if (mIndex.mainForumItem.getSupported() > 0) {
								new AlertDialog.Builder(ForumDetailActivity.this)
										.setTitle("确定要取消赞吗？")
										.setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														doSupportFromNet();
													}
												}).setNegativeButton("取消", null).show();
							} else {
								doSupportFromNet();
							}
						}
					}
					break;
				case R.id.forum_detail_bottom_ib_reverse:
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						// Flips the order and reloads with the reversed query type.
						shouldReverse = !shouldReverse ? true : false;
						ibReverse.setSelected(shouldReverse);
						
						resetForumIndexHttpIndexType();
					}
					break;
				case R.id.forum_detail_bottom_ib_reply:
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						clickedBtnReplyToMainForum();
					}
					break;
				case R.id.forum_detail_bottom_ib_share:
					if (mIndex.mainForumItem == null) {
						startLoadMainForumItemFromNet();
					} else {
						GlobalUtils.shareToThirdParty(ForumDetailActivity.this,
								mIndex.mainForumItem.getShare());
					}
					break;
				case R.id.forum_detail_bottom_ib_sssppp:
					//测试
					if (mIndex.mainForumItem == null) {
						WCApplication.showToast("请重试");
					} else {
						// Push-title dialog: the field is prefilled with a prefix plus the post
						// title and capped at 60 characters by the length filter.
						final EditText etAddShopMember = new EditText(this);
						etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
						etAddShopMember.setHint("请输入推送标题");
						etAddShopMember
								.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
										60) });
						etAddShopMember.setText("【本地新闻】"+mIndex.mainForumItem.getTitle());
						
						new AlertDialog.Builder(ForumDetailActivity.this)
								.setTitle("请输入推送标题")
								.setView(etAddShopMember)
								.setPositiveButton("立即推送",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												String inputKey = etAddShopMember
														.getText().toString()
														.trim();
												// A title that is empty after trimming sends nothing
												// and closes the dialog silently.
												if (inputKey != null
														&& inputKey.length() > 0) {
													if (inputKey.length() > 60) {
														WCApplication
																.showToast("标题不能大于60个字");
													} else {
														doPushANewsBroadcast(inputKey);
													}
												}
											}
										}).setNegativeButton("取消", null)
								.show();
					}
					break;
				}
			}
		}
	}

	/**
	 * Opens the editor in reply mode (doType 2) with the main post passed as originForum; the
	 * result comes back to onActivityResult.
	 */
	private void clickedBtnReplyToMainForum() {
		if (!FastClickUtil.isFastDoubleClick()) {
			// 检查是否登录
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
			} else {
				Intent intent = new Intent();
				intent.setClass(ForumDetailActivity.this,
						ForumCreateActivity.class);
				intent.putExtra("initialCategoryIndex", 0);//默认分类
				intent.putExtra("doType", 2);
				intent.putExtra("originForum",
						mIndex.mainForumItem);
				startActivityForResult(intent, Request_Code_Reply_Create);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Custom title windows must be requested before setContentView, and the title layout is
		// applied right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 标题栏
		setContentView(R.layout.activity_forum_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mainForumItemIdd = bundle.getInt("mainForumItemIdd");
			fromNotificationClicked = bundle.getBoolean(
					"fromNotificationClicked", false);
		}

		// initialData must run before getAllWidgets, because the widgets read mIndex to build the
		// adapter and the header.
		initialData();
		getAllWidgets();

		isInitial = true;
		init();

		// 广播接受
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_Comment_DeleteAReplyToMainForum");
		mBroadCastReciver = new MyBroadcastReciver();
		// On API 33 and later a runtime receiver must declare its export flag; this one accepts
		// only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mBroadCastReciver, filter);
		}

		if (mIndex != null && mIndex.mainForumItem != null) {
			rlBottomButtons.setVisibility(View.VISIBLE);
		}
		// Starts the first load; the service itself is bound in onResume because isInitial is set.
		startLoadMainForumItemFromNet();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "话吧详情");

		if (isInitial) {
			setCurrentConnService();
		}

		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "话吧详情");
	}

	@Override
	protected void onDestroy() {
		// 切记要解注册广播
		unregisterReceiver(mBroadCastReciver);

		// Unbind only when a connection object is still held; mConnService is cleared when the
		// service disconnects.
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
	 * onBackPressed routes through here too, so leaving by back also restores MainTabActivity when
	 * the screen was opened from a notification.
	 */
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d("ForumDetailActivity", "从点击通知而来！");

			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			//防止栈中出现多个MainTabActivity实例
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Reply_Create:
				// 需要刷新
				mPullRefreshListView.forceRefreshing();
				break;
			}
		}
	}
	
	/**
	 * Every "load the main post" path is a list refresh, since the main post arrives with the list
	 * data.
	 */
	private void startLoadMainForumItemFromNet() {
		mPullRefreshListView.forceRefreshing();
	}

	/**
	 * showPd(false, ...) only closes the current dialog; with true a new non-cancelable dialog
	 * replaces it.
	 */
	private void showPd(boolean isShow, String message) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}

		// 是否显示pd
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(
					ForumDetailActivity.this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}

	private MConnService mConnService;
	private HttpConnectionService mService;

	/**
	 * Casts the binder to HttpConnectionService.MBinder to reach the service; every request method
	 * checks mService before use.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mConnService = null;
		}
	};

	/**
	 * Handles list pages: a null result counts as a failed load, and a JSON reply with state 0 and
	 * a data object is parsed into mIndex.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null body marks the load failed and shows the no-data tip if no main post has
			// loaded yet.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				mPullRefreshListView.onRefreshComplete();
				setDataForMainForumItemView();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(
							ForumDetailActivity.this, jsonStrResult);
					if (jsonObj != null && !jsonObj.isNull("state")
							&& jsonObj.getInt("state") == 0) {
						// A success reply without data leaves mIndex untouched; the finally block
						// still ends the refresh.
						if (!jsonObj.isNull("data")) {
							mIndex.isFromNetSuccess = true;
							mIndex.parseList(jsonObj.getJSONObject("data"));
							mAdapter.notifyDataSetChanged();

							// Passes the main post author's id to the adapter so rows can be
							// compared against it.
							if (mIndex.mainForumItem != null) {
								mAdapter.mainForumUserIdd = mIndex.mainForumItem
										.getUserId();
							}

							mPullRefreshListView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(
											DateUtil.getDateStr(mIndex
													.getLastUpdateDate()));
						}
					}
				} catch (JSONException e) {
					mIndex.isFromNetSuccess = false;
				} finally {
					setDataForMainForumItemView();
					mPullRefreshListView.onRefreshComplete();
					// With more data the list allows pulling both ways; otherwise only pull-down
					// is enabled, so no further page is asked for.
					mPullRefreshListView
							.setMode(mIndex.hasMoreData() ? Mode.BOTH
									: Mode.PULL_FROM_START);
				}
			}
		}
	}

	/**
	 * Handles both kinds of delete; a positive toDeleteMainForumItemIdd means the main post was
	 * deleted.
	 */
	class MDeleteCommentCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null)
				pd.dismiss();

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumDetailActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					if (ForumDetailActivity.this.toDeleteMainForumItemIdd > 0) {
						// 删除主动态
						Intent intent = new Intent();
						// Other screens are told which thread was deleted before this one closes.
						intent.setAction("kBroadcast_DeleteForumSuccess");
						intent.putExtra("toDeleteMainForumItemIdd",
								ForumDetailActivity.this.toDeleteMainForumItemIdd);
						sendBroadcast(intent);

						// 关闭该页面
						finish();
					} else {
						// 删除回复
						mIndex.deleteAForumItem(toDeleteAReplyToMainForumId);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// State 1001 carries a server message in data, shown in a dialog; without data
					// a generic failure toast appears.
					if (jsonObj != null && jsonObj.getInt("state") == 1001) {
						if (jsonObj.isNull("data")) {
							WCApplication.showToast("删除失败");
						} else {
							new AlertDialog.Builder(ForumDetailActivity.this)
									.setTitle("温馨提示")
									.setMessage(jsonObj.getString("data"))
									.setNegativeButton("确定", null).show();
						}
					} else {
						WCApplication.showToast("请重试");
					}
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * On success the local favorite flag is flipped rather than read back from the server: 1
	 * becomes 0 and 0 becomes 1.
	 */
	class MFavoriteCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumDetailActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					if (mIndex.mainForumItem.getFavorited() > 0) {
						mIndex.mainForumItem.setFavorited(0);
						WCApplication.showToast(ForumDetailActivity.this,
								"取消收藏");
						ibFavorite.setSelected(false);
					} else {
						mIndex.mainForumItem.setFavorited(1);
						WCApplication.showToast(ForumDetailActivity.this, "已收藏");
						ibFavorite.setSelected(true);
					}
				} else {
					WCApplication.showToast(ForumDetailActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ForumDetailActivity.this, "请重试");
			}
		}
	}

	/**
	 * On success the server's data field is taken as the new support count (0 if missing), and the
	 * local supported flag is flipped.
	 */
	class MSupportCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumDetailActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					int supportCountResult = 0;
					if (!jsonObj.isNull("data")) {
						supportCountResult = jsonObj.getInt("data");
					}
					mIndex.mainForumItem
							.setSupportCount(supportCountResult);
					headerTvSupportCount.setText(""+mIndex.mainForumItem.getSupportCount());
					if (mIndex.mainForumItem.getSupported() > 0) {
						mIndex.mainForumItem.setSupported(0);
						ibSupport.setSelected(false);
						WCApplication.showToast(ForumDetailActivity.this,
								"取消赞");
					} else {
						mIndex.mainForumItem.setSupported(1);
						ibSupport.setSelected(true);
						WCApplication.showToast(ForumDetailActivity.this, "已赞");
					}

				} else {
					WCApplication.showToast(ForumDetailActivity.this, "请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast(ForumDetailActivity.this, "请重试");
			}
		}
	}

	/**
	 * Same state handling as the delete callback: 0 is success, and 1001 shows the server's
	 * message when present.
	 */
	class MPushANewsBroadcastCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null)
				pd.dismiss();

			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ForumDetailActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state")
						&& jsonObj.getInt("state") == 0) {
					WCApplication.showToast("推送成功");
				} else {
					if (jsonObj != null && jsonObj.getInt("state") == 1001) {
						if (jsonObj.isNull("data")) {
							WCApplication.showToast("发布失败");
						} else {
							new AlertDialog.Builder(ForumDetailActivity.this)
									.setTitle("温馨提示")
									.setMessage(jsonObj.getString("data"))
									.setNegativeButton("确定", null).show();
						}
					} else {
						WCApplication.showToast("请重试");
					}
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * The delete request carries one of two extras; the main-post key is checked first, so an
	 * intent holding both deletes the main post.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"kBroadcast_Comment_DeleteAReplyToMainForum")) {
				if (intent.getExtras().containsKey("toDeleteMainForumItemIdd")) {
					toDeleteMainForumItemIdd = intent.getExtras().getInt(
							"toDeleteMainForumItemIdd");
					doDeleteAReplyForum(toDeleteMainForumItemIdd);
				} else if (intent.getExtras().containsKey(
						"toDeleteAReplyToMainForumId")) {
					toDeleteAReplyToMainForumId = intent.getExtras().getInt(
							"toDeleteAReplyToMainForumId");
					doDeleteAReplyForum(toDeleteAReplyToMainForumId);
				}
			}
		}
	}
}
