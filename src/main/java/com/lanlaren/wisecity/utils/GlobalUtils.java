/*
 * Holds app-wide state and lookups. A lazily created singleton carries values that one screen sets
 * and another reads, such as push ids, picker choices and the shop or items being edited. Static
 * flags tell a screen its list must reload. Helpers map numeric codes to display names, levels and
 * colour resources; most go through nameAt, which turns 1-based codes into array indexes and gives
 * "" when out of range. The remaining methods wrap login and VIP alerts, the system share chooser,
 * WeChat Pay requests built from the order API's JSON, and Umeng analytics calls, which callers
 * pair as resume with page start and page end with pause.
 */
package com.lanlaren.wisecity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.WCLoginActivity;
import com.lanlaren.wisecity.common.URLConstants;
import com.lanlaren.wisecity.model.item.GodWechatPayOrderItem;
import com.lanlaren.wisecity.model.item.GodWechatPayOrderItemParser;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShareWebItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCYellowPageCategory;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide state handed between screens (push ids, picker results, items for editing), the
 * lookups of names for codes, and the wrappers of the analytics, share and pay calls.
 */
public class GlobalUtils {

	/** System property that points the app at its server; without it the site URL is used. */
	public static final String SERVER_URL_PROPERTY = "wisecity.server.url";

	/**
	 * Static flags set by one screen and read by another to trigger a reload or a one-time tip.
	 * Nothing in this class resets them, so the reading screen has to clear them itself.
	 */
	public static boolean ShouldReload_MyOrdersListVC_AndShopOrdersListVC;
	public static boolean guide_home_left_navigation_button_tip;
	public static boolean yellowPageFavoriteListShouldRefresh;

	/**
	 * Push registration ids kept on the singleton; they stay null until some caller assigns them.
	 */
	public String pushAppId;
	public String pushUserId;
	public String pushChannelId;
	/** index chosen in a single picker, -1 when cancelled */
	public int pickDoubleIndex0 = -1;
	/**
	 * Date and date-time text chosen in a picker, handed back to the screen that opened it.
	 */
	public String strDateTmpForChoose;
	public String strDateTimeTmpForChoose;
	/**
	 * Shop and item list handed to the create and modify screens; clearShopItemsForModify drops
	 * the list once editing ends.
	 */
	public WCShopItem shopItemForCreateActivity;
	public ArrayList<WCItemItem> shopItemsForModify;

	/**
	 * Created on the first getInstance call; the method is synchronized so two threads cannot
	 * build two instances.
	 */
	private static GlobalUtils mThis;

	public static synchronized GlobalUtils getInstance() {
		if (mThis == null) {
			mThis = new GlobalUtils();
		}
		return mThis;
	}

	/**
	 * A system property set at runtime redirects every URL built on this one. Results are
	 * concatenated directly, for example "staticmap" is appended with no separator, so the base
	 * has to end with its own slash.
	 */
	public static String getServerURL() {
		return System.getProperty(SERVER_URL_PROPERTY, URLConstants.WEBSITEURL);
	}

	/** Asks the user to log in and opens the login screen on confirm. */
	public static void alertLogin(final Context context) {
		// A null context returns quietly. The dialog needs an Activity context to show, and the
		// login screen is started from that same context.
		if (context == null) return;
		new AlertDialog.Builder(context).setTitle("提示").setMessage("请先登录")
				.setPositiveButton("登录", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(context, WCLoginActivity.class));
					}
				}).setNegativeButton("取消", null).show();
	}

	public boolean alreadyIdentify() {
		return WCUser.user().isLogon() && WCUser.user().hasPassedIdentity();
	}

	public void clearShopItemsForModify() {
		shopItemsForModify = null;
	}

	/** Remote file name for an upload: the prefix, a unique part and the jpg extension. */
	public static String generateFileName(String prefix) {
		// For prefix "avatar_" and user 7 this gives avatar_7_<millis>_<8 hex chars>.jpg. The UUID
		// fragment keeps two uploads made in the same millisecond apart.
		return prefix + WCUser.user().currentUserIdOrNoUser() + "_" + System.currentTimeMillis() + "_"
				+ UUID.randomUUID().toString().substring(0, 8) + ".jpg";
	}

	/** Static map picture of the place, served by the app's server. */
	public static String generateStaicMapUrl(double latitude, double longitude) {
		// Longitude comes before latitude in the location parameter; for example, (31.2, 121.5)
		// gives location=121.5,31.2.
		return getServerURL() + "staticmap?location=" + longitude + "," + latitude + "&zoom=15&size=600*300";
	}

	// ---------------------------------------------------------------- names for codes

	private static final String[] kUsedGoodsKindNames = { "手机数码", "电脑办公", "家用电器", "家具家居", "服饰箱包",
			"母婴玩具", "图书文体", "交通工具", "其他" };
	private static final String[] kUsedGoodsNewOldPercentNames = { "全新", "九成新", "八成新", "七成新", "六成新及以下" };
	private static final String[] kUsedGoodsPriceTypeNames = { "一口价", "可议价", "面议" };

	/**
	 * Bounds-checked lookup: any index outside the array, negative included, gives "" instead of
	 * throwing.
	 */
	private static String nameAt(String[] names, int index) {
		return index >= 0 && index < names.length ? names[index] : "";
	}

	/** categoryId 2 = house (by kind 1 rent out, 2 rent, 3 sell, 4 buy), 3 = job (by supplyOrDemand). */
	public String getDealTypeNameWithCategoryId(int categoryId, int kind) {
		// kind is 1-based, hence kind - 1. For example, category 2 with kind 3 picks index 2, the
		// third name, while kind 0 or 5 gives "".
		if (categoryId == 2) {
			return nameAt(new String[] { "出租", "求租", "卖房", "买房" }, kind - 1);
		} else if (categoryId == 3) {
			return nameAt(new String[] { "招聘", "求职" }, kind - 1);
		}
		return "";
	}

	/** Forum category ids start at 1, at index 0 of Constants.kForumCategoryNames. */
	public String getForumCategoryNameWithCategoryId(int categoryId) {
		// Category 1 maps to index 0; an id of 0 or one past the end of the array gives "".
		return nameAt(Constants.kForumCategoryNames, categoryId - 1);
	}

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the names for every
	 * later lookup.
	 */
	public String[] getUsedGoodsKindNameArray() {
		return kUsedGoodsKindNames;
	}

	public String getUsedGoodsKindString(int pCategoryId) {
		return nameAt(kUsedGoodsKindNames, pCategoryId - 1);
	}

	public String getUsedGoodsKindStringForCreate(int pCategoryId) {
		return getUsedGoodsKindString(pCategoryId);
	}

	public String[] getUsedGoodsNewOldPercentNameArray() {
		return kUsedGoodsNewOldPercentNames;
	}

	/**
	 * Codes are 1-based: 1 is the first name, and 3 reads index 2.
	 */
	public String getUsedGoodsNewOldPercentString(int newOldPercent) {
		return nameAt(kUsedGoodsNewOldPercentNames, newOldPercent - 1);
	}

	public String[] getUsedGoodsPriceTypeNameArray() {
		return kUsedGoodsPriceTypeNames;
	}

	public String getUsedGoodsPriceTypeString(int priceType) {
		return nameAt(kUsedGoodsPriceTypeNames, priceType - 1);
	}

	public String[] getYellowPageTypeNameArray() {
		// Names come out in the order of getItems(); an empty category list gives an empty array.
		String[] names = new String[WCYellowPageCategory.instance().getItems().size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = WCYellowPageCategory.instance().getItems().get(i).getName();
		}
		return names;
	}

	public String getYellowPageTypeNameWithCategoryId(int categoryId) {
		return WCYellowPageCategory.instance().getYellowPageCategoryTitleWithCategoryId(categoryId);
	}

	public String getYellowPageTypeNameWithCategoryIndex(int index) {
		// Turns a list index into a category id first, then looks the title up by that id.
		return getYellowPageTypeNameWithCategoryId(WCYellowPageCategory.instance().getYellowPageCategoryId(index));
	}

	/** Status 1 (passed) and unknown codes give "", which hides the label. */
	public static String getYellowPageStatus(int status) {
		switch (status) {
		case 0: return "审核中";
		case 2: return "未通过";
		case 3: return "已下架";
		case 4: return "已过期";
		default: return "";
		}
	}

	public static String getShopStatus(int status) {
		switch (status) {
		case 0: return "审核中";
		case 1: return "营业中";
		case 2: return "未通过";
		case 3: return "已关闭";
		case 4: return "已冻结";
		default: return "未开通";
		}
	}

	/** A refund under way comes first, then an evaluated order, then the order status. */
	public static String getOrderStatusText(int status, int evaluated, int drawbackStatus) {
		// The order of checks matters: a pending refund hides every other state, and an evaluated
		// order hides the status. For example, status 10 with evaluated 1 shows the evaluated
		// label, and adding drawbackStatus 1 shows the refund label instead.
		if (drawbackStatus > 0) return "退款中";
		if (evaluated > 0) return "已评价";
		switch (status) {
		case -1: return "已退款";
		case 0: return "待付款";
		case 1: return "付款失败";
		case 2: return "付款异常";
		case 3: return "待发货";
		case 4: return "发货失败";
		case 5: return "发货异常";
		case 6: return "待自取";
		case 7: return "自取完成";
		case 8: return "配送中";
		case 9: return "待收货";
		case 10: return "已完成";
		case 11: return "申请退款";
		case 12: return "申请退货退款";
		case 13: return "确认已退货";
		case 14: return "退货退款完成";
		case 15: return "申请商品补寄";
		case 16: return "商品补寄中";
		case 17: return "补寄完成";
		default: return "";
		}
	}

	/** Prices are kept in cents; whole yuan show without decimals. */
	public static String getShownTextWithOrderItemPrice(int price) {
		// For example, 1200 gives "12" and 1250 gives "12.50". Locale.US keeps the dot as the
		// decimal separator whatever the device locale is.
		if (price % 100 == 0) return String.valueOf(price / 100);
		return String.format(Locale.US, "%.2f", price / 100.0);
	}

	// ---------------------------------------------------------------- levels and theme colours

	private static final int[] kLevelScores = { 0, 50, 200, 500, 1000, 2000, 5000, 10000 };

	/**
	 * Level is one plus the number of thresholds after the first that the score reaches. For
	 * example, 250 passes 50 and 200 but not 500, giving level 3; 10000 and above gives level 8,
	 * and negative scores stay at level 1.
	 */
	public static int getLevelWithScore(int score) {
		int level = 1;
		for (int i = 1; i < kLevelScores.length && score >= kLevelScores[i]; i++) {
			level = i + 1;
		}
		return level;
	}

	/** Score at which the next level begins (the top level's own threshold at the top). */
	public static int getScoreForNextLevelWithScore(int score) {
		int level = getLevelWithScore(score);
		// Level L starts at kLevelScores[L-1], so kLevelScores[level] is where the next level
		// starts; score 250 (level 3) gives 500. At level 8 the index is capped at 7, which
		// returns 10000.
		return kLevelScores[Math.min(level, kLevelScores.length - 1)];
	}

	public static int getLevelColorWithScore(int score) {
		int level = getLevelWithScore(score);
		// Levels share colours in pairs: 1–2, 3–4, 5–6, then 7 and 8.
		if (level <= 2) return R.color.forum_level1_green_color;
		if (level <= 4) return R.color.theme_main_color;
		if (level <= 6) return R.color.status_yellow_color;
		return R.color.flat_red_color;
	}

	/** Colour resource of a comment module: 1 shop, 2 item, 3 yellow page, 4 carpool, 5 house, 6 used goods, 7 job. */
	public static int getThemeColorRId(int moduleId) {
		// Modules 1 and 2 and any unknown id fall back to the main theme colour.
		switch (moduleId) {
		case 3: return R.color.theme_yellowpage_color;
		case 4: return R.color.theme_carpool_color;
		case 5: return R.color.theme_house_color;
		case 6: return R.color.theme_usedgoods_color;
		case 7: return R.color.theme_job_color;
		default: return R.color.theme_main_color;
		}
	}

	public static int getThemeColorResourceId(int moduleId) {
		// Resolves the resource id to an actual colour value through the application's resources.
		return WCApplication.getApplication().getResources().getColor(getThemeColorRId(moduleId));
	}

	public static String moduleNameWithCommentModuleId(int moduleId) {
		switch (moduleId) {
		case 1: return "店铺";
		case 2: return "商品";
		case 3: return "电话";
		case 4: return "拼车";
		case 5: return "房屋";
		case 6: return "二手";
		case 7: return "工作";
		case 10: return "资讯";
		default: return "";
		}
	}

	public static int themeColorWithCommentModuleId(int moduleId) {
		// Returns a colour resource id, not a colour; pass it through the resources as
		// getThemeColorResourceId does.
		return getThemeColorRId(moduleId);
	}

	// ---------------------------------------------------------------- shop VIP, share, pay

	/** The paid shop screens are for VIP shops; others get an alert and false. */
	public static boolean isShopVip_IfNotShouldShowAlertView(Activity activity, WCShopItem shopItem) {
		// VIP level 1 or more passes. A null shop falls through to the alert, which needs a live
		// activity to show.
		if (shopItem != null && shopItem.getVip() >= 1) {
			return true;
		}
		new AlertDialog.Builder(activity).setTitle("提示").setMessage("该功能仅对VIP店铺开放，请联系我们开通VIP")
				.setPositiveButton("知道了", null).show();
		return false;
	}

	/** Opens the system share chooser with the page's title, text and link. */
	public static void shareToThirdParty(Activity activity, WCShareWebItem shareItem) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, Constants.VALID_STRING(shareItem.getTitle()));
		// The subject carries the title; the text carries the content and the link, separated by
		// one space.
		intent.putExtra(Intent.EXTRA_TEXT, Constants.VALID_STRING(shareItem.getContent()) + " "
				+ Constants.VALID_STRING(shareItem.getUrl()));
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}

	private static IWXAPI wxApi(Context context) {
		// Creates a fresh API handle on each call with a null app id; the pay path registers the
		// order's app id before sending.
		return WXAPIFactory.createWXAPI(context, null);
	}

	public static boolean checkWXAppInstalledAndShowToast(Activity activity) {
		if (!wxApi(activity).isWXAppInstalled()) {
			WCApplication.showToast(activity, "请先安装微信");
			return false;
		}
		return true;
	}

	/** Hands the order API's pay data to WeChat Pay. */
	public static void sendReqToWechatPay_WithOrderApiReturnData(Activity activity, JSONObject data) {
		try {
			// Parsing runs before any SDK call, so bad data only shows the toast. registerApp must
			// come before sendReq so the request goes out under the order's app id.
			GodWechatPayOrderItem order = GodWechatPayOrderItemParser.parseItem(data);
			IWXAPI api = wxApi(activity);
			api.registerApp(order.getAppid());
			PayReq req = new PayReq();
			// Each PayReq field is copied from the parsed order. The sign arrives with the order
			// data and is passed on unchanged together with the values it belongs to.
			req.appId = order.getAppid();
			req.partnerId = order.getPartnerid();
			req.prepayId = order.getPrepayid();
			req.nonceStr = order.getNoncestr();
			req.timeStamp = order.getTimestamp();
			req.packageValue = order.getOrderPackage();
			req.sign = order.getSign();
			api.sendReq(req);
		} catch (JSONException e) {
			WCApplication.showToast(activity, "支付信息有误");
		}
	}

	// ---------------------------------------------------------------- analytics (Umeng)

	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void onPageStart(String pageName) {
		MobclickAgent.onPageStart(pageName);
	}

	public static void onPageEnd(String pageName) {
		MobclickAgent.onPageEnd(pageName);
	}

	public static void onResume(Activity activity) {
		MobclickAgent.onResume(activity);
	}

	public static void onPause(Activity activity) {
		MobclickAgent.onPause(activity);
	}

	/**
	 * Session resume comes first, then page start; the pause helper runs in the reverse order, so
	 * page timing nests inside the session.
	 */
	public static void onResumeAndPageStart(Activity activity, String pageName) {
		onResume(activity);
		onPageStart(pageName);
	}

	public static void onPauseAndPageEnd(Activity activity, String pageName) {
		onPageEnd(pageName);
		onPause(activity);
	}

	public static void onKillProcess(Context context) {
		MobclickAgent.onKillProcess(context);
	}
}
