/*
 * Handles callbacks from the push service. Each callback logs its arguments. A successful bind or
 * unbind is recorded through Utils.setBind, and a successful bind also stores the app, user and
 * channel ids in the shared GlobalUtils singleton for other code to read. A clicked notification
 * carries a JSON custom content string whose "kind" and "objectId" fields pick an activity, which
 * is started from the application context. A notification that arrives while the app is in the
 * foreground also shows a toast.
 */
package com.baidu.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.lanlaren.wisecity.ContactUsActivity;
import com.lanlaren.wisecity.DealHomeActivity;
import com.lanlaren.wisecity.ForumDetailActivity;
import com.lanlaren.wisecity.ItemRecommendActivity;
import com.lanlaren.wisecity.MainTabActivity;
import com.lanlaren.wisecity.OrderDetailActivity;
import com.lanlaren.wisecity.PictureWordDetailActivity;
import com.lanlaren.wisecity.ShopHomeActivity;
import com.lanlaren.wisecity.ShopHomePageActivity;
import com.lanlaren.wisecity.ShopItemDetailActivity;
import com.lanlaren.wisecity.ShopSalesDetailActivity;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.WCCommentMyReplyActivity;
import com.lanlaren.wisecity.WCWebViewActivity;
import com.lanlaren.wisecity.WeatherActivity;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver，点击通知时根据自定义内容跳转到对应页面。
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
    /**
     * Log tag shared by every callback in this receiver.
     */
    public static final String TAG = MyPushMessageReceiver.class.getSimpleName();

    @Override
    public void onBind(Context context, int errorCode, String appid,
            String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        GLog.d(TAG, responseString);

        // 绑定成功
        if (errorCode == 0) {
            // Only errorCode 0 counts as success; on any other code nothing is stored, but the
            // response is still logged.
            Utils.setBind(context, true);
            GlobalUtils.getInstance().pushAppId = appid;
            GlobalUtils.getInstance().pushUserId = userId;
            GlobalUtils.getInstance().pushChannelId = channelId;
        }
        updateContent(context, responseString);
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        // Pass-through messages are only logged; they do not navigate anywhere, unlike
        // notification clicks.
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        GLog.d(TAG, messageString);
        
        if (!TextUtils.isEmpty(customContentString)) {
        }
        updateContent(context, messageString);
    }

    @Override
    public void onNotificationClicked(Context context, String title,
            String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        GLog.d(TAG, notifyString);
        
        // Title and description are used only for logging; routing depends entirely on the custom
        // content JSON.
        handlerCustomContentString(context, customContentString);
    }

    @Override
    public void onNotificationArrived(Context context, String title,
            String description, String customContentString) {
        String notifyString = "onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
        GLog.d(TAG, notifyString);
        
        // The toast is shown only when WCApplication reports the app in the foreground; otherwise
        // the system notification is the only signal.
        if (WCApplication.getApplication().isForeground()) {
            //通知到来时，判断当前app是否在前台？是，可以显示下一个Toast
            WCApplication.showToast("一县天新消息");
        }
    }
    
    /**
     * Turns a notification's custom content into a started activity. Example:
     * {"kind":2,"objectId":35} opens ShopHomePageActivity with shopId 35, {"kind":2} opens
     * ShopHomeActivity, and an empty string returns without doing anything.
     */
    private void handlerCustomContentString(Context context, String customContentString) {
        if (TextUtils.isEmpty(customContentString)) {
            return;
        }
        
        // Declared outside the try so that cases 7 and 21 can read the extra fields webUrl,
        // webTitle and orib.
        JSONObject customJson = null;
        
        // Both default to 0 and keep that value when a key is absent or JSON null. If parsing
        // stops early they keep whatever was read before the exception, and kind 0 reaches the
        // default branch.
        int kind = 0;
        int objectId = 0;
        try {
            customJson = new JSONObject(customContentString);
            // isNull guards each read, so getInt runs only on present, non-null keys; a
            // non-numeric value throws JSONException, which is swallowed below.
            if (!customJson.isNull("kind")) {
                kind = customJson.getInt("kind");
            }
            if (!customJson.isNull("objectId")) {
                objectId = customJson.getInt("objectId");
            }
        } catch (JSONException e) {
        }
        
        GLog.d(TAG, "接收到了: 【kind: " + kind + "】【objectId: " + objectId + "】");
        Intent intent = new Intent();
        // Lets the target activity know it was opened from a notification; ClubActivity.finish,
        // for one, reads this key to return to MainTabActivity.
        intent.putExtra("fromNotificationClicked", true);
        // Required because the intent is started from the application context rather than an
        // activity, which Android rejects without NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Stays false only when a case could not pick a specific page (kinds 10 and 21), which
        // makes the code after the switch open MainTabActivity instead.
        boolean hasJumpToOneActivity = false;
        switch(kind){
            case 1:{ // 跳到提供反馈
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), ContactUsActivity.class);
                intent.putExtra("isSetToTop", false);
                break;
            }
            case 2:{ // 跳到店铺详细
                hasJumpToOneActivity = true;
                // A positive objectId names one shop; zero or a missing id opens the general shop
                // home instead.
                if (objectId > 0) {
                    intent.setClass(context.getApplicationContext(), ShopHomePageActivity.class);
                    intent.putExtra("shopId", objectId); // int类型
                } else {
                    intent.setClass(context.getApplicationContext(), ShopHomeActivity.class);
                }
                break;
            }
            case 3:{ // 跳到商品详细
                hasJumpToOneActivity = true;
                if (objectId > 0) {
                    intent.setClass(context.getApplicationContext(), ShopItemDetailActivity.class);
                    intent.putExtra("showNaviRightShop", true);
                    intent.putExtra("isOwner", false);
                    // Only the item id is sent in the push, so the owner and shop fields are fixed
                    // to false and 0.
                    intent.putExtra("shopUserId", 0);
                    intent.putExtra("shopId", 0);
                    intent.putExtra("itemId", objectId); // int类型
                } else {
                    intent.setClass(context.getApplicationContext(), ShopHomeActivity.class);
                }
                break;
            }
            case 4:{ // 跳到 推荐商品
                hasJumpToOneActivity = true;
                if (objectId > 0) {
                    intent.setClass(context.getApplicationContext(), ShopSalesDetailActivity.class);
                    intent.putExtra("showNaviRightShop", true); 
                    // For this kind, objectId is passed on as a shop id rather than an item id.
                    intent.putExtra("shopId", objectId); // int类型
                } else {
                    intent.setClass(context.getApplicationContext(), ItemRecommendActivity.class);
                }
                break;
            }
            case 5:{ // 跳到天气
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), WeatherActivity.class);
                break;
            }
            case 6:{ // 跳到图文新闻
                hasJumpToOneActivity = true;
                if (objectId > 0) {
                    intent.setClass(context.getApplicationContext(), PictureWordDetailActivity.class);
                    intent.putExtra("pictureWordId", objectId); // int类型，是图文新闻的id
                } else {
                    intent.setClass(context.getApplicationContext(), MainTabActivity.class);
                }
                break;
            }
            case 7:{ // 打开网页链接
                hasJumpToOneActivity = true;
                // With a missing or empty webUrl the method returns without starting anything; the
                // title falls back to the default when webTitle is absent.
                String webUrl = null;
                try {
                    if (!customJson.isNull("webUrl")) {
                        webUrl = customJson.getString("webUrl");
                    }
                    if (webUrl == null || webUrl.length() <= 0) {
                        return;
                    }
                    String webTitle = "一县天";
                    if (!customJson.isNull("webTitle")) {
                        webTitle = customJson.getString("webTitle");
                    }
                    intent.setClass(context.getApplicationContext(), WCWebViewActivity.class);
                    intent.putExtra("webUrlString", webUrl);
                    intent.putExtra("webTitle", webTitle);
                } catch (JSONException e) {
                    
                }
                break;
            }
            case 10:{ // 跳到论坛详细
                // Without a positive post id the flag is not set, so MainTabActivity opens
                // instead.
                if (objectId > 0) {
                    hasJumpToOneActivity = true;
                    intent.setClass(context.getApplicationContext(), ForumDetailActivity.class);
                    intent.putExtra("mainForumItemIdd", objectId); // int类型，这里是帖子id，非回复数id
                }
                break;
            }
            case 12:{ // 跳到回复我的评论
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), WCCommentMyReplyActivity.class);
                break;
            }
            case 13:{ // 跳到抢购-即将开始
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), DealHomeActivity.class);
                // Each deal kind maps to its own fixed dealKind value: 13 to 5, 14 to 2, 15 to 1,
                // 16 to 3; DealHomeActivity interprets them.
                intent.putExtra("dealKind", 5); // int类型
                break;
            }
            case 14:{ // 跳到抢购-正在抢购
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), DealHomeActivity.class);
                intent.putExtra("dealKind", 2); // int类型
                break;
            }
            case 15:{ // 跳到抢购-我的关注
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), DealHomeActivity.class);
                intent.putExtra("dealKind", 1); // int类型
                break;
            }
            case 16: { // 跳到抢购-我的关注
                hasJumpToOneActivity = true;
                intent.setClass(context.getApplicationContext(), DealHomeActivity.class);
                intent.putExtra("dealKind", 3); // int类型
                break;
            }
            case 21:{ // 跳到订单。
                // Needs both a logged-in user and a positive order id; otherwise MainTabActivity
                // opens. An orib value above 0 marks the shop-owner view, while an absent or
                // non-positive value leaves it false.
                if (WCUser.user().isLogon() && objectId > 0){
                    hasJumpToOneActivity = true;
                    intent.setClass(context.getApplicationContext(), OrderDetailActivity.class);
                    intent.putExtra("orderId", objectId); // int类型
                    boolean isShopBossModule = false;
                    if(!customJson.isNull("orib")){
                        try {
                            int orib = customJson.getInt("orib");
                            if (orib > 0){
                                isShopBossModule = true;
                            } else {
                                isShopBossModule = false;
                            }
                        } catch (JSONException e) {
                            
                        }
                    }
                    intent.putExtra("isShopBossModule", isShopBossModule); // boolean类型，是否是店家操作
                }
                break;
            }
            default:{
                // Any kind not listed, including 0 from a missing or unparseable kind, returns
                // without starting an activity.
                return;
            }
        }
        
        // Fallback to the main tabs when a listed kind had no usable target.
        if (!hasJumpToOneActivity) {
            
            intent.setClass(context.getApplicationContext(), MainTabActivity.class);
            
        }
        
        // Started from the application context, because a receiver has no activity to launch from.
        context.getApplicationContext().startActivity(intent);
    }

    @Override
    public void onSetTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        // The tag callbacks only log; they store nothing.
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        GLog.d(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
            List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        GLog.d(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
            String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        GLog.d(TAG, responseString);
        updateContent(context, responseString);
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        GLog.d(TAG, responseString);

        // 解绑定成功
        if (errorCode == 0) {
            // A successful unbind clears the bind flag set in onBind.
            Utils.setBind(context, false);
        }
        updateContent(context, responseString);
    }

    /**
     * 目前只记录日志
     */
    private void updateContent(Context context, String content) {
        GLog.d(TAG, "updateContent");
    }

}
