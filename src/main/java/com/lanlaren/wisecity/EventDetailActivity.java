/*
 * Shows one event's details and lets the user join, quit, cancel, post a topic about or group-chat
 * for it. The event id comes from the launching intent. Every request goes through a bound
 * HttpConnectionService, and each reply arrives in an HttpAcceptCallBack subclass. The load
 * callback parses the reply into mEventItem, caches a chat-group name and avatar for it, then
 * calls setData. setData fills five view sections from that one item, and the join callback and
 * forum broadcast update it in place and redraw only the affected sections. The bottom bar's
 * buttons and labels depend on the event status and on whether the current user is a member or the
 * creator.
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
import android.os.Bundle;
import android.os.IBinder;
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

import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCEventItemParser;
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
import com.lanlaren.wisecity.utils.SystemUtil;
import com.lanlaren.wisecity.utils.WCRCManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.rong.imkit.RongIM;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends Activity implements View.OnClickListener{
	
	private final String TAG = "EventDetailActivity";
	/**
	 * Event id taken from the "eventId" extra; it stays 0 if absent, and onResume then closes the
	 * screen. It is sent with every request and matched against forum-created broadcasts.
	 */
	private int initialEventId = 0;
	/**
	 * The last successfully parsed event, or null before the first good load; setData shows the
	 * network-error layout while it is null, and the action callbacks mutate it directly.
	 */
	private WCEventItem mEventItem = null;
	/**
	 * Set only in onServiceConnected; each request method checks it and, while it is null, only
	 * starts a bind instead of sending anything.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null from the bind call until disconnect or onDestroy; setCurrentConnService uses it to
	 * avoid binding twice, and onDestroy unbinds with it.
	 */
	private MConnService mConnService;
	/**
	 * True from onCreate until the end of the first onResume, so the bind attempt in onResume runs
	 * only on the first resume.
	 */
	private boolean isInitial = false;
	/**
	 * One progress dialog shared by the join, quit and cancel requests; each request dismisses any
	 * previous one before replacing it, and each callback dismisses it first.
	 */
	private ProgressDialog pd;
	/**
	 * Time of the last successful load, shown as the pull-to-refresh "last updated" label.
	 */
	private Date lastUpdateTime;
	/**
	 * When true, finish() opens MainTabActivity before closing, so leaving this screen does not
	 * drop the user out of the app.
	 */
	private boolean fromNotificationClicked = false;
	/**
	 * Read from the "fromType" extra; value 1 makes the chat button finish this screen instead of
	 * opening a new group chat.
	 */
	private int fromType;

	private RelativeLayout netErrorRelativeLayout;
	private LinearLayout llMain;
	private Button btnRefresh;
	private PullToRefreshScrollView mScrollView;
	
	//userinfo
	private TextView userinfoTextViewViewCount;
	private ImageView userinfoImageViewUserAvatar;
	private ImageView userinfoImageViewUserSex;
	private TextView userinfoTextViewUserName;
	private TextView userinfoTextViewUserLevel;
	
	//clubinfo
	private LinearLayout clubinfoLinearLayoutMain;
	private ImageView clubinfoIvLogo;
	private TextView clubinfoTvMemberCount;
	private TextView clubinfoTvTitle;
	private TextView clubinfoTvLocation;
	private TextView clubinfoTvSlogan;
	private TextView clubinfoTvMemberRoleTip;
	
	//baseinfo
	private TextView baseinfoTvTitle;
	private TextView baseinfoTvStartTime;
	private TextView baseinfoTvLocation;
	private TextView baseinfoTvDesc;
	
	//memberforum
	private RelativeLayout memberForumCountRelativeLayoutMembers;
	private View memberForumCountViewUnderlineMembers;
	private TextView memberForumCountTvMemberCount;
	private TextView memberForumCountTvForumCount;
	/**
	 * Eight fixed avatar slots filled in getAllWidgets; setDataForMemberForumCountModule shows at
	 * most this many, fewer on narrow screens.
	 */
	private ImageView[] memberForumCountIvMemberAvatars = new ImageView[8];
	
	//bottombar
	private RelativeLayout bottombarMainRelativeLayout;
	private LinearLayout bottombarLinearLayoutJoinedButtons;
	private TextView bottombarTexViewJoinEvent;
	private LinearLayout bottombarLinearLayoutToCreateForum;
	private LinearLayout bottombarLinearLayoutToQuitOrCancelEvent;
	private LinearLayout bottombarLinearLayoutToChat;
	private TextView bottombarTexViewToCreateForum;
	private TextView bottombarTexViewToQuitOrCancelEvent;
	private TextView bottombarTexViewToChat;
	
	/**
	 * Display options built once in onCreate: the plain user avatar, the club logo with rounded
	 * corners, and member avatars with smaller rounded corners.
	 */
	private DisplayImageOptions optionsUserAvatar;
	private DisplayImageOptions optionsLogo;
	private DisplayImageOptions optionsMemberAvatar;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it receives broadcasts only while
	 * the activity exists.
	 */
	private MyBroadcastReciver mBroadCastReciver;
	/**
	 * Updates the forum count when another screen reports a new topic, without reloading the
	 * event.
	 */
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("kBroadcast_CreateForumSuccess")) {
				boolean  IsCreateForumSuccess = intent.getBooleanExtra("IsCreateForumSuccess", false);
				int eventIdTmp = intent.getIntExtra("eventId", 0);
				// Only a successful creation for this same event counts; e.g. a topic made for
				// event 42 while event 17 is shown leaves the count alone. The new count is
				// redrawn in the member/forum section only.
				if (IsCreateForumSuccess && eventIdTmp == initialEventId) {
					mEventItem.setForumCount(mEventItem.getForumCount() + 1);
					setDataForMemberForumCountModule(mEventItem);
				}
			}
		}
	}
	
	/**
	 * Binds HttpConnectionService at most once per connection; the service reference itself is
	 * filled in later, asynchronously, by MConnService.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(EventDetailActivity.this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service , mConnService , Context.BIND_AUTO_CREATE);
	}

	/**
	 * Requests the event by id; the reply goes to MCallBack. If the service is not bound yet, it
	 * only starts the bind, and no reply comes for this refresh.
	 */
	private void loadDataFromNet(){		
		Bundle params = new Bundle();
		params.putInt("id",initialEventId);
		if(mService!=null){
			mService.doConnServer("event/viewApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		}else{
			setCurrentConnService();
		}
	}
	

	/**
	 * 发出验证申请
	 */
	private void doApplyForJoin() {
		// Closing any earlier dialog keeps a second tap from leaving an orphaned dialog on screen;
		// the new one cannot be cancelled, so the user waits for the callback.
		if (pd!=null) {pd.dismiss();}
		pd = DialogUtils.getProgressDialogWithMessage(EventDetailActivity.this, "请稍等...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle items = new Bundle();
		items.putInt("coe", 2);
		items.putInt("id", initialEventId);
		items.putString("message","");
		if(mService!=null){
			mService.doConnServer("club/applyForJoinApi", HttpConnectionUtils.Verb.POST, items, new MApplyForJoinCallBack());
		}else{
			setCurrentConnService();
		}
	}
	/**
	 * Handles the join reply by its "state" field. State 0 shows a toast, state 1 means joined,
	 * and state 1001 shows the server's "data" text in an alert, or a retry toast if that is null.
	 * Any other reply or a JSON error shows a retry toast.
	 */
	private class MApplyForJoinCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(EventDetailActivity.this, jsonStrResult);
				if (jsonObj != null && 
						!jsonObj.isNull("state") &&
						jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已发出验证申请");
				} else if (jsonObj != null && 
						!jsonObj.isNull("state") &&
						jsonObj.getInt("state") == 1) {
					WCApplication.showToast("成功加入");
					// Joined directly: the local item is updated instead of reloaded. The count
					// goes up by one, the user is marked a member, and the current user is put
					// first in the member list so the first avatar slot shows them.
					mEventItem.setMemberCount(mEventItem.getMemberCount() + 1);
					mEventItem.setIsMember(1);
					WCUserItem toAddMyself = new WCUserItem();
					toAddMyself.setUsername(WCUser.user().getItem().getUsername());
					toAddMyself.setAvatar(WCUser.user().getItem().getAvatar());
					mEventItem.getMembers().add(0, toAddMyself);
					setDataForMemberForumCountModule(mEventItem);
					setDataForBottomBarModule(mEventItem);
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("请重试");
					} else {
						new AlertDialog.Builder(EventDetailActivity.this)
							.setTitle("温馨提示").setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * 取消活动
	 */
	private void doDeleteEvent() {
		if (pd!=null) {pd.dismiss();}
		pd = DialogUtils.getProgressDialogWithMessage(EventDetailActivity.this, "正在取消...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle items = new Bundle();
		items.putInt("id", initialEventId);
		if(mService!=null){
			mService.doConnServer("event/deleteApi", HttpConnectionUtils.Verb.POST, items, new MDeleteEventCallBack());
		}else{
			setCurrentConnService();
		}
	}
	/**
	 * On state 0 the event is gone, so the screen closes through finish(), including the
	 * notification return path; any other outcome leaves the screen open with a retry toast.
	 */
	private class MDeleteEventCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(EventDetailActivity.this, jsonStrResult);
				if (jsonObj != null && 
						!jsonObj.isNull("state") &&
						jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已取消");
					finish();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	
	/**
	 * 退出活动
	 */
	private void doQuitEvent() {
		if (pd!=null) {pd.dismiss();}
		pd = DialogUtils.getProgressDialogWithMessage(EventDetailActivity.this, "请稍等...");
		pd.setCancelable(false);
		pd.show();
		
		Bundle items = new Bundle();
		items.putInt("id", initialEventId);
		if(mService!=null){
			mService.doConnServer("event/quitApi", HttpConnectionUtils.Verb.POST, items, new MQuitEventCallBack());
		}else{
			setCurrentConnService();
		}
	}
	/**
	 * Same handling as the cancel reply: state 0 closes the screen, and anything else, including a
	 * JSON error, shows a retry toast.
	 */
	private class MQuitEventCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (pd != null) {
				pd.dismiss();
			}

			try {
				JSONObject jsonObj = JSONUtils.isValidate(EventDetailActivity.this, jsonStrResult);
				if (jsonObj != null && 
						!jsonObj.isNull("state") &&
						jsonObj.getInt("state") == 0) {
					WCApplication.showToast("已退出");
					finish();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}
	  
	/**
	 * Handles the load reply. Only state 0 replaces mEventItem; any other reply keeps the
	 * previously shown item and shows an error toast.
	 */
	class MCallBack extends HttpAcceptCallBack {
		public void onAcceptData(String jsonStrResult) {
			try {
				JSONObject jsonObj = JSONUtils.isValidate(EventDetailActivity.this, jsonStrResult);
				if (jsonObj!=null && jsonObj.getInt("state")==0) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					// parseItem may return null, and then setData in the finally block switches to
					// the error layout.
					mEventItem = WCEventItemParser.parseItem(jsonData);
					
					if (mEventItem != null) {
						String receivedRC_UserId = Constants.kChatEventIdToGroupId(mEventItem.getIdd());
						// Chat display name: status 7 gets the cancelled prefix, any other status
						// above 2 the ended prefix, and 1 or 2 an empty one. For example, status 4
						// with title "Run" gives "[活动已结束] Run".
						String receivedRC_Username = "[活动" + (mEventItem.getStatus() == 7 ? "已取消": (mEventItem.getStatus() > 2 ? "已结束": "")) + "] " + mEventItem.getTitle();
						
						WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
						toSaveLocalItem.setUserId(receivedRC_UserId);
						toSaveLocalItem.setUsername(receivedRC_Username);
						toSaveLocalItem.setAvatar(mEventItem.getLogo());
						// Cached under the same group id that doEnterChatGroupDetail opens, so the
						// chat screen can show this event's name and logo.
						WCLocalClubGroupItemForRC.sharedInstance().setLocalClubGroupRC(receivedRC_UserId, toSaveLocalItem);
					}

					lastUpdateTime = new Date();
					mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(lastUpdateTime));	
				} else {
					WCApplication.showToast("加载错误");
				}
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");
			} finally{
				// Runs whatever the outcome, so the pull-to-refresh spinner stops and the views
				// match mEventItem even after a parse error.
				mScrollView.onRefreshComplete();
				setData();
			}
		}
	}
	
	
	/**
	 * Connects the bind to mService. Clearing mConnService on disconnect lets the next request
	 * bind again, and onDestroy then skips unbinding.
	 */
	public class MConnService implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
            GLog.d(TAG,"on Service onServiceConnected ");
            
		}
		public void onServiceDisconnected(ComponentName className) {
			GLog.d(TAG,"on Service Disconnected ");
			mConnService = null;
		}

	}
	
	
	/**
	 * Switches between the error layout and the content. With an item, it shows the share button
	 * hidden in getAllWidgets and refills every section in turn.
	 */
	private void setData() {
		if (mEventItem == null) {
			netErrorRelativeLayout.setVisibility(View.VISIBLE);
			llMain.setVisibility(View.GONE);
			bottombarMainRelativeLayout.setVisibility(View.GONE);
		} else {
			netErrorRelativeLayout.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);
			bottombarMainRelativeLayout.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
			
			setDataForUserinfoModule(mEventItem);
			setDataForClubinfoModule(mEventItem);
			setDataForBaseinfoModule(mEventItem);
			setDataForMemberForumCountModule(mEventItem);
			setDataForBottomBarModule(mEventItem);
		}
	}
	
	/**
	 * Fills the creator section. The avatar's tag holds the requested URL so a late load result
	 * can be checked against it.
	 */
	private void setDataForUserinfoModule(WCEventItem eventItem) {
		if (eventItem != null) {
			//view count
			userinfoTextViewViewCount.setText(eventItem.getViewCount() + "");
			
			//user item
			WCUserItem userItem = eventItem.getUser();
			if (userItem != null && userItem.getAvatar() != null && userItem.getAvatar().length() > 0) {
				userinfoImageViewUserAvatar.setTag(userItem.getAvatar());
				imageLoader.displayImage(userItem.getAvatar(), userinfoImageViewUserAvatar, optionsUserAvatar, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
					@Override
					public void onLoadingFailed(String imageUri,	View view, FailReason failReason) {
					}
					@Override
					public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) {
						// If the tag no longer matches the finished URL, the default avatar is
						// shown. The tag is then cleared, so a later check against this view sees
						// "".
						if (!imageUri.equals(userinfoImageViewUserAvatar.getTag())) {
							userinfoImageViewUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
						}
						userinfoImageViewUserAvatar.setTag("");
					}
				});
			} else {
				userinfoImageViewUserAvatar.setTag("");
				userinfoImageViewUserAvatar.setImageResource(R.drawable.icon_user_avatar40b);
			}
			// Reads userItem even when the avatar check above found it null.
			userinfoImageViewUserSex.setImageResource((userItem.getSex() > 0 ? R.drawable.icon_sex_1 : R.drawable.icon_sex_0));
			userinfoTextViewUserName.setText(userItem.getUsername());
			// Level text and background both come from the user's score through GlobalUtils.
			userinfoTextViewUserLevel.setText("Lv." + GlobalUtils.getLevelWithScore(userItem.getScore()));
			userinfoTextViewUserLevel.setBackgroundResource(GlobalUtils.getLevelColorWithScore(userItem.getScore()));
		}
	}
	
	/**
	 * Hides the club section when the event has no club; otherwise it fills the logo, the member
	 * count with its unit, title, area and slogan.
	 */
	private void setDataForClubinfoModule(WCEventItem eventItem) {
		if (eventItem != null) {
			//clubinfo item
			WCClubItem clubItem = eventItem.getClub();
			if (clubItem == null) {
				clubinfoLinearLayoutMain.setVisibility(View.GONE);
			} else {
				clubinfoLinearLayoutMain.setVisibility(View.VISIBLE);
				
				if (clubItem != null && clubItem.getLogo() != null && clubItem.getLogo().length() > 0) {
					clubinfoIvLogo.setTag(clubItem.getLogo());
					imageLoader.displayImage(clubItem.getLogo(), clubinfoIvLogo, optionsLogo, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri,	View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) {
							if (!imageUri.equals(clubinfoIvLogo.getTag())) {
								clubinfoIvLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
							}
							clubinfoIvLogo.setTag("");
						}
					});
				} else {
					clubinfoIvLogo.setTag("");
					clubinfoIvLogo.setImageResource(R.drawable.default_pic100b_circle_3dot2);
				}
				
				clubinfoTvMemberCount.setText(clubItem.getMemberCount() + "人");
				clubinfoTvTitle.setText(clubItem.getTitle());
				clubinfoTvLocation.setText("区域: " + clubItem.getAddress());
				clubinfoTvSlogan.setText("口号: " + clubItem.getBrief());
				
				// The member-role tip, used elsewhere in the shared club row layout, is not used
				// here.
				clubinfoTvMemberRoleTip.setVisibility(View.GONE);
			}
		}
	}
	
	private void setDataForBaseinfoModule(WCEventItem eventItem) {
		if (eventItem != null) {
			baseinfoTvTitle.setText(eventItem.getTitle());
			baseinfoTvStartTime.setText(DateUtil.getDateStringForClubEventStartTime(eventItem.getStartTime()));
			baseinfoTvLocation.setText(eventItem.getAddress());
			// Falls back to a fixed placeholder text when CHECK_VALID_STRING rejects the
			// description.
			baseinfoTvDesc.setText(Constants.CHECK_VALID_STRING(eventItem.getDesc()) ? eventItem.getDesc() : "暂无活动介绍");
		}
	}
	
	/**
	 * Shows the forum count, then either hides the member row when there are no members or redraws
	 * the avatar slots. It is also called alone by the join callback and the forum broadcast.
	 */
	private void setDataForMemberForumCountModule(WCEventItem eventItem) {
		if (eventItem != null) {
			//forumcount
			memberForumCountTvForumCount.setText(eventItem.getForumCount() + "");
			
			//member and forumcount
			if (eventItem.getMembers() != null && eventItem.getMembers().size() > 0) {
				memberForumCountRelativeLayoutMembers.setVisibility(View.VISIBLE);
				memberForumCountViewUnderlineMembers.setVisibility(View.VISIBLE);
				memberForumCountTvMemberCount.setText(eventItem.getMemberCount() + "人");
				// All eight slots are hidden first, so slots left over from a longer previous list
				// do not stay visible.
				for (int i = 0; i < 8; i++) {
					memberForumCountIvMemberAvatars[i].setVisibility(View.GONE);
				}
				
				// show only as many avatars as fit into the row
				int Max_Count = (int)Math.floor((SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(145)) * 1.0 / SystemUtil.dip2px(35));
				// Slot count is the smallest of the list size, the fitting count and 8. E.g. on a
				// 1080 px screen where 145 dp is 435 px and 35 dp is 105 px, floor(645 / 105) = 6.
				// A list of 10 then shows 6, and a list of 3 shows 3.
				int countTmp = Math.min(eventItem.getMembers().size(), Max_Count);
				countTmp = Math.min(countTmp, 8);
				for (int i = 0; i < countTmp; i++) {
					WCUserItem userItem = eventItem.getMembers().get(i);
					final ImageView memberAvatarImageView = memberForumCountIvMemberAvatars[i];
					memberAvatarImageView.setVisibility(View.VISIBLE);
					if (userItem != null && userItem.getAvatar() != null && userItem.getAvatar().length() > 0) {
						// Each slot uses its own final view reference in the listener, so the tag
						// check below compares against the right slot.
						memberAvatarImageView.setTag(userItem.getAvatar());
						imageLoader.displayImage(userItem.getAvatar(), memberAvatarImageView, optionsMemberAvatar, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							@Override
							public void onLoadingFailed(String imageUri,	View view, FailReason failReason) {
							}
							@Override
							public void onLoadingComplete(String imageUri,	View view, Bitmap loadedImage) {
								if (!imageUri.equals(memberAvatarImageView.getTag())) {
									memberAvatarImageView.setImageResource(R.drawable.icon_user_avatar40b_cir);
								}
								memberAvatarImageView.setTag("");
							}
						});
					} else {
						memberAvatarImageView.setTag("");
						memberAvatarImageView.setImageResource(R.drawable.icon_user_avatar40b_cir);
					}
				}
			} else {
				memberForumCountRelativeLayoutMembers.setVisibility(View.GONE);
				memberForumCountViewUnderlineMembers.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Picks the bar layout from the event status. One mode is a single label, the join text, and
	 * the other is the three joined buttons: post, quit or cancel, and chat. An unknown status
	 * hides the whole bar.
	 */
	private void setDataForBottomBarModule(WCEventItem eventItem) {
		if (eventItem == null) {
			bottombarMainRelativeLayout.setVisibility(View.GONE);
		} else {
			bottombarMainRelativeLayout.setVisibility(View.VISIBLE);
			boolean showBottomThreeButtons = false;
			
			switch (eventItem.getStatus()) {
			case 1:
			case 2: {
				// A member of an open event gets the three buttons. The middle one reads as cancel
				// if the current user is the creator, otherwise as quit.
				if (eventItem.getIsMember() > 0) {
					showBottomThreeButtons = true;
					bottombarTexViewToQuitOrCancelEvent.setText(WCUser.user().
							isCurrentLogonUserWithUserId(eventItem.getUserId()) ? "取消活动" : "我要退出");
				} else {
					showBottomThreeButtons = false;
					bottombarTexViewJoinEvent.setText("+我要参加");
					bottombarTexViewJoinEvent.setTextColor(getResources().getColor(R.color.theme_club_color));
				}
			}
				break;
			// Statuses 3 and 4 show a single label. Members see a theme-coloured label that leads
			// to posting a topic, and non-members a grey label with no action.
			case 3:
			case 4: {
				if (eventItem.getIsMember() > 0) {
					showBottomThreeButtons = false;
					bottombarTexViewJoinEvent.setText(
							eventItem.getStatus() == 3 ? "报名已结束, 点击发表话题" : "活动已结束, 点击发表话题");
					bottombarTexViewJoinEvent.setTextColor(getResources().getColor(R.color.theme_club_color));
				} else {
					showBottomThreeButtons = false;
					bottombarTexViewJoinEvent.setText(
							eventItem.getStatus() == 3 ? "报名已结束" : "活动已结束");
					bottombarTexViewJoinEvent.setTextColor(getResources().getColor(R.color.status_gray_color));
				}
			}
				break;
			// Statuses 5 and 7 show a grey label, and 6 and 8 a red one; clickedBtnJoinEvent
			// ignores taps on them.
			case 5:
			case 7: {
				showBottomThreeButtons = false;
				bottombarTexViewJoinEvent.setText(
						eventItem.getStatus() == 5 ? "等待审核" : "已取消");
				bottombarTexViewJoinEvent.setTextColor(getResources().getColor(R.color.status_gray_color));
			}
				break;
			case 6:
			case 8: {
				showBottomThreeButtons = false;
				bottombarTexViewJoinEvent.setText(
						eventItem.getStatus() == 6 ? "审核被拒" : "被举报");
				bottombarTexViewJoinEvent.setTextColor(getResources().getColor(R.color.status_red_color));
			}
				break;
			// The bar is hidden, but the visibility lines below still run on its children.
			default: {
				bottombarMainRelativeLayout.setVisibility(View.GONE);
			}
				break;
			}
			
			// The single label and the three-button group are opposite each other; exactly one of
			// them is visible.
			bottombarTexViewJoinEvent.setVisibility(showBottomThreeButtons ? View.GONE : View.VISIBLE);
			bottombarLinearLayoutJoinedButtons.setVisibility(showBottomThreeButtons ? View.VISIBLE : View.GONE);
			bottombarTexViewToCreateForum.setText("+发话题");
			bottombarTexViewToCreateForum.setVisibility(showBottomThreeButtons ? View.VISIBLE : View.GONE);
			bottombarTexViewToQuitOrCancelEvent.setVisibility(showBottomThreeButtons ? View.VISIBLE : View.GONE);
			bottombarTexViewToChat.setVisibility(showBottomThreeButtons ? View.VISIBLE : View.GONE);
			
			// Chat label is "群聊(n)" with the member count, e.g. 5 members gives "群聊(5)". With zero
			// members the layout's text is left as it is.
			if (showBottomThreeButtons && eventItem.getMemberCount() > 0) {
				bottombarTexViewToChat.setText("群聊(" + eventItem.getMemberCount() + ")");
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void getAllWidgets() {
		//nav title
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(EventDetailActivity.this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("活动详情");
		// Share button, hidden until setData has an item to share.
		btnRefresh = (Button) findViewById(R.id.nav_title_btn_right);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setText("分享");
		btnRefresh.setOnClickListener(EventDetailActivity.this);
		
		//main
		llMain = (LinearLayout) findViewById(R.id.event_detail_linearlayout_main);
		llMain.setVisibility(View.GONE);
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.event_detail_pulltorefresh_scrollview);
		// Pull-to-refresh is the only path that calls loadDataFromNet, both for a user pull and
		// for the forced refreshes in onCreate and the error layout.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadDataFromNet();
			}
		});
		
		//no net
		netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout hides it and restarts a refresh on the scroll view.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				netErrorRelativeLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mScrollView.forceRefreshing();
			}
		});
		
		//userinfo
		RelativeLayout userinfoRelativeLayoutMain = (RelativeLayout)findViewById(R.id.event_detail_userinfo_relativelayout_main);
		userinfoRelativeLayoutMain.setOnClickListener(EventDetailActivity.this);
		userinfoTextViewViewCount = (TextView)findViewById(R.id.event_detail_textview_viewcount);
		userinfoImageViewUserAvatar = (ImageView)findViewById(R.id.event_detail_userinfo_imageview_user_avatar);
		userinfoImageViewUserSex = (ImageView)findViewById(R.id.event_detail_userinfo_imageview_user_sex);
		userinfoTextViewUserName = (TextView)findViewById(R.id.event_detail_userinfo_textview_user_name);
		userinfoTextViewUserLevel = (TextView)findViewById(R.id.user_level_view_textview_level);
		
		//clubinfo
		clubinfoLinearLayoutMain = (LinearLayout)findViewById(R.id.event_detail_clubinfo_LinearLayout_main);
		clubinfoLinearLayoutMain.setOnClickListener(EventDetailActivity.this);
		clubinfoIvLogo = (ImageView)findViewById(R.id.listview_club_item_iv_logo);
		clubinfoTvMemberCount = (TextView)findViewById(R.id.listview_club_item_textview_membercount);
		clubinfoTvTitle = (TextView)findViewById(R.id.listview_club_item_textview_title);
		clubinfoTvLocation = (TextView)findViewById(R.id.listview_club_item_textview_location);
		clubinfoTvSlogan = (TextView)findViewById(R.id.listview_club_item_textview_desc);
		clubinfoTvMemberRoleTip = (TextView)findViewById(R.id.listview_club_item_textview_memberrole);
		View clubinfoViewUnderline = findViewById(R.id.listview_club_item_view_underline);
		clubinfoViewUnderline.setVisibility(View.INVISIBLE);

		//baseinfo
		TextView baseinfoTvTitleHead = (TextView)findViewById(R.id.event_detail_baseinfo_textview_title_head);
		TextView baseinfoTvStartTimeHead = (TextView)findViewById(R.id.event_detail_baseinfo_textview_starttime_head);
		TextView baseinfoTvLocationHead = (TextView)findViewById(R.id.event_detail_baseinfo_textview_location_head);
		TextView baseinfoTvDescHead = (TextView)findViewById(R.id.event_detail_baseinfo_textview_desc_head);
		baseinfoTvTitleHead.setText("主  题:");
		baseinfoTvStartTimeHead.setText("时  间:");
		baseinfoTvLocationHead.setText("地  点:");
		baseinfoTvDescHead.setText("介  绍:");
		baseinfoTvTitle = (TextView)findViewById(R.id.event_detail_baseinfo_textview_title);
		baseinfoTvStartTime = (TextView)findViewById(R.id.event_detail_baseinfo_textview_starttime);
		baseinfoTvLocation = (TextView)findViewById(R.id.event_detail_baseinfo_textview_location);
		baseinfoTvDesc = (TextView)findViewById(R.id.event_detail_baseinfo_textview_desc);
		
		//memberforum
		memberForumCountRelativeLayoutMembers = (RelativeLayout)findViewById(R.id.event_detail_member_forum_count_relativelayout_members);
		memberForumCountRelativeLayoutMembers.setOnClickListener(EventDetailActivity.this);
		RelativeLayout forumsRelativeLayout = (RelativeLayout)findViewById(R.id.event_detail_member_forum_count_relativelayout_forums);
		forumsRelativeLayout.setOnClickListener(EventDetailActivity.this);
		memberForumCountTvMemberCount = (TextView)findViewById(R.id.event_detail_member_forum_count_textview_member_count);
		memberForumCountViewUnderlineMembers = findViewById(R.id.event_detail_member_forum_count_view_member_underline);
		memberForumCountTvForumCount = (TextView)findViewById(R.id.event_detail_member_forum_count_textview_forum_count);
		// Slot order here is the order in which setDataForMemberForumCountModule fills avatars
		// from the member list.
		memberForumCountIvMemberAvatars[0] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_1_imageview_avatar);
		memberForumCountIvMemberAvatars[1] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_2_imageview_avatar);
		memberForumCountIvMemberAvatars[2] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_3_imageview_avatar);
		memberForumCountIvMemberAvatars[3] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_4_imageview_avatar);
		memberForumCountIvMemberAvatars[4] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_5_imageview_avatar);
		memberForumCountIvMemberAvatars[5] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_6_imageview_avatar);
		memberForumCountIvMemberAvatars[6] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_7_imageview_avatar);
		memberForumCountIvMemberAvatars[7] = (ImageView)findViewById(R.id.event_detail_member_forum_count_members_8_imageview_avatar);
		
		//bottombar
		bottombarMainRelativeLayout = (RelativeLayout)findViewById(R.id.event_detail_relativelayout_bottom_bar);
		bottombarMainRelativeLayout.setVisibility(View.GONE);
		bottombarLinearLayoutJoinedButtons = (LinearLayout)findViewById(R.id.event_detail_bottom_bar_linearlayout_joinedbuttons);
		bottombarTexViewJoinEvent = (TextView)findViewById(R.id.event_detail_bottom_bar_textview_join_event);
		bottombarLinearLayoutToCreateForum = (LinearLayout)findViewById(R.id.event_detail_bottom_bar_linearlayout_to_create_forum);
		bottombarLinearLayoutToQuitOrCancelEvent = (LinearLayout)findViewById(R.id.event_detail_bottom_bar_linearlayout_to_quit_or_cancel_event);
		bottombarLinearLayoutToChat = (LinearLayout)findViewById(R.id.event_detail_bottom_bar_linearlayout_to_chat);
		bottombarTexViewToCreateForum = (TextView)findViewById(R.id.event_detail_bottom_bar_textview_to_create_forum);
		bottombarTexViewToQuitOrCancelEvent = (TextView)findViewById(R.id.event_detail_bottom_bar_textview_to_quit_or_cancel_event);
		bottombarTexViewToChat = (TextView)findViewById(R.id.event_detail_bottom_bar_textview_to_chat);
		
		//添加响应状态
		bottombarTexViewJoinEvent.setOnClickListener(EventDetailActivity.this);
		bottombarLinearLayoutToCreateForum.setOnClickListener(EventDetailActivity.this);
		bottombarLinearLayoutToQuitOrCancelEvent.setOnClickListener(EventDetailActivity.this);
		bottombarLinearLayoutToChat.setOnClickListener(EventDetailActivity.this);
	}
	
	/**
	 * Reads the launch extras, builds the image options, binds the views, starts the first refresh
	 * and registers the forum broadcast receiver.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout set with
		// setFeatureInt afterwards; swapping either order fails.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_event_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.nav_title_common);
		Bundle bundle = getIntent().getExtras();
		if(null != bundle){
			// Without extras the id stays 0, and onResume closes the screen.
			fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
			initialEventId = bundle.getInt("eventId");
			if (bundle.containsKey("fromType")) {
				fromType = bundle.getInt("fromType");
			}
		} 
		
		// Options for the creator avatar: the same placeholder for empty URL, failure and loading,
		// a reset before each load, disk caching, exact scaling and RGB_565 bitmaps.
		optionsUserAvatar = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_user_avatar40b)
				.showImageOnFail(R.drawable.icon_user_avatar40b)
				.showImageOnLoading(R.drawable.icon_user_avatar40b)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build();
		
		// Club logo options, as above but drawn with 30 dp rounded corners.
		optionsLogo = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic100b_circle_3dot2)
				.showImageOnFail(R.drawable.default_pic100b_circle_3dot2)
				.showImageOnLoading(R.drawable.default_pic100b_circle_3dot2)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(30)))
				.build();
		
		// Member avatar options with 15 dp rounded corners.
		optionsMemberAvatar = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon_user_avatar40b_cir)
				.showImageOnFail(R.drawable.icon_user_avatar40b_cir)
				.showImageOnLoading(R.drawable.icon_user_avatar40b_cir)
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(15)))
				.build();
		
		// Must run before forceRefreshing below, which uses mScrollView assigned here.
		getAllWidgets();
		
		isInitial = true;
		mScrollView.forceRefreshing();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("kBroadcast_CreateForumSuccess");
		mBroadCastReciver = new MyBroadcastReciver();
		// Listens for the create-forum broadcast so the forum count stays current while this
		// screen is open.
		registerReceiver(mBroadCastReciver, filter);
	}
	
	
	// 点击事件
	@Override
	public void onClick(View view) {
		// Repeated taps within FastClickUtil's interval are dropped, so a double tap cannot send
		// two join or cancel requests.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}

		switch (view.getId()) {
		// title
		case R.id.nav_title_imagebtn_back: {
			finish();
		}
			break;
		case R.id.nav_title_btn_right: {
			// Sharing needs a loaded item with share data; otherwise the tap does nothing.
			if (mEventItem != null && mEventItem.getShare() != null) {
				GlobalUtils.shareToThirdParty(this, mEventItem.getShare());
			}
		}
			break;
		// These panel handlers read mEventItem without a null check, unlike the share and
		// bottom-bar handlers.
		case R.id.event_detail_userinfo_relativelayout_main: {
			Intent intent = new Intent(this,MyHomePageActivity.class);
			intent.putExtra("userId", mEventItem.getUser().getIdd());
			intent.putExtra("username", mEventItem.getUser().getUsername());
			startActivity(intent);
		}
			break;
		case R.id.event_detail_clubinfo_LinearLayout_main: {
			Intent intent = new Intent();
			intent.setClass(EventDetailActivity.this,ClubDetailActivity.class);
			intent.putExtra("clubId", mEventItem.getClub().getIdd());
			intent.putExtra("fromType", 0);
			startActivity(intent);
		}
			break;
		case R.id.event_detail_member_forum_count_relativelayout_members: {
			Intent intent = new Intent(this,ClubEventMembersActivity.class);
			intent.putExtra("clubOrEvent", 2);
			intent.putExtra("objectId", initialEventId);
			intent.putExtra("createrUserId", mEventItem.getUserId());
			startActivity(intent);
		}
			break;
		case R.id.event_detail_member_forum_count_relativelayout_forums: {
			Intent intent = new Intent();
			intent.setClass(EventDetailActivity.this,ClubEventForumActivity.class);
			intent.putExtra("clubId", mEventItem.getClubId());
			intent.putExtra("eventId", initialEventId);
			startActivity(intent);
		}
			break;
		case R.id.event_detail_bottom_bar_textview_join_event: {
			clickedBtnJoinEvent();
		}
			break;
		case R.id.event_detail_bottom_bar_linearlayout_to_create_forum: {
			clickedBtnToCreateForum();
		}
			break;
		case R.id.event_detail_bottom_bar_linearlayout_to_quit_or_cancel_event: {
			clickedBtnToQuitOrCancelEvent();
		}
			break;
		case R.id.event_detail_bottom_bar_linearlayout_to_chat: {
			clickedBtnToChat();
		}
			break;
		default: {
		}
			break;
		}
	}
	
	/**
	 * Requires login. Acts only in two cases: a non-member of an open event (status 1 or 2)
	 * applies to join, and a member of a closed one (3 or 4) goes to topic creation. Other
	 * statuses do nothing.
	 */
	private void clickedBtnJoinEvent() {
		if (!WCUser.user().isLogon()) {
			GlobalUtils.alertLogin(EventDetailActivity.this);
		} else {
			if (mEventItem != null) {
				switch (mEventItem.getStatus()) {
				case 1:
				case 2: {
					if (mEventItem.getIsMember() <= 0) {
						doHttpApplyForJoinEvent();
					}
				}
					break;
				case 3:
				case 4: {
					if (mEventItem.getIsMember() > 0) {
						clickedBtnToCreateForum();
					}
				}
					break;
				default: {
				}
					break;
				}
			}
		}
	}
	
	private void doHttpApplyForJoinEvent() {
		doApplyForJoin();
	}
	
	/**
	 * Opens topic creation for this event's club and event id after a login check. The category
	 * index and doType values are passed to ForumCreateActivity.
	 */
	private void clickedBtnToCreateForum() {
		if (mEventItem != null) {
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(EventDetailActivity.this);
			} else {
				Intent intent = new Intent();
				intent.setClass(EventDetailActivity.this,ForumCreateActivity.class);
				intent.putExtra("initialCategoryIndex", 5);
				intent.putExtra("initialClubId", mEventItem.getClubId());
				intent.putExtra("initialEventId", mEventItem.getIdd());
				intent.putExtra("doType", 1);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Only a member of an event in status 1 or 2 gets a confirmation. The creator is asked to
	 * cancel (doDeleteEvent), anyone else to quit (doQuitEvent). Nothing is sent until the
	 * positive button is pressed.
	 */
	private void clickedBtnToQuitOrCancelEvent() {
		if (!WCUser.user().isLogon()) {
			GlobalUtils.alertLogin(EventDetailActivity.this);
		} else {
			switch (mEventItem.getStatus()) {
			case 1:
			case 2: {
				if (mEventItem.getIsMember() > 0) {
					if (WCUser.user().isCurrentLogonUserWithUserId(mEventItem.getUserId())) { // cancel event
						new AlertDialog.Builder(EventDetailActivity.this)
						.setTitle("真的要取消活动吗？取消后无法恢复！")
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doDeleteEvent();
							}
						})
						.setNegativeButton("取消",null)
						.show();
					} else {// quit event
						new AlertDialog.Builder(EventDetailActivity.this)
						.setTitle("真的要退出活动吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doQuitEvent();
							}
						})
						.setNegativeButton("取消", null)
						.show();
					}
				}
			}
				break;
			default: {
			}
				break;
			}
		}
	}
	
	/**
	 * Group chat needs more than one member, which counts the user too. With fromType 1 the screen
	 * just closes. When WCRCManager flags a reconnect with a new token, this tap only logs in
	 * again and a later tap opens the chat.
	 */
	private void clickedBtnToChat() {
		if (mEventItem.getMemberCount() > 1) {
			if (fromType == 1) {
				finish();
			} else {
				if (WCRCManager.getInstance().shouldReconnect_UseNewToken_ToRCloud) {
					WCRCManager.getInstance().doLogin_RC_WithCompletion();
				} else {
					doEnterChatGroupDetail();
				}
			}
		} else {
			WCApplication.showToast("尚未有人参与，不能发起群聊");
		}
	}
	
	/**
	 * Opens the group chat under the id from Constants.kChatEventIdToGroupId, the key MCallBack
	 * caches its label under. Nothing happens if RongIM has no instance.
	 */
	private void doEnterChatGroupDetail() {
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().startGroupChat(
					this,
					Constants.kChatEventIdToGroupId(mEventItem.getIdd()),
					mEventItem.getTitle());
		}
	}

	
	/**
	 * Reports the page start to GlobalUtils, then closes the screen for an id of 0 or below. On
	 * the first resume only, it makes sure the service bind has started.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "活动详情");
		
		if (initialEventId <= 0) {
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
		GlobalUtils.onPauseAndPageEnd(this, "活动详情");
	}
	
	/**
	 * Unbinds only if a connection is still held, then unregisters the receiver registered in
	 * onCreate.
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
	 * Back goes through the overridden finish(), so the notification return path applies here too.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	/**
	 * Every exit path on this screen goes through here: back, the title back button, and
	 * successful cancel or quit. If the screen came from a notification, MainTabActivity is
	 * started with CLEAR_TOP first, which clears the activities above an existing instance of it.
	 */
	@Override  
	public void finish() {
		if (fromNotificationClicked) {
			GLog.d(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
		}
		super.finish();
	}
}
