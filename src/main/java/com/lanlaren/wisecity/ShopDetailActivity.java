/*
 * Shows one shop's detail screen. It reads shopId and entry flags from the launching intent, binds
 * HttpConnectionService, and loadShopDetail sends a GET to shop/viewApi; ShopDetailCallback parses
 * the reply into the shared shop field and calls updateContent to fill every section. All update*
 * helpers read that one shop object, and isOwner (intent flag plus matching user id) decides which
 * management controls appear. A single onClick switch opens other screens, many with request
 * codes, and onActivityResult patches shop from their results and redraws only the affected
 * section. Favorite and support toggles post to shop/favoriteApi and set the counts from the
 * reply.
 */
package com.lanlaren.wisecity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.BaseActivity;
import com.lanlaren.wisecity.activity.base.ImagePagerActivity;
import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import model.Shop;
import model.ShopItem;
import model.ShopItemParser;
import model.ShopParser;
import model.UserManager;
import model.Welfare;
import util.AppState;
import util.ClickFilter;
import util.DateUtils;
import util.DensityUtils;
import util.DialogUtils;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single Shop model for its lifetime. Every section redraw reads from it, and when no load
 * has succeeded it stays null, which updateContent turns into the no-network panel.
 */
public class ShopDetailActivity extends BaseActivity implements View.OnClickListener {

    public final String tag = "ShopDetailActivity";

    /**
     * Set only in onServiceConnected. Until then every request path calls bindHttpService instead
     * of sending anything.
     */
    private HttpConnectionService httpService;

    /**
     * Non-null from the moment a bind is started until a disconnect or onDestroy. bindHttpService
     * checks it to avoid binding twice, and onDestroy unbinds through it.
     */
    private HttpServiceConnection serviceConnection;
    /**
     * Shown in place of the content whenever shop is null. Its click goes to a NoNetReloadListener
     * built in initViews.
     */
    RelativeLayout noNetLayout;
    /**
     * Label and selected state are set from shop.getLicenseStatus() in updateShopInfo.
     */
    Button licenseStatusButton;
    private RelativeLayout bottomBar;
    /**
     * Pull-to-refresh container around the content. Its k() is called at the end of every response
     * callback, and its l() in onCreate and after a shop edit reports a change (request 1009).
     */
    PullToRefreshScrollView refreshView;
    private LinearLayout contentLayout;
    private LinearLayout userLayout;
    private ImageView userAvatar;
    private TextView navUserName;
    private Button rightButton;
    private ViewPager photoPager;
    private Button manageAlbumButton;
    private ImageView shopAvatar;
    private TextView shopNameText;
    private TextView vipText;
    private LinearLayout modifyInfoLayout;
    private TextView profileText;
    private TextView favoriteCountText;
    private TextView supportCountText;
    private TextView viewCountText;
    private LinearLayout noticeLayout;
    private TextView noticeText;

    /**
     * Replaced with a new instance on every updateShopInfo call, built from the current
     * shop.getPhotos() array.
     */
    private PhotoPagerAdapter photoAdapter;

    private TextView salesEmptyText;
    private LinearLayout salesContentLayout;
    ImageView salesPic;
    private ImageView salesStatusIcon;
    private TextView salesTimeTip;
    private TextView salesTitleText;
    private TextView salesTotalText;
    private TextView salesViewCountText;

    private TextView groupBuyEmptyText;
    private LinearLayout groupBuyLayout;
    ImageView groupBuyPic;
    private ImageView groupBuyStatusIcon;
    private TextView groupBuyTitleText;
    private TextView groupBuyScoreText;
    private TextView groupBuyPriceText;
    private TextView groupBuyOriginPriceText;

    private LinearLayout salesManageLayout;
    private Button salesActionButton;
    private LinearLayout salesEntryLayout;
    private TextView salesEntryTitle;
    private TextView salesEntryTime;
    private ImageView salesEntryPic;

    private TextView itemsTitleText;
    private LinearLayout createItemLayout;
    private LinearLayout manageItemsLayout;
    private Button manageItemsButton;
    private TextView noItemText;
    private LinearLayout allItemsLayout;
    /**
     * Four rows of two cells give eight item slots. Slot i sits in row i/2, and each per-slot
     * array below is indexed by that same i.
     */
    private LinearLayout[] itemRows = new LinearLayout[4];
    private RelativeLayout[] itemLayouts = new RelativeLayout[8];
    private ImageView[] itemPics = new ImageView[8];
    private TextView[] itemTitles = new TextView[8];
    private TextView[] itemPrices = new TextView[8];
    private TextView[] itemOriginPrices = new TextView[8];

    private LinearLayout baseInfoLayout;
    private TextView businessHourText;
    private TextView contactsText;
    private TextView descText;
    private TextView addressText;
    private TextView licenseText;
    private ImageView addressPic;
    private RelativeLayout licenseLayout;
    private RelativeLayout membersLayout;
    private TextView commentCountText;
    private ImageButton favoriteButton;
    private ImageButton supportButton;
    private ImageButton telButton;
    private ImageButton commentButton;
    private ImageButton shareButton;

    private ProgressDialog progressDialog;

    /**
     * Option objects built once in onCreate and passed with each imageLoader call. Item cells use
     * smallImageOptions; welfare group-buy, sales, map and pager photos use largeImageOptions; the
     * owner avatar uses roundImageOptions; the free-welfare card uses welfareImageOptions.
     */
    an.c_2 welfareImageOptions;
    an.c_2 defaultImageOptions;
    an.c_2 largeImageOptions;
    an.c_2 smallImageOptions;
    an.c_2 avatarOptions;
    an.c_2 roundImageOptions;

    /**
     * Set in onCreate so that only the first onResume binds the service. onResume clears it again.
     */
    private boolean needsBind = false;

    /**
     * Read from the shopId extra. onResume finishes the activity when it is zero or negative, and
     * that also covers a missing extra, since Bundle.getInt returns 0 by default.
     */
    private int shopId;
    /**
     * Taken from fromUserHomePage_UserId when that extra exists, otherwise 0.
     * startCircleUserActivity compares it with the owner id.
     */
    private int fromUserId;

    /**
     * Set when the shop editor returns shouldRefreshShopDetail (request 1009). finish then returns
     * RESULT_OK with this flag to the caller.
     */
    private boolean shouldReloadMyShop = false;

    /**
     * Shared instance from an.d_2.a(). Every picture view on this screen is passed to its a(url,
     * view, options, listener) call.
     */
    private an.d_2 imageLoader = an.d_2.a();

    /**
     * When true, finish also starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP before closing.
     */
    private boolean fromNotification = false;
    /**
     * One of the two inputs to isOwner, read from the fromMyShopManage extra.
     */
    private boolean fromMyShopManage = false;

    /**
     * Null until the first successful shop/viewApi reply. The callback writes it only on success,
     * so a later failed reply keeps the previous shop on screen.
     */
    Shop shop;
    /**
     * Stamped on each successful load. Its formatted value becomes the refresh view's last-updated
     * label.
     */
    private Date lastUpdated;

    // Items are laid out two per row.
    private void bindItemView(int i) {
        // Row index is i/2, so items 0 and 1 share row 0 and item 5 goes to row 2. updateItems
        // hides all rows first, so a row becomes visible only once one of its items is bound.
        itemRows[i/2].setVisibility(View.VISIBLE);
        itemLayouts[i].setVisibility(View.VISIBLE);

        // Slot i is also the position in shop.getItems(), so cell order matches list order.
        // onClick relies on this when it maps a clicked cell back to an item.
        ShopItem item = shop.getItems().get(i);
        // Only the first image is shown. With no images, the cell gets the default_pic100b
        // drawable directly and imageLoader is not called.
        if (item.getImages() != null && item.getImages().length > 0) {
            imageLoader.a(item.getImages()[0], itemPics[i], smallImageOptions, null);
        } else {
            itemPics[i].setImageResource(R.drawable.default_pic100b);
        }
        itemTitles[i].setText(item.getTitle());
        // Stored prices are rounded and divided by ten. A stored 125 displays as ¥12.5, and 130 as
        // ¥13.0, because concatenating a float always keeps at least one decimal.
        float price = Math.round(item.getPrice()) / 10.0f;
        itemPrices[i].setText("\u00A5" + price);

        // The struck-through original price appears only when the discount is strictly between 0
        // and 100 and an original price is positive. A discount of 0 or 100 hides it, whatever the
        // original price.
        if (item.getDiscount() > 0 && item.getDiscount() < 100 && item.getOriginPrice() > 0) {
            itemOriginPrices[i].setVisibility(View.VISIBLE);
            float originPrice = Math.round(item.getOriginPrice()) / 10.0f;
            itemOriginPrices[i].setText("\u00A5" + originPrice);
        } else {
            itemOriginPrices[i].setVisibility(View.GONE);
        }
    }

    /**
     * Any open dialog is dismissed first, so calls never stack dialogs. With show false the method
     * only closes; with show true it opens a fresh non-cancelable dialog with the message.
     */
    private void showProgress(boolean show, String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (show) {
            progressDialog = DialogUtils.createProgressDialog(ShopDetailActivity.this, message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Returns early while a connection object exists, so the repeated calls from onResume,
     * loadShopDetail and the toggles start at most one bind. BIND_AUTO_CREATE creates the service
     * if it is not running.
     */
    private void bindHttpService() {
        if (serviceConnection != null) {
            return;
        }
        Intent intent = new Intent(this, HttpConnectionService.class);
        serviceConnection = new HttpServiceConnection();
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the bound service for later requests. It starts no request itself, so sending stays
     * with the callers that check httpService.
     */
    public class HttpServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder returned by HttpConnectionService to be its
            // HttpServiceBinder, which holds for a service in this same process.
            HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) service;
            httpService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connection reference is cleared; httpService keeps its last value. With the
            // reference null, a later bindHttpService creates a fresh connection, and onDestroy
            // skips unbinding.
            serviceConnection = null;
        }
    }

    /**
     * Sends shopId to shop/viewApi as a GET and hands the reply to ShopDetailCallback. When the
     * service is not yet connected, it only starts a bind and sends nothing on this call.
     */
    final void loadShopDetail() {
        Bundle args = new Bundle();
        args.putInt("shopId", shopId);

        if (httpService != null) {
            httpService.request("shop/viewApi", HttpRequestType.HttpMethod.GET, args
                    , new ShopDetailCallback());
        } else {
            bindHttpService();
        }
    }

    /**
     * Handles the shop/viewApi reply. Parsing, error toasts and the final redraw all happen in
     * onResponse.
     */
    class ShopDetailCallback extends ResponseCallback {

        @Override
        public void onResponse(String response) {
            try {
                // ResponseParser.parse receives the activity as its context. Either a null result
                // or a state other than 0 is treated as a failed load.
                JSONObject json = ResponseParser.parse(ShopDetailActivity.this, response);
                if (json != null && json.getInt("state") == 0) {
                    JSONObject data = json.getJSONObject("data");
                    // On success the whole shop object is replaced with the ShopParser result, not
                    // merged into the old one.
                    shop = ShopParser.parse(data);
                    lastUpdated = new Date();
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatRefreshTime(lastUpdated));
                } else {
                    WCApplication.toast("加载错误");
                }
            } catch (JSONException e) {
                WCApplication.toast("加载错误");
            } finally {
                refreshView.k();
                updateContent();
            }
        }
    }

    /**
     * mReqType is 1 (add) when the shop is not favorited (isFavorite <= 0) and 0 (remove)
     * otherwise. It picks both the analytics event name and the doType of 1 or -1. shop must be
     * non-null here; the bottom bar that leads here is visible only when it is.
     */
    final void toggleFavorite() {
        showProgress(true, "请稍等");
        final int mReqType = (shop.getIsFavorite() <= 0) ? 1 : 0;
        AppState.onEvent(this,
                (mReqType != 0) ? "ShopDoFav" : "ShopCancelFav");

        Bundle args = new Bundle();
        args.putInt("shopId", shopId);
        args.putInt("doType", (mReqType != 0) ? 1 : -1);

        if (httpService != null) {
            httpService.request("shop/favoriteApi", HttpRequestType.HttpMethod.POST, args,
                    new FavoriteCallback());
        } else {
            // Without a service, the progress dialog opened above is closed at once, the user is
            // told to retry, and a bind is started for the next attempt.
            showProgress(false, null);
            WCApplication.showToast(ShopDetailActivity.this, "请重试");
            bindHttpService();
        }
    }

    /**
     * Handles the shop/favoriteApi reply for favorites. It updates the count and the local
     * favorite flag only when the state is 0.
     */
    class FavoriteCallback extends ResponseCallback {
        @Override
        public void onResponse(String response) {
            // Dismissing first means every outcome, including a parse error, closes the dialog
            // opened by toggleFavorite.
            showProgress(false, null);

            try {
                JSONObject json = ResponseParser.parse(
                        ShopDetailActivity.this, response);
                if (json != null && json.getInt("state") == 0) {
                    // The data field carries the new favorite count; a null data is taken as 0.
                    int favoriteCount = json.isNull("data") ? 0 : json
                            .getInt("data");
                    shop.setFavoriteCount(favoriteCount);

                    // The flag is flipped from its value before the request, not read from the
                    // reply. A favorited shop becomes 0 with the button unselected; otherwise it
                    // becomes 1 and selected.
                    if (shop.getIsFavorite() > 0) {
                        shop.setIsFavorite(0);
                        WCApplication.showToast(ShopDetailActivity.this, "取消收藏");
                        favoriteButton.setSelected(false);
                    } else {
                        shop.setIsFavorite(1);
                        WCApplication.showToast(ShopDetailActivity.this, "已收藏");
                        favoriteButton.setSelected(true);
                    }
                    // Redraws only the three counters, not the rest of the screen.
                    updateCounts();
                } else {
                    WCApplication.showToast(ShopDetailActivity.this, "请重试");
                }
            } catch (JSONException e) {
                WCApplication.showToast(ShopDetailActivity.this, "请重试");
            } finally {
                // The refresh view's k() is called even though this request came from a button
                // rather than a pull.
                refreshView.k();
            }
        }

    }

    /**
     * Same flow as toggleFavorite on the same endpoint, told apart by doType: 2 adds a support and
     * -2 removes it, chosen from isSupport <= 0.
     */
    final void toggleSupport() {
        showProgress(true, "请稍等");
        final int mReqType = (shop.getIsSupport() <= 0) ? 1 : 0;
        AppState.onEvent(this,
                (mReqType != 0) ? "ShopDoSupport" : "ShopCancelSupport");

        Bundle args = new Bundle();
        args.putInt("shopId", shopId);
        args.putInt("doType", (mReqType != 0) ? 2 : -2);

        if (httpService != null) {
            httpService.request("shop/favoriteApi", HttpRequestType.HttpMethod.POST, args,
                    new SupportCallback());
        } else {
            showProgress(false, null);
            WCApplication.showToast(ShopDetailActivity.this, "请重试");
            bindHttpService();
        }
    }

    /**
     * Mirrors FavoriteCallback for the support count and flag, both read from and written to shop.
     */
    class SupportCallback extends ResponseCallback {
        @Override
        public void onResponse(String response) {
            showProgress(false, null);

            try {
                JSONObject json = ResponseParser.parse(
                        ShopDetailActivity.this, response);
                if (json != null && json.getInt("state") == 0) {
                    // A null data field sets the support count to 0.
                    int supportCount = json.isNull("data") ? 0 : json
                            .getInt("data");
                    shop.setSupportCount(supportCount);

                    // As with favorites, the new flag is the inverse of the value held before the
                    // request, not read from the reply.
                    if (shop.getIsSupport() > 0) {
                        shop.setIsSupport(0);
                        supportButton.setSelected(false);
                        WCApplication.showToast(ShopDetailActivity.this, "取消赞");
                    } else {
                        shop.setIsSupport(1);
                        supportButton.setSelected(true);
                        WCApplication.showToast(ShopDetailActivity.this, "已赞");
                    }
                    updateCounts();
                } else {
                    WCApplication.showToast(ShopDetailActivity.this, "请重试");
                }
            } catch (JSONException e) {
                WCApplication.showToast(ShopDetailActivity.this, "请重试");
            } finally {
                refreshView.k();
            }
        }
    }

    // Management controls only apply when opened from shop management by the shop's own user.
    private boolean isOwner() {
        // Returns false for a null shop. Both other conditions must hold, so the owner opening
        // their own shop from anywhere but shop management sees the visitor layout, and the flag
        // alone is not enough when the user ids differ.
        return shop != null && fromMyShopManage
                && shop.getUserId() == UserManager.getInstance().getUserId();
    }

    /**
     * Single entry point for a full redraw. With shop null it hides the refresh view, nav user
     * area, content and bottom bar and shows noNetLayout; otherwise it reverses that and fills
     * each section.
     */
    private void updateContent() {
        if (shop == null) {
            noNetLayout.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            noNetLayout.setVisibility(View.GONE);
            refreshView.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);

            // updateShopHeader and updateShopInfo dereference shop without a null check, so they
            // must be reached only through this non-null branch or after shop is known to be set.
            updateShopHeader();
            updateShopInfo();
            updateNotice();

            updateWelfareSales();
            updateGroupBuy();

            updateSalesEntry();

            updateItems();

            updateBaseInfo();

            commentCountText.setText("人气留言（" + shop.getCommentCount() + "）");

            // Button selection is reset from the model on every reload, so a local state left over
            // from an earlier toggle is replaced by the server values.
            favoriteButton.setSelected(shop.getIsFavorite() > 0);
            supportButton.setSelected(shop.getIsSupport() > 0);
        }
    }

    /**
     * Fills the free-welfare card from shop.getFreeWelfare(). With no welfare, only salesEmptyText
     * is shown.
     */
    private void updateWelfareSales() {
        if (shop != null) {
            if (shop.getFreeWelfare() == null) {
                salesEmptyText.setVisibility(View.VISIBLE);
                salesContentLayout.setVisibility(View.GONE);
            } else {
                salesEmptyText.setVisibility(View.GONE);
                salesContentLayout.setVisibility(View.VISIBLE);

                Welfare welfare = shop.getFreeWelfare();
                if (welfare != null && welfare.getPicUrl() != null
                        && welfare.getPicUrl().length() > 0) {
                    // The view's tag holds the URL being loaded, or an empty string when the
                    // fallback drawable is set directly. WelfareLoadListener gets this activity.
                    salesPic.setTag(welfare.getPicUrl());
                    imageLoader.a(welfare.getPicUrl(), salesPic,
                            welfareImageOptions, new WelfareLoadListener(this));
                } else {
                    salesPic.setTag("");
                    salesPic.setImageResource(R.drawable.welfare_0yuansales_default_bg);
                }

                salesTitleText.setText(welfare.getTitle());

                // Statuses 5 and 7 show only the total count. Every other status shows sold count
                // and total, for example "12" followed by the sold-count text and "(total: 50)".
                if (welfare.getStatus() == 5
                        || welfare.getStatus() == 7) {
                    salesTotalText.setText("发放总量: " + welfare.getTotalCount() + "份");
                } else {
                    salesTotalText.setText(""
                            + welfare.getSoldCount()
                            + "人已抢购 (总量:"
                            + welfare.getTotalCount() + "份)");
                }

                // The time tip is hidden for status 8 and for any status outside 5 to 8. Statuses
                // 5 and 7 show the start time on theme_map_color with the upcoming icon, and
                // status 6 shows the end time or a sold-out text with the in-progress icon.
                boolean shouldHideTimeTip = false;
                if (welfare.getStatus() == 5
                        || welfare.getStatus() == 7) {
                    salesTimeTip.setText("开始时间: "
                            + DateUtils.formatDateTime(welfare.getStartTime()));
                    salesTimeTip.setBackgroundColor(getResources().getColor(
                            R.color.theme_map_color));
                    salesStatusIcon
                            .setImageResource(R.drawable.welfare0yuansales_status_upcoming);
                } else if (welfare.getStatus() == 8) {
                    salesTimeTip.setText("");
                    salesStatusIcon
                            .setImageResource(R.drawable.welfare0yuansales_status_finish);
                    shouldHideTimeTip = true;
                } else if (welfare.getStatus() == 6) {
                    // Stock check for status 6. With total 50 and sold 30, the end time shows on
                    // theme_main_navi_color; with sold 50 or more, the sold-out text shows on
                    // flat_gray_color.
                    if (welfare.getTotalCount() > welfare.getSoldCount()) {
                        salesTimeTip.setText("结束时间: "
                                + DateUtils.formatDateTime(welfare.getEndTime()));
                        salesTimeTip.setBackgroundColor(getResources()
                                .getColor(R.color.theme_main_navi_color));
                    } else {
                        salesTimeTip.setText("已抢光");
                        salesTimeTip.setBackgroundColor(getResources()
                                .getColor(R.color.flat_gray_color));
                    }
                    salesStatusIcon
                            .setImageResource(R.drawable.welfare0yuansales_status_doing);
                } else {
                    salesTimeTip.setText("");
                    salesStatusIcon
                            .setImageResource(R.drawable.welfare0yuansales_status_finish);
                    shouldHideTimeTip = true;
                }
                salesTimeTip.setVisibility(shouldHideTimeTip ? View.GONE : View.VISIBLE);
                // View count is concatenated to an empty string so the int becomes text.
                salesViewCountText.setText("" + welfare.getViewCount());
            }
        }
    }

    /**
     * Fills the group-buy card from shop.getGroupBuyWelfare(), in the same empty-or-content
     * pattern as the free-welfare card.
     */
    private void updateGroupBuy() {
        if (shop != null) {
            if (shop.getGroupBuyWelfare() == null) {
                groupBuyEmptyText.setVisibility(View.VISIBLE);
                groupBuyLayout.setVisibility(View.GONE);
            } else {
                groupBuyEmptyText.setVisibility(View.GONE);
                groupBuyLayout.setVisibility(View.VISIBLE);

                Welfare welfare = shop.getGroupBuyWelfare();
                if (welfare != null && welfare.getPicUrl() != null
                        && welfare.getPicUrl().length() > 0) {
                    // Tag and listener follow the free-welfare card, here with largeImageOptions
                    // and a ShopLoadListener; with no URL the default_pic100b drawable is set
                    // directly.
                    groupBuyPic.setTag(welfare.getPicUrl());
                    imageLoader.a(welfare.getPicUrl(), groupBuyPic,
                            largeImageOptions, new ShopLoadListener(this));
                } else {
                    groupBuyPic.setTag("");
                    groupBuyPic.setImageResource(R.drawable.default_pic100b);
                }

                groupBuyTitleText.setText(welfare.getTitle());

                // A score appears only with at least one evaluation and status 6 or 8; the count
                // check also prevents a division by zero. It is the average rounded to one
                // decimal: score 9 over 2 evaluations gives round(45) / 10 = 4.5.
                if (welfare.getEvaluateCount() > 0
                        && (welfare.getStatus() == 6 || welfare
                        .getStatus() == 8)) {
                    float score = Math
                            .round(welfare.getEvaluateScore() * 10.0f / welfare.getEvaluateCount()) / 10.0f;
                    groupBuyScoreText.setText(score + "分");
                } else {
                    groupBuyScoreText.setText("");
                }

                // Icon choice: statuses 5 and 7 get the upcoming icon, 6 the in-progress icon, and
                // 8 or any other value the finished icon.
                if (welfare.getStatus() == 5
                        || welfare.getStatus() == 7) {
                    groupBuyStatusIcon
                            .setImageResource(R.drawable.welfare0yuansales_status_upcoming);
                } else {
                    if (welfare.getStatus() == 6) {
                        groupBuyStatusIcon
                                .setImageResource(R.drawable.welfare0yuansales_status_doing);
                    } else if (welfare.getStatus() == 8) {
                        groupBuyStatusIcon
                                .setImageResource(R.drawable.welfare0yuansales_status_finish);
                    } else {
                        groupBuyStatusIcon
                                .setImageResource(R.drawable.welfare0yuansales_status_finish);
                    }
                }

                // With specs, show the lowest of the comma-separated discounts or prices.
                if (welfare.getSpecs() != null && welfare.getSpecs().length() > 0) {
                    // Discounts take priority over prices. The comma-split list's last entry is
                    // shown as the minimum, so "9,8.5,8" displays 8 with the discount suffix.
                    if (welfare.getDiscounts() != null && welfare.getDiscounts().length() > 0) {
                        String[] rates = welfare.getDiscounts().split(",");
                        groupBuyPriceText.setText("在武乡价:"
                                + "最低" + rates[rates.length - 1] + "折");
                    } else if (welfare.getPrices() != null
                            && welfare.getPrices().length() > 0) {
                        String[] prices = welfare.getPrices().split(",");
                        groupBuyPriceText.setText("在武乡价:"
                                + "最低"
                                + "\u00A5"
                                + prices[prices.length - 1]);
                    } else {
                        // With specs but neither list filled, the origin price string is shown as
                        // is.
                        groupBuyPriceText.setText("在武乡价:"
                                + "\u00A5"
                                + welfare.getOriginPrice());
                    }
                } else if (welfare.getDiscounts() != null && welfare.getDiscounts().length() > 0) {
                    groupBuyPriceText.setText("在武乡价:"
                            + welfare.getDiscounts()
                            + "折");
                } else if (welfare.getPrices() != null && welfare.getPrices().length() > 0) {
                    groupBuyPriceText.setText("在武乡价:"
                            + "\u00A5"
                            + welfare.getPrices());
                } else {
                    groupBuyPriceText.setText("在武乡价:"
                            + "\u00A5" + welfare.getOriginPrice());
                }

                // The origin price line uses the strike-through paint set in initViews. It is
                // hidden when the string is null or empty.
                if (welfare.getOriginPrice() != null && welfare.getOriginPrice().length() > 0) {
                    groupBuyOriginPriceText.setVisibility(View.VISIBLE);
                    groupBuyOriginPriceText.setText("\u00A5"
                            + welfare.getOriginPrice());
                } else {
                    groupBuyOriginPriceText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A shop without an owner shows the claim button (its text is set in initViews, and its click
     * leads to openIdentify), a "?" name, and an empty URL for the avatar. An owned shop hides the
     * button and shows the owner's name and avatar.
     */
    private void updateShopHeader() {
        if (shop.getOwner() == null) {
            rightButton.setVisibility(View.VISIBLE);
            navUserName.setText("?");
            imageLoader.a(
                    "", userAvatar,
                    roundImageOptions, null);
        } else {
            rightButton.setVisibility(View.GONE);
            navUserName.setText(shop.getOwner().getUsername());
            imageLoader.a(shop
                    .getOwner().getAvatar(), userAvatar, roundImageOptions, null);
        }
    }

    private void updateShopInfo() {
        // A new adapter is built from the current photos array on each call. This is how photo
        // edits returned under request 1001 reach the pager.
        photoAdapter = new PhotoPagerAdapter(shop.getPhotos());
        photoPager.setAdapter(photoAdapter);

        imageLoader.a(shop.getAvatar(), shopAvatar,
                avatarOptions, null);

        // Album, info-edit, member and license controls all share the isOwner() test, so visitors
        // see none of them.
        manageAlbumButton.setVisibility(isOwner() ? View.VISIBLE : View.GONE);

        modifyInfoLayout.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
        membersLayout.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
        licenseLayout.setVisibility(isOwner() ? View.VISIBLE : View.GONE);

        shopNameText.setText(shop.getName());
        // A positive license status gives the selected button with the verified label; zero or
        // negative gives the unselected one.
        if (shop.getLicenseStatus() > 0) {
            licenseStatusButton.setText("验");
            licenseStatusButton.setSelected(true);
        } else {
            licenseStatusButton.setText("未");
            licenseStatusButton.setSelected(false);
        }

        // VIP levels below 1, including 0 and negatives, hide the VIP badge.
        if (shop.getVipLevel() < 1) {
            vipText.setVisibility(View.GONE);
        } else {
            vipText.setVisibility(View.VISIBLE);
        }

        // An empty signature shows the placeholder text. The signature is read without a null
        // check.
        profileText.setText(shop.getSignature().length() > 0 ? shop
                .getSignature() : "暂无签名");

        // Counts are drawn here as well, so a full redraw and a toggle both reach updateCounts.
        updateCounts();
    }

    /**
     * Shared by updateShopInfo and both toggle callbacks, so a favorite or support change
     * refreshes the numbers without a full redraw.
     */
    private void updateCounts() {
        favoriteCountText.setText("" + shop.getFavoriteCount());
        supportCountText.setText("" + shop.getSupportCount());
        viewCountText.setText("" + shop.getViewCount());
    }

    /**
     * The notice section is visible only to the owner. Its text falls back to a placeholder when
     * shop or the notice is null or empty. It also runs when the notice editor returns (request
     * 1002).
     */
    private void updateNotice() {
        noticeLayout.setVisibility(isOwner() ? View.VISIBLE
                : View.GONE);
        noticeText
                .setText((shop != null
                        && shop.getNotice() != null && shop.getNotice()
                        .length() != 0) ? shop.getNotice() : "暂无公告");
    }

    private void updateSalesEntry() {
        if (shop != null) {
            salesManageLayout.setVisibility(View.VISIBLE);
            // The action label depends only on isOwner: owners get the manage label, visitors the
            // view-details label.
            salesActionButton.setText(isOwner() ? "管理促销" : "查看详情");
            // With no sales, the entry row's click is removed, but the manage row stays clickable.
            // Visitors then reach ShopSalesDetailActivity and owners the creation screen, while
            // the action button shows only for owners.
            if (shop.getSales() == null) {
                salesEntryLayout.setOnClickListener(null);
                if (isOwner()) {
                    salesActionButton
                            .setVisibility(View.VISIBLE);
                    salesManageLayout.setOnClickListener(this);
                } else {
                    salesActionButton.setVisibility(View.GONE);
                    salesManageLayout.setOnClickListener(this);
                }
                salesEntryTitle.setVisibility(View.VISIBLE);
                salesEntryTitle.setText("暂无促销活动");
                salesEntryTime.setVisibility(View.GONE);
                salesEntryPic.setVisibility(View.GONE);
            } else {
                // With sales present, both the entry row and the manage row respond to clicks.
                salesEntryLayout.setOnClickListener(this);
                salesManageLayout.setOnClickListener(this);

                salesEntryTime.setVisibility(View.VISIBLE);
                // An empty sales title hides its line rather than showing a blank row.
                if (shop.getSales().getTitle() != null
                        && shop.getSales().getTitle().toString().length() > 0) {
                    salesEntryTitle.setVisibility(View.VISIBLE);
                    salesEntryTitle.setText(shop.getSales().getTitle());
                } else {
                    salesEntryTitle.setVisibility(View.GONE);
                }
                // The date range is start and end joined by a separator, each formatted by
                // DateUtils.formatDate.
                salesEntryTime.setText(""
                        + DateUtils.formatDate(shop
                        .getSales().getStartTime()) + " 至 "
                        + DateUtils.formatDate(shop.getSales()
                        .getEndTime()));

                // As for item cells, only the first sales image is shown, and the picture is
                // hidden when there are none.
                if (shop.getSales().getImages() != null && shop.getSales().getImages().length > 0) {
                    salesEntryPic.setVisibility(View.VISIBLE);
                    imageLoader.a(shop.getSales().getImages()[0], salesEntryPic,
                            largeImageOptions,
                            null);
                } else {
                    salesEntryPic.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateItems() {
        if (shop != null) {
            // The title count uses the server's itemsTotal rather than the size of the list that
            // is bound below.
            itemsTitleText.setText("店内商品(" + shop.getItemsTotal() + ")");
            // Owners get the create-item entry and the manage label; visitors get the view-all
            // label and no create entry.
            if (isOwner()) {
                createItemLayout.setVisibility(View.VISIBLE);
                manageItemsButton.setText("管理商品");
            } else {
                createItemLayout.setVisibility(View.GONE);
                manageItemsButton.setText("查看全部");
            }
            manageItemsLayout.setVisibility(View.VISIBLE);

            if (shop.getItems() != null && shop.getItems().size() > 0) {
                noItemText.setVisibility(View.GONE);
                allItemsLayout.setVisibility(View.VISIBLE);

                // All rows and cells are hidden first, so items removed since the last draw leave
                // no stale cells. bindItemView then reveals one cell and its row per item.
                for (LinearLayout row : itemRows) {
                    row.setVisibility(View.GONE);
                }
                for (RelativeLayout layout : itemLayouts) {
                    layout.setVisibility(View.GONE);
                }

                int count = shop.getItems().size();
                for (int i = 0; i < count; i++) {
                    bindItemView(i);
                }
            } else {
                // With no items, visitors lose the manage area too. Owners keep it, and onClick
                // answers with a toast while itemsTotal is 0 or less.
                noItemText.setVisibility(View.VISIBLE);
                allItemsLayout.setVisibility(View.GONE);
                if (!isOwner()) {
                    manageItemsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateBaseInfo() {
        if (shop != null) {
            // The base-info block opens the editor and is shown only to owners; its text fields
            // are filled either way.
            baseInfoLayout.setVisibility(isOwner() ? View.VISIBLE
                    : View.GONE);

            // Each empty or missing field falls back to the same placeholder via
            // StringUtils.defaultIfEmpty.
            businessHourText.setText(StringUtils.defaultIfEmpty(shop
                    .getBusinessHour(), "暂无"));
            contactsText.setText(StringUtils
                    .defaultIfEmpty(shop.getContacts(), "暂无"));
            descText.setText(StringUtils.defaultIfEmpty(shop.getDescription(),
                    "暂无"));
            addressText.setText(StringUtils.defaultIfEmpty(
                    shop.getAddress(), "暂无"));
            // A latitude within ±0.001 of zero counts as no location and hides the map picture.
            // Only latitude is tested. Otherwise AppState.getMapImageUrl builds the picture URL
            // from both coordinates.
            if (Math.abs(shop.getLatitude()) > 0.001) {
                addressPic.setVisibility(View.VISIBLE);
                String addrUrl = AppState.getMapImageUrl(
                        shop.getLatitude(), shop.getLongitude());
                imageLoader.a(addrUrl, addressPic,
                        largeImageOptions,
                        null);
            } else {
                addressPic.setVisibility(View.GONE);
            }

            // License text follows the same licenseStatus > 0 test as the header button.
            if (shop.getLicenseStatus() > 0) {
                licenseText.setText("营业执照（已验证）");
            } else {
                licenseText.setText("营业执照（尚未验证）");
            }
        }
    }

    /**
     * Must run after setContentView and before any update method, since it looks up every view the
     * update methods touch and sizes several of them from the screen width.
     */
    private void initViews() {
        RelativeLayout navBar = (RelativeLayout) findViewById(R.id.nav_title_rl);
        navBar.setBackgroundResource(R.color.theme_map_color);

        noNetLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
        noNetLayout.setVisibility(View.GONE);
        noNetLayout.setOnClickListener(new NoNetReloadListener(this));

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.shop_detail_relativelayout_header);
        ViewGroup.LayoutParams headerViewParams = headerLayout
                .getLayoutParams();
        // Header height is 11/16 of the screen width in integer arithmetic: a 1080 px width gives
        // 11880 / 16 = 742 after truncation.
        headerViewParams.height = (DensityUtils.getScreenWidth() * 11) / 16;
        headerLayout.setLayoutParams(headerViewParams);

        salesEntryPic = (ImageView) findViewById(R.id.shop_detail_module_sales_iv_pic);
        ViewGroup.LayoutParams salesLayoutParams = salesEntryPic
                .getLayoutParams();
        // The multiplier of 1 makes the sales picture's height equal to the screen width less
        // dip2px(40).
        salesLayoutParams.height = ((DensityUtils.getScreenWidth() - DensityUtils
                .dip2px(40.0F)) * 1);
        salesEntryPic.setLayoutParams(salesLayoutParams);

        addressPic = (ImageView) findViewById(R.id.shop_detail_module_baseinfo_iv_address_pic);
        addressPic.setOnClickListener(this);
        ViewGroup.LayoutParams addrLayoutParams = addressPic
                .getLayoutParams();
        // The address map is three quarters of the screen width less dip2px(40). With width 1080
        // and a margin of 120, that gives 960 × 0.75 = 720, and the cast truncates any fraction.
        addrLayoutParams.height = (int) ((DensityUtils.getScreenWidth() - DensityUtils
                .dip2px(40.0F)) * 0.75);
        addressPic.setLayoutParams(addrLayoutParams);

        userLayout = (LinearLayout) findViewById(R.id.nav_title_user_ll);
        // The nav user area stays hidden until updateContent finds a shop.
        userLayout.setVisibility(View.GONE);
        userAvatar = (ImageView) findViewById(R.id.nav_title_user_iv_avatar);
        navUserName = (TextView) findViewById(R.id.nav_title_user_tv_name);
        userLayout.setOnClickListener(this);

        rightButton = (Button) findViewById(R.id.nav_title_btn_right);
        rightButton.setOnClickListener(this);
        // Claim button, hidden here and shown by updateShopHeader only for shops without an owner.
        rightButton.setText("我要认领");
        rightButton.setVisibility(View.GONE);

        ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        backButton.setOnClickListener(this);

        TextView titleText = (TextView) findViewById(R.id.nav_title_title_text);
        titleText.setVisibility(View.GONE);

        Button locationShopButton = (Button) findViewById(R.id.nav_title_btn_behind_titletext);
        locationShopButton.setVisibility(View.VISIBLE);
        locationShopButton.setOnClickListener(this);

        bottomBar = (RelativeLayout) findViewById(R.id.shop_detail_relativelayout_bottom_bar);

        contentLayout = (LinearLayout) findViewById(R.id.shop_detail_linearlayout_scrollview_content);

        refreshView = (PullToRefreshScrollView) findViewById(R.id.shop_detail_pulltorefresh_scrollview);
        refreshView.setOnRefreshListener(new RefreshListener(this));

        photoPager = (ViewPager) findViewById(R.id.shop_detail_viewpager_shop_photo);
        // Page changes go to a PhotoPageListener holding this activity.
        photoPager.setOnPageChangeListener(new PhotoPageListener(this));
        manageAlbumButton = (Button) findViewById(R.id.shop_detail_btn_manage_shop_album);
        manageAlbumButton.setVisibility(View.GONE);
        manageAlbumButton.setOnClickListener(this);

        shopAvatar = (ImageView) findViewById(R.id.shop_detail_iv_shop_avatar);
        shopAvatar.setOnClickListener(this);
        shopNameText = (TextView) findViewById(R.id.shop_detail_tv_shop_name);
        vipText = (TextView) findViewById(R.id.shop_detail_tv_vip);
        licenseStatusButton = (Button) findViewById(R.id.shop_detail_btn_shop_license_status);
        modifyInfoLayout = (LinearLayout) findViewById(R.id.shop_detail_linearlayout_modify_shop_info);
        // Visible at start, but updateShopInfo sets it from isOwner on every load.
        modifyInfoLayout.setVisibility(View.VISIBLE);
        modifyInfoLayout.setOnClickListener(this);

        profileText = (TextView) findViewById(R.id.shop_detail_tv_shop_profile);
        favoriteCountText = (TextView) findViewById(R.id.shop_detail_count_tv_favoritecount);
        supportCountText = (TextView) findViewById(R.id.shop_detail_count_tv_supportcount);
        viewCountText = (TextView) findViewById(R.id.shop_detail_count_tv_viewcount);

        noticeLayout = (LinearLayout) findViewById(R.id.shop_detail_module_notice_linearlayout_manage);
        noticeLayout.setVisibility(View.VISIBLE);
        noticeLayout.setOnClickListener(this);
        noticeText = (TextView) findViewById(R.id.shop_detail_module_notice_tv_content);

        LinearLayout mSalesTextLayout = (LinearLayout) findViewById(R.id.shop_detail_module_welfare_0yuansales_linearlayout_right_allitems);
        mSalesTextLayout.setOnClickListener(this);

        salesEmptyText = (TextView) findViewById(R.id.shop_detail_module_welfare_0yuansales_tv_no_data);
        salesContentLayout = (LinearLayout) findViewById(R.id.shop_detail_module_welfare_0yuansales_linearlayout_content);
        salesContentLayout.setOnClickListener(this);
        salesPic = (ImageView) findViewById(R.id.listview_welfare_0yuansales_imageview_pic);
        salesStatusIcon = (ImageView) findViewById(R.id.listview_welfare_0yuansales_imageview_status);
        salesTimeTip = (TextView) findViewById(R.id.listview_welfare_0yuansales_textview_timestatustip);
        salesTitleText = (TextView) findViewById(R.id.listview_welfare_0yuansales_textview_title);
        salesTotalText = (TextView) findViewById(R.id.listview_welfare_0yuansales_textview_totalnumber);
        salesViewCountText = (TextView) findViewById(R.id.listview_welfare_0yuansales_textview_viewcount);

        ViewGroup.LayoutParams params = salesPic
                .getLayoutParams();
        // Free-welfare picture height is 4/9 of the screen width less dip2px(20). With width 1080
        // and a margin of 60, that is 1020 × 4 / 9 = 453.
        params.height = ((DensityUtils.getScreenWidth() - DensityUtils
                .dip2px(20.0F)) * 4 / 9);
        salesPic.setLayoutParams(params);

        LinearLayout mGroupBuyTextLayout = (LinearLayout) findViewById(R.id.shop_detail_module_welfare_tuangou_linearlayout_right_allitems);
        mGroupBuyTextLayout.setOnClickListener(this);

        groupBuyEmptyText = (TextView) findViewById(R.id.shop_detail_module_welfare_tuangou_tv_no_data);
        groupBuyLayout = (LinearLayout) findViewById(R.id.shop_detail_module_welfare_tuangou_linearlayout_content);
        groupBuyLayout.setOnClickListener(this);
        groupBuyPic = (ImageView) findViewById(R.id.listview_welfare_tuangou_imageview_pic);
        groupBuyStatusIcon = (ImageView) findViewById(R.id.listview_welfare_tuangou_imageview_status);
        groupBuyTitleText = (TextView) findViewById(R.id.listview_welfare_tuangou_textview_title);
        groupBuyScoreText = (TextView) findViewById(R.id.listview_welfare_tuangou_textview_evaluatescore);
        groupBuyPriceText = (TextView) findViewById(R.id.listview_welfare_tuangou_textview_price);
        groupBuyOriginPriceText = (TextView) findViewById(R.id.listview_welfare_tuangou_textview_originprice);
        // Paint.setFlags replaces every existing flag, so anti-aliasing has to be switched back on
        // afterwards. The same pair is applied to each item's original price below.
        groupBuyOriginPriceText.getPaint().setFlags(
                Paint.STRIKE_THRU_TEXT_FLAG);
        groupBuyOriginPriceText.getPaint().setAntiAlias(true);

        salesManageLayout = (LinearLayout) findViewById(R.id.shop_detail_module_sales_linearlayout_manage);
        salesManageLayout.setOnClickListener(this);
        salesActionButton = (Button) findViewById(R.id.shop_detail_module_sales_btn_view_or_manage);
        salesEntryLayout = (LinearLayout) findViewById(R.id.shop_detail_module_sales_ll);
        salesEntryLayout.setOnClickListener(this);
        salesEntryTitle = (TextView) findViewById(R.id.shop_detail_module_sales_tv_title);
        salesEntryTime = (TextView) findViewById(R.id.shop_detail_module_sales_tv_time);

        itemsTitleText = (TextView) findViewById(R.id.shop_detail_module_items_tv_title);
        createItemLayout = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_create);
        createItemLayout.setOnClickListener(this);
        manageItemsLayout = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_manage);
        manageItemsLayout.setOnClickListener(this);
        manageItemsButton = (Button) findViewById(R.id.shop_detail_module_items_btn_manage);
        noItemText = (TextView) findViewById(R.id.shop_detail_module_items_tv_no_item);
        allItemsLayout = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_allitems);

        // Row order matters: itemRows[k] must hold items 2k and 2k+1 for bindItemView's i/2
        // lookup.
        itemRows[0] = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_row1);
        itemRows[1] = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_row2);
        itemRows[2] = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_row3);
        itemRows[3] = (LinearLayout) findViewById(R.id.shop_detail_module_items_ll_row4);

        itemLayouts[0] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item1_main);
        itemPics[0] = (ImageView) findViewById(R.id.shop_detail_module_items_item1_iv_pic);
        itemTitles[0] = (TextView) findViewById(R.id.shop_detail_module_items_item1_tv_title);
        itemPrices[0] = (TextView) findViewById(R.id.shop_detail_module_items_item1_tv_price);
        itemOriginPrices[0] = (TextView) findViewById(R.id.shop_detail_module_items_item1_tv_originprice);

        itemLayouts[1] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item2_main);
        itemPics[1] = (ImageView) findViewById(R.id.shop_detail_module_items_item2_iv_pic);
        itemTitles[1] = (TextView) findViewById(R.id.shop_detail_module_items_item2_tv_title);
        itemPrices[1] = (TextView) findViewById(R.id.shop_detail_module_items_item2_tv_price);
        itemOriginPrices[1] = (TextView) findViewById(R.id.shop_detail_module_items_item2_tv_originprice);

        itemLayouts[2] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item3_main);
        itemPics[2] = (ImageView) findViewById(R.id.shop_detail_module_items_item3_iv_pic);
        itemTitles[2] = (TextView) findViewById(R.id.shop_detail_module_items_item3_tv_title);
        itemPrices[2] = (TextView) findViewById(R.id.shop_detail_module_items_item3_tv_price);
        itemOriginPrices[2] = (TextView) findViewById(R.id.shop_detail_module_items_item3_tv_originprice);

        itemLayouts[3] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item4_main);
        itemPics[3] = (ImageView) findViewById(R.id.shop_detail_module_items_item4_iv_pic);
        itemTitles[3] = (TextView) findViewById(R.id.shop_detail_module_items_item4_tv_title);
        itemPrices[3] = (TextView) findViewById(R.id.shop_detail_module_items_item4_tv_price);
        itemOriginPrices[3] = (TextView) findViewById(R.id.shop_detail_module_items_item4_tv_originprice);

        itemLayouts[4] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item5_main);
        itemPics[4] = (ImageView) findViewById(R.id.shop_detail_module_items_item5_iv_pic);
        itemTitles[4] = (TextView) findViewById(R.id.shop_detail_module_items_item5_tv_title);
        itemPrices[4] = (TextView) findViewById(R.id.shop_detail_module_items_item5_tv_price);
        itemOriginPrices[4] = (TextView) findViewById(R.id.shop_detail_module_items_item5_tv_originprice);

        itemLayouts[5] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item6_main);
        itemPics[5] = (ImageView) findViewById(R.id.shop_detail_module_items_item6_iv_pic);
        itemTitles[5] = (TextView) findViewById(R.id.shop_detail_module_items_item6_tv_title);
        itemPrices[5] = (TextView) findViewById(R.id.shop_detail_module_items_item6_tv_price);
        itemOriginPrices[5] = (TextView) findViewById(R.id.shop_detail_module_items_item6_tv_originprice);

        itemLayouts[6] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item7_main);
        itemPics[6] = (ImageView) findViewById(R.id.shop_detail_module_items_item7_iv_pic);
        itemTitles[6] = (TextView) findViewById(R.id.shop_detail_module_items_item7_tv_title);
        itemPrices[6] = (TextView) findViewById(R.id.shop_detail_module_items_item7_tv_price);
        itemOriginPrices[6] = (TextView) findViewById(R.id.shop_detail_module_items_item7_tv_originprice);

        itemLayouts[7] = (RelativeLayout) findViewById(R.id.shop_detail_module_items_rl_item8_main);
        itemPics[7] = (ImageView) findViewById(R.id.shop_detail_module_items_item8_iv_pic);
        itemTitles[7] = (TextView) findViewById(R.id.shop_detail_module_items_item8_tv_title);
        itemPrices[7] = (TextView) findViewById(R.id.shop_detail_module_items_item8_tv_price);
        itemOriginPrices[7] = (TextView) findViewById(R.id.shop_detail_module_items_item8_tv_originprice);
        for (TextView priceView : itemOriginPrices) {
            priceView.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG);
            priceView.getPaint().setAntiAlias(true);
        }
        // Each cell is half the screen width less dip2px(20), and its height adds dip2px(70). With
        // width 1080, dip2px(20) = 60 and dip2px(70) = 210, size is 510 and height 720.
        for (RelativeLayout itemLayout : itemLayouts) {
            itemLayout.setOnClickListener(this);
            int size = (DensityUtils.getScreenWidth() - DensityUtils
                    .dip2px(20.0F)) / 2;
            ViewGroup.LayoutParams lcl = itemLayout
                    .getLayoutParams();
            lcl.width = size;
            lcl.height = (size + DensityUtils.dip2px(70.0F));
            itemLayout.setLayoutParams(lcl);
        }

        baseInfoLayout = (LinearLayout) findViewById(R.id.shop_detail_module_baseinfo_linearlayout_manage);
        baseInfoLayout.setOnClickListener(this);

        businessHourText = (TextView) findViewById(R.id.shop_detail_module_baseinfo_tv_businesshour);
        contactsText = (TextView) findViewById(R.id.shop_detail_module_baseinfo_tv_contacts);
        descText = (TextView) findViewById(R.id.shop_detail_module_baseinfo_tv_desc);
        addressText = (TextView) findViewById(R.id.shop_detail_module_baseinfo_tv_address);

        licenseText = (TextView) findViewById(R.id.shop_detail_module_baseinfo_tv_license);
        licenseLayout = (RelativeLayout) findViewById(R.id.shop_detail_module_baseinfo_relativelayout_license);
        licenseLayout.setOnClickListener(this);

        membersLayout = (RelativeLayout) findViewById(R.id.shop_detail_module_baseinfo_relativelayout_members);
        membersLayout.setOnClickListener(this);

        // The comment-count title takes its color from AppState.getThemeColor(1).
        commentCountText = (TextView) findViewById(R.id.common_detail_comment_tip_view_textview_title);
        int currentColor = AppState
                .getThemeColor(1);
        commentCountText.setTextColor(currentColor);
        LinearLayout tipLayout = (LinearLayout) findViewById(R.id.common_detail_comment_tip_view_linearlayout);
        tipLayout.setOnClickListener(this);

        // Bottom-bar buttons, all sent to onClick. Their selected states are set by updateContent
        // and the toggle callbacks.
        favoriteButton = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_favorite);
        supportButton = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_support);
        telButton = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_tel);
        commentButton = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_comment);
        shareButton = (ImageButton) findViewById(R.id.shop_detail_bottom_ib_share);

        favoriteButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        telButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A click that ClickFilter reports as a fast double click is dropped before any branch
        // runs.
        if (ClickFilter.isFastDoubleClick()) {
            return;
        }

        // 1-based position of a clicked item cell, 0 for any other view.
        int itemIndex = 0;
        // Item cells are resolved first, so the second switch below only sees views that are not
        // item cells.
        switch (v.getId()) {
            case R.id.shop_detail_module_items_rl_item1_main:
                itemIndex = 1;
                break;
            case R.id.shop_detail_module_items_rl_item2_main:
                itemIndex = 2;
                break;
            case R.id.shop_detail_module_items_rl_item3_main:
                itemIndex = 3;
                break;
            case R.id.shop_detail_module_items_rl_item4_main:
                itemIndex = 4;
                break;
            case R.id.shop_detail_module_items_rl_item5_main:
                itemIndex = 5;
                break;
            case R.id.shop_detail_module_items_rl_item6_main:
                itemIndex = 6;
                break;
            case R.id.shop_detail_module_items_rl_item7_main:
                itemIndex = 7;
                break;
            case R.id.shop_detail_module_items_rl_item8_main:
                itemIndex = 8;
                break;
        }
        if (itemIndex > 0) {
            // A cell whose 1-based index is larger than the loaded item count shows an error toast
            // and stops. Index 3 reads items.get(2).
            if (shop != null && shop.getItems() != null
                    && shop.getItems().size() >= itemIndex) {
                AppState.onEvent(this, "ShopToItem");

                int itmeId = shop.getItems().get(itemIndex - 1).getId();
                Intent intent = new Intent(this, ShopItemDetailActivity.class);
                // Ownership, shop user id and both ids go to ShopItemDetailActivity, which is
                // started without a request code.
                intent.putExtra("isOwner", isOwner());
                intent.putExtra("shopUserId", shop.getUserId());
                intent.putExtra("shopId", shopId);
                intent.putExtra("itemId", itmeId);
                startActivity(intent);
            } else {
                WCApplication.showToast(ShopDetailActivity.this, "信息错误");
                return;
            }
        } else {
            switch (v.getId()) {
                case R.id.nav_title_imagebtn_back:
                    finish();
                    break;
                // Both the nav user area and the button behind the title lead to the owner's home
                // page.
                case R.id.nav_title_user_ll:
                    startCircleUserActivity();
                    break;
                case R.id.nav_title_btn_behind_titletext:
                    startCircleUserActivity();
                    break;
                case R.id.nav_title_btn_right:
                    openIdentify();
                    break;
                // Album management requires isOwner and a VIP level of 1 or more; lower levels get
                // AppState.showVipRequired. The current photos are passed along, and the result
                // returns as request 1001.
                case R.id.shop_detail_btn_manage_shop_album: {
                    if (isOwner()) {
                        if (shop.getVipLevel() < 1) {
                            AppState.showVipRequired(this);
                        } else {
                            Intent intent = new Intent(this,
                                    WCShopManageAlbumActivity.class);
                            intent.putExtra("ShopAlbumManage_IsShop", true);
                            intent.putExtra("ShopAlbumManage_ItemKind", 0);
                            intent.putExtra("ShopAlbumManage_ShopOrItemId",
                                    shopId);
                            intent.putExtra("ShopAlbumManage_Images",
                                    shop.getPhotos());
                            startActivityForResult(intent, 1001);
                        }
                    }
                }
                break;
                case R.id.shop_detail_iv_shop_avatar: {
                    // The avatar opens ImagePagerActivity with a one-element array at position 0.
                    // Nothing happens for a null shop or an empty avatar.
                    if (shop != null && shop.getAvatar() != null
                            && shop.getAvatar().length() > 0) {
                        AppState.onEvent(this, "ShopAvatar");

                        Intent intent = new Intent(this,
                                ImagePagerActivity.class);
                        intent.putExtra(
                                "com.lanlaren.wisecity.Images",
                                new String[]{shop.getAvatar()});
                        intent.putExtra(
                                "com.lanlaren.wisecity.Image_Position", 0);
                        intent.putExtra(
                                "com.lanlaren.wisecity.Show_Bottom", false);
                        startActivity(intent);
                    }
                }
                break;
                case R.id.shop_detail_linearlayout_modify_shop_info:
                case R.id.shop_detail_module_baseinfo_linearlayout_manage:
                    // Both edit entries open ShopCreateActivity in edit mode. The shop object is
                    // handed over through AppState.getInstance().editingShop rather than the
                    // intent, and the result returns as request 1009.
                    Intent shopCreateIntent = new Intent(this,
                            ShopCreateActivity.class);
                    shopCreateIntent
                            .putExtra("isCreate", false);

                    AppState.getInstance().editingShop = shop;
                    startActivityForResult(shopCreateIntent, 1009);
                    break;
                case R.id.shop_detail_module_baseinfo_iv_address_pic: {
                    // The map screen receives theme_map_color and the shop's coordinates, read
                    // from shop without a null check.
                    AppState.onEvent(this, "ShopClickMap");

                    Intent intent = new Intent();
                    intent.setClass(this, WCMapShowActivity.class);
                    intent.putExtra(
                            "currentThemeColor",
                            getResources().getColor(
                                    R.color.theme_map_color));
                    intent.putExtra("pinName", "地点");
                    intent.putExtra("latitude", shop.getLatitude());
                    intent.putExtra("longitude", shop.getLongitude());
                    startActivity(intent);
                }
                break;
                case R.id.shop_detail_module_baseinfo_relativelayout_license: {
                    // An unverified shop, or a verified one missing either license image, opens
                    // with hasPass false, shopId and type 1. Only a verified shop with both images
                    // non-empty opens with hasPass true and the two image strings.
                    Intent licenseIntent = new Intent(this,
                            ShopIdentifyActivity.class);
                    licenseIntent.putExtra("hasPass", true);
                    if (shop.getLicenseStatus() <= 0) {
                        licenseIntent
                                .putExtra("hasPass", false);
                        licenseIntent.putExtra("shopId", shopId);
                        licenseIntent.putExtra("type", 1);
                    } else if (shop.getLicense1() != null
                            && shop.getLicense1().length() > 0
                            && shop.getLicense2() != null
                            && shop.getLicense2().length() > 0) {
                        licenseIntent
                                .putExtra("hasPass", true);
                        licenseIntent.putExtra("license1",
                                shop.getLicense1());
                        licenseIntent.putExtra("license2",
                                shop.getLicense2());
                    } else {
                        licenseIntent
                                .putExtra("hasPass", false);
                        licenseIntent.putExtra("shopId", shopId);
                        licenseIntent.putExtra("type", 1);
                    }
                    startActivityForResult(licenseIntent, 1007);
                }
                break;
                case R.id.shop_detail_module_baseinfo_relativelayout_members: {
                    // Member management gets only shopId and is started without a request code.
                    Intent intent = new Intent(this,
                            ShopManageEmployeeActivity.class);
                    intent.putExtra("shopId", shopId);
                    startActivity(intent);
                }
                break;
                case R.id.shop_detail_bottom_ib_favorite:
                    // Logged-out users are sent to login. Removing a favorite needs confirmation
                    // through CancelFavoriteListener, while adding one calls toggleFavorite at
                    // once.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        AppState.showLogin(this);
                        break;
                    }
                    if (shop.getIsFavorite() > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("确定要取消关注该店面吗？")
                                .setPositiveButton(
                                        "确定",
                                        new CancelFavoriteListener(
                                                this))
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        toggleFavorite();
                    }
                    break;
                case R.id.shop_detail_bottom_ib_support:
                    // Same gate for support: login first, confirmation through
                    // CancelSupportListener only when removing.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        AppState.showLogin(this);
                        break;
                    }
                    if (shop.getIsSupport() > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle("确定要取消赞吗？")
                                .setPositiveButton(
                                        "确定",
                                        new CancelSupportListener(this))
                                .setNegativeButton("取消", null)
                                .show();
                    } else {
                        toggleSupport();
                    }
                    break;
                case R.id.shop_detail_bottom_ib_tel:
                    // Nothing happens without contacts. Otherwise the contacts string is split on
                    // commas, so "a,b" gives two dialog rows, and the same array goes to
                    // PhoneDialogListener.
                    if (shop == null || shop.getContacts() == null
                            || shop.getContacts().length() <= 0) {
                        return;
                    }
                    final String[] phones = shop.getContacts().split(",");
                    new AlertDialog.Builder(this).setTitle("电话预约、咨询")
                            .setItems(phones, new PhoneDialogListener(this, phones))
                            .show();
                    break;
                case R.id.shop_detail_bottom_ib_comment:
                // The comment button and the comment tip row open the same list, with moduleId 1
                // and the shop's id and user id.
                case R.id.common_detail_comment_tip_view_linearlayout: {
                    Intent commentIntent = new Intent(this,
                            WCCommentListActivity.class);
                    commentIntent.putExtra("moduleId", 1);
                    commentIntent.putExtra("objectId", shop.getId());
                    commentIntent.putExtra("authorUserId", shop.getUserId());
                    startActivity(commentIntent);
                }
                break;
                case R.id.shop_detail_bottom_ib_share:
                    // Share data comes from shop.getShareInfo().
                    AppState.share(this, shop.getShareInfo());
                    break;
                case R.id.shop_detail_module_evaluate_linearlayout_main:
                    // The evaluation list opens only when the shop has at least one evaluation;
                    // itemId 0 is sent with the shopId.
                    if (shop != null && shop.getEvaluateCount() > 0) {
                        AppState.onEvent(this, "ShopAllEvaluate");

                        Intent intent = new Intent(this,
                                WCEvaluateAllActivity.class);
                        intent.putExtra("shopId", shopId);
                        intent.putExtra("itemId", 0);
                        startActivity(intent);
                    }
                    break;
                case R.id.shop_detail_module_items_ll_manage:
                    if (shop != null) {
                        // With itemsTotal 0 or less, a toast asks the owner to upload first and no
                        // screen opens. The result returns as request 1006.
                        if (shop.getItemsTotal() <= 0) {
                            WCApplication.showToast(this, "请先上传商品");
                            return;
                        }

                        AppState.onEvent(this, "ShopAllItems");
                        Intent intent = new Intent(this,
                                ShopItemsActivity.class);
                        intent.putExtra("isOwner", isOwner());
                        intent.putExtra("shopId", shopId);
                        intent.putExtra("shopUserId", shop.getUserId());
                        startActivityForResult(
                                intent,
                                1006);
                    }
                    break;
                case R.id.shop_detail_module_items_ll_create: {
                    // New items are created with itemKind 1 and itemId 0, not as sales. The result
                    // returns as request 1005.
                    Intent createIntent = new Intent(this,
                            ShopItemCreateActivity.class);
                    createIntent.putExtra("isCreate", true);
                    createIntent.putExtra("isSales", false);
                    createIntent.putExtra("shopId", shopId);
                    createIntent.putExtra("itemId", 0);
                    createIntent.putExtra(
                            "itemKind", 1);
                    startActivityForResult(createIntent, 1005);
                }
                break;
                case R.id.shop_detail_module_notice_linearlayout_manage: {
                    // The editor gets the current notice, or an empty string when shop is null.
                    // The result returns as request 1002.
                    Intent intent = new Intent(this,
                            WCShopNoticeManageActivity.class);
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("content",
                            shop == null ? "" : shop.getNotice());
                    startActivityForResult(intent, 1002);
                }
                break;
                case R.id.shop_detail_module_sales_linearlayout_manage: {
                    // Visitors go straight to the sales detail screen (request 1004). Owners below
                    // VIP level 1 are stopped, and the rest open ShopItemCreateActivity (request
                    // 1003).
                    if (!isOwner()) {
                        Intent intent = new Intent(this,
                                ShopSalesDetailActivity.class);
                        intent.putExtra("shopId", shopId);
                        startActivityForResult(intent, 1004);
                        return;
                    }

                    if (shop.getVipLevel() < 1) {
                        AppState.showVipRequired(this);
                    } else {
                        Intent intent = new Intent(this,
                                ShopItemCreateActivity.class);
                        // Without sales, the creator opens in create mode with itemId 0. With
                        // sales, it gets the existing item's id, title, content, times and images
                        // to edit.
                        if (shop.getSales() == null) {
                            intent.putExtra(
                                    "isCreate", true);
                            intent.putExtra("itemId", 0);
                        } else {
                            intent.putExtra(
                                    "isCreate", false);
                            ShopItem item = shop
                                    .getSales();
                            intent.putExtra("itemId",
                                    item.getId());
                            intent.putExtra(
                                    "item_title", item
                                            .getTitle());
                            intent.putExtra(
                                    "item_content",
                                    item
                                            .getContent());
                            intent.putExtra(
                                    "item_starttime",
                                    item
                                            .getStartTime());
                            intent.putExtra(
                                    "item_endtime",
                                    item
                                            .getEndTime());
                            intent.putExtra(
                                    "item_images",
                                    item.getImages());
                        }
                        // isSales true and itemKind 3 set this creator call apart from the plain
                        // item creation under request 1005.
                        intent.putExtra("isSales", true);
                        intent.putExtra("shopId", shopId);
                        intent.putExtra(
                                "itemKind", 3);
                        startActivityForResult(
                                intent,
                                1003);
                    }
                }
                break;
                case R.id.shop_detail_module_sales_ll: {
                    // The sales entry row always opens the detail screen, for owners and visitors
                    // alike, and its result returns as request 1004.
                    AppState.onEvent(this, "ShopSales");

                    Intent intent = new Intent(this,
                            ShopSalesDetailActivity.class);
                    intent.putExtra("shopId", shopId);
                    startActivityForResult(intent, 1004);
                }
                break;
                case R.id.shop_detail_module_welfare_0yuansales_linearlayout_right_allitems: {
                    Intent intent = new Intent(this,
                            WelfareActivity.class);
                    // welfareKind 1 is used for the free-welfare list and detail here, and 2 for
                    // the group-buy list and detail below.
                    intent.putExtra("welfareKind", 1);
                    intent.putExtra("shopId", shopId);
                    startActivity(intent);
                }
                break;
                case R.id.shop_detail_module_welfare_0yuansales_linearlayout_content: {
                    Intent intent = new Intent(this,
                            WelfareDetailActivity.class);
                    intent.putExtra("welfareKind", 1);
                    // This content layout is only visible when getFreeWelfare() is non-null, and
                    // the id is read without a further check.
                    intent.putExtra("welfareId",
                            shop.getFreeWelfare().getId());
                    intent.putExtra("showNaviRightShop", false);
                    startActivity(intent);
                }
                break;
                case R.id.shop_detail_module_welfare_tuangou_linearlayout_right_allitems: {
                    Intent intent = new Intent(this,
                            WelfareActivity.class);
                    intent.putExtra("welfareKind", 2);
                    intent.putExtra("shopId", shopId);
                    startActivity(intent);
                }
                break;
                case R.id.shop_detail_module_welfare_tuangou_linearlayout_content: {
                    Intent intent = new Intent(this,
                            WelfareDetailActivity.class);
                    intent.putExtra("welfareKind", 2);
                    // As above, the group-buy content layout is shown only when
                    // getGroupBuyWelfare() is non-null.
                    intent.putExtra("welfareId",
                            shop.getGroupBuyWelfare().getId());
                    intent.putExtra("showNaviRightShop", false);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Order matters here: intent fields are read, image options are built and views are wired
     * before refreshView.l() is called. The service bind itself waits for onResume through
     * needsBind.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title layout to apply.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.nav_title_common);

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                fromNotification = extras.getBoolean(
                        "fromNotificationClicked", false);
                // A missing shopId extra leaves 0, and onResume then closes the screen.
                shopId = extras.getInt("shopId");
                fromMyShopManage = extras.getBoolean(
                        "fromMyShopManage", false);
                if (extras.containsKey("fromUserHomePage_UserId")) {
                    fromUserId = extras
                            .getInt("fromUserHomePage_UserId");
                }
            }
        }

        // Large-picture options pass default_pic600400 twice and the value 300 to ar.b_2.
        // Group-buy, sales-entry, map and pager photos use them.
        largeImageOptions = new an.c_2.a_2()
                .b(R.drawable.default_pic600400)
                .c(R.drawable.default_pic600400)
                .a(true).c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a(new ar.b_2(300))
                .a();

        // Item-cell options pass default_pic100b and the value 100 to ar.b_2.
        smallImageOptions = new an.c_2.a_2()
                .c(R.drawable.default_pic100b)
                .a(true).c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a(new ar.b_2(100))
                .a();

        avatarOptions = new an.c_2.a_2()
                .a(true)
                .c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a();

        // Options for the round owner avatar in the nav bar, built with ar.c_2 and dip2px(18).
        roundImageOptions = new an.c_2.a_2()
                .d(0)
                .a(true)
                .c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a(new ar.c_2(
                        DensityUtils.dip2px(18.0F))).a();

        // Free-welfare options pass welfare_0yuansales_default_bg three times, the same drawable
        // that updateWelfareSales sets when no URL exists.
        welfareImageOptions = new an.c_2.a_2()
                .b(R.drawable.welfare_0yuansales_default_bg)
                .c(R.drawable.welfare_0yuansales_default_bg)
                .a(R.drawable.welfare_0yuansales_default_bg)
                .d(0)
                .a(true)
                .c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a();

        defaultImageOptions = new an.c_2.a_2()
                .b(R.drawable.default_pic100b)
                .c(R.drawable.default_pic100b)
                .a(R.drawable.default_pic100b)
                .d(0)
                .a(true)
                .c(true)
                .a(ao.f_2.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a();

        // Every view field is assigned here, so no update method may run before this line.
        initViews();

        // needsBind makes the coming onResume call bindHttpService.
        needsBind = true;
        refreshView.l();
    }

    /**
     * Back is ignored during a fast double click; otherwise it goes through the overridden finish.
     */
    @Override
    protected void onBackAction() {
        if (!ClickFilter.isFastDoubleClick()) {
            finish();
        }
    }

    /**
     * Every exit path, including the back button and the owner-link shortcut, goes through here
     * and so carries the reload flag and notification handling.
     */
    @Override
    public void finish() {
        // The caller only learns of edits made through request 1009. Other changes set no result
        // here.
        if (shouldReloadMyShop) {
            Intent data = new Intent();
            data.putExtra("shouldReloadMyShop", true);
            setResult(RESULT_OK, data);
        }

        // When the screen was opened from a notification, MainActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP before this screen closes.
        if (fromNotification) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        super.finish();
    }

    /**
     * Any result other than RESULT_OK is ignored. Each request code then patches the shop model
     * and redraws only its own section, without a new network load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request 1000 carries curPageIndex, and the pager scrolls to that page, or to page 0
            // when it is missing.
            case 1000:
                if (data != null) {
                    photoPager.setCurrentItem(
                            data.getIntExtra("curPageIndex", 0), true);
                }
                break;
            case 1001:
                // Photo URLs come back joined by semicolons, so "a;b" gives two photos; an empty
                // or missing string clears them. updateShopInfo then rebuilds the pager.
                if (data != null) {
                    String photos = data.getStringExtra("photos");
                    if (photos != null && photos.length() > 0) {
                        shop.setPhotos(photos.split(";"));
                    } else {
                        shop.setPhotos((String[]) null);
                    }
                    updateShopInfo();
                }
                break;
            case 1002:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // A missing notice becomes an empty string, which updateNotice shows as the
                    // placeholder.
                    String noticeContent = StringUtils
                            .nullToEmpty(extras.getString("noticeContent"));
                    shop.setNotice(noticeContent);
                    updateNotice();
                }
                break;
            case 1003:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // Results without an isDelete key change nothing. With the key, a delete
                    // clears sales; refreshPhotosOnly swaps only the images; otherwise
                    // jsonStrResult is parsed as a full ShopItem.
                    if (extras.containsKey("isDelete")) {
                        boolean isDelete = extras.getBoolean("isDelete", false);
                        boolean refreshPhotosOnly = extras.getBoolean(
                                "refreshPhotosOnly", false);
                        if (isDelete) {
                            shop.setSales((ShopItem) null);
                        } else {
                            if (refreshPhotosOnly) {
                                ShopItem itemUpdate = shop.getSales();
                                itemUpdate.setImages(extras
                                        .getStringArray("item_images"));
                                shop.setSales(itemUpdate);
                            } else {
                                String strResult = extras
                                        .getString("jsonStrResult");
                                // When jsonStrResult does not parse or its state is not 0, sales
                                // keeps its old value, yet updateSalesEntry still redraws.
                                try {
                                    JSONObject json = new JSONObject(strResult);
                                    if (json.getInt("state") == 0) {
                                        JSONObject itemObj = json
                                                .getJSONObject("data");
                                        ShopItem updateItem = ShopItemParser
                                                .parse(itemObj);
                                        shop.setSales(updateItem);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                        updateSalesEntry();
                    }
                }
                break;
            case 1004:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // Only a report of no sales changes anything: sales is cleared and the entry
                    // redrawn. A true or missing hasSales leaves the old data.
                    boolean hasSales = extras.getBoolean(
                            "hasSales", false);
                    if (!hasSales) {
                        shop.setSales((ShopItem) null);
                        updateSalesEntry();
                    }
                }
                break;
            case 1005: {
                if (data != null) {
                    try {
                        String strResult = data.getExtras().getString(
                                "items_jsonStrResult");
                        // A missing result becomes an empty string, which JSONObject rejects with
                        // a JSONException, so the item list is left untouched.
                        strResult = StringUtils.nullToEmpty(strResult);
                        JSONObject json = new JSONObject(strResult);
                        if (json != null && !json.isNull("data")) {
                            // Both shopItemsTotal and the shopItems array are required in data. A
                            // missing key throws before the shop is changed, so total and list
                            // stay in step.
                            JSONObject dataObj = json.getJSONObject("data");
                            int shopItemsTotal = dataObj
                                    .getInt("shopItemsTotal");
                            JSONArray itemsArray = dataObj
                                    .getJSONArray("shopItems");
                            List<ShopItem> shopItems = new ArrayList<ShopItem>();
                            if (itemsArray != null && itemsArray.length() > 0) {
                                int length = itemsArray.length();
                                for (int i = 0; i < length; i++) {
                                    JSONObject itemObj = itemsArray
                                            .getJSONObject(i);
                                    ShopItem shopItem = ShopItemParser
                                            .parse(itemObj);
                                    shopItems.add(shopItem);
                                }
                            }
                            shop.setItemsTotal(shopItemsTotal);
                            shop.setItems(shopItems);
                            updateItems();
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            break;
            case 1006: {
                if (data != null) {
                    // Only runs when the list screen sets shouldRefreshShopDetailItems. The new
                    // items come from AppState's cachedShopItems, not from the intent.
                    boolean shouldRefreshShopDetailItems = data.getBooleanExtra(
                            "shouldRefreshShopDetailItems", false);
                    if (shouldRefreshShopDetailItems) {
                        if (AppState.getInstance().cachedShopItems != null
                                && AppState.getInstance().cachedShopItems.size() > 0) {
                            // The cached items are copied into a new list before the cache is
                            // cleared, so clearing it does not empty the shop's list.
                            List<ShopItem> shopItems = new ArrayList<ShopItem>();
                            for (ShopItem item : AppState
                                    .getInstance().cachedShopItems) {
                                shopItems.add(item);
                            }
                            shop.setItems(shopItems);
                            shop.setItemsTotal(data.getIntExtra(
                                    "shopItemsTotal", 0));
                            AppState.getInstance().clearCachedShopItems();
                        } else {
                            // An empty or missing cache means no items remain, and the total is
                            // reset to 0.
                            shop.setItems((List) null);
                            shop.setItemsTotal(0);
                        }
                        updateItems();
                    }
                }
            }
            break;
            case 1007: {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // A returned license always marks the shop verified (status 1), even when both
                    // image strings come back empty. openIdentify shares this request code.
                    String license1 = StringUtils.nullToEmpty(extras
                            .getString("license1"));
                    String license2 = StringUtils.nullToEmpty(extras
                            .getString("license2"));

                    shop.setLicenseStatus(1);
                    shop.setLicense1(license1);
                    shop.setLicense2(license2);
                    updateBaseInfo();
                }
            }
            break;
            case 1009:
                if (data != null) {
                    boolean shouldRefreshShopDetail = data.getExtras()
                            .getBoolean("shouldRefreshShopDetail", false);
                    // After a shop edit, the flag for finish is set and refreshView.l() is called
                    // again, instead of patching individual fields.
                    if (shouldRefreshShopDetail) {
                        shouldReloadMyShop = true;
                        refreshView.l();
                    }
                }
                break;
        }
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
     * Unbinds only when a connection reference is still held; after onServiceDisconnected it is
     * already null.
     */
    @Override
    protected void onDestroy() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onPageStart in onResume under the same page name.
        AppState.onPageEnd(this, "店铺详情");
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppState.onPageStart(this, "店铺详情");

        // A non-positive shopId closes the screen before any bind. Otherwise only the first resume
        // after onCreate binds, and later resumes skip it because needsBind is cleared below.
        if (shopId <= 0) {
            ShopDetailActivity.this.finish();
        } else if (needsBind) {
            bindHttpService();
        }

        needsBind = false;
    }

    /**
     * Claiming requires an identified user; others get a toast and are sent to
     * WCUserIdentifyActivity. Identified users open ShopIdentifyActivity with type 2, and the
     * result returns as request 1007, like the license flow.
     */
    private void openIdentify() {
        if (!AppState.getInstance().isIdentified()) {
            WCApplication.showToast(this, "请先验证身份");
            Intent userIntent = new Intent(this, WCUserIdentifyActivity.class);
            startActivity(userIntent);
            return;
        }
        Intent shopIntent = new Intent(this, ShopIdentifyActivity.class);
        shopIntent.putExtra("hasPass", false);
        shopIntent.putExtra("shopId", shopId);
        shopIntent.putExtra("type", 2);
        startActivityForResult(shopIntent, 1007);
    }

    /**
     * Does nothing when the shop, its owner, or a positive owner id is missing.
     */
    private void startCircleUserActivity() {
        if (shop == null
                || shop.getOwner() == null || shop.getOwner()
                .getUserId() <= 0) {
            return;
        }

        // When the owner is the user whose fromUserHomePage_UserId opened this screen, the screen
        // finishes instead of starting another MyHomePageActivity.
        if (fromUserId == shop.getOwner().getUserId()) {
            ShopDetailActivity.this.finish();
            return;
        }
        Intent intent = new Intent();
        intent.setClass(ShopDetailActivity.this,
                MyHomePageActivity.class);
        // The owner id, name and this shop's id go along with fromType 1.
        intent.putExtra("userId", shop.getOwner().getUserId());
        intent.putExtra("username", shop
                .getOwner().getUsername());
        intent.putExtra("fromType", 1);
        intent.putExtra("fromObjectId", shop.getId());
        startActivity(intent);
    }

    /**
     * Pager adapter over an array of photo URLs. Each page is an inflated item_pager_image layout
     * with its own image view and spinner.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        private String[] photoUrls;
        private LayoutInflater inflater;

        /**
         * Keeps the array reference as given. updateShopInfo builds a new adapter rather than
         * changing this array.
         */
        PhotoPagerAdapter(String[] imageUrls) {
            this.photoUrls = imageUrls;
            inflater = getLayoutInflater();
        }

        /**
         * Removes the page view that instantiateItem returned as the key for that position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null photos array yields zero pages, so a shop without photos shows an empty
            // pager.
            return photoUrls == null ? 0 : photoUrls.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching (false), because the view is added to the pager
            // explicitly below.
            View imageLayout = inflater.inflate(
                    R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout
                    .findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout
                    .findViewById(R.id.loading);
            // Each page's click listener gets this adapter and its position.
            imageLayout.setOnClickListener(new PhotoClickListener(this, position));

            // The page's spinner goes to PhotoLoadListener along with the URL at this position.
            imageLoader.a(photoUrls[position], imageView,
                    largeImageOptions, new PhotoLoadListener(this, spinner));

            // The page view doubles as the key object, which is why isViewFromObject compares by
            // identity.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the page view itself as the key.
            return view == object;
        }

    }
}
