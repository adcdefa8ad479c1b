/*
 * Connects the RongIM chat SDK to the app through one shared instance created by init. That
 * instance registers itself as the user and group info provider and as the conversation and
 * conversation-list listener, then answers SDK callbacks. User and group lookups first check a
 * local cache keyed by the prefixed chat id. On a miss they call the app server synchronously,
 * parse the JSON reply, cache the result and build the SDK model, and on failure they return
 * placeholder names. Click callbacks turn chat ids into app user ids and start the app's profile
 * or image viewer screens, while most other callbacks only log and return false.
 */
package io.rong.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.lanlaren.wisecity.ConversationActivity;
import com.lanlaren.wisecity.MyHomePageActivity;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCClubItemParser;
import com.lanlaren.wisecity.model.item.WCEventItem;
import com.lanlaren.wisecity.model.item.WCEventItemParser;
import com.lanlaren.wisecity.model.item.WCLocalClubGroupItemForRC;
import com.lanlaren.wisecity.model.item.WCLocalUserItemForRC;
import com.lanlaren.wisecity.model.item.WCLocalUserItemForRCItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.item.WCUserParser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.GLog;
import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.sea_monster.network.ApiCallback;

import io.rong.app.model.User;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ContactNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationManager;
import io.rong.notification.PushNotificationMessage;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beyond the RongIM roles, this class also implements ApiCallback and Handler.Callback, whose
 * bodies below are empty or return false, so all behavior sits in the SDK callbacks.
 */
public final class RongCloudEvent implements RongIMClient.OnReceiveMessageListener, RongIM.OnSendMessageListener, RongIM.UserInfoProvider, RongIM.GroupInfoProvider, RongIM.ConversationBehaviorListener
	, RongIMClient.ConnectionStatusListener, RongIM.LocationProvider, RongIMClient.OnReceivePushMessageListener, RongIM.ConversationListBehaviorListener, ApiCallback, Handler.Callback {

	private static final String TAG = RongCloudEvent.class.getSimpleName();
	
	/**
	 * Holds the context from the first init call. It is used for the blacklist toast in onSent and
	 * the public service profile launch, while click handlers start activities with the context
	 * the SDK passes in.
	 */
	private Context mContext;

	/**
	 * Handler whose callback is this object. It is created after listener registration, so nothing
	 * in the constructor may depend on it.
	 */
	private Handler mHandler;

	/**
	 * Set once by init; getInstance returns null until init has run.
	 */
	private static RongCloudEvent mRongCloudInstance;

	private AbstractHttpRequest<User> getUserInfoByUserIdHttpRequest;
	
	/**
	 * Initializes the RongCloud event singleton.
	 * 
	 * @param context
	 *          context
	 */
	public static void init(Context context) {

		// Double-checked creation: only the first call builds the instance, and later calls, even
		// with another context, keep it unchanged.
		if (mRongCloudInstance == null) {

			synchronized (RongCloudEvent.class) {

				if (mRongCloudInstance == null) {
					mRongCloudInstance = new RongCloudEvent(context);
				}
			}
		}
	}
	
	/**
	 * @param context application context.
	 */
	private RongCloudEvent(Context context) {
		mContext = context;
		// Registration runs inside the constructor, so the SDK can call this object from the first
		// init call on.
		initDefaultListener();
		mHandler = new Handler(this);
	}

	/**
	 * Registers this instance as the listener and provider for RongIM.
	 */
	private void initDefaultListener() {
		// Only the user info, group info, conversation and conversation-list roles are registered
		// in this method; the other implemented listener interfaces are not set here.
		RongIM.setUserInfoProvider(this, true);
		RongIM.setGroupInfoProvider(this,true);
		RongIM.setConversationBehaviorListener(this);
		RongIM.setConversationListBehaviorListener(this);
		RongIM.getInstance().setMessageAttachedUserInfo(true);
	}

	/**
	 * Shows a notification for an incoming push message.
	 */
	@Override
	public boolean onReceivePushMessage(final PushNotificationMessage msg) {
		// The push is handed to the SDK's PushNotificationManager first; the rest of the method
		// only adds an extra notification on old devices.
		PushNotificationManager.getInstance().onReceivePush(msg);
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		
		Conversation.ConversationType conversationType = msg.getConversationType();
			Uri uri = Uri.parse("rong://" + RongContext.getInstance().getPackageName()).buildUpon()
					.appendPath("conversationlist").build();
			intent.setData(uri);
		
		GLog.d(TAG, "onPushMessageArrive-url:" + uri.toString());
		
        Notification notification = null;
        // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one pending intent and
        // updates its extras rather than creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
        		RongContext.getInstance(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A notification is only built on pre-Honeycomb devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	notification = new Notification(
   	         RongContext.getInstance().getApplicationInfo().icon, "\u81ea\u5b9a\u4e49 notification", System.currentTimeMillis());

	        notification.setLatestEventInfo(RongContext.getInstance(), "\u81ea\u5b9a\u4e49 title", "\u8fd9\u662f Content:" + msg.getObjectName(), pendingIntent);
	        // Auto-cancel clears the notification when it is tapped, and the default sound plays
	        // when it is posted.
	        notification.flags = Notification.FLAG_AUTO_CANCEL;
	        notification.defaults = Notification.DEFAULT_SOUND;
        }
        	        
        
        NotificationManager nm = (NotificationManager)RongContext.getInstance().getSystemService(RongContext.getInstance().NOTIFICATION_SERVICE);
        
        if (notification != null) {
        	// The fixed id 0 makes each new push replace the previous notification instead of
        	// stacking. On Honeycomb and later, notification stays null and nothing is posted.
        	nm.notify(0, notification);
        }
        
        // Returns true for every push.
        return true;
	}
	
	private Bitmap getAppIcon() {
		BitmapDrawable bitmapDrawable = (BitmapDrawable) RongContext.getInstance().getApplicationInfo().loadIcon(RongContext.getInstance().getPackageManager());
	    Bitmap btm = bitmapDrawable.getBitmap();
	    return btm;
	}

	public static RongCloudEvent getInstance() {
		return mRongCloudInstance;
	}

	/**
	 * Called when a message is received.
	 *
	 * @param message the received message
	 * @param left number of messages still pending after this one
	 * @return
	 */
	@Override
	public boolean onReceived(Message message, int left) {
		// Only logs, picking the branch by content type: TextMessage, ImageMessage, VoiceMessage
		// and RichContentMessage are tested in that order, and anything else takes the generic log
		// line.
		MessageContent messageContent = message.getContent();
		
		if (messageContent instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) messageContent;
			GLog.d(TAG, "onReceived-TextMessage:" + textMessage.getContent());
		
			// A text body exactly equal to "11" adds one error-level log entry.
			if (textMessage.getContent().equals("11")) {
				GLog.e(TAG, "---onReceived--111111--");
			}
			
		} else if (messageContent instanceof ImageMessage) {
			ImageMessage imageMessage = (ImageMessage) messageContent;
			GLog.d(TAG, "onReceived-ImageMessage:" + imageMessage.getRemoteUri());
		} else if (messageContent instanceof VoiceMessage) {
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			GLog.d(TAG, "onReceived-voiceMessage:" + voiceMessage.getUri().toString());
		}  else if (messageContent instanceof RichContentMessage) {
			RichContentMessage  richContentMessage  = (RichContentMessage) messageContent;
			GLog.d(TAG, "onReceived-RichContentMessage:" + richContentMessage.getContent());
		}else {
			GLog.d(TAG, "onReceived-\u5176\u4ed6\u6d88\u606f\uff0c\u81ea\u5df1\u6765\u5224\u65ad\u5904\u7406");
		}
		// Returns false for every received message.
		return false;
	}

	/**
	 * Called before a message is sent.
	 * @param message the message to be sent.
	 * @return the message
	 */
	@Override
	public Message onSend(Message message) {
		// Hands the message back unchanged, so the send goes ahead with the original content.
		return message;
	}
	
	/**
	 * Called after a message has been sent.
	 *
	 * @param message the sent message.
	 * @param sentMessageErrorCode the error code of the send result.
	 * @return
	 */
	@Override
	public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
		
		// The error code must equal REJECTED_BY_BLACKLIST, which already differs from the three
		// NOT_IN_* codes. The toast therefore shows only when the send status is FAILED and the
		// code is REJECTED_BY_BLACKLIST.
		if((message.getSentStatus()==Message.SentStatus.FAILED && sentMessageErrorCode != RongIM.SentMessageErrorCode.NOT_IN_CHATROOM
				&& sentMessageErrorCode != RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION && sentMessageErrorCode != RongIM.SentMessageErrorCode.NOT_IN_GROUP) 
				&& sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST) {
			WCApplication.showToast(mContext, "\u4f60\u5728\u5bf9\u65b9\u7684\u9ed1\u540d\u5355\u4e2d");
		}
		
		// The logging mirrors onReceived and branches on the sent message's content type.
		MessageContent messageContent = message.getContent();
		
		if (messageContent instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) messageContent;
			GLog.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
		} else if (messageContent instanceof ImageMessage) {
			ImageMessage imageMessage = (ImageMessage) messageContent;
			GLog.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
		} else if (messageContent instanceof VoiceMessage) {
			VoiceMessage voiceMessage = (VoiceMessage) messageContent;
			GLog.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
		} else if (messageContent instanceof RichContentMessage) {
			RichContentMessage  richContentMessage  = (RichContentMessage) messageContent;
			GLog.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
		} else {
			GLog.d(TAG, "onSent-\u5176\u4ed6\u6d88\u606f\uff0c\u81ea\u5df1\u6765\u5224\u65ad\u5904\u7406");
		}
		return false;
	}

	/**
	 * Provides user info for a RongIM user id, from the local cache or the server.
	 * @return the user info.
	 */
	@Override
	public UserInfo getUserInfo(String userId) {
		// Resolves user info in three tiers: the cached entry, then a server fetch, then a
		// placeholder.
		UserInfo userInfo;
		
		// Only ids starting with the prefix wcus are treated as app users. For example, wcus42 is
		// looked up in the cache under wcus42 and fetched from the server as id 42.
		if (Constants.CHECK_VALID_STRING(userId) && userId.startsWith("wcus")) {
			WCLocalUserItemForRCItem localItem = WCLocalUserItemForRC.sharedInstance().getLocalUserRC(userId);
			if (localItem != null) {
				Uri userPortraitUri;
				if (Constants.CHECK_VALID_STRING(localItem.getAvatar())) {
					userPortraitUri = Uri.parse(localItem.getAvatar());
				} else {
					userPortraitUri = null;
				}
				userInfo = new UserInfo(localItem.getUserId(), localItem.getUsername(), userPortraitUri);
			} else {
				// Not cached locally: fetch from the server
				try {
					// Strips the prefix and parses the remainder as an int for the id parameter of
					// the POST, so wcus42 sends id=42.
					String userId_String = userId.substring("wcus".length());
					Bundle bundle_userId = new Bundle();
					bundle_userId.putInt("id", Integer.parseInt(userId_String));
					// doPost returns the reply string or throws IOException or TimeoutException,
					// so the network request finishes before this method returns, on whatever
					// thread the SDK calls it from.
					String jsonStrResult = HttpConnectionUtils.doPost("user/viewApi", bundle_userId);
					
					if (jsonStrResult != null) {
						JSONObject jsonObj = new JSONObject(jsonStrResult);
						// A reply counts only when state is 0 and data is present; any other reply
						// falls through to the placeholder below.
						if (jsonObj != null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
							JSONObject jsonData = jsonObj.getJSONObject("data");
							WCUserItem receivedUserItem = WCUserParser.parseItem(jsonData);
							
							WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
							
							// The cache key and returned id are rebuilt from the server's own id
							// through kChatUserIdToTargetId rather than copied from the requested
							// userId.
							toSaveLocalItem.setUserId(Constants.kChatUserIdToTargetId(receivedUserItem.getIdd()));
							toSaveLocalItem.setUsername(receivedUserItem.getUsername());
							toSaveLocalItem.setAvatar(receivedUserItem.getAvatar());
							
							// Caching before returning lets the next lookup for this id take the
							// local branch without a request.
							WCLocalUserItemForRC.sharedInstance().setLocalUserRC(Constants.kChatUserIdToTargetId(receivedUserItem.getIdd()), toSaveLocalItem);
							
							Uri userPortraitUri;
							if (Constants.CHECK_VALID_STRING(receivedUserItem.getAvatar())) {
								userPortraitUri = Uri.parse(receivedUserItem.getAvatar());
							} else {
								userPortraitUri = null;
							}
							userInfo = new UserInfo(Constants.kChatUserIdToTargetId(receivedUserItem.getIdd()), receivedUserItem.getUsername(), userPortraitUri);
							
							return userInfo;
						}
					}
				} catch (IOException e) {
				} catch (TimeoutException e) {
				} catch (JSONException e) {
				}
				
				// Reached after a caught exception or an unusable reply. The id stays as requested
				// and the name is "_"; nothing is cached, so the next call tries the server again.
				GLog.d("RCRC", "\u52a0\u8f7d\u9519\u8bef\u4e86: " + userId + ".");
				
				userInfo = new UserInfo(userId, "_", null);
			}
		} else {
			// Ids without the prefix get the name "-" and the id passed through VALID_STRING. Ids
			// that fail CHECK_VALID_STRING become an empty id with the name "_".
			if (Constants.CHECK_VALID_STRING(userId)) {
				GLog.d("RCRC", "\u9519\u8bef\u7684userId\uff08" + userId + "\uff09");
				userInfo = new UserInfo(Constants.VALID_STRING(userId), "-", null);
			} else {
				GLog.d("RCRC", "\u3010" + userId + "\u3011");
				userInfo = new UserInfo("", "_", null);
			}
		}
		
		return userInfo;
	}

	/**
	 * Provides group info for a club or event group id.
	 *
	 * @param groupId the group id
	 * @return the group info
	 */
	@Override
	public Group getGroupInfo(String groupId) {
		
		// Follows the same three tiers as getUserInfo with two prefixes, wccl for clubs and wcev
		// for events. Both kinds share the WCLocalClubGroupItemForRC cache.
		Group groupInfo;
		
		if (Constants.CHECK_VALID_STRING(groupId) && groupId.startsWith("wccl")) {
			// The user cache item type is reused for groups: its user id field holds the group id
			// and its username field holds the display name.
			WCLocalUserItemForRCItem localItem = WCLocalClubGroupItemForRC.sharedInstance().getLocalUserRCWithGroupId(groupId);
			if (localItem != null) {
				Uri groupPortraitUri;
				if (Constants.CHECK_VALID_STRING(localItem.getAvatar())) {
					groupPortraitUri = Uri.parse(localItem.getAvatar());
				} else {
					groupPortraitUri = null;
				}
				groupInfo = new Group(localItem.getUserId(), localItem.getUsername(), groupPortraitUri);
			} else {
				// Not cached locally: fetch from the server
				try {
					String userId_String = groupId.substring("wccl".length());
					Bundle bundle_userId = new Bundle();
					bundle_userId.putInt("id", Integer.parseInt(userId_String));
					// Club lookups strip wccl and post the numeric id to the club endpoint, e.g.
					// wccl7 sends id=7.
					String jsonStrResult = HttpConnectionUtils.doPost("club/viewForRCApi", bundle_userId);
					
					if (jsonStrResult != null) {
						JSONObject jsonObj = new JSONObject(jsonStrResult);
						if (jsonObj != null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
							JSONObject jsonData = jsonObj.getJSONObject("data");
							WCClubItem receivedClubItem = WCClubItemParser.parseItem(jsonData);
							
							// The group id is rebuilt from the club's server id through
							// kChatClubIdToGroupId; the club title becomes the name and its logo
							// the portrait.
							String receivedRC_UserId = Constants.kChatClubIdToGroupId(receivedClubItem.getIdd());
							
							
							WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
							toSaveLocalItem.setUserId(receivedRC_UserId);
							toSaveLocalItem.setUsername(receivedClubItem.getTitle());
							toSaveLocalItem.setAvatar(receivedClubItem.getLogo());
							
							WCLocalClubGroupItemForRC.sharedInstance().setLocalClubGroupRC(receivedRC_UserId, toSaveLocalItem);
							
							Uri userPortraitUri;
							if (Constants.CHECK_VALID_STRING(receivedClubItem.getLogo())) {
								userPortraitUri = Uri.parse(receivedClubItem.getLogo());
							} else {
								userPortraitUri = null;
							}
							
							groupInfo = new Group(receivedRC_UserId, receivedClubItem.getTitle(), userPortraitUri);
							
							return groupInfo;
						}
					}
					
				} catch (IOException e) {
				} catch (TimeoutException e) {
				} catch (JSONException e) {
				}
				
				GLog.d("RCRC", "\u00a7\u52a0\u8f7d\u9519\u8bef\u4e86: " + groupId + ".");
				
				// A failed club lookup returns the requested id with the name "-", unlike the "_"
				// used for failed user lookups, and caches nothing.
				groupInfo = new Group(groupId, "-", null);
			}
		} else if (Constants.CHECK_VALID_STRING(groupId) && groupId.startsWith("wcev")) {
			WCLocalUserItemForRCItem localItem = WCLocalClubGroupItemForRC.sharedInstance().getLocalUserRCWithGroupId(groupId);
			if (localItem != null) {
				Uri groupPortraitUri;
				if (Constants.CHECK_VALID_STRING(localItem.getAvatar())) {
					groupPortraitUri = Uri.parse(localItem.getAvatar());
				} else {
					groupPortraitUri = null;
				}
				groupInfo = new Group(localItem.getUserId(), localItem.getUsername(), groupPortraitUri);
			} else {
				// Not cached locally: fetch from the server
				try {
					String userId_String = groupId.substring("wcev".length());
					Bundle bundle_userId = new Bundle();
					bundle_userId.putInt("id", Integer.parseInt(userId_String));
					// Event lookups strip wcev and post the numeric id to the event endpoint.
					String jsonStrResult = HttpConnectionUtils.doPost("event/viewForRCApi", bundle_userId);
					
					if (jsonStrResult != null) {
						JSONObject jsonObj = new JSONObject(jsonStrResult);
						if (jsonObj != null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
							JSONObject jsonData = jsonObj.getJSONObject("data");
							WCEventItem receivedEventItem = WCEventItemParser.parseItem(jsonData);
							
							String receivedRC_UserId = Constants.kChatEventIdToGroupId(receivedEventItem.getIdd());
							
							String eventStatusTip = "";
							// Status 7 picks the first tip, any other status above 2 picks the
							// second, and statuses up to 2 leave the tip empty. For example,
							// status 5 gives the second tip, and status 1 gives just the bracketed
							// label, a space and the title.
							if (receivedEventItem.getStatus() == 7) {
								eventStatusTip = "\u5df2\u53d6\u6d88";
							} else if (receivedEventItem.getStatus() > 2) {
								eventStatusTip = "\u5df2\u7ed3\u675f";
							}
							// The name with its status tip is what gets cached, so a cached event
							// name keeps the status from fetch time until the entry is replaced.
							String receivedRC_Username = "[\u6d3b\u52a8" + eventStatusTip + "] " + receivedEventItem.getTitle();
							
							WCLocalUserItemForRCItem toSaveLocalItem = new WCLocalUserItemForRCItem();
							toSaveLocalItem.setUserId(receivedRC_UserId);
							toSaveLocalItem.setUsername(receivedRC_Username);
							toSaveLocalItem.setAvatar(receivedEventItem.getLogo());
							
							WCLocalClubGroupItemForRC.sharedInstance().setLocalClubGroupRC(receivedRC_UserId, toSaveLocalItem);
							
							Uri userPortraitUri;
							if (Constants.CHECK_VALID_STRING(receivedEventItem.getLogo())) {
								userPortraitUri = Uri.parse(receivedEventItem.getLogo());
							} else {
								userPortraitUri = null;
							}
							
							groupInfo = new Group(receivedRC_UserId, receivedRC_Username, userPortraitUri);
							
							return groupInfo;
						}
					}
					
				} catch (IOException e) {
				} catch (TimeoutException e) {
				} catch (JSONException e) {
				}
				
				GLog.d("RCRC", "\u00a7\u52a0\u8f7d\u9519\u8bef\u4e86: " + groupId + ".");
				
				groupInfo = new Group(groupId, "-", null);
			}
		} else {
			// Unrecognized but valid ids get the name "-". Ids failing CHECK_VALID_STRING keep
			// groupId exactly as given, with the name "_".
			if (Constants.CHECK_VALID_STRING(groupId)) {
				GLog.d("RCRC", "\u00a7\u9519\u8bef\u7684groupId\uff08" + groupId + "\uff09");
				groupInfo = new Group(Constants.VALID_STRING(groupId), "-", null);
			} else {
				GLog.d("RCRC", "\u00a7\u3010" + groupId + "\u3011");
				groupInfo = new Group(groupId, "_", null);
			}
		}
		
		return groupInfo;
	}

	/**
	 * User portrait click event.
	 *
	 * @param context application context.
	 * @param conversationType conversation type.
	 * @param user the clicked user's info.
	 * @return true if handled here, false to let the framework handle it.
	 */
	@Override
	public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user) {
		GLog.e(TAG, "----onUserPortraitClick");
		
		if (user != null) {
			// Public service conversations open the SDK's public service profile with the stored
			// mContext and the raw id, with no id conversion.
			if (conversationType.equals(Conversation.ConversationType.PUBLIC_SERVICE) || conversationType.equals(Conversation.ConversationType.APP_PUBLIC_SERVICE)) {
				
				RongIM.getInstance().startPublicServiceProfile(mContext, conversationType, user.getUserId());
				
			} else {
				// The chat target id is turned back into a numeric app user id, and nothing opens
				// for the logged-in user or for any result of 0 or below.
				int realUserId = Constants.kChatTargetIdToUserId(user.getUserId());
				
				if (!WCUser.user().isCurrentLogonUserWithUserId(realUserId) && realUserId > 0) {
					
					if (conversationType.equals(Conversation.ConversationType.PRIVATE)) {
						// private chat
						if (ConversationActivity.fromType != 1) {
							// In private chats the profile opens unless
							// ConversationActivity.fromType is 1, and it receives the display name
							// and fromType 3.
							Intent in = new Intent(context, MyHomePageActivity.class);
							
							in.putExtra("userId", realUserId);
							in.putExtra("username", user.getName());
							in.putExtra("fromType", 3);
							
							context.startActivity(in);
						}
						
					} else if (conversationType.equals(Conversation.ConversationType.DISCUSSION) || conversationType.equals(Conversation.ConversationType.GROUP) 
							|| conversationType.equals(Conversation.ConversationType.CHATROOM)) {
						// discussion, group or chat room
						Intent in = new Intent(context, MyHomePageActivity.class);
						
						// Discussion, group and chat room clicks pass an empty username and
						// fromType 4; other conversation types start nothing.
						in.putExtra("userId", realUserId);
						in.putExtra("username", "");
						in.putExtra("fromType", 4);
						
						context.startActivity(in);
					}
				}
			}
		}
		// Returns false even after starting an activity, leaving the click to the SDK's own
		// handling as well.
		return false;
	}

	/**
	 * User portrait long click event.
	 *
	 * @param context  application context.
	 * @param conversationType  conversation type.
	 * @param userInfo  the clicked user's info.
	 */
	@Override
	public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
		GLog.e(TAG, "----onUserPortraitLongClick");
		
		// Returning true marks the long click as handled here.
		return true;
	}

	/**
	 * Message click event; image messages open the image viewer.
	 *
	 * @param context application context.
	 * @param view the clicked view
	 * @param message the clicked message
	 * @return true if handled here, false to let the framework handle it.
	 */
	@Override
	public boolean onMessageClick(Context context, View view, Message message) {
		
		if (message.getContent() instanceof ImageMessage) {
			ImageMessage imageMessage = (ImageMessage) message.getContent();
			
			Intent intent = new Intent(context, ImagePagerActivity.class);
			// The local copy is preferred, and the remote URI is used only when getLocalUri is
			// null. The viewer gets a one-element array, starts at position 0 and has Show_Bottom
			// set to false.
			intent.putExtra("com.lanlaren.wisecity.Images", new String[]{imageMessage.getLocalUri() == null ? imageMessage.getRemoteUri().toString()
					: imageMessage.getLocalUri().toString()});
			intent.putExtra("com.lanlaren.wisecity.Image_Position", 0);
			intent.putExtra("com.lanlaren.wisecity.Show_Bottom", false);
			context.startActivity(intent);
		}		
		
		
		// Returns false even for images, so the SDK's own click handling is left in place.
		return false;
	}

	/**
	 * Message long click event.
	 *
	 * @param context application context.
	 * @param view the clicked view
	 * @param message the clicked message
	 * @return true if handled here, false to let the framework handle it.
	 */
	@Override
	public boolean onMessageLongClick(Context context, View view, Message message) {
		
		GLog.e(TAG, "----onMessageLongClick");
		  return false;
	}

	/**
	 * Connection status change.
	 *
	 * @param connectionStatus  the connection status.
	 */
	@Override
	public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
	  // Logs every connection status change.
	  GLog.d(TAG, "onChanged:" + connectionStatus);
	  if (connectionStatus.getMessage().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED.getMessage())) {
	  }
	}

		@Override
		public void onStartLocation(Context context, RongIM.LocationProvider.LocationCallback locationCallback) {
			

		}

	@Override
	public boolean onMessageLinkClick(Context context, String link) {
		// Logs the link under the long-click tag and returns false so the SDK handles the link.
		Log.e(TAG, "----onMessageLongClick:"+link);
		  return false;
	}

	@Override
	public boolean onConversationClick(Context context, View view, UIConversation conversation) {
		// Only ContactNotificationMessage content is logged; every click returns false, leaving it
		// to the SDK.
		MessageContent messageContent = conversation.getMessageContent();
		if (messageContent instanceof TextMessage) {
			TextMessage textMessage = (TextMessage) messageContent;
		}else if(messageContent instanceof ContactNotificationMessage){
			GLog.e(TAG, "---onConversationClick--ContactNotificationMessage-");
		}
		  return false;
	}

	@Override
	public boolean onConversationLongClick(Context context, View view, UIConversation conversation) {
	  return false;
	}

	@Override
	public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId) {
	  return false;
	}

	@Override
	public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId) {
		return false;
	}

	@Override
	public void onComplete(AbstractHttpRequest abstractHttpRequest, Object o) {
	}

	@Override
	public void onFailure(AbstractHttpRequest abstractHttpRequest, BaseException e) {
	}

	@Override
	public boolean handleMessage(android.os.Message msg) {
		// Returning false passes each message on to the Handler's own handleMessage, which does
		// nothing by default.
		return false;
	}
	
}
