/*
 * Shows one club's details, fetched by the club id in the launching intent, and offers actions
 * that depend on the user's role. On the first resume the activity binds HttpConnectionService. A
 * pull on the scroll view calls loadDataFromNet, whose MCallBack parses the reply into mClubItem;
 * every setDataFor method then reads mClubItem to fill its part of the layout. The title bar's
 * more button opens a menu chosen by login state, creator status and membership, from which the
 * creator can delete the club and a member can quit it, each finishing with RESULT_OK on success.
 * Screens opened for result report back through onActivityResult, and finish returns to
 * MainTabActivity when the screen came from a notification.
 */
package com.lanlaren.wisecity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
import com.lanlaren.wisecity.model.item.WCLocalClubGroupItemForRC;
import com.lanlaren.wisecity.model.item.WCLocalUserItemForRCItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.StringUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.view.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the title bar and the tappable rows, and onClick
 * tells them apart by view id.
 */
public class ClubBaseinfoActivity extends FragmentActivity implements View.OnClickListener {
	private final String TAG = "ClubBaseinfoActivity";
	
	/**
	 * Pull-to-refresh container; each pull reloads the club, and MCallBack ends each load with
	 * onRefreshComplete.
	 */
	private PullToRefreshScrollView mScrollView;
	private LinearLayout llMain;
	/**
	 * Set once the binding to HttpConnectionService completes; while it is null no request can be
	 * sent, and the callers fall back to binding.
	 */
	private HttpConnectionService mService;
	private RelativeLayout netErrorRelativeLayout;
	/**
	 * Club id from the "clubId" extra, sent with the view, delete and quit requests; it stays 0
	 * when there are no extras, and onResume finishes the activity for any value of 0 or less.
	 */
	private int initialClubId;
	/**
	 * Progress dialog shared by the delete and quit flows; each flow dismisses any earlier one
	 * before replacing it, and the matching callback dismisses it when the reply arrives.
	 */
	private ProgressDialog pd;
	
	private ImageView clubImageViewLogo;
	private TextView clubTextViewTitle;
	private LinearLayout clubLinearLayoutNoticeMain;
	private TextView clubTextViewNotice;
	private ImageView clubCreaterImageViewUserAvatar;
	private TextView clubCreaterTextViewUserName;
	/**
	 * Eight fixed avatar slots, filled in getAllWidgets; setDataForClubMembersModule never shows
	 * more than eight.
	 */
	private ImageView[] clubMembersImageViewMemberAvatars = new ImageView[8];
	private TextView clubMembersTextViewMemberCount;
	private RelativeLayout clubWaitingForApplyRelativeLayoutMain;
	private TextView clubWaitingForApplyTextViewNewMessageCount;
	private TextView clubWaitingForApplyTextViewNoneTip;
	
	private TextView clubTextViewEventCount;
	private TextView clubTextViewForumCount;
	
	private TextView clubBaseinfoTextViewLocationHead;
	private TextView clubBaseinfoTextViewSloganHead;
	private TextView clubBaseinfoTextViewDescHead;
	private TextView clubBaseinfoTextViewLocation;
	private TextView clubBaseinfoTextViewSlogan;
	private TextView clubBaseinfoTextViewDesc;
	
	/**
	 * Non-null once a bind has been requested; it stops setCurrentConnService from binding twice
	 * and is cleared on disconnect and in onDestroy.
	 */
	private MConnService mConnService;
	
	/**
	 * Request codes that tell apart the two screens showMoreForCreater starts for result.
	 */
	private static final int Request_Code_ClubBaseinfo_EditNotice = 1000;
	private static final int Request_Code_Club_Baseinfo_Update = 1001;
	
	/**
	 * Time of the last successful load, shown as the pull-to-refresh last-updated label.
	 */
	private Date lastUpdateTime;
	
	private Button btnRefresh;
	
	/**
	 * Last club parsed from the server, null until a load succeeds; setData shows the error layout
	 * while it is null, and every menu action reads it.
	 */
	private WCClubItem mClubItem;
	
	//显示图片的相关
	private DisplayImageOptions optionsUserAvatar;
	private DisplayImageOptions optionsMemberAvatar;
	private DisplayImageOptions optionsLogo;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	//Boradcast
	private MyBroadcastReciver mBroadCastReciver;
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound on that first
	 * resume and not on later ones.
	 */
	private boolean isInitial = false;
	
	/**
	 * Read from the "fromNotificationClicked" extra; when true, finish also brings up
	 * MainTabActivity.
	 */
	private boolean fromNotificationClicked = false;
	
	/**
	 * Binds HttpConnectionService at most once per outstanding connection. BIND_AUTO_CREATE
	 * creates the service if it is not running, but mService becomes usable only later, in
	 * MConnService.onServiceConnected.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(ClubBaseinfoActivity.this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Service.BIND_AUTO_CREATE);
	}
	
	/**
	 * Handles the reply to club/viewApi. Only a reply whose "state" is 0 replaces mClubItem, so an
	 * error reply keeps the club shown earlier. A parse result of null switches the page to the
	 * error layout.
	 */
	class MCallBack extends HttpAcceptCallBack{

		@Override
		public void onAcceptData(String jsonStrResult) {
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubBaseinfoActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					mClubItem = WCClubItemParser.parseItem(jsonData);
					if (mClubItem != null) {
						// Records the club's title and logo in the shared
						// WCLocalClubGroupItemForRC instance, under the group id that Constants
						// derives from the club id.
						String receivedRC_UserId = Constants.kChatClubIdToGroupId(mClubItem.getIdd());
						
						WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
						toSaveLocalItem.setUserId(receivedRC_UserId);
						toSaveLocalItem.setUsername(mClubItem.getTitle());
						toSaveLocalItem.setAvatar(mClubItem.getLogo());
						WCLocalClubGroupItemForRC.sharedInstance().setLocalClubGroupRC(receivedRC_UserId, toSaveLocalItem);
					}
					// The last-updated label moves only on a reply with state 0.
					lastUpdateTime = new Date();
					mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(lastUpdateTime));
				} else {
					WCApplication.showToast("加载错误");
				}
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");
			}finally{
				// Inside finally, so the refresh indicator stops and the page is redrawn for a
				// good reply, an error reply and a JSONException alike.
				mScrollView.onRefreshComplete();
				setData();
			}
		}
		
	}
	
	/**
	 * Receives the binding result. The binder is cast to HttpConnectionService.MBinder, so the
	 * service has to return that type from its bind.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
			GLog.d(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			GLog.d(TAG, "on Service Disconnected ");
			// Clearing mConnService lets the next setCurrentConnService call bind again; mService
			// is left as it was.
			mConnService = null;
		}
		
	}
	
	/**
	 * Sends club/viewApi for initialClubId with a new MCallBack as the reply handler. When the
	 * service is not yet bound, this call only starts the binding and sends nothing; a later
	 * refresh sends the request once mService is set.
	 */
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putInt("id", initialClubId);
		
		if (mService != null) {
			mService.doConnServer("club/viewApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Shows a progress dialog and posts club/deleteApi for initialClubId; MDeleteClubCallBack
	 * handles the reply. Without a bound service it shows a retry toast and starts binding, so the
	 * next attempt can go through.
	 */
	private void doDeleteClub() {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(ClubBaseinfoActivity.this, "删除中...");
		// Not cancelable: the dialog stays until MDeleteClubCallBack dismisses it, or until no
		// request can be sent below.
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		params.putInt("id", initialClubId);
		
		if (mService != null) {
			mService.doConnServer("club/deleteApi", HttpConnectionUtils.Verb.POST, params, new MDeleteClubCallBack());
		} else {
			// The dialog was already shown above, so it is dismissed here when nothing was sent.
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Same flow as doDeleteClub, using club/quitApi and MQuitClubCallBack.
	 */
	private void doQuitClub() {
		if (pd != null) {
			pd.dismiss();
		}
		pd = DialogUtils.getProgressDialogWithMessage(ClubBaseinfoActivity.this, "请稍等...");
		// Not cancelable: the dialog stays until MQuitClubCallBack dismisses it, or until no
		// request can be sent below.
		pd.setCancelable(false);
		pd.show();
		
		Bundle params = new Bundle();
		params.putInt("id", initialClubId);
		
		if (mService != null) {
			mService.doConnServer("club/quitApi", HttpConnectionUtils.Verb.POST, params, new MQuitClubCallBack());
		} else {
			pd.dismiss();
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}
	
	/**
	 * Dismisses the progress dialog first on every reply. The isNull check keeps getInt from
	 * running on a missing or null "state". On state 0 it returns RESULT_OK with
	 * "quitordeleteclubsuccess" set to true and finishes; any other reply, or a JSONException,
	 * only shows a retry toast and keeps the screen open.
	 */
	private class MDeleteClubCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubBaseinfoActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已删除");
					
					Intent data = new Intent();
					data.putExtra("quitordeleteclubsuccess", true);
					ClubBaseinfoActivity.this.setResult(RESULT_OK, data);
					// finish is overridden below, so when the screen came from a notification this
					// also opens MainTabActivity.
					ClubBaseinfoActivity.this.finish();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Mirrors MDeleteClubCallBack for the quit reply, with its own success toast and the same
	 * result extra.
	 */
	private class MQuitClubCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ClubBaseinfoActivity.this, jsonStrResult);
				if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已退出");
					
					Intent data = new Intent();
					data.putExtra("quitordeleteclubsuccess", true);
					ClubBaseinfoActivity.this.setResult(RESULT_OK, data);
					ClubBaseinfoActivity.this.finish();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * Picks the error layout or the club layout by whether mClubItem is set, then redraws every
	 * module from it. The more button is revealed here after getAllWidgets hid it, so the menu
	 * first becomes reachable once a club has loaded.
	 */
	private void setData() {
		if (mClubItem == null) {
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
			llMain.setVisibility(View.GONE);
		} else {
			netErrorRelativeLayout.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
			
			setDataForClubLogoTitleModule();
			setDataForClubNoticeModule();
			setDataForClubCreaterModule();
			setDataForClubMembersModule();
			setDataForClubWaitingForApplyModule();
			
			setDataForClubEventCountForumCountModule();
			
			setDataForClubBaseinfoModule();
		}
	}
	
	/**
	 * Sets the title and loads the logo, using the default circle picture when the logo URL is
	 * null or empty.
	 */
	private void setDataForClubLogoTitleModule() {
		if (mClubItem != null) {
			clubTextViewTitle.setText(mClubItem.getTitle());
			if (mClubItem == null || mClubItem.getLogo() == null || mClubItem.getLogo().length() <= 0) {
				clubImageViewLogo.setTag("");
				clubImageViewLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
			} else {
				// The tag holds the URL most recently requested for this view, and the completion
				// listener below compares against it.
				clubImageViewLogo.setTag(mClubItem.getLogo());
				imageLoader.displayImage(mClubItem.getLogo(), clubImageViewLogo, optionsLogo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// A completed URI that differs from the view's current tag puts the
						// default picture back; the tag is then cleared to the empty string.
						if (!imageUri.equals(clubImageViewLogo.getTag())) {
							clubImageViewLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
						}
						clubImageViewLogo.setTag("");
					}
				});
			}
		}
	}
	
	/**
	 * The notice block is hidden as a whole, not left empty, when CHECK_VALID_STRING rejects the
	 * notice.
	 */
	private void setDataForClubNoticeModule() {
		if (mClubItem != null) {
			if (Constants.CHECK_VALID_STRING(mClubItem.getNotice())) {
				clubLinearLayoutNoticeMain.setVisibility(View.VISIBLE);
				clubTextViewNotice.setText(mClubItem.getNotice());
			} else {
				clubLinearLayoutNoticeMain.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Fills the creator row. A null user, or a null or empty avatar URL, gets the default avatar,
	 * and a null user gets an empty name. The tag check on completion works as in the logo module.
	 */
	private void setDataForClubCreaterModule() {
		if (mClubItem != null) {
			WCUserItem userItem = mClubItem.getUser();
			if (userItem == null || userItem.getAvatar() == null || userItem.getAvatar().length() <= 0) {
				clubCreaterImageViewUserAvatar.setTag("");
				clubCreaterImageViewUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
			} else {
				clubCreaterImageViewUserAvatar.setTag(userItem.getAvatar());
				imageLoader.displayImage(userItem.getAvatar(), clubCreaterImageViewUserAvatar, optionsUserAvatar, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					}
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (!imageUri.equals(clubCreaterImageViewUserAvatar.getTag())) {
							clubCreaterImageViewUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
						}
						clubCreaterImageViewUserAvatar.setTag("");
					}
				});
			}
			clubCreaterTextViewUserName.setText(userItem != null ? userItem.getUsername() : "");
		}
	}
	
	/**
	 * Hides all eight slots first, so slots used by an earlier, longer member list do not stay
	 * visible. It then fills as many slots as fit beside the fixed 145dp part of the row, at 35dp
	 * per avatar.
	 */
	private void setDataForClubMembersModule() {
		if (mClubItem != null) {
			clubMembersTextViewMemberCount.setText(mClubItem.getMemberCount() + "人");
			for (int i = 0; i < 8; i++) {
				clubMembersImageViewMemberAvatars[i].setVisibility(View.GONE);
			}
			
			// Example: on a 1080 px wide screen where dip2px(145) is 435 and dip2px(35) is 105,
			// (1080 - 435) / 105 = 6.14, floored to 6 slots. A screen narrower than 145dp gives a
			// negative count, so no avatars are shown.
			int Max_Count = (int)Math.floor((SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(145)) * 1.0 / SystemUtil.dip2px(35));
			int countTmp = Math.min(mClubItem.getMembers().size(), Max_Count);
			// With 10 members and room for 9, countTmp becomes min(10, 9) = 9 and then min(9, 8) =
			// 8, which keeps the index inside the eight-slot array.
			countTmp = Math.min(countTmp, 8);
			
			for (int i = 0; i < countTmp; i++) {
				WCUserItem userItem = mClubItem.getMembers().get(i);
				// Final, so the loader listener below can compare the URI against this slot's own
				// tag.
				final ImageView memberAvatarImageView = clubMembersImageViewMemberAvatars[i];
				memberAvatarImageView.setVisibility(View.VISIBLE);
				if (userItem == null || userItem.getAvatar() == null || userItem.getAvatar().length() <= 0) {
					memberAvatarImageView.setTag("");
					memberAvatarImageView.setImageResource(R.drawable.icon_user_avatar40b_cir);
				} else {
					memberAvatarImageView.setTag(userItem.getAvatar());
					imageLoader.displayImage(userItem.getAvatar(), memberAvatarImageView, optionsMemberAvatar, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (!imageUri.equals(memberAvatarImageView.getTag())) {
								memberAvatarImageView.setImageResource(R.drawable.icon_user_avatar40b_cir);
							}
							memberAvatarImageView.setTag("");
						}
					});
				}
			}
		}
	}
	
	/**
	 * Only the creator sees the pending-applications row; it shows the pending count when that
	 * count is above 0, and the none tip otherwise.
	 */
	private void setDataForClubWaitingForApplyModule() {
		if (mClubItem != null) {
			if (isMyself()) {
				clubWaitingForApplyRelativeLayoutMain.setVisibility(View.VISIBLE);
				if (mClubItem.getWaitingForPassAddMember() > 0) {
					clubWaitingForApplyTextViewNoneTip.setVisibility(View.GONE);
					clubWaitingForApplyTextViewNewMessageCount.setVisibility(View.VISIBLE);
					clubWaitingForApplyTextViewNewMessageCount.setText(""+mClubItem.getWaitingForPassAddMember());
				} else {
					clubWaitingForApplyTextViewNoneTip.setVisibility(View.VISIBLE);
					clubWaitingForApplyTextViewNewMessageCount.setVisibility(View.GONE);
				}
			} else {
				clubWaitingForApplyRelativeLayoutMain.setVisibility(View.GONE);
			}
		}
	}
	
	private void setDataForClubEventCountForumCountModule() {
		if (mClubItem != null) {
			clubTextViewEventCount.setText(""+mClubItem.getEventCount());
			clubTextViewForumCount.setText(""+mClubItem.getForumCount());
		}
	}
	
	/**
	 * Address and brief are shown as given; the description falls back to "无" when
	 * CHECK_VALID_STRING rejects it.
	 */
	private void setDataForClubBaseinfoModule() {
		if (mClubItem != null) {
			clubBaseinfoTextViewLocation.setText(mClubItem.getAddress());
			clubBaseinfoTextViewSlogan.setText(mClubItem.getBrief());
			clubBaseinfoTextViewDesc.setText(Constants.CHECK_VALID_STRING(mClubItem.getDesc()) ? mClubItem.getDesc() : "无");
		}
	}
	
	/**
	 * True when the logged-in user is the club's creator; false before a club has loaded.
	 */
	private boolean isMyself() {
		return (mClubItem != null) && WCUser.user().isCurrentLogonUserWithUserId(mClubItem.getUserId());
	}
	
	/**
	 * Membership comes from the server's isMember value, and any positive value counts.
	 */
	private boolean isClubMember() {
		return (mClubItem != null) && (mClubItem.getIsMember() > 0);
	}
	
	/**
	 * Looks up every view once and wires the click handlers to this activity's onClick. The more
	 * button and the main layout start hidden, and setData reveals them. The error layout also
	 * starts hidden; when tapped, it hides itself and requests a refresh.
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView textTitle = (TextView)findViewById(R.id.nav_title_title_text);
		textTitle.setText("俱乐部详情");
		btnRefresh = (Button)findViewById(R.id.nav_title_btn_right);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setText("更多");
		btnRefresh.setOnClickListener(this);
		
		llMain = (LinearLayout)findViewById(R.id.club_baseinfo_linearlayout_main);
		llMain.setVisibility(View.GONE);
		
		mScrollView = (PullToRefreshScrollView)findViewById(R.id.club_baseinfo_pulltorefresh_scrollview);
		// Each pull on the scroll view reloads the club through loadDataFromNet.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadDataFromNet();
			}
		});
		
		netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netErrorRelativeLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mScrollView.forceRefreshing();
			}
		});
		
		clubImageViewLogo = (ImageView)findViewById(R.id.club_baseinfo_club_imageview_logo);
		clubImageViewLogo.setOnClickListener(this);
		clubTextViewTitle = (TextView)findViewById(R.id.club_baseinfo_club_textview_title);
		clubLinearLayoutNoticeMain = (LinearLayout)findViewById(R.id.club_baseinfo_club_linearlayout_notice);
		clubTextViewNotice = (TextView)findViewById(R.id.club_baseinfo_club_textview_notice);
		LinearLayout createrLinearLayoutMain = (LinearLayout)findViewById(R.id.club_baseinfo_creater_linearlayout);
		clubCreaterImageViewUserAvatar = (ImageView)findViewById(R.id.club_baseinfo_creater_imageview_user_avatar);
		clubCreaterTextViewUserName = (TextView)findViewById(R.id.club_baseinfo_creater_textview_user_name);
		createrLinearLayoutMain.setOnClickListener(this);
		clubCreaterImageViewUserAvatar.setOnClickListener(this);
		RelativeLayout clubMembersRelativeLayoutMembers = (RelativeLayout)findViewById(R.id.club_baseinfo_members_relativelayout);
		clubMembersRelativeLayoutMembers.setOnClickListener(this);
		clubMembersTextViewMemberCount = (TextView)findViewById(R.id.club_baseinfo_members_textview_member_count);
		clubMembersImageViewMemberAvatars[0] = (ImageView)findViewById(R.id.club_baseinfo_members_1_imageview_avatar);
		clubMembersImageViewMemberAvatars[1] = (ImageView)findViewById(R.id.club_baseinfo_members_2_imageview_avatar);
		clubMembersImageViewMemberAvatars[2] = (ImageView)findViewById(R.id.club_baseinfo_members_3_imageview_avatar);
		clubMembersImageViewMemberAvatars[3] = (ImageView)findViewById(R.id.club_baseinfo_members_4_imageview_avatar);
		clubMembersImageViewMemberAvatars[4] = (ImageView)findViewById(R.id.club_baseinfo_members_5_imageview_avatar);
		clubMembersImageViewMemberAvatars[5] = (ImageView)findViewById(R.id.club_baseinfo_members_6_imageview_avatar);
		clubMembersImageViewMemberAvatars[6] = (ImageView)findViewById(R.id.club_baseinfo_members_7_imageview_avatar);
		clubMembersImageViewMemberAvatars[7] = (ImageView)findViewById(R.id.club_baseinfo_members_8_imageview_avatar);
		clubWaitingForApplyRelativeLayoutMain = (RelativeLayout)findViewById(R.id.club_baseinfo_waiting_for_apply_relativelayout_main);
		clubWaitingForApplyRelativeLayoutMain.setOnClickListener(this);
		clubWaitingForApplyTextViewNoneTip = (TextView)findViewById(R.id.club_baseinfo_waiting_for_apply_textview_none_tip);
		clubWaitingForApplyTextViewNewMessageCount = (TextView)findViewById(R.id.club_baseinfo_waiting_for_apply_textview_forum_count);
		
		RelativeLayout clubCountEventRelativeLayout = (RelativeLayout)findViewById(R.id.club_baseinfo_relativelayout_event_count);
		RelativeLayout clubCountForumRelativeLayout = (RelativeLayout)findViewById(R.id.club_baseinfo_relativelayout_forum_count);
		clubCountEventRelativeLayout.setOnClickListener(this);
		clubCountForumRelativeLayout.setOnClickListener(this);
		clubTextViewEventCount = (TextView)findViewById(R.id.club_baseinfo_textview_event_count);
		clubTextViewForumCount = (TextView)findViewById(R.id.club_baseinfo_textview_forum_count);
		
		clubBaseinfoTextViewLocationHead = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_location_head);
		clubBaseinfoTextViewSloganHead = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_slogan_head);
		clubBaseinfoTextViewDescHead = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_desc_head);
		clubBaseinfoTextViewLocation = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_location);
		clubBaseinfoTextViewSlogan = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_slogan);
		clubBaseinfoTextViewDesc = (TextView)findViewById(R.id.club_baseinfo_baseinfo_textview_desc);
		clubBaseinfoTextViewLocationHead.setText("区  域:");
		clubBaseinfoTextViewSloganHead.setText("口  号:");
		clubBaseinfoTextViewDescHead.setText("简  介:");
	}
	
	/**
	 * Sets up the custom title bar, reads the extras, builds the image options, finds the views,
	 * requests the first refresh and registers the broadcast receiver that onDestroy unregisters.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title layout to apply.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.activity_club_baseinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			
			// getInt yields 0 when "clubId" is absent, and onResume treats 0 as invalid and
			// finishes.
			initialClubId = bundle.getInt("clubId");
		}
		
		// The three option sets share the loading, disc caching and RGB_565 settings, where
		// RGB_565 uses two bytes per pixel. They differ in placeholder picture and, for the logo
		// and the member avatars, in corner radius.
		optionsUserAvatar = new DisplayImageOptions.Builder().//
				showImageForEmptyUri(R.drawable.icon_user_avatar40b).//
				showImageOnFail(R.drawable.icon_user_avatar40b).//
				showImageOnLoading(R.drawable.icon_user_avatar40b).//
				delayBeforeLoading(0).resetViewBeforeLoading(true).//
				cacheOnDisc(true).//
				imageScaleType(ImageScaleType.EXACTLY).//
				bitmapConfig(Bitmap.Config.RGB_565).//
				considerExifParams(true).//
				build();
		optionsLogo = new DisplayImageOptions.Builder().//
				showImageForEmptyUri(R.drawable.default_pic100b_circle_3dot2).//
				showImageOnFail(R.drawable.default_pic100b_circle_3dot2).//
				showImageOnLoading(R.drawable.default_pic100b_circle_3dot2).//
				delayBeforeLoading(0).resetViewBeforeLoading(true).//
				cacheOnDisc(true).//
				imageScaleType(ImageScaleType.EXACTLY).//
				bitmapConfig(Bitmap.Config.RGB_565).//
				considerExifParams(true).//
				displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(30))).//
				build();
		optionsMemberAvatar = new DisplayImageOptions.Builder().//
				showImageForEmptyUri(R.drawable.icon_user_avatar40b_cir).//
				showImageOnFail(R.drawable.icon_user_avatar40b_cir).//
				showImageOnLoading(R.drawable.icon_user_avatar40b_cir).//
				delayBeforeLoading(0).resetViewBeforeLoading(true).//
				cacheOnDisc(true).//
				imageScaleType(ImageScaleType.EXACTLY).//
				bitmapConfig(Bitmap.Config.RGB_565).//
				considerExifParams(true).//
				displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(15))).//
				build();
		
		getAllWidgets();
		
		// Set before the first refresh, so the first onResume binds the service.
		isInitial = true;
		mScrollView.forceRefreshing();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateForumSuccess");
		
		mBroadCastReciver = new MyBroadcastReciver();
		// Registered here and unregistered in onDestroy, so both happen once per activity
		// instance.
		registerReceiver(mBroadCastReciver, filter);
	}
	
	/**
	 * A tap that FastClickUtil reports as a fast double click is dropped before any case runs.
	 */
	@Override
	public void onClick(View v) {
		if (FastClickUtil.isFastDoubleClick()) return;
		switch (v.getId()) {
		case R.id.club_baseinfo_club_imageview_logo:
			// Only a valid logo URL opens the image pager. The URL is passed as a one-element
			// array, starting at position 0, with the bottom bar off.
			if (Constants.CHECK_VALID_STRING(mClubItem.getLogo())) {
				Intent intent = new Intent(ClubBaseinfoActivity.this, ImagePagerActivity.class);
				String[] urls = {mClubItem.getLogo()};
				intent.putExtra("com.lanlaren.wisecity.Images", urls);
				intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
				intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
				startActivity(intent);
			}
			break;
		case R.id.club_baseinfo_creater_linearlayout:
		case R.id.club_baseinfo_creater_imageview_user_avatar:
			Intent intent = new Intent(ClubBaseinfoActivity.this, MyHomePageActivity.class);
			intent.putExtra("userId", mClubItem.getUser().getIdd());
			intent.putExtra("username", mClubItem.getUser().getUsername());
			startActivity(intent);
			break;
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			clickedNaviRightButton();
			break;
		case R.id.club_baseinfo_relativelayout_event_count:
			finish();
			break;
		case R.id.club_baseinfo_relativelayout_forum_count:
			Intent intent1 = new Intent();
			intent1.setClass(ClubBaseinfoActivity.this, ClubEventForumActivity.class);
			intent1.putExtra("clubId", initialClubId);
			intent1.putExtra("eventId", 0);
			startActivity(intent1);
			break;
		case R.id.club_baseinfo_members_relativelayout:
			Intent intent2 = new Intent(ClubBaseinfoActivity.this, ClubEventMembersActivity.class);
			intent2.putExtra("clubOrEvent", 1);
			
			intent2.putExtra("objectId", initialClubId);
			
			intent2.putExtra("createrUserId", mClubItem.getUserId());
			startActivity(intent2);
			break;
		case R.id.club_baseinfo_waiting_for_apply_relativelayout_main:
			Intent intent3 = new Intent(ClubBaseinfoActivity.this, ClubEventWaitingForPassMemberActivity.class);
			intent3.putExtra("clubOrEvent", 1);
			
			intent3.putExtra("objectId", initialClubId);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The checks run in this order. With no club loaded, the button reloads instead of opening a
	 * menu, and a user who is not logged in gets share only. The creator check comes before the
	 * member check, so a creator who is also counted as a member still gets the creator menu.
	 */
	private void clickedNaviRightButton() {
		if (mClubItem == null) {
			mScrollView.forceRefreshing();
		} else if (!WCUser.user().isLogon()) {
			showMoreForNonLogonCustomer();
		} else if (isMyself()) {
			showMoreForCreater();
		} else if (isClubMember()) {
			showMoreForMemberCustomer();
		} else {
			showMoreForNonMemberCustomer();
		}
	}
	
	/**
	 * The one other button, index 0, is share.
	 */
	private void showMoreForNonLogonCustomer() {
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("分享").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0:
					GlobalUtils.shareToThirdParty(ClubBaseinfoActivity.this, mClubItem.getShare());
					break;
				default:
					break;
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}
		}).show();
	}

	/**
	 * Indices follow the title order: 0 share, 1 edit basic details, 2 edit notice, 3 blacklist, 4
	 * dissolve the club. Entries 1 and 2 start for result, so onActivityResult can update the
	 * page.
	 */
	private void showMoreForCreater() {
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("分享", "修改基本资料", "编辑俱乐部公告", "俱乐部内的黑名单", "解散该俱乐部").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0:
					GlobalUtils.shareToThirdParty(ClubBaseinfoActivity.this, mClubItem.getShare());
					break;
				case 1:
					Intent intent1 = new Intent(ClubBaseinfoActivity.this, ClubCreateActivity.class);
					// The whole club item goes in as an extra, which compiles only because
					// WCClubItem is Parcelable or Serializable.
					intent1.putExtra("clubItem", mClubItem);
					startActivityForResult(intent1, Request_Code_Club_Baseinfo_Update);
					break;
				case 2:
					Intent intent2 = new Intent();
					intent2.setClass(ClubBaseinfoActivity.this, ClubEditNoticeActivity.class);
					intent2.putExtra("clubId", initialClubId);
					intent2.putExtra("content", Constants.VALID_STRING(mClubItem.getNotice()));
					startActivityForResult(intent2, Request_Code_ClubBaseinfo_EditNotice);
					break;
				case 3:
					Intent intent3 = new Intent();
					intent3.setClass(ClubBaseinfoActivity.this, ClubEventBlacklistActivity.class);
					intent3.putExtra("clubOrEvent", 1);
					intent3.putExtra("objectId", initialClubId);
					startActivity(intent3);
					break;
				case 4:
					// Dissolving asks for confirmation first; only the positive button reaches
					// doDeleteClub, and the negative button just closes the dialog.
					new AlertDialog.Builder(ClubBaseinfoActivity.this).setTitle("真的要解散该俱乐部吗？解散后无法恢复！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doDeleteClub();
						}
					}).setNegativeButton("取消", null).show();
					break;
				default:
					break;
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}
		}).show();
	}

	/**
	 * Indices: 0 share, 1 report, 2 quit after a confirmation dialog.
	 */
	private void showMoreForMemberCustomer() {
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("分享", "举报", "退出该俱乐部").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0:
					GlobalUtils.shareToThirdParty(ClubBaseinfoActivity.this, mClubItem.getShare());
					break;
				case 1:
					// The report passes the creator's id as userId2, the club id as objectId, and
					// kind 12.
					Intent intent1 = new Intent(ClubBaseinfoActivity.this, WCReportActivity.class);
					intent1.putExtra("userId2", mClubItem.getUserId());
					intent1.putExtra("objectId", mClubItem.getIdd());
					intent1.putExtra("kind", 12);
					startActivity(intent1);
					break;
				case 2:
					new AlertDialog.Builder(ClubBaseinfoActivity.this).setTitle("真的要退出该俱乐部吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doQuitClub();
						}
					}).setNegativeButton("取消", null).show();
					break;
				default:
					break;
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}
		}).show();
	}
	
	/**
	 * Same share and report entries as the member menu, without quit.
	 */
	private void showMoreForNonMemberCustomer() {
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("分享", "举报").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0:
					GlobalUtils.shareToThirdParty(ClubBaseinfoActivity.this, mClubItem.getShare());
					break;
				case 1:
					Intent intent1 = new Intent(ClubBaseinfoActivity.this, WCReportActivity.class);
					intent1.putExtra("userId2", mClubItem.getUserId());
					intent1.putExtra("objectId", mClubItem.getIdd());
					intent1.putExtra("kind", 12);
					startActivity(intent1);
					break;
				default:
					break;
				}
			}

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}
		}).show();
	}
	
	/**
	 * Finishes at once when no valid club id was passed. Otherwise it binds the service only on
	 * the first resume after onCreate; isInitial is cleared on every resume. The page-start call
	 * pairs with the page-end call in onPause under the same page name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(ClubBaseinfoActivity.this, "俱乐部详情");
		if (initialClubId <= 0) {
			finish();
		} else {
			if (isInitial) {
				setCurrentConnService();
			}
		}
		isInitial = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(ClubBaseinfoActivity.this, "俱乐部详情");
	}
	
	/**
	 * Unbinds only while mConnService is set, since unbinding a connection that is not registered
	 * throws IllegalArgumentException.
	 */
	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		
		unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
	}

	/**
	 * Sends the back key through the overridden finish, so the notification case is handled there.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Acts only on RESULT_OK; a cancelled edit leaves the page as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Club_Baseinfo_Update:
				// Both modules are redrawn from mClubItem as this activity holds it, then the club
				// is reloaded to pick up the edited data.
				setDataForClubLogoTitleModule();
				setDataForClubBaseinfoModule();
				mScrollView.forceRefreshing();
				break;
			case Request_Code_ClubBaseinfo_EditNotice:
				if (data != null) {
					// The new notice is written into mClubItem and only the notice module is
					// redrawn, with no reload. The editor is opened only from the creator menu,
					// which is reached only with mClubItem set.
					String notice = StringUtils.noNull(data.getExtras().getString("noticeContent"));
					mClubItem.setNotice(notice);
					setDataForClubNoticeModule();
				}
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
	
	/**
	 * The back key, the title back arrow, a successful delete or quit and an invalid club id all
	 * end here. When the screen came from a notification, it first starts MainTabActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above an existing instance of it in the
	 * task, so leaving lands on the main tabs.
	 */
	@Override
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(ClubBaseinfoActivity.this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		super.finish();
	}
	
	/**
	 * Receives the "kBroadcast_CreateForumSuccess" action it is registered for in onCreate.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("kBroadcast_CreateForumSuccess")) {
			}
		}
		
	}

}
