/*
 * Shows the user's "My" tab: avatar and name, the daily check-in button, score and level, and rows
 * that open other screens. onCreate registers a receiver for four login-state broadcasts, and
 * onCreateView looks up the widgets and fills them from the WCUser singleton through
 * resetAllUIDataForCurrentPage. The receiver calls that same method again whenever login state
 * changes. All clicks pass through one onClick switch, and several handlers do nothing when no
 * user is logged in. Check-in runs in an AsyncTask behind a cancelable progress dialog, then
 * refreshes the button and score views; onResume asks RongIM for unread counts and passes a
 * has-new flag to WCBanner.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCScore;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.AsyncImageLoader;
import com.lanlaren.wisecity.net.utils.ImageCallback;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.WCRCManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

@SuppressLint("ValidFragment")
public class MainTabMyActivity extends Fragment implements View.OnClickListener {
	/**
	 * Tag passed to GLog by every lifecycle log line in this fragment.
	 */
	private final String TAG = "MainTabMyActivity";

	private ImageView userAvatarImageView;
	private LinearLayout userIsWeixinVerifyLinearLayout;
	private TextView usernameTextView;
	
	/**
	 * Hidden when first looked up; only resetAllUIDataForCurrentPage makes it visible, and only
	 * while a user is logged in.
	 */
	private LinearLayout logonUserModuleLinearLayout;

	private RelativeLayout userScoreRelativeLayout;
	private LinearLayout lineAboveUserScoreLinearLayout;
	private TextView userScoreLevelTextView;
	private TextView userScoreRemainingTextView;
	private TextView userScoreScoreTextView;
	
	private Button userCheckinButton; // 签到

	/**
	 * The dialog and the running task are fields because three places share them:
	 * startCheckInFromNet, the dialog's cancel listener and CheckInTask.onPostExecute. A new
	 * check-in cancels the previous task before replacing it.
	 */
	private ProgressDialog pd;
	private CheckInTask curCheckInTask;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired so the
	 * receiver is not leaked or unregistered twice.
	 */
	private MyBroadcastReciver mBroadCastReciver;

	@Override
	public void onClick(View v) {
		// Preventing multiple clicks
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		// Each row's id maps to one handler; ids not listed fall to default and the click is
		// ignored.
		switch (v.getId()) {
		case R.id.main_tab_my_relativelayout_userinfo: {
			do_enterModuleHomePage_MyPage();
			break;
		}
		case R.id.main_tab_my_btn_checkin: {
			do_clickedBtnCheckin();
			break;
		}
		case R.id.main_tab_my_relativelayout_userscore: {
			do_clickedBtnToMyScoreDetail();
			break;
		}
		case R.id.main_tab_my_relativelayout_wodegoudaxiaoxi: {
			do_clickedBtnGouDaXiaoXi();
			break;
		}
		case R.id.main_tab_my_relativelayout_liuyanban: {
			do_clickedBtnLiuYanBan();
			break;
		}
		case R.id.main_tab_my_relativelayout_shouhuodizhi: {
			do_clickedBtnShouHuoDiZhi();
			break;
		}
		case R.id.main_tab_my_relativelayout_wodedingdan: {
			do_clickedBtnWoDeDingDan();
			break;
		}
		case R.id.main_tab_my_relativelayout_shoucang_shop: {
			do_clickedBtnMyFavoritedShop();
			break;
		}
		case R.id.main_tab_my_relativelayout_shoujikaidian: {
			do_clickedBtnShouJiKaiDian();
			break;
		}
		case R.id.main_tab_my_relativelayout_settings: {
			do_clickedBtnSettings();
			break;
		}
		default: {
			break;
		}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GLog.d(TAG, "onCreateView()");
		// Passing null as root means the layout's top-level layout_* attributes are not resolved
		// against container; the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.activity_main_tab_my, null, false);
		
		// Must run before resetAllUIDataForCurrentPage, which writes to the widget fields this
		// call fills; reversing them would dereference null fields.
		getAllWidgets(view);
	
		resetAllUIDataForCurrentPage();
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		// These action strings must match the ones compared in MyBroadcastReciver.onReceive, or a
		// broadcast would be received but ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_LoginExpired");
		filter.addAction("kBroadcast_Login_New_User");
		filter.addAction("kBroadcast_Create_New_User");
		filter.addAction("kBroadcast_Logout_Current_User");
		mBroadCastReciver = new MyBroadcastReciver();
		// From API 33 the receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
		// stops other apps from delivering these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mBroadCastReciver, filter);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume()");
		// Runs on every resume, so the chat badge is refreshed each time the tab comes back into
		// view.
		notifyUpdateUnreadMessageCount(); // 获取未读信息
	}
	
	@Override
	public void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause()");
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GLog.d(TAG, "onStop()");
	}
	
	@Override
	public void onDestroy() {
		// Uses getActivity(), so it relies on the fragment still being attached when onDestroy
		// runs.
		getActivity().unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
		GLog.d(TAG, "onDestroy()");
	}
	
	// 更新未读信息
	// 更新会话的未读消息数； 主线程
	private void notifyUpdateUnreadMessageCount() {
		updateBadgeValueForTabBarItem(); // 更新会话导航条; 主线程
	}
	
	// 更新会话的未读消息数； 主线程
	private void updateBadgeValueForTabBarItem() {
		// The unread count is summed over private, group and system conversations only.
		Conversation.ConversationType[] conversationTypes = { Conversation.ConversationType.PRIVATE, 
				Conversation.ConversationType.GROUP, Conversation.ConversationType.SYSTEM };
		
		// On error the shared flag keeps its old value. On success any positive count sets it, so
		// a count of 3 gives true and 0 gives false, and the flag is then pushed to the banner's
		// chat module.
		RongIMClient.getInstance().getUnreadCount(conversationTypes, new RongIMClient.ResultCallback<Integer>() {
		    @Override
		    public void onError(RongIMClient.ErrorCode errorCode) {
		    }

		    @Override
		    public void onSuccess(Integer count) {
		    	WCRCManager.getInstance().hasUnReadRCloudMessage = count > 0;
		    	WCBanner.banner().refreshChatModuleHasNew(WCRCManager.getInstance().hasUnReadRCloudMessage);
		    }
		});
	}
	
	private void getAllWidgets(View view) {
		// 设置标题栏
		ImageButton btnBack = (ImageButton)view.findViewById(R.id.nav_title_imagebtn_back);
		// This is a tab root, so the title bar's back and right buttons are hidden.
		btnBack.setVisibility(View.GONE);

		TextView textview_navTitle = (TextView)view.findViewById(R.id.nav_title_title_text);
		textview_navTitle.setText("我的");
		
		Button btnRight = (Button)view.findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);
		
		RelativeLayout userInfoRelativeLayout = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_userinfo);
		userInfoRelativeLayout.setOnClickListener(this);
	
		userIsWeixinVerifyLinearLayout = (LinearLayout)view.findViewById(R.id.main_tab_my_linearlayout_user_isweixinverify);
		
		userAvatarImageView = (ImageView)view.findViewById(R.id.main_tab_my_imageview_user_avatar);
		usernameTextView = (TextView)view.findViewById(R.id.main_tab_my_textview_username);
		
		userCheckinButton = (Button)view.findViewById(R.id.main_tab_my_btn_checkin);
		userCheckinButton.setOnClickListener(this);
		
		lineAboveUserScoreLinearLayout= (LinearLayout)view.findViewById(R.id.main_tab_my_linearlayout_above_userscore);
		userScoreRelativeLayout = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_userscore);
		userScoreRelativeLayout.setOnClickListener(this);
		userScoreLevelTextView = (TextView)view.findViewById(R.id.user_level_view_textview_level);
		userScoreRemainingTextView = (TextView)view.findViewById(R.id.main_tab_my_textview_remaining_score);
		userScoreScoreTextView = (TextView)view.findViewById(R.id.main_tab_my_textview_user_score);
		 
		logonUserModuleLinearLayout = (LinearLayout)view.findViewById(R.id.main_tab_my_linearlayout_logonuser_module);
		logonUserModuleLinearLayout.setVisibility(View.GONE);
		
		RelativeLayout relativelayout_wodegoudaxiaoxi = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_wodegoudaxiaoxi);
		relativelayout_wodegoudaxiaoxi.setOnClickListener(this);
		
		RelativeLayout relativelayout_liuyanban = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_liuyanban);
		relativelayout_liuyanban.setOnClickListener(this);
		
		RelativeLayout relativelayout_shouhuodizhi = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_shouhuodizhi);
		relativelayout_shouhuodizhi.setOnClickListener(this);
		
		RelativeLayout relativelayout_wodedingdan = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_wodedingdan);
		relativelayout_wodedingdan.setOnClickListener(this);
		
		RelativeLayout RelativeLayout_shoucang_shop = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_shoucang_shop);
		RelativeLayout_shoucang_shop.setOnClickListener(this);
		
		RelativeLayout relativelayout_shoujikaidian = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_shoujikaidian);
		relativelayout_shoujikaidian.setOnClickListener(this);
		
		RelativeLayout relativelayout_settings = (RelativeLayout)view.findViewById(R.id.main_tab_my_relativelayout_settings);
		relativelayout_settings.setOnClickListener(this);
	}
	
	/**
	 * Safe to call repeatedly: each setter writes both the logged-in and logged-out states. That
	 * lets the receiver reset the page after logout as well as after login.
	 */
	private void resetAllUIDataForCurrentPage() {
		setDataForUserNameAndAvatarModule();
		setDataForUserCheckInButton();
		setDataForUserScoreModule();
		if (WCUser.user().isLogon()) {
			logonUserModuleLinearLayout.setVisibility(View.VISIBLE);
		}
		else {
			logonUserModuleLinearLayout.setVisibility(View.GONE);
		}
	}
	
	private void setDataForUserNameAndAvatarModule() {
		Drawable mDrawable;
		// The placeholder is set first so a logged-out user sees it, and it is also passed to the
		// loader as the fallback drawable.
		mDrawable = getResources().getDrawable(R.drawable.icon_user_avatar40b_cir);  
		userAvatarImageView.setImageDrawable(mDrawable);
		if (!WCUser.user().isLogon()) {
			usernameTextView.setText("");
			userIsWeixinVerifyLinearLayout.setVisibility(View.GONE);
		}
		else {
			usernameTextView.setText(WCUser.user().getItem().getUsername());
			userIsWeixinVerifyLinearLayout.setVisibility(WCUser.user().isWeixinVerify() ? View.VISIBLE : View.GONE);
			
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			// The avatar URL loads asynchronously into the image view, and the callback crops the
			// result to a circle.
			asyncImageLoader.loadDrawable(WCUser.user().getItem().getAvatar(), userAvatarImageView,
					new ImageCallback(ImageCallback.ImageCallbackType.ImageCallbackType_ToCircle), mDrawable);
		}
	}
	
	/**
	 * Three states. Logged out gives an enabled "log in now" label, and tapping it then shows the
	 * login prompt. Already checked in today with a streak above zero gives a disabled button
	 * showing the streak, e.g. 5 days shows "连续签5天". Anything else gives an enabled "check in
	 * now".
	 */
	private void setDataForUserCheckInButton() {
		if (!WCUser.user().isLogon()) {
			userCheckinButton.setEnabled(true);
			userCheckinButton.setText("立即登录");
			userCheckinButton.setTextColor(getActivity().getResources().getColor(R.color.white_color));
		}
		else if (DateUtil.isToday(WCUser.user().getItem().getLastCheckInTime()) && 
				WCUser.user().getItem().getCheckInDays() > 0) {
			userCheckinButton.setEnabled(false);
			userCheckinButton.setTextColor(getActivity().getResources().getColor(R.color.wc_light_gray_text_color));
			userCheckinButton.setText("连续签" + WCUser.user().getItem().getCheckInDays() + "天");
		}
		else {
			userCheckinButton.setEnabled(true);
			userCheckinButton.setText("立即签到");
			userCheckinButton.setTextColor(getActivity().getResources().getColor(R.color.white_color));
		}
	}
	
	private void setDataForUserScoreModule() {
		if (!WCUser.user().isLogon()) {
			lineAboveUserScoreLinearLayout.setVisibility(View.GONE);
			userScoreRelativeLayout.setVisibility(View.GONE);
		}
		else {
			lineAboveUserScoreLinearLayout.setVisibility(View.VISIBLE);
			userScoreRelativeLayout.setVisibility(View.VISIBLE);
			
			// The level number and its badge color are both derived from the current score by
			// GlobalUtils.
			userScoreLevelTextView.setText("Lv." + GlobalUtils.getLevelWithScore(WCUser.user().getItem().getScore()));
			userScoreLevelTextView.setBackgroundResource(GlobalUtils.getLevelColorWithScore(
					WCUser.user().getItem().getScore()));
			
			// Remaining points are the next-level threshold minus the current score; with
			// threshold 200 and score 150 the view shows "50". The leading "" turns the int into a
			// String.
			userScoreRemainingTextView.setText("" + (GlobalUtils.getScoreForNextLevelWithScore(
					WCUser.user().getItem().getScore()) - WCUser.user().getItem().getScore()));
			
			// Shows progress as score over threshold, e.g. "150/200" for the same numbers.
			userScoreScoreTextView.setText(WCUser.user().getItem().getScore() + "/" + 
					GlobalUtils.getScoreForNextLevelWithScore(WCUser.user().getItem().getScore()));
		}
	}
	
	//
	// 点击查看积分记录
	//
	private void do_clickedBtnToMyScoreDetail() {
		Intent intent = new Intent(getActivity(), MyScoreDetailActivity.class);
		startActivity(intent);
	}

	//
	// 签到
	//
	private void do_clickedBtnCheckin() {
		// 未登录，提示去登录
		if (!WCUser.user().isLogon()) {
			// Logged-out users get the login alert instead of a network check-in.
			GlobalUtils.alertLogin(getActivity());
		}
		else {
			startCheckInFromNet();
		}
	}
	
	//
	// 点击我的购大消息
	//
	private void do_clickedBtnGouDaXiaoXi() {
		if (WCUser.user().isLogon()) {
			// 连接不成功, 那么重新连接融云
			if (WCRCManager.getInstance().shouldReconnect_UseNewToken_ToRCloud) {
				WCRCManager.getInstance().doLogin_RC_WithCompletion();
			}
			else {
				RongIM.getInstance().startConversationList(getActivity());
			}
		}
	}
	
	//
	// 点击留言板
	//
	private void do_clickedBtnLiuYanBan() {
		if (WCUser.user().isLogon()) {
			Intent intent = new Intent(getActivity(), WCCommentMyReplyActivity.class);
			startActivity(intent);
		}
	}
	
	//
	// 点击收货地址
	//
	private void do_clickedBtnShouHuoDiZhi() {
		if (WCUser.user().isLogon()) {
			Intent intent = new Intent(getActivity(), MyAddressListActivity.class);
			intent.putExtra("shouldCalculateWithShopId", 0);
			startActivity(intent);
		}
	}
	
	//
	// 点击我的订单
	//
	private void do_clickedBtnWoDeDingDan() {
		if (WCUser.user().isLogon()) {
			Intent intent = new Intent(getActivity(), MyOrdersListActivity.class);
			startActivity(intent);
		}
	}
	
	//
	// 点击我的商家收藏
	//
	private void do_clickedBtnMyFavoritedShop() {
		if (WCUser.user().isLogon()) {
			Intent intent = new Intent(getActivity(), ShopMyFavoriteActivity.class);
			startActivity(intent);
		}
	}
	
	//
	// 点击手机开店
	//
	private void do_clickedBtnShouJiKaiDian() {
		if (WCUser.user().isLogon()) {
			Intent intent = new Intent(getActivity(), ShopMyActivity.class);
			startActivity(intent);
		}
	}
	
	//
	// 点击设置
	//
	private void do_clickedBtnSettings() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}
	
	//
	// 点击用户头像，进入我的首页
	//
	private void do_enterModuleHomePage_MyPage() {
		// 未登录，提示去登录
		if (!WCUser.user().isLogon()) {
			GlobalUtils.alertLogin(getActivity());
		}
		else {
		    Intent intent = new Intent(getActivity(), MyHomePageActivity.class);
		    // Passes the current user's id and name so the home page opens for this user.
		    intent.putExtra("userId", WCUser.user().getItem().getIdd());
		    intent.putExtra("username", WCUser.user().getItem().getUsername());
		    startActivity(intent);
		}
	}
	
	//
	// 签到 - (Private) startCheckInFromNet
	//
	private void startCheckInFromNet() {
		// Cancelling the earlier task means its onPostExecute is not called, so a stale result
		// cannot dismiss the new dialog or overwrite the views.
		if (curCheckInTask != null) {
			curCheckInTask.cancel(true);
		}

		// A new dialog replaces the field on each call; the cancel listener reads curCheckInTask
		// and pd at cancel time, so it acts on the latest pair.
		pd = new ProgressDialog(getActivity());
		pd.setMessage("签到中...");
		// Cancelable, so the back key or an outside tap cancels the running task through the
		// listener below.
		pd.setCancelable(true);
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (curCheckInTask != null) {
					curCheckInTask.cancel(true);
				}
				if (pd != null) {
					pd.dismiss();
				}
			}
		});
		pd.show();
		curCheckInTask = new CheckInTask();
		// The argument is not read by doInBackground.
		curCheckInTask.execute(0);
	}
	
	//
	// CheckInTask
	//
	private class CheckInTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the main thread; the network call and its point result come from
			// WCScore.doCheckIn.
			int todayScore = new WCScore().doCheckIn();
			return todayScore;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed before the attachment check so it never stays on screen
			// after the task ends.
			if (pd != null) {
				pd.dismiss();
			}
			// If the fragment has been detached, getActivity() is null; the method returns before
			// building dialogs or touching views.
			if (getActivity() == null) {
				return;
			}
			// Negative results mean failure. Zero means success without shown points. A positive
			// result such as 5 opens a dialog titled "签到成功 +5".
			if (result < 0) {
				WCApplication.showToast("签到失败");
			}
			else if (result == 0) {
				WCApplication.showToast("签到成功");
			}
			else {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
			    .setTitle("签到成功 +" + result)
			    .setNegativeButton("确定", null);
			    alert.show();
			}
			// Re-reads WCUser so the button and score module show the state after this check-in.
			setDataForUserCheckInButton();
			setDataForUserScoreModule();
		}
	}
	
	//
	// MyBroadcastReciver
	//
	private class MyBroadcastReciver extends BroadcastReceiver {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Only the four actions added to the filter in onCreate reach this receiver; any other
        	// action would fall through every branch.
        	if (intent.getAction().equals("kBroadcast_LoginExpired")) {
        		// Clears the cached user first so the reset below renders the logged-out state.
        		// The login screen then opens with FLAG_ACTIVITY_CLEAR_TOP.
        		WCUser.clearCacheUser();
        		resetAllUIDataForCurrentPage();
        		Intent intentTmp = new Intent(getActivity(), WCLoginActivity.class);
        		intentTmp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intentTmp);
        	}
        	else if (intent.getAction().equals("kBroadcast_Login_New_User")) {
        		// Login, account creation and logout only need the page redrawn from the current
        		// WCUser state.
        		resetAllUIDataForCurrentPage();
        	}
        	else if (intent.getAction().equals("kBroadcast_Create_New_User")) {
        		resetAllUIDataForCurrentPage();
        	}
        	else if (intent.getAction().equals("kBroadcast_Logout_Current_User")) {
        		resetAllUIDataForCurrentPage();
        	}
        }
	}
}
