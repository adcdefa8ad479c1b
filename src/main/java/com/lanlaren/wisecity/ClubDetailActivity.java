/*
 * Shows a club's home page: a header with the club's logo, title, notice and counts, a paged
 * pull-to-refresh list of its events, and a bottom bar for joining, posting, creating events and
 * opening the group chat. onCreate builds a WCEventsInClubIndex from the "clubId" extra, wires the
 * widgets, then either forces a refresh or shows what the index already holds. Each request goes
 * through a bound HttpConnectionService; while that binding is absent, loadDataFromNet starts the
 * bind instead of sending. MCallBack parses each reply into mIndex, notifies the adapter built
 * over mIndex's item list, then calls setData, which redraws the header, bottom bar and empty-list
 * tip from the same index.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubHomeAdapter;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCEventsInClubIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubDetailActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; a RESULT_OK
	 * for the create-event code or Request_Code_Club_Create forces a list refresh.
	 */
	private static final int Request_Code_Club_Create = 1000;
	private static final int Request_Code_Club_ToBaseinfo = 1001;
	private static final int Request_Code_Club_ToCreateEvent = 1002;
	
	/**
	 * Holds the club, its loaded events, paging position, last update time and the success flag,
	 * and is read and updated by every view-filling method and both callbacks.
	 */
	private WCEventsInClubIndex mIndex;
	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private ImageView headerClubIvLogo;
	private TextView headerClubTvTitle;
	private TextView headerClubTvDetailTip;
	private TextView headerClubTvNewMessageCount;
	private TextView headerClubTvNotice;
	private TextView headerClubTvForumCount;
	private ClubHomeAdapter mAdapter;
	/**
	 * Null until onServiceConnected runs; any request made while it is null is not sent.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null once a bind has been requested, which keeps setCurrentConnService from binding
	 * twice.
	 */
	private MConnService mConnService;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions optionsLogo;
	private TextView tvNoDataTip;
	private LinearLayout headerClubLLMain;
	
	/**
	 * Read from the "fromType" extra and 0 when absent; a value of 1 makes the chat button close
	 * this page instead of opening the chat.
	 */
	private int fromType;
	
	private RelativeLayout bottombarMainRelativeLayout;
	private TextView bottombarTexViewJoinClub;
	private LinearLayout bottombarLinearLayoutJoinedButtons;
	private TextView bottombarTexViewToChat;
	/**
	 * Progress dialog for the join request; it is replaced on each new attempt.
	 */
	private ProgressDialog pd;
	
	/**
	 * True only from onCreate until the first onResume, so that resume is the only one that starts
	 * the service binding.
	 */
	private boolean isInitial = false;
	
	/**
	*创建连接
	*/
	private void setCurrentConnService() {
		// Calling this again only rebinds after onServiceDisconnected or onDestroy has cleared
		// mConnService.
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	/**
	* 对应于下拉刷新操作
	*/
	private void doHttpPullDownToRefresh() {
		// Setting the flag makes loadDataFromNet send fromId 0, so the server returns the first
		// page again.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	* 对应于上拉获取更多操作
	*/
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	/**
	 * 从网络中获取数据
	 */
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("cid", mIndex.clubId);
		// Refresh sends fromId 0; load-more sends whatever mIndex.getFromId() reports after the
		// pages already parsed.
		paramsUpload.putInt("fromId", 
				mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		// When the service is not yet bound, nothing is sent; binding is started so a later pull
		// can reach the server.
		if(mService != null)
			mService.doConnServer("event/indexInCApi",
					HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		else
			setCurrentConnService();
	}
	
	/**
	 * 未加入时显示加入俱乐部按钮；已加入时显示发帖、创建活动和群聊按钮
	 */
	private void setDataForBottomBarModule() {
		// With no club parsed, either before the first reply or when the server returned none, the
		// whole bar stays hidden.
		if(mIndex.getClub() == null) {
			bottombarMainRelativeLayout.setVisibility(View.GONE);
		} else{
			bottombarMainRelativeLayout.setVisibility(View.VISIBLE);
			WCClubItem clubItem = mIndex.getClub();
			// Any positive isMember counts as membership: members see the post, create-event and
			// chat buttons instead of the join button.
			if(clubItem.getIsMember() > 0){
				bottombarTexViewJoinClub.setVisibility(View.GONE);
				bottombarLinearLayoutJoinedButtons.setVisibility(View.VISIBLE);
			}else{
				bottombarTexViewJoinClub.setVisibility(View.VISIBLE);
				bottombarLinearLayoutJoinedButtons.setVisibility(View.GONE);
			}
			// The chat label is only rewritten for a positive count; otherwise it keeps its
			// earlier text.
			if(clubItem.getMemberCount() > 0)
				bottombarTexViewToChat.setText("群聊(" + clubItem.getMemberCount() +")");
		}
	}
	
	private void setDataForHeaderModule() {
		if(mIndex.getClub() == null) {
			headerClubLLMain.setVisibility(View.GONE);
		} else{
			headerClubLLMain.setVisibility(View.VISIBLE);
			WCClubItem clubItem = mIndex.getClub();
			// The logo URL is stored as the view's tag so a late image load can tell whether it
			// still belongs to this view.
			if(clubItem != null && clubItem.getLogo() != null && 
					clubItem.getLogo().length() > 0) {
				headerClubIvLogo.setTag(clubItem.getLogo());
				imageLoader.displayImage(clubItem.getLogo(), headerClubIvLogo, optionsLogo, new SimpleImageLoadingListener(){

					@Override
					public void onLoadingStarted(String imageUri, View view) {}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						//避免异步加载图片时UI混乱问题
						if (!imageUri.equals(headerClubIvLogo.getTag())) {
							headerClubIvLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
						}
						headerClubIvLogo.setTag("");
					}
				});
			}else{
				// An empty tag makes any load still in flight for an older logo fall back to the
				// default picture when it completes.
				headerClubIvLogo.setTag("");
				headerClubIvLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
			}
			headerClubTvTitle.setText(clubItem.getTitle());
			// Concatenating with "" turns the count into text; passing the int directly to setText
			// would be read as a string resource id.
			headerClubTvForumCount.setText(""+clubItem.getForumCount());
			if(Constants.CHECK_VALID_STRING(clubItem.getNotice())) {
				headerClubTvNotice.setVisibility(View.VISIBLE);
				headerClubTvNotice.setText("公告: " +clubItem.getNotice());
			}else
				headerClubTvNotice.setVisibility(View.GONE);
			
			// The club owner with pending join requests sees that count, e.g. 3, in place of the
			// detail tip; everyone else sees the tip.
			if(WCUser.user().isCurrentLogonUserWithUserId(clubItem.getUserId()) && clubItem.getWaitingForPassAddMember() > 0) {
				headerClubTvDetailTip.setVisibility(View.GONE);
				headerClubTvNewMessageCount.setVisibility(View.VISIBLE);
				headerClubTvNewMessageCount.setText(""+clubItem.getWaitingForPassAddMember());
			}else{
				headerClubTvDetailTip.setVisibility(View.VISIBLE);
				headerClubTvNewMessageCount.setVisibility(View.GONE);
			}
		}
	}
	
	private void setData() {
		
		setDataForHeaderModule();
		setDataForBottomBarModule();
		
		// With no events, the tip reads "no events" when the reply succeeded with a club, "club
		// does not exist" when it succeeded without one, and a network error text when the last
		// load failed.
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);

			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(mIndex.getClub() != null ? "该俱乐部暂无活动" : "俱乐部不存在");
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	private void getAllWidgets() {		
		//TitleBar设置  
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
    	btnBack.setOnClickListener(this);
    	((TextView)findViewById(R.id.nav_title_title_text)).setText("俱乐部主页");
    	Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
    	btnRight.setVisibility(View.GONE);
    	
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.club_detail_pulltorefresh_listview);

		// Both pull directions label the loading header with the last update time before sending
		// the request.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					/**
					 * 下拉刷新
					 */
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						// 进入刷新状态时,显示数据的更新时间
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						// 刷新处理
						doHttpPullDownToRefresh();
					}

					/**
					 * 上拉获取更多数据
					 */
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// 进入刷新状态时,显示数据的更新时间
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						doHttpPullUpToGetMore();
					}
				});
		
		mPullRefreshListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// The first two list positions are not events, the club header view added
						// below being one of them, so position 2 maps to event 0 and position 5 to
						// event 3; out-of-range positions are ignored.
						final int itemPosition = position - 2;
						if (mIndex.getItems() != null
								&& itemPosition >= 0
								&& itemPosition < mIndex.getItems().size()) {
							
							final WCEventItem eventItem = mIndex
									.getItems().get(itemPosition);
							
							Intent intent = new Intent(
									ClubDetailActivity.this,
									EventDetailActivity.class);
							intent.putExtra("eventId", eventItem.getIdd());
							intent.putExtra("fromType",0);
							startActivity(intent);
						}
					}
				});

		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					/**
					 * 最后一条记录可以显示(用于加载更多数据)
					 */
					@Override
					public void onLastItemVisible() {

						// Scrolling to the last row loads the next page automatically, but only
						// while the index reports more data.
						if (mIndex.hasMoreData())
							doHttpPullUpToGetMore();
					}
				});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// 注册context menu
		registerForContextMenu(actualListView);
		
		// The header must be added before setAdapter below, since the list gets its header views
		// ahead of the adapter.
		initialClubDetailHeaderView(actualListView);
		
		// 设置listview adapter
		mAdapter = new ClubHomeAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
		
		bottombarMainRelativeLayout = (RelativeLayout) findViewById(R.id.club_detail_relativelayout_bottom_bar);
		// Kept hidden until the first reply fills in club data through setDataForBottomBarModule.
		bottombarMainRelativeLayout.setVisibility(View.GONE);
		
		bottombarTexViewJoinClub = (TextView) findViewById(R.id.club_detail_bottom_bar_textview_join_club);
		bottombarTexViewJoinClub.setOnClickListener(this);
		bottombarLinearLayoutJoinedButtons = (LinearLayout) findViewById(R.id.club_detail_bottom_bar_linearlayout_joinedbuttons);
		LinearLayout bottombarLinearLayoutToCreateForum = (LinearLayout) findViewById(R.id.club_detail_bottom_bar_linearlayout_to_create_forum);
		LinearLayout bottombarLinearLayoutToCreateEvent = (LinearLayout) findViewById(R.id.club_detail_bottom_bar_linearlayout_to_create_event);
		LinearLayout bottombarLinearLayoutToChat = (LinearLayout) findViewById(R.id.club_detail_bottom_bar_linearlayout_to_chat);
		bottombarTexViewToChat = (TextView) findViewById(R.id.club_detail_bottom_bar_textview_to_chat);
		
		bottombarLinearLayoutToCreateForum.setOnClickListener(this);
		bottombarLinearLayoutToCreateEvent.setOnClickListener(this);
		bottombarLinearLayoutToChat.setOnClickListener(this);
	}
	
	private void initialClubDetailHeaderView(ListView actualListView) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating against the list without attaching gives the header the list's layout params;
		// addHeaderView attaches it.
		View headerView = inflater.inflate(R.layout.activity_club_detail_header, actualListView, false);
		
		headerClubLLMain = (LinearLayout) headerView.findViewById(R.id.club_detail_header_linearlayout_main);
		headerClubIvLogo = (ImageView) headerView.findViewById(R.id.club_detail_header_iv_logo);
		headerClubTvTitle = (TextView) headerView.findViewById(R.id.club_detail_header_textview_title);
		headerClubTvDetailTip = (TextView) headerView.findViewById(R.id.club_detail_header_textview_detail_tip);
		headerClubTvNewMessageCount = (TextView) headerView.findViewById(R.id.club_detail_header_textview_new_message_count);
		headerClubTvNotice = (TextView) headerView.findViewById(R.id.club_detail_header_textview_notice);
		headerClubTvForumCount = (TextView) headerView.findViewById(R.id.club_detail_header_textview_forum_count);
		// Hidden until setDataForHeaderModule has a club to show.
		headerClubLLMain.setVisibility(View.GONE);
		
		RelativeLayout headerClubRelativeLayoutClubBaseinfo = (RelativeLayout) headerView.findViewById(R.id.club_detail_header_relativelayout_club_baseinfo);
		RelativeLayout headerClubRelativeLayoutForum = (RelativeLayout) headerView.findViewById(R.id.club_detail_header_relativelayout_forum);
		
		headerClubRelativeLayoutClubBaseinfo.setOnClickListener(this);
		headerClubTvNotice.setOnClickListener(this);
		headerClubRelativeLayoutForum.setOnClickListener(this);
		
		// The header row is not selectable, so taps on it reach only its own child listeners, not
		// the item click listener.
		actualListView.addHeaderView(headerView,null,false);
	}

	@Override
	public void onClick(View v) {
		// Every button tap is dropped while FastClickUtil reports a rapid repeat, so one double
		// tap cannot open a screen twice.
		if(FastClickUtil.isFastDoubleClick())
			return;
		
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
            break;
        case R.id.club_detail_header_relativelayout_club_baseinfo:
        case R.id.club_detail_header_textview_notice:
            {
	        	Intent intent = new Intent();
				intent.setClass(this,ClubBaseinfoActivity.class);
				intent.putExtra("clubId", mIndex.clubId);
				// Started for a result: if the club was quit or deleted there, onActivityResult
				// closes this page.
				this.startActivityForResult(intent,Request_Code_Club_ToBaseinfo);
            }
            break;
        case R.id.club_detail_header_relativelayout_forum:
            {
            	Intent intent = new Intent();
				intent.setClass(this,ClubEventForumActivity.class);
				intent.putExtra("clubId", mIndex.clubId);
				intent.putExtra("eventId", 0);
				startActivity(intent);
            }
            break;
		case R.id.club_detail_bottom_bar_textview_join_club:
			clickedBtnJoinClub();
			break;
		case R.id.club_detail_bottom_bar_linearlayout_to_create_forum:
			// Posting needs loaded club data for its id and a logged-in user; otherwise the login
			// prompt is shown and nothing starts.
			if(mIndex != null && mIndex.getClub() != null) {
				if(!WCUser.user().isLogon()) {
	        		GlobalUtils.alertLogin(this);
					break;
				}
				Intent intent = new Intent();
				intent.setClass(this,ForumCreateActivity.class);
				intent.putExtra("initialCategoryIndex", 5);
				intent.putExtra("initialClubId", mIndex.getClub().getIdd());
				intent.putExtra("initialEventId", 0);
				intent.putExtra("doType", 1);  
				startActivity(intent);
			}
			break;
		case R.id.club_detail_bottom_bar_linearlayout_to_create_event:
			Intent intent = new Intent();
			intent.setClass(this,EventCreateActivity.class);
			// The club object is passed whole; a successful create returns RESULT_OK and triggers
			// a refresh.
			intent.putExtra("clubItem", mIndex.getClub());
			this.startActivityForResult(intent,Request_Code_Club_ToCreateEvent);
			break;
		case R.id.club_detail_bottom_bar_linearlayout_to_chat:
			clickedBtnToChat();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 单击进入群聊天
	 */
	private void clickedBtnToChat() {
		// The club must have more than one member, so a count of 1 shows the "no members yet"
		// toast; getClub is not null-checked because the bar is only visible once a club is
		// parsed.
		if(mIndex.getClub().getMemberCount() > 1) {
			// Opened with fromType 1, this page closes instead of starting another chat screen.
			if(fromType == 1) {
				this.finish();
			} else {
				// When a reconnect with a new token is pending, this tap only starts that login;
				// the chat does not open on it.
				if (WCRCManager.getInstance().shouldReconnect_UseNewToken_ToRCloud) {
					WCRCManager.getInstance().doLogin_RC_WithCompletion();
				} else {
					doEnterChatGroupDetail();
				}
			}
		}else{
			WCApplication.showToast("尚未有会员加入，不能发起群聊");
		}
	}
	
	private void doEnterChatGroupDetail() {
		// The chat is opened only when RongIM's instance exists, using a group id derived from the
		// club id and the club title as name.
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().startGroupChat(ClubDetailActivity.this,
					Constants.kChatClubIdToGroupId(mIndex.getClub().getIdd()), mIndex.getClub().getTitle());
		}
	}

	/**
	 * 单击加入俱乐部
	 */
	private void clickedBtnJoinClub() {
    	// Joining requires login; when the club's joinLimit is positive a verification message is
    	// asked for first.
    	if(!WCUser.user().isLogon()) {
    		GlobalUtils.alertLogin(this);
		}else{
			if(mIndex.getClub().getJoinLimit() > 0) {
				final EditText etAddShopMember = new EditText(this);
				etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
				etAddShopMember.setHint("请填写验证信息");
				
				new AlertDialog.Builder(this).setTitle("加入该俱乐部需要通过审核，请填写验证信息")
			    .setView(etAddShopMember)
			    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	String inputKey = etAddShopMember.getText().toString().trim();
			        	if(inputKey != null && inputKey.length() > 0) {
		        			// The trimmed text must be 1 to 30 characters: 31 characters shows the
		        			// limit toast, empty shows the fill-in toast, and in both cases the
		        			// dialog closes without sending.
		        			if(inputKey.length() > 30)
		        				WCApplication.showToast("验证信息最多30个字");
		        			else
		        				doHttpApplyForJoinClubWithMessage(inputKey);
			        	}else{
		        			WCApplication.showToast("请填写验证信息");
		        		}
			        }
			    }).setNegativeButton("取消", null).show();
			}else{
				// Clubs without a join limit are joined with an empty message and no dialog.
				doHttpApplyForJoinClubWithMessage("");
			}
		}
	}
	
	private void doHttpApplyForJoinClubWithMessage(String msg) {
		// Any earlier dialog is dismissed so only one is shown. The new dialog cannot be
		// cancelled; the join callback dismisses it, or it is dismissed when no request is sent.
		if(pd != null) {
    		pd.dismiss();
    	}
    	pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
    	pd.setCancelable(false);
    	pd.show();
    	
    	Bundle params = new Bundle();
		params.putInt("coe", 1);
		params.putInt("id", mIndex.clubId);
		params.putString("message", msg);
		if(mService != null) {
			mService.doConnServer("club/applyForJoinApi", HttpConnectionUtils.Verb.POST, params, new MApplyForJoinClubCallBack());
		}else{
			// With no bound service the request is not sent, so the dialog is dismissed here and a
			// bind is started for the next try.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Handles the join reply: state 0 means an application was sent for review, 1 means joined at
	 * once, 1001 shows the server's "data" text in a dialog, and anything else or a JSON error
	 * asks the user to retry.
	 */
	private class MApplyForJoinClubCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			
			if(pd != null) {
        		pd.dismiss();
        	}
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubDetailActivity.this, jsonStrResult);
				if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已发出验证申请");
				}else if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 1) {
					WCApplication.showToast("成功加入");
                    // Updates the local club so the bottom bar switches to the member buttons and
                    // the chat label and member check see the new count without a reload.
                    mIndex.getClub().setMemberCount((mIndex.getClub().getMemberCount() + 1));
                    mIndex.getClub().setIsMember(1);
                    setDataForBottomBarModule();
				}else if(jsonObj != null && jsonObj.getInt("state") == 1001) {
					if(jsonObj.isNull("data"))
						WCApplication.showToast("请重试");
					else
						new AlertDialog.Builder(ClubDetailActivity.this).setTitle("温馨提示")
				        .setMessage(jsonObj.getString("data"))
				        .setNegativeButton("确定", null).show();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * 绑定网络服务
	 */
	public class MConnService implements ServiceConnection {

		/**
		 * The service's binder is cast to its MBinder type to reach the service; from here on
		 * requests are sent.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();

		}

		public void onServiceDisconnected(ComponentName className) {
			// Clearing the connection lets setCurrentConnService bind again; mService keeps its
			// last value.
			mConnService = null;

		}
	}
	
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply counts as a network failure: the empty-list tip switches to the error
			// text and the refresh spinner stops.
			if(jsonStrResult == null){
				mIndex.isFromNetSuccess = false;
				setData();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			
			try {
				
				JSONObject jsonObj = JSONUtils.isValidate(ClubDetailActivity.this, jsonStrResult);
				// Only state 0 with a "data" object updates the list; any other state leaves the
				// items and the success flag as they were, while the finally block still redraws.
				if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0
						&& !jsonObj.isNull("data")) {
					mIndex.isFromNetSuccess = true;
					mIndex.parseList(jsonObj.getJSONObject("data"));
					mAdapter.notifyDataSetChanged();
					// 显示数据的更新时间
					mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
	
				}
			} catch (JSONException e) {
				mIndex.isFromNetSuccess = false;
			}finally{
				setData();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_club_detail);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		// Stays 0 when the intent carries no extras.
		int clubId = 0;
		//获取到其他页面传过来的数据
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			clubId = bundle.getInt("clubId");
			if(bundle.containsKey("fromType"))
				fromType = bundle.getInt("fromType");
		}
		mIndex = new WCEventsInClubIndex(clubId);
		
		// Empty, failed and loading logos all show the same default picture; RGB_565 and a rounded
		// displayer with a 15 dp radius, converted to pixels, shape the club logo.
		optionsLogo = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.default_pic100b_circle_3dot2)
						.showImageOnFail(R.drawable.default_pic100b_circle_3dot2)
						.showImageOnLoading(R.drawable.default_pic100b_circle_3dot2)
						.delayBeforeLoading(0)
						.resetViewBeforeLoading(true)
						.cacheOnDisc(true)
						.imageScaleType(ImageScaleType.EXACTLY)
						.bitmapConfig(Bitmap.Config.RGB_565)
						.considerExifParams(true)
						.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(15)))
						.build();
		
		// Must follow the index creation, because the adapter is built over mIndex.getItems().
		getAllWidgets();
	
		//进入以后的第一个动作
		isInitial = true;
		// 如果日期为空，或者上次刷新日期距离现在超过6分钟,则重新获取数据。否则，使用缓存中的数据
		if (mIndex.getLastUpdateDate() == null
				|| mIndex.getItems().size() <= 0
				|| System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() >= 360000) {
			
			// The header is drawn first so it stays hidden until a reply supplies the club.
			setDataForHeaderModule();
			//更新头部数据和内容
			mPullRefreshListView.forceRefreshing();
			
		} else {
			// 显示数据的更新时间
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));

			// Same mode rule as MCallBack: pull-up only when more pages remain.
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
					: PullToRefreshBase.Mode.PULL_FROM_START);
			
			setData();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this,"俱乐部活动列表");
		//保证只在创建的时候才创建连接
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this,"俱乐部活动列表");
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds before the activity is destroyed, and only when a bind was requested.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	
	@Override
	public void onBackPressed() {
		// Back simply finishes this page.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request code.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
	        case Request_Code_Club_Create:
	        	mPullRefreshListView.forceRefreshing();
	            break;
	        case Request_Code_Club_ToBaseinfo:
	        	// A true "quitordeleteclubsuccess" extra closes this page and removes this club's
	        	// events from the index's cache.
	        	if(data != null && data.hasExtra("quitordeleteclubsuccess") && data.getBooleanExtra("quitordeleteclubsuccess", false)) {
	        		finish();
	        		mIndex.forceDeleteFromCache();
	        	}
	            break;
	        case Request_Code_Club_ToCreateEvent:
	        	mPullRefreshListView.forceRefreshing();
	            break;
			default:
	            break;
	        }
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void finish() {
		super.finish();
		
	}

}
