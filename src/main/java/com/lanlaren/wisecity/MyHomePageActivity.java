/*
 * Shows one user's profile page and lets the logged-in viewer follow, unfollow, chat with, block
 * or unblock that user. onCreate reads the target from the intent extras, looks up the views and
 * starts PersonViewTask, which posts the id to user/viewApi in the background; its onPostExecute
 * stores the parsed result in receivedUserItem and calls refreshDataShown, which fills every
 * section from that one shared item. Follow and blacklist actions do not use that task: they go
 * through the HttpConnectionService bound on the first onResume, and their callbacks update
 * receivedUserItem and redraw. A broadcast receiver copies edited profile fields into the loaded
 * item when the page is the viewer's own, and finish cancels any load still running.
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
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCLocalUserItemForRC;
import com.lanlaren.wisecity.model.item.WCLocalUserItemForRCItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the click listener for most of its views, so onClick dispatches on the
 * view id; the error panel and the dialogs use their own anonymous listeners instead.
 */
public class MyHomePageActivity extends Activity implements OnClickListener {
	
	public final String TAG = "MyHomePageActivity";

	/**
	 * Set only in onServiceConnected, so it stays null until the binding requested by
	 * setCurrentConnService completes; each do* method checks it before sending a request.
	 */
	private HttpConnectionService mService;

	/**
	 * Id of the profile owner, from the "userId" extra and 0 when the extras are missing; used for
	 * the view request, chat, blacklist calls and every list page opened from here.
	 */
	private int userId;
	/**
	 * Stays 0 unless the "fromType" extra is present; 3 makes the chat button finish this page,
	 * and 1 together with a matching fromObjectId makes a shop tap finish it.
	 */
	private int fromType;
	/**
	 * Compared with shop ids in doClickedShopAtIndex when fromType is 1.
	 */
	private int fromObjectId;

	/**
	 * Starts as the "username" extra for an early title, is replaced by the loaded username when
	 * that is non-empty, and is the first choice for the chat display name.
	 */
	private String username;
	/**
	 * True from onCreate until the first onResume, so the service binding is requested once per
	 * creation and not on every resume.
	 */
	private boolean isInitial = false;

	private MyBroadcastReciver mBroadCastReciver;

	private TextView tvTitle;
	private Button btnRight;
	private RelativeLayout netErrorRelativeLayout;
	private ProgressBar mProgressBar;
	private ScrollView mainScrollView;

	private TextView headerViewCountTv;
	private DisplayImageOptions userAvatarOptions;
	private ImageLoader userAvatarImageLoader = ImageLoader.getInstance();
	private ImageView headerUserAvatarImageView;
	private ImageView headerUserSexImageView;
	private TextView headerUserLevelTv;
	private TextView headerLocationTv;
	private TextView headerTagsTv;
	private LinearLayout commonTagsMainLinearLayout;
	private TextView commonTagsFollowTv;
	private TextView commonTagsChatTv;
	private TextView commonTagsCommonTagsTv;
	private LinearLayout latelyVisitorsMainLinearLayout;
	private LinearLayout latelyVisitorsViewAllVisitors;
	private TextView latelyVisitorsNoneTipTv;
	/**
	 * Eight fixed visitor slots, filled by index in getAllWidgets; the four visitor arrays share
	 * the same index, and at most eight visitors are ever drawn.
	 */
	private RelativeLayout latelyVisitorsUserRelativeLayouts[] = new RelativeLayout[8];
	private ImageView latelyVisitorsUserAvatarImageViews[] = new ImageView[8];
	private ImageView latelyVisitorsUserSexImageViews[] = new ImageView[8];
	private TextView latelyVisitorsUserNames[] = new TextView[8];
	private DisplayImageOptions latelyVisitorsOptions;
	private ImageLoader latelyVisitorsImageLoader = ImageLoader.getInstance();
	private TextView numberFollowingCountTv;
	private TextView numberFollowedCountTv;
	private TextView numberForumCountTv;
	private TextView numberClubCountTv;
	private TextView numberEventCreateCountTv;
	private TextView numberEventJoinCountTv;
	private LinearLayout shopMainLinearLayout;
	/**
	 * Three fixed shop slots; index 0 to 2 here matches the shop_1 to shop_3 layout ids and the
	 * index passed to doClickedShopAtIndex.
	 */
	private LinearLayout shopLinearLayout[] = new LinearLayout[3];
	private TextView shopTitleTv;
	private ImageView shopIvLogo[] = new ImageView[3];
	private TextView shopTvVip[] = new TextView[3];
	private TextView shopTvTitle[] = new TextView[3];
	private TextView shopTvSubTitle[] = new TextView[3];
	private DisplayImageOptions shopOptions;
	private ImageLoader shopImageLoader = ImageLoader.getInstance();
	private TextView moduleCarpoolTitleTv;
	private TextView moduleCarpoolSubTitleTv;
	private TextView moduleUsedgoodsTitleTv;
	private TextView moduleUsedgoodsSubTitleTv;
	private TextView moduleJobTitleTv;
	private TextView moduleJobSubTitleTv;
	private TextView moduleHouseTitleTv;
	private TextView moduleHouseSubTitleTv;
	private TextView moduleYellowPageTitleTv;
	private TextView moduleYellowPageSubTitleTv;

	/**
	 * The one progress dialog of this page; every do* method dismisses the previous one before
	 * creating a new one, and every callback dismisses it on success and failure alike.
	 */
	private ProgressDialog pd;

	/**
	 * Parsed profile shown on the page, null until a load succeeds; a later failed load leaves the
	 * earlier value in place rather than clearing it.
	 */
	private WCUserItem receivedUserItem;
	
	/**
	 * The most recent load task; starting a new load cancels this one first, so only the newest
	 * task reaches onPostExecute.
	 */
	private PersonViewTask curNetTask;
	
	/**
	 * Non-null means a binding has been requested; onDestroy unbinds through it and then clears
	 * it.
	 */
	private MConnService mConnService;

	/**
	 * Connection callback for HttpConnectionService; it only publishes the service instance into
	 * mService for the do* methods.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to HttpConnectionService.MBinder, whose getService gives the
			// instance whose doConnServer the follow and blacklist methods call.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets the next setCurrentConnService call create and bind a
			// new one; mService keeps the value it last had.
			mConnService = null;
		}
	}
	
	private void setCurrentConnService(){
		// A new connection object is created only when none is held in mConnService.
		if (mConnService != null) {
			return;
		}
		// mConnService is assigned before bindService returns, so a second call made before
		// onServiceConnected arrives returns early instead of binding twice.
		Intent service = new Intent(MyHomePageActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	/**
	 * Handles the follow/createApi reply: on state 0 it copies followKind and followed from "data"
	 * into receivedUserItem and redraws only the common-tags section; any other reply or a parse
	 * error shows the retry toast.
	 */
	private class MAddFollowCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// Dismissed first so the dialog closes on every path, including the JSONException
			// branch.
			if (pd != null) {
				pd.dismiss();
			}
			try {
				// A null result from JSONUtils.isValidate counts as failure and falls into the
				// retry toast branch.
				JSONObject jsonObj = JSONUtils.isValidate(MyHomePageActivity.this, jsonStrResult);
				if (jsonObj != null && (!jsonObj.isNull("state")) && jsonObj.getInt("state") == 0) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					// followed is the same field that setDataForSectionNumbers shows as the
					// follower count, but only the common-tags section is redrawn here, so that
					// number changes on screen at the next refreshDataShown.
					receivedUserItem.setFollowKind(jsonData.getInt("followKind"));
					receivedUserItem.setFollowed(jsonData.getInt("followed"));
					setDataForSectionCommonTags();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

	/**
	 * Handles the follow/deleteApi reply exactly as MAddFollowCallBack does; the server's
	 * followKind decides which label the follow button shows next.
	 */
	private class MDeleteFollowCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyHomePageActivity.this, jsonStrResult);
				if (jsonObj != null && (!jsonObj.isNull("state")) && jsonObj.getInt("state") == 0) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					receivedUserItem.setFollowKind(jsonData.getInt("followKind"));
					receivedUserItem.setFollowed(jsonData.getInt("followed"));
					setDataForSectionCommonTags();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

	/**
	 * On state 0 marks the user as blacklisted by setting isInMyBlacklist to 1, which makes the
	 * next menu opened by clickedNaviRightMoreBtn offer removal instead.
	 */
	private class MAddToMyBlacklistCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyHomePageActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					receivedUserItem.setIsInMyBlacklist(1);
					WCApplication.showToast("已拉黑");
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

	/**
	 * On state 0 sets isInMyBlacklist back to 0, so the next menu offers adding to the blacklist
	 * again.
	 */
	private class MDeleteFromMyBlacklistCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(MyHomePageActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					receivedUserItem.setIsInMyBlacklist(0);
					WCApplication.showToast("移出成功");
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}

	}

	/**
	 * Shows a non-cancelable progress dialog and posts the given id to follow/createApi;
	 * MAddFollowCallBack later closes the dialog and updates the follow state.
	 */
	private void doAddFollow(int toAddFollowUserId) {
		// Closing any earlier dialog first keeps pd pointing at the only visible one, so the
		// callback's dismiss closes the right dialog.
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "正在关注...");
		// Not cancelable, so the user cannot start another action until the callback or the
		// not-bound branch dismisses it.
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("id", toAddFollowUserId);
		// A request goes out only when the service is already bound. Otherwise this call only
		// makes sure the binding is started, closes the dialog and sends nothing, so the action
		// needs another tap once onServiceConnected has set mService.
		if(mService != null){
			mService.doConnServer("follow/createApi", Verb.POST, params,
					new MAddFollowCallBack());
		}else{
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}		
	}

	/**
	 * Same flow as doAddFollow but posts to follow/deleteApi, with MDeleteFollowCallBack updating
	 * the follow state.
	 */
	private void doDeleteFollow(int toDeleteFollowUserId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "取消关注...");
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("id", toDeleteFollowUserId);
		if(mService != null){
			mService.doConnServer("follow/deleteApi", Verb.POST, params,
					new MDeleteFollowCallBack());
		}else{
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}	
	}

	/**
	 * Same flow as doAddFollow but posts to blacklist/createApi with MAddToMyBlacklistCallBack;
	 * called with the page's userId from the more menu.
	 */
	private void doAddToMyBlacklist(int toDeleteUserId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("id", toDeleteUserId);
		if(mService != null){
			mService.doConnServer("blacklist/createApi", Verb.POST, params,
					new MAddToMyBlacklistCallBack());
		}else{
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}		
	}

	/**
	 * Same flow as doAddFollow but posts to blacklist/deleteApi with
	 * MDeleteFromMyBlacklistCallBack.
	 */
	private void doDeleteFromMyBlacklist(int toDeleteUserId) {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(this, "移出中...");
		pd.setCancelable(false);
		pd.show();
		Bundle params = new Bundle();
		params.putInt("id", toDeleteUserId);
		if(mService != null){
			mService.doConnServer("blacklist/deleteApi", Verb.POST, params,
					new MDeleteFromMyBlacklistCallBack());
		}else{
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}	
	}

	/**
	 * Every tap is first passed through FastClickUtil.isFastDoubleClick, and a tap it reports as a
	 * fast repeat does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
				
			case R.id.nav_title_btn_right:
				clickedNaviRightMoreBtn();
				break;
				
			// Logged-out users get the login prompt. followKind 0 follows at once; any other value
			// (1 following, 2 mutual) asks for confirmation before unfollowing. Before the first
			// load receivedUserItem is null and the tap is ignored.
			case R.id.my_home_page_section_common_tags_textview_follow:
				if(!WCUser.user().isLogon()){
					GlobalUtils.alertLogin(this);
					break;
				}
				if (receivedUserItem != null) {
					if (receivedUserItem.getFollowKind() == 0) {
						doAddFollow(receivedUserItem.getIdd());
					} else {
						new AlertDialog.Builder(this)
								.setTitle("真的要取消关注吗？")
								.setMessage(null)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// receivedUserItem is read when the confirm button
												// is pressed, not when the dialog was built.
												doDeleteFollow(receivedUserItem.getIdd());
											}
										}).setNegativeButton("取消", null).show();
					}
				}
				break;
				
			case R.id.my_home_page_section_common_tags_textview_chat:{
				if(!WCUser.user().isLogon()){
					GlobalUtils.alertLogin(this);
					break;
				}
				// The chat target is the page's userId from the extras, not the id inside the
				// loaded item.
				int toChatUserId = userId;
				if (WCUser.user().isCurrentLogonUserWithUserId(toChatUserId)) {
					WCApplication.showToast("别闹了");
					break;
				}
				// A chatEnable value of 0 or below blocks the chat and shows a refusal toast.
				if (receivedUserItem.getChatEnable() <= 0) {
					WCApplication.showToast("不允许你勾搭");
					break;
				}
				// Display name order: the "username" extra when valid, else the loaded username
				// when valid, else an empty string.
				String toChatUsername = Constants.VALID_STRING(username);
				if (!Constants.CHECK_VALID_STRING(username)) {
					if(receivedUserItem!=null && Constants.CHECK_VALID_STRING(receivedUserItem.getUsername())){
						toChatUsername = Constants.VALID_STRING(receivedUserItem.getUsername());
					}else{
						toChatUsername = "";
					}
				}
				// With fromType 3 the tap just closes this page instead of opening a new chat
				// screen.
				if (fromType == 3) {
					finish();
					break;
				}
				//先尝试更换Token，登录聊天云
				if(WCRCManager.getInstance().shouldReconnect_UseNewToken_ToRCloud){
					// While this flag is set, the tap only starts the chat-service login and opens
					// no conversation, so the user has to tap again afterwards.
					WCRCManager.getInstance().doLogin_RC_WithCompletion();
					break;
				}
				if (RongIM.getInstance() != null) {
					// ConversationActivity.fromType is a static field and must be set before
					// startPrivateChat; the target id goes through
					// Constants.kChatUserIdToTargetId, the same mapping used when the local chat
					// user entry is stored after loading.
					ConversationActivity.fromType = 1;
					RongIM.getInstance().startPrivateChat(this, Constants.kChatUserIdToTargetId(toChatUserId), toChatUsername);
					break;
				}
				break;}
				
			// The four deal rows pass fixed dealKind codes to DealMyListActivity: carpool 5, used
			// goods 1, job 3, house 2.
			case R.id.my_home_page_module_deal_carpool_linearlayout:
				enterPersonalDealListPage(5);
				break;
				
			case R.id.my_home_page_module_deal_usedgoods_linearlayout:
				enterPersonalDealListPage(1);
				break;
				
			case R.id.my_home_page_module_deal_job_linearlayout:
				enterPersonalDealListPage(3);
				break;
				
			case R.id.my_home_page_module_deal_house_linearlayout:
				enterPersonalDealListPage(2);
				break;
				
			case R.id.my_home_page_module_yellowpage_linearlayout:{
				Intent intent = new Intent(this, YellowPageMyListActivity.class);
				intent.putExtra("userId", this.userId);
				startActivity(intent);
				break;}
				
			// Opens the avatar full screen in ImagePagerActivity as a one-item array at position 0
			// with the bottom bar off; nothing happens when there is no avatar URL.
			case R.id.my_home_page_section_header_iv_avatar:
				if(receivedUserItem!=null 
				&& receivedUserItem.getAvatar()!=null 
				&& receivedUserItem.getAvatar().length()>0)
				{
					Intent intent = new Intent(this, ImagePagerActivity.class);
					intent.putExtra("com.lanlaren.wisecity.Images", new String[]{receivedUserItem.getAvatar()});
					intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
					intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
					startActivity(intent);
				}
				break;
				
			case R.id.my_home_page_section_header_visitorusers_linearlayout_main:{
				Intent intent = new Intent(this, MyVisitorsActivity.class);
				startActivity(intent);
				break;}
			
			case R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info:{
				Intent intent = new Intent(this, WCPersonalUpdateActivity.class);
				startActivity(intent);
				break;}
			
			// type 0 opens the users this profile follows; the followed-count row below sends type
			// 1 for its followers.
			case R.id.my_home_page_section_number_linearlayout_following_count:{
				Intent intent = new Intent(this, UserFollowsActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("userId", this.userId);
				startActivity(intent);
				break;}
			
			case R.id.my_home_page_section_number_linearlayout_followed_count:{
				Intent intent = new Intent(this, UserFollowsActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("userId", this.userId);
				startActivity(intent);
				break;}
				
			case R.id.my_home_page_section_number_linearlayout_forum_count:{
				Intent intent = new Intent(this, ForumMyListActivity.class);
				intent.putExtra("userId", this.userId);
				startActivity(intent);
				break;}

			// The count shown for this row adds joined, managed and created clubs, but the tap
			// opens ClubMyListActivity with only the userId.
			case R.id.my_home_page_section_number_linearlayout_club_count:{
				Intent intent = new Intent(this, ClubMyListActivity.class);
				intent.putExtra("userId", this.userId);
				startActivity(intent);
				break;}

				
			case R.id.my_home_page_section_number_linearlayout_event_create_count:{
				Intent intent = new Intent(this, EventMyListActivity.class);
				intent.putExtra("userId", this.userId);
				intent.putExtra("createOrJoinType", 1); //1-created, 2-joined
				startActivity(intent);
				break;}
				
			case R.id.my_home_page_section_number_linearlayout_event_join_count:{
				Intent intent = new Intent(this, EventMyListActivity.class);
				intent.putExtra("userId", this.userId);
				intent.putExtra("createOrJoinType", 2); //1-created, 2-joined
				startActivity(intent);
				break;}

            // The three shop rows map to indexes 0, 1 and 2 of receivedUserItem's shop list.
            case R.id.my_home_page_section_shop_1_main_linearlayout:
                doClickedShopAtIndex(0);
                break;
            case R.id.my_home_page_section_shop_2_main_linearlayout:
                doClickedShopAtIndex(1);
                break;
            case R.id.my_home_page_section_shop_3_main_linearlayout:
                doClickedShopAtIndex(2);
                break;
			}
		}
	}
	
	/**
	 * Opens the user's deal list of one kind; dealKind is one of the codes chosen in onClick.
	 */
	private void enterPersonalDealListPage(int dealKind){
		Intent intent = new Intent(this, DealMyListActivity.class);
		intent.putExtra("dealKind", dealKind);
		intent.putExtra("userId", this.userId);
		startActivity(intent);
	}
	
	/**
	 * Builds a one-item menu: "my blacklist" on one's own page, otherwise remove or add depending
	 * on isInMyBlacklist. The item handler checks isMyself and the flag again at tap time, so it
	 * acts on the state current then.
	 */
	private void clickedNaviRightMoreBtn(){
		if(!WCUser.user().isLogon()){
			GlobalUtils.alertLogin(MyHomePageActivity.this);
			return;
		}
		if (!FastClickUtil.isFastDoubleClick()) {
			String[] naviRightAlertItems;
			if(isMyself()){
				naviRightAlertItems = new String[]{"我的黑名单"};
			}else{
				// receivedUserItem is non-null here because the more button only becomes visible
				// in the non-null branch of refreshDataShown, and a loaded item is never set back
				// to null.
				if(receivedUserItem.getIsInMyBlacklist() > 0){
					naviRightAlertItems = new String[]{"移出黑名单"};
				}else{
					naviRightAlertItems = new String[]{"拉入黑名单"};
				}
			}
			new AlertDialog.Builder(MyHomePageActivity.this)
			.setItems(naviRightAlertItems, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					dialog.dismiss();
					if(isMyself()){
						naviMoreButtonDo_ToMyBlacklistPage();
					}else{
						if(receivedUserItem.getIsInMyBlacklist() > 0){
							naviMoreButtonDo_RemoveFromMyBlacklist();
						}else{
							naviMoreButtonDo_AddToMyBlacklist();
						}
					}
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
	}
	
	/**
	 * Opens the viewer's own blacklist page; offered only when the page shows the logged-in user.
	 */
	private void naviMoreButtonDo_ToMyBlacklistPage(){
		Intent intent = new Intent();
		intent.setClass(MyHomePageActivity.this, MyBlacklistActivity.class);
		MyHomePageActivity.this.startActivity(intent);
	}
	private void naviMoreButtonDo_RemoveFromMyBlacklist(){
		doDeleteFromMyBlacklist(userId);
	}
	private void naviMoreButtonDo_AddToMyBlacklist(){
		doAddToMyBlacklist(userId);
	}
	
	/**
	 * Ignores indexes outside the loaded shop list, so taps on hidden slots do nothing. With
	 * fromType 1 and the shop id equal to fromObjectId the page closes instead, which returns to
	 * that shop's page rather than stacking a second copy.
	 */
	private void doClickedShopAtIndex(int index){
		if(receivedUserItem!=null && receivedUserItem.getShops()!=null && index>=0 && index<receivedUserItem.getShops().size()){
			int shopId = receivedUserItem.getShops().get(index).getIdd();
			if(fromType==1 && shopId==fromObjectId){
				finish();
			}else{
				Intent intent = new Intent(this, ShopHomePageActivity.class);
				intent.putExtra("shopId", shopId);
				// A missing shop name is passed through Constants.VALID_STRING so the next page
				// gets a usable initial name.
				intent.putExtra("initialShopName", Constants.VALID_STRING(receivedUserItem.getShops().get(index).getName()));
				intent.putExtra("fromUserHomePage_UserId", userId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Looks up every view once, attaches listeners, and hides the data sections until a load
	 * succeeds. It must run after setContentView and before startLoadDataFromNet, whose
	 * onPreExecute uses mProgressBar and netErrorRelativeLayout.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setText("更多");
		// Hidden until refreshDataShown decides from login state and blacklistDisable whether the
		// more menu is allowed.
		btnRight.setVisibility(View.GONE);
		btnRight.setOnClickListener(this);

		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error panel starts a fresh load, which cancels any task still running.
		netErrorRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
		mProgressBar = (ProgressBar) findViewById(R.id.my_home_page_progressbar);
		mainScrollView = (ScrollView) findViewById(R.id.my_home_page_main_scrollview);
		// The content stays hidden until refreshDataShown has a loaded item; until then only the
		// progress bar or the error panel is visible.
		mainScrollView.setVisibility(View.GONE);

		headerViewCountTv = (TextView) findViewById(R.id.my_home_page_section_header_textview_viewcount);
		headerUserAvatarImageView = (ImageView) findViewById(R.id.my_home_page_section_header_iv_avatar);
		headerUserAvatarImageView.setOnClickListener(this);
		headerUserSexImageView = (ImageView) findViewById(R.id.my_home_page_section_header_imageview_user_sex);
		headerUserLevelTv = (TextView) findViewById(R.id.user_level_view_textview_level);
		headerLocationTv = (TextView) findViewById(R.id.my_home_page_section_header_textview_location);
		headerTagsTv = (TextView) findViewById(R.id.my_home_page_section_header_textview_tags);

		commonTagsMainLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_common_tags_linearlayout_main);
		commonTagsMainLinearLayout.setVisibility(View.GONE);
		commonTagsFollowTv = (TextView) findViewById(R.id.my_home_page_section_common_tags_textview_follow);
		commonTagsFollowTv.setOnClickListener(this);
		commonTagsChatTv = (TextView) findViewById(R.id.my_home_page_section_common_tags_textview_chat);
		commonTagsChatTv.setOnClickListener(this);
		commonTagsCommonTagsTv = (TextView) findViewById(R.id.my_home_page_section_common_tags_textview_commontags);

		latelyVisitorsMainLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_lately_visitors_linearlayout_main);
		latelyVisitorsMainLinearLayout.setVisibility(View.GONE);
		TextView visitorsEditPersonalInfoTv = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_textview_edit_personal_info);
		visitorsEditPersonalInfoTv.setOnClickListener(this);
		latelyVisitorsViewAllVisitors = (LinearLayout) findViewById(R.id.my_home_page_section_header_visitorusers_linearlayout_main);
		latelyVisitorsViewAllVisitors.setOnClickListener(this);
		// Eight visitor slots are wired by hand, one findViewById per slot and per view type.
		latelyVisitorsNoneTipTv = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_textview_none_tip);
		latelyVisitorsUserRelativeLayouts[0] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_1_relativelayout);
		latelyVisitorsUserRelativeLayouts[1] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_2_relativelayout);
		latelyVisitorsUserRelativeLayouts[2] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_3_relativelayout);
		latelyVisitorsUserRelativeLayouts[3] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_4_relativelayout);
		latelyVisitorsUserRelativeLayouts[4] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_5_relativelayout);
		latelyVisitorsUserRelativeLayouts[5] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_6_relativelayout);
		latelyVisitorsUserRelativeLayouts[6] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_7_relativelayout);
		latelyVisitorsUserRelativeLayouts[7] = (RelativeLayout) findViewById(R.id.my_home_page_section_header_visitorusers_user_8_relativelayout);
		latelyVisitorsUserAvatarImageViews[0] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_1_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[1] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_2_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[2] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_3_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[3] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_4_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[4] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_5_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[5] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_6_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[6] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_7_imageview_avatar);
		latelyVisitorsUserAvatarImageViews[7] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_8_imageview_avatar);
		latelyVisitorsUserSexImageViews[0] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_1_imageview_user_sex);
		latelyVisitorsUserSexImageViews[1] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_2_imageview_user_sex);
		latelyVisitorsUserSexImageViews[2] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_3_imageview_user_sex);
		latelyVisitorsUserSexImageViews[3] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_4_imageview_user_sex);
		latelyVisitorsUserSexImageViews[4] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_5_imageview_user_sex);
		latelyVisitorsUserSexImageViews[5] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_6_imageview_user_sex);
		latelyVisitorsUserSexImageViews[6] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_7_imageview_user_sex);
		latelyVisitorsUserSexImageViews[7] = (ImageView) findViewById(R.id.my_home_page_section_header_visitorusers_user_8_imageview_user_sex);
		latelyVisitorsUserNames[0] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_1_textview_username);
		latelyVisitorsUserNames[1] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_2_textview_username);
		latelyVisitorsUserNames[2] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_3_textview_username);
		latelyVisitorsUserNames[3] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_4_textview_username);
		latelyVisitorsUserNames[4] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_5_textview_username);
		latelyVisitorsUserNames[5] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_6_textview_username);
		latelyVisitorsUserNames[6] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_7_textview_username);
		latelyVisitorsUserNames[7] = (TextView) findViewById(R.id.my_home_page_section_header_visitorusers_user_8_textview_username);

		LinearLayout numberFollowingCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_following_count);
		numberFollowingCountLinearLayout.setOnClickListener(this);
		LinearLayout numberFollowedCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_followed_count);
		numberFollowedCountLinearLayout.setOnClickListener(this);
		LinearLayout numberForumCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_forum_count);
		numberForumCountLinearLayout.setOnClickListener(this);
		LinearLayout numberClubCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_club_count);
		numberClubCountLinearLayout.setOnClickListener(this);
		LinearLayout numberEventCreateCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_event_create_count);
		numberEventCreateCountLinearLayout.setOnClickListener(this);
		LinearLayout numberEventJoinCountLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_number_linearlayout_event_join_count);
		numberEventJoinCountLinearLayout.setOnClickListener(this);

		numberFollowingCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_following_count);
		numberFollowedCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_followed_count);
		numberForumCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_forum_count);
		numberClubCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_club_count);
		numberEventCreateCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_event_create_count);
		numberEventJoinCountTv = (TextView) findViewById(R.id.my_home_page_section_number_textview_event_join_count);

		shopMainLinearLayout = (LinearLayout) findViewById(R.id.my_home_page_section_shop_main_linearlayout);
		shopMainLinearLayout.setVisibility(View.GONE);
		shopTitleTv = (TextView) findViewById(R.id.my_home_page_section_shop_main_textview_title);
		shopLinearLayout[0] = (LinearLayout) findViewById(R.id.my_home_page_section_shop_1_main_linearlayout);
		shopLinearLayout[1] = (LinearLayout) findViewById(R.id.my_home_page_section_shop_2_main_linearlayout);
		shopLinearLayout[2] = (LinearLayout) findViewById(R.id.my_home_page_section_shop_3_main_linearlayout);
		shopLinearLayout[0].setOnClickListener(this);
		shopLinearLayout[1].setOnClickListener(this);
		shopLinearLayout[2].setOnClickListener(this);
		shopIvLogo[0] = (ImageView) findViewById(R.id.my_home_page_section_shop_1_iv_pic);
		shopIvLogo[1] = (ImageView) findViewById(R.id.my_home_page_section_shop_2_iv_pic);
		shopIvLogo[2] = (ImageView) findViewById(R.id.my_home_page_section_shop_3_iv_pic);
		shopTvVip[0] = (TextView) findViewById(R.id.my_home_page_section_shop_1_tv_vip);
		shopTvVip[1] = (TextView) findViewById(R.id.my_home_page_section_shop_2_tv_vip);
		shopTvVip[2] = (TextView) findViewById(R.id.my_home_page_section_shop_3_tv_vip);
		shopTvTitle[0] = (TextView) findViewById(R.id.my_home_page_section_shop_1_tv_title);
		shopTvTitle[1] = (TextView) findViewById(R.id.my_home_page_section_shop_2_tv_title);
		shopTvTitle[2] = (TextView) findViewById(R.id.my_home_page_section_shop_3_tv_title);
		shopTvSubTitle[0] = (TextView) findViewById(R.id.my_home_page_section_shop_1_tv_sub_title);
		shopTvSubTitle[1] = (TextView) findViewById(R.id.my_home_page_section_shop_2_tv_sub_title);
		shopTvSubTitle[2] = (TextView) findViewById(R.id.my_home_page_section_shop_3_tv_sub_title);

		LinearLayout moduleCarpoolLinearlayout = (LinearLayout) findViewById(R.id.my_home_page_module_deal_carpool_linearlayout);
		moduleCarpoolLinearlayout.setOnClickListener(this);
		LinearLayout moduleUsedgoodsLinearlayout = (LinearLayout) findViewById(R.id.my_home_page_module_deal_usedgoods_linearlayout);
		moduleUsedgoodsLinearlayout.setOnClickListener(this);
		LinearLayout moduleJobLinearlayout = (LinearLayout) findViewById(R.id.my_home_page_module_deal_job_linearlayout);
		moduleJobLinearlayout.setOnClickListener(this);
		LinearLayout moduleHouseLinearlayout = (LinearLayout) findViewById(R.id.my_home_page_module_deal_house_linearlayout);
		moduleHouseLinearlayout.setOnClickListener(this);
		LinearLayout moduleYellowPageLinearlayout = (LinearLayout) findViewById(R.id.my_home_page_module_yellowpage_linearlayout);
		moduleYellowPageLinearlayout.setOnClickListener(this);

		moduleCarpoolTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_carpool_textview_title);
		moduleCarpoolSubTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_carpool_textview_subtitle);
		moduleUsedgoodsTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_usedgoods_textview_title);
		moduleUsedgoodsSubTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_usedgoods_textview_subtitle);
		moduleJobTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_job_textview_title);
		moduleJobSubTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_job_textview_subtitle);
		moduleHouseTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_house_textview_title);
		moduleHouseSubTitleTv = (TextView) findViewById(R.id.my_home_page_module_deal_house_textview_subtitle);
		moduleYellowPageTitleTv = (TextView) findViewById(R.id.my_home_page_module_yellowpage_textview_title);
		moduleYellowPageSubTitleTv = (TextView) findViewById(R.id.my_home_page_module_yellowpage_textview_subtitle);

	}

	/**
	 * Runs after every load and after the profile broadcast. It always hides the progress bar;
	 * with no item it shows the error panel, otherwise it shows the content, sets the title,
	 * decides on the more button and fills all six sections.
	 */
	private void refreshDataShown() {
		mProgressBar.setVisibility(View.GONE);
		if(receivedUserItem==null){
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
			mainScrollView.setVisibility(View.GONE);
		}else{
			netErrorRelativeLayout.setVisibility(View.GONE);
			mainScrollView.setVisibility(View.VISIBLE);
			tvTitle.setText(receivedUserItem.getUsername());
			// The more menu needs a logged-in viewer and a blacklistDisable of 0 or below; any
			// other case hides it.
			if(WCUser.user().isLogon() && receivedUserItem.getBlacklistDisable()<=0){
				btnRight.setVisibility(View.VISIBLE);
			}else{
				btnRight.setVisibility(View.GONE);
			}
			setDataForSectionHeader();
			setDataForSectionCommonTags();
			setDataForSectionLatelyVisitors();
			setDataForSectionNumbers();
			setDataForSectionShops();
			setDataForSectionModuleDeal();
		}
	}

	/**
	 * Fills the avatar, view count, sex icon, level badge, location and hobby tags from
	 * receivedUserItem.
	 */
	private void setDataForSectionHeader() {
		if(receivedUserItem!=null){
			// 头像
            if (receivedUserItem.getAvatar() != null && receivedUserItem.getAvatar().length() > 0) {
                // The URL is stored as the view's tag before loading. When loading completes the
                // picture is kept only if the tag still equals the loaded URI; otherwise the
                // default avatar is set. The tag is cleared to "" in both cases.
                headerUserAvatarImageView.setTag(receivedUserItem.getAvatar());
                userAvatarImageLoader.displayImage(receivedUserItem.getAvatar(), headerUserAvatarImageView, userAvatarOptions,
                        new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                if (!imageUri.equals(headerUserAvatarImageView.getTag())) {
                                    headerUserAvatarImageView
                                            .setImageResource(R.drawable.icon_user_avatar40b_cir);
                                }
                            	headerUserAvatarImageView.setTag("");
                            }
                        });
            } else {
            	headerUserAvatarImageView.setTag("");
            	headerUserAvatarImageView.setImageResource(R.drawable.icon_user_avatar40b_cir);
            }

        
			// Concatenating with "" makes this the text overload of setText; passing the int alone
			// would select the resource-id overload.
			headerViewCountTv.setText(""+receivedUserItem.getViewCount());
			
	        // Any sex value above 0 picks icon_sex_1; 0 or below picks icon_sex_0.
	        headerUserSexImageView.setImageResource((receivedUserItem.getSex() > 0 ? R.drawable.icon_sex_1 : R.drawable.icon_sex_0));
	        // Both the level number and the badge colour come from the score through GlobalUtils,
	        // so they change together.
	        headerUserLevelTv.setText("Lv."+GlobalUtils.getLevelWithScore(receivedUserItem.getScore()));
	        headerUserLevelTv.setBackgroundResource(GlobalUtils.getLevelColorWithScore(receivedUserItem.getScore()));
	        // The location row is hidden unless Constants.CHECK_VALID_STRING accepts the text.
	        if(Constants.CHECK_VALID_STRING(receivedUserItem.getCustomLocation())){
	        	headerLocationTv.setVisibility(View.VISIBLE);
		        headerLocationTv.setText("地区: "+Constants.VALID_STRING(receivedUserItem.getCustomLocation()));
	        }else{
	        	headerLocationTv.setVisibility(View.GONE);
	        }
	        // Tags are joined with ", ", so ["a","b"] is shown after the hobby prefix as "a, b"; a
	        // null or empty array hides the row.
	        if(receivedUserItem.getTags()!=null && receivedUserItem.getTags().length>0){
	        	headerTagsTv.setVisibility(View.VISIBLE);
		        headerTagsTv.setText("【爱好】"+Constants.ComponentsJoinedByString(receivedUserItem.getTags(), ", "));
	        }else{
	        	headerTagsTv.setVisibility(View.GONE);
	        }
		}
	}
    
	/**
	 * Writes the six counters as text; the club figure is a sum, so 2 joined, 1 managed and 0
	 * created clubs show "3".
	 */
	private void setDataForSectionNumbers(){
		 if(receivedUserItem!=null){
			 numberFollowingCountTv.setText(""+receivedUserItem.getFollowing());
			 numberFollowedCountTv.setText(""+receivedUserItem.getFollowed());
			 numberForumCountTv.setText(""+receivedUserItem.getForumCount());
			 numberClubCountTv.setText(""+(receivedUserItem.getJoinedClubCount()+receivedUserItem.getManageClubCount()+receivedUserItem.getCreateClubCount()));
			 numberEventCreateCountTv.setText(""+receivedUserItem.getCreateEventCount());
			 numberEventJoinCountTv.setText(""+receivedUserItem.getJoinedEventCount());
		 }
	}

	/**
	 * Shows at most three shops. With five shops the title count is 3 and slots 0 to 2 are filled;
	 * with two shops slots 0 and 1 are filled and slot 2 is hidden; with none the whole section is
	 * hidden.
	 */
	private void setDataForSectionShops() {
		if(receivedUserItem!=null){
            if(receivedUserItem.getShops()!=null && receivedUserItem.getShops().size()>0){
                shopMainLinearLayout.setVisibility(View.VISIBLE);
                int MAX_ShopCount = 3;
                int showShopsCount = Math.min(MAX_ShopCount, receivedUserItem.getShops().size());
                shopTitleTv.setText("我的店铺（"+showShopsCount+"）");
                for (int i = 0; i < MAX_ShopCount; i++) {
                    if(i<receivedUserItem.getShops().size()){
                        refreshDataShownShopItem(i,receivedUserItem.getShops().get(i));
                    }else{
                        refreshDataShownShopItem(i,null);
                    }
                }
            }else{
                shopMainLinearLayout.setVisibility(View.GONE);
            }
        }
	}
	
	/**
	 * index must be 0 to 2 to fit the slot arrays; a null item hides that slot. index is final
	 * because the loading listener reads it later.
	 */
	private void refreshDataShownShopItem(final int index, WCShopItem shopItem) {
		if(shopItem == null){
			shopLinearLayout[index].setVisibility(View.GONE);
		}else{
			shopLinearLayout[index].setVisibility(View.VISIBLE);
			
			// A vip value of 1 or more shows the VIP label; anything lower hides it.
			shopTvVip[index].setVisibility((shopItem.getVip()>=1 ? View.VISIBLE : View.GONE));
			shopTvTitle[index].setText(shopItem.getName());
			shopTvSubTitle[index].setText(shopItem.getBrief());
			if (shopItem != null && shopItem.getLogo() != null
	                && shopItem.getLogo().length() > 0) {
				// Same tag check as the header avatar: the loaded logo is kept only if the slot's
				// tag still equals its URI, otherwise the default picture is set, and the tag is
				// then cleared.
				shopIvLogo[index].setTag(shopItem.getLogo());
	            shopImageLoader.displayImage(shopItem.getLogo(),
	                    shopIvLogo[index], shopOptions, new SimpleImageLoadingListener() {

	                        @Override
	                        public void onLoadingStarted(String imageUri, View view) {
	                        }

	                        @Override
	                        public void onLoadingFailed(String imageUri, View view,
	                                FailReason failReason) {
	                        }

	                        @Override
	                        public void onLoadingComplete(String imageUri, View view,
	                                Bitmap loadedImage) {
	                            if (!imageUri.equals(shopIvLogo[index].getTag())) {
	                            	shopIvLogo[index]
	                                        .setImageResource(R.drawable.default_pic70_3dot2);
	                            }
	                            shopIvLogo[index].setTag("");
	                        }
	                    });
	        } else {
	        	shopIvLogo[index].setTag("");
	        	shopIvLogo[index].setImageResource(R.drawable.default_pic70_3dot2);
	        }
		}
	}

	/**
	 * Titles use "我" on one's own page and "TA" otherwise, and each subtitle is a count followed
	 * by "条".
	 */
	private void setDataForSectionModuleDeal() {
		if(receivedUserItem!=null){
			String subject;
			if (WCUser.user().isCurrentLogonUserWithUserId(userId)) {
				subject = "我";
			} else {
				subject = "TA";
			}
			
			moduleCarpoolTitleTv.setText(subject+"发布的拼车");
			moduleUsedgoodsTitleTv.setText(subject+"发布的二手闲置");
			moduleJobTitleTv.setText(subject+"发布的工作招聘");
			moduleHouseTitleTv.setText(subject+"发布的房屋租售");
			moduleYellowPageTitleTv.setText(subject+"发布的常用电话");
			
			moduleCarpoolSubTitleTv.setText(receivedUserItem.getDealCarpoolCount()+"条");
			moduleUsedgoodsSubTitleTv.setText(receivedUserItem.getDealUsedGoodsCount()+"条");
			moduleJobSubTitleTv.setText(receivedUserItem.getDealJobCount()+"条");
			moduleHouseSubTitleTv.setText(receivedUserItem.getDealHouseCount()+"条");
			moduleYellowPageSubTitleTv.setText(receivedUserItem.getYellowPageCount()+"条");
		}
	}

	/**
	 * Hidden on one's own page. For a logged-in viewer, followKind 1 shows the yellow "following"
	 * style, 2 the gray "mutual" style and any other value the green follow style; chatEnable
	 * above 0 colours the chat button. A logged-out viewer always gets the default follow and chat
	 * styles.
	 */
	private void setDataForSectionCommonTags() {
		if(receivedUserItem!=null){
			if(WCUser.user().isCurrentLogonUserWithUserId(receivedUserItem.getIdd())){
				commonTagsMainLinearLayout.setVisibility(View.GONE);
			}else{
				commonTagsMainLinearLayout.setVisibility(View.VISIBLE);
				if(WCUser.user().isLogon()){
					//follow
					switch (receivedUserItem.getFollowKind()) {
						case 1:
							commonTagsFollowTv.setText("已关注");
							commonTagsFollowTv.setBackgroundResource(R.drawable.border_corner2_status_yellowcolor);
							commonTagsFollowTv.setTextColor(getResources().getColor(R.color.status_yellow_color));
							break;
						case 2:
							commonTagsFollowTv.setText("相互关注");
							commonTagsFollowTv.setBackgroundResource(R.drawable.border_corner2_graycolor);
							commonTagsFollowTv.setTextColor(getResources().getColor(R.color.wc_light_gray_text_color));
							break;
	
						default:
							commonTagsFollowTv.setText("关注");
							commonTagsFollowTv.setBackgroundResource(R.drawable.border_corner2_flat_green);
							commonTagsFollowTv.setTextColor(getResources().getColor(R.color.status_green_color));
							break;
					}
					//chat
					if(receivedUserItem.getChatEnable()>0){
						commonTagsChatTv.setBackgroundResource(R.drawable.border_corner2_chat_forumcolor);
						commonTagsChatTv.setTextColor(getResources().getColor(R.color.theme_forum_color));
					}else{
						commonTagsChatTv.setBackgroundResource(R.drawable.border_corner2_graycolor);
						commonTagsChatTv.setTextColor(getResources().getColor(R.color.wc_light_gray_text_color));
					}
				}else{
					//follow
					commonTagsFollowTv.setText("关注");
					commonTagsFollowTv.setBackgroundResource(R.drawable.border_corner2_flat_green);
					commonTagsFollowTv.setTextColor(getResources().getColor(R.color.status_green_color));
					//chat
					commonTagsChatTv.setBackgroundResource(R.drawable.border_corner2_chat_forumcolor);
					commonTagsChatTv.setTextColor(getResources().getColor(R.color.theme_forum_color));
				}

				// Shared hobbies are shown only when the array is non-null and non-empty.
				if(receivedUserItem.getCommonTags()!=null && receivedUserItem.getCommonTags().length>0){
					commonTagsCommonTagsTv.setVisibility(View.VISIBLE);
					commonTagsCommonTagsTv.setText("（共同爱好）"+Constants.ComponentsJoinedByString(receivedUserItem.getCommonTags(), ", "));
				}else{
					commonTagsCommonTagsTv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Shown only on one's own page. It hides all eight slots and then fills as many as the item
	 * has visitors, limited by screen width and by eight.
	 */
	private void setDataForSectionLatelyVisitors() {
		if(receivedUserItem!=null){
			if(WCUser.user().isCurrentLogonUserWithUserId(receivedUserItem.getIdd())){
				latelyVisitorsMainLinearLayout.setVisibility(View.VISIBLE);
				if(receivedUserItem.getVisitors()!=null && receivedUserItem.getVisitors().size()>0){
					latelyVisitorsNoneTipTv.setVisibility(View.GONE);
					latelyVisitorsViewAllVisitors.setVisibility(View.VISIBLE);
					commonTagsCommonTagsTv.setVisibility(View.VISIBLE);
					commonTagsCommonTagsTv.setText("（共同爱好）"+Constants.ComponentsJoinedByString(receivedUserItem.getCommonTags(), ", "));
				}else{
					latelyVisitorsNoneTipTv.setVisibility(View.VISIBLE);
					latelyVisitorsViewAllVisitors.setVisibility(View.GONE);
					commonTagsCommonTagsTv.setVisibility(View.GONE);
				}
				// Every slot is hidden first so slots left over from an earlier, longer visitor
				// list do not stay on screen.
				for (int i = 0; i < 8; i++) {
					latelyVisitorsUserRelativeLayouts[i].setVisibility(View.GONE);
				}
				//display users
				int Max_Count = (int) (Math.floor(1.0 *(SystemUtil.getScreenWidthIntPx()-SystemUtil.dip2px(30)) / SystemUtil.dip2px(50)));
				int visitorsCount = receivedUserItem.getVisitors() != null ? receivedUserItem.getVisitors().size() : 0;
				int countTmp = Math.min(visitorsCount, Max_Count);
				countTmp = Math.min(countTmp, 8);
				for (int i = 0; i < countTmp; i++) {
					setDataForVisitorUserWithIndex(i);
				}
			}else{
				latelyVisitorsMainLinearLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The caller keeps index below both the visitor count and eight. It makes the slot visible and
	 * fills avatar, sex icon and name, loading the avatar with no listener and no placeholder
	 * images.
	 */
	private void setDataForVisitorUserWithIndex(int index) {
		latelyVisitorsUserRelativeLayouts[index].setVisibility(View.VISIBLE);
		WCUserItem userItem = receivedUserItem.getVisitors().get(index);
		latelyVisitorsImageLoader.displayImage(userItem.getAvatar(), latelyVisitorsUserAvatarImageViews[index], latelyVisitorsOptions,null);
		latelyVisitorsUserSexImageViews[index].setImageResource(userItem.getSex()>0 ? R.drawable.icon_sex_1 : R.drawable.icon_sex_0);
		latelyVisitorsUserNames[index].setText(userItem.getUsername());
	}
	
	/**
	 * Compares the page's userId, not the loaded item's id, with the logged-in user.
	 */
	private boolean isMyself(){
		return (WCUser.user().isCurrentLogonUserWithUserId(userId));
	}

	/**
	 * The custom title feature must be requested before setContentView, and the title layout is
	 * installed with setFeatureInt after it, as the Android window API requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_my_home_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing "userId" extra leaves 0; the other three fields change only when their
			// keys are present.
			userId = bundle.getInt("userId", 0);
			if(bundle.containsKey("username")){
				username = bundle.getString("username");
			}
			if(bundle.containsKey("fromType")){
				fromType = bundle.getInt("fromType", 0);
			}
			if(bundle.containsKey("fromObjectId")){
				fromObjectId = bundle.getInt("fromObjectId", 0);
			}
		}
		// header avatar
		userAvatarOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_user_avatar40b_cir)
				.showImageOnFail(R.drawable.icon_user_avatar40b_cir)
				.showImageOnLoading(R.drawable.icon_user_avatar40b_cir)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(40))).build();
		
		// lately visitors
		latelyVisitorsOptions = new DisplayImageOptions.Builder()
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(20))).build();
		
		// shops
		shopOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic70_3dot2)
				.showImageOnFail(R.drawable.default_pic70_3dot2)
				.showImageOnLoading(R.drawable.default_pic70_3dot2)
				.delayBeforeLoading(0).resetViewBeforeLoading(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(3))).build();

		// Views must exist before the title is set and before the load starts, since onPreExecute
		// touches the progress bar and the error panel.
		getAllWidgets();
		isInitial = true;
		if (Constants.CHECK_VALID_STRING(username)) {
			tvTitle.setText(username);
		}

		// The profile load is started here, before the service binding requested in onResume,
		// because PersonViewTask calls HttpConnectionUtils directly and does not need the service.
		startLoadDataFromNet();

		// Listens only for "kBroadcast_Login_New_User"; the receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_Login_New_User");
		mBroadCastReciver = new MyBroadcastReciver();
		registerReceiver(mBroadCastReciver, filter);
	}

	/**
	 * Binds the service only on the first resume after onCreate; later resumes rely on the
	 * existing connection or on the rebind done by the do* methods.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Unbinds only when a binding was requested, and clears the field so it is not unbound twice;
	 * the receiver is removed before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if(mConnService != null){
			unbindService(mConnService);
			mConnService = null;
		}
		unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Goes through finish so an unfinished profile load is cancelled.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Cancelling before finishing means a load still in progress ends in onCancelled rather than
	 * onPostExecute, so refreshDataShown does not run on a closing page.
	 */
	@Override
	public void finish() {
		stopLoadDataFromNet();
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * cancel(false) does not interrupt a running request; it only keeps the old task's
	 * onPostExecute from running, so the newest task alone updates the page. The 0 passed to
	 * execute is not read by doInBackground.
	 */
	private void startLoadDataFromNet(){
		if(curNetTask!=null){
			curNetTask.cancel(false);
		}
		curNetTask = new PersonViewTask();
		curNetTask.execute(0);
	}
	
	private void stopLoadDataFromNet(){
		if(curNetTask!=null){
			curNetTask.cancel(false);
		}
	}
	
	private class PersonViewTask extends AsyncTask<Integer, Integer, String> {

		public PersonViewTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
			netErrorRelativeLayout.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Integer... id) {
			String jsonStrResult = "";
			try {
				Bundle params = new Bundle();
				params.putInt("id", userId);
				jsonStrResult = HttpConnectionUtils.doPost(
						"user/viewApi", params);
			} catch (IOException e) {
			} catch (TimeoutException e) {
			}
			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			try {
				if (jsonStrResult != null && jsonStrResult.length() > 0) {
					JSONObject jsonObj = new JSONObject(jsonStrResult);
					if (jsonObj != null
							&& jsonObj.getInt("state") == 0
							&& (!jsonObj.isNull("data"))) {
						JSONObject jsonData = jsonObj.getJSONObject("data");
						receivedUserItem = WCUserParser.parseItem(jsonData);
						if(receivedUserItem!=null && receivedUserItem.getUsername()!=null && receivedUserItem.getUsername().length()>0){
							// A non-empty loaded username replaces the one from the extras, so the
							// chat button uses the server's name from then on.
							username = receivedUserItem.getUsername();
						}
						//store local user for rc
						WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
						toSaveLocalItem.setUserId(Constants.kChatUserIdToTargetId(receivedUserItem.getIdd()));
						toSaveLocalItem.setUsername(receivedUserItem.getUsername());
						toSaveLocalItem.setAvatar(receivedUserItem.getAvatar());
						WCLocalUserItemForRC.sharedInstance().setLocalUserRC(Constants.kChatUserIdToTargetId(receivedUserItem.getIdd()), toSaveLocalItem);
						// On one's own page, rct, tags, custom location and visitors are copied
						// into the logged-in user's item and written to local storage at once.
						if(isMyself()){
							WCUser.user().getItem().setRct(receivedUserItem.getRct());
							WCUser.user().getItem().setTags(receivedUserItem.getTags());
							WCUser.user().getItem().setCustomLocation(receivedUserItem.getCustomLocation());
							WCUser.user().getItem().setVisitors(receivedUserItem.getVisitors());
							WCUser.user().saveToLocalForce();
						}
					}
				}
			} catch (JSONException e) {
			}
			// Runs on every outcome so the progress bar is always hidden and either the content or
			// the error panel is shown.
			refreshDataShown();
		}

	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it is registered without a handler, so
	 * onReceive runs on the main thread and can update views directly.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// After a profile change on one's own loaded page, copies the editable fields from the
			// logged-in user into the shown item and redraws, without a new network load.
			if (intent.getAction().equals("kBroadcast_Login_New_User")
					&& receivedUserItem != null && isMyself()) {
				// Only the editable fields are copied (avatar, sex, area ids, custom location,
				// profile, tags); counts, visitors and follow state keep the values from the last
				// load.
				receivedUserItem.setAvatar(WCUser.user().getItem().getAvatar());
				receivedUserItem.setSex(WCUser.user().getItem().getSex());
				receivedUserItem.setAreaId(WCUser.user().getItem().getAreaId());
				receivedUserItem.setAreaParentId(WCUser.user().getItem().getAreaParentId());
				receivedUserItem.setCustomLocation(WCUser.user().getItem().getCustomLocation());
				receivedUserItem.setProfile(WCUser.user().getItem().getProfile());
				receivedUserItem.setTags(WCUser.user().getItem().getTags());
				// Redraws every section, including the header avatar with its tag check.
				refreshDataShown();
			}
		}

	}
}
