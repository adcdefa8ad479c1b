/*
 * Shows the user's favorited items in a pull-to-refresh list, paged by fromId through the bound
 * HttpConnectionService. onCreate creates the WCItemMyFavoriteIndex, wires the list and the
 * adapter built on its items, and registers a receiver for the delete-favorite broadcast. It then
 * either reuses fresh index data or forces a refresh. Binding starts in the first onResume; until
 * onServiceConnected sets mService, load and delete requests only start binding. MCallBack and
 * MDeleteFavoriteCallBack both change the shared mIndex, notify the adapter and toggle the no-data
 * tip. toDeleteItemId carries the item id from the broadcast to the delete request and its reply.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ItemMyFavoriteAdapter;
import com.lanlaren.wisecity.model.item.WCItemFavoriteItem;
import com.lanlaren.wisecity.model.parser.WCItemMyFavoriteIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemMyFavoriteActivity extends Activity implements View.OnClickListener {
    public final String TAG = "ShopItemMyFavoriteActivity";

    private MConnService mConnService;
    private HttpConnectionService mService;

    /**
     * True only between onCreate and the first onResume, so onResume binds the service once after
     * creation; later binding attempts come from loadDataFromNet and doDeleteFavorite.
     */
    private boolean isInitial = false;

    private WCItemMyFavoriteIndex mIndex;
    private ItemMyFavoriteAdapter mAdapter;

    private PullToRefreshListView mPullRefreshListView;
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;

    /**
     * Set by MyBroadcastReciver and read both when sending the delete request and when
     * MDeleteFavoriteCallBack removes the item.
     */
    private int toDeleteItemId;

    /**
     * A single progress dialog is kept; doDeleteFavorite dismisses any previous one before showing
     * a new one.
     */
    private ProgressDialog pd;
    private MyBroadcastReciver mBroadCastReciver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_item_my_favorite);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        initialData();
        getAllWidgets();

        isInitial = true;
        //注应广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("kBroadcast_MyFavoritedShopItems_DeleteFavorite");
        mBroadCastReciver = new MyBroadcastReciver();
        // The flag-taking registerReceiver overload exists from API 33 (TIRAMISU).
        // RECEIVER_NOT_EXPORTED limits delivery of this action to broadcasts sent from within the
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadCastReciver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadCastReciver, filter);
        }

        // Data counts as fresh when it has a date, at least one item, and is less than 30 × 60 ×
        // 1000 = 1,800,000 ms old. For example, 5 items updated 10 minutes ago only set the label
        // and mode, with no request. Older, empty or undated data forces a refresh instead.
        if (mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0 && (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) < (30 * 60 * 1000)) {
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            // BOTH allows pull-up paging only when the index reports more pages; otherwise only
            // pull-down refresh is allowed.
            mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            mPullRefreshListView.forceRefreshing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "收藏的商品");
        if (isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "收藏的商品");
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate and setCurrentConnService;
        // mConnService is nulled so nothing unbinds twice.
        unregisterReceiver(mBroadCastReciver);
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

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void refreshNoDataTip() {
        // An empty list shows the tip, and isFromNetSuccess decides whether it reads as "no data"
        // or as a network error.
        if (mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            if (mIndex.isFromNetSuccess) {
                tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
            } else {
                tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
            }
        } else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    private void setCurrentConnService() {
        // Guards against binding twice; onServiceDisconnected resets mConnService so a later call
        // binds again.
        if (mConnService != null) {
            return;
        }
        Intent service = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, Context.BIND_AUTO_CREATE);
    }

    private void doDeleteFavorite() {
        if (pd != null) {
            pd.dismiss();
        }
        pd = DialogUtils.getProgressDialogWithMessage(this, "请稍等...");
        pd.setCancelable(false);
        pd.show();

        String url = "item/favoriteApi";

        Bundle paramsUpload = new Bundle();
        paramsUpload.putInt("doType", -1);  //-1-删除
        paramsUpload.putInt("itemId", toDeleteItemId);  //商品id

        if (mService != null) {
            // The server reply is handled in MDeleteFavoriteCallBack, which dismisses pd.
            mService.doConnServer(url, HttpConnectionUtils.Verb.POST, paramsUpload, new MDeleteFavoriteCallBack());
        } else {
            // Without a bound service no request is sent. The dialog is closed, the user is asked
            // to retry, and binding is started so the next attempt can go through.
            pd.dismiss();
            WCApplication.showToast("请重试");
            setCurrentConnService();
        }
    }

    private void doHttpPullDownToRefresh() {
        // loadDataFromNet sends fromId 0 when this flag is set, and the index's current fromId for
        // the next page when it is cleared by doHttpPullUpToGetMore.
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    private void loadDataFromNet() {
        String url = "item/indexMyFavoriteApi";
        Bundle paramsUpload = new Bundle();
        paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
        if (mService != null) {
            mService.doConnServer(url, HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
        } else {
            // With no service yet, this call only starts binding and sends no request.
            setCurrentConnService();
        }
    }

    private void initialData() {
        this.mIndex = new WCItemMyFavoriteIndex();
    }

    private void getAllWidgets() {
        //初始化“导航条”
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvNavTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvNavTitle.setText("我收藏的商品");
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_item_my_favorite_pulltorefresh_listview);
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                doHttpPullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                doHttpPullUpToGetMore();
            }
        });
        mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions run one ahead of mIndex items, so position 1 maps to item 0. The
                // range check drops clicks that land outside the item list.
                int index = position - 1;
                if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
                    WCItemFavoriteItem itemFavoriteItem = mIndex.getItems().get(index);
                    // Only items with status 0 open the detail screen; any other status shows a
                    // toast instead.
                    if (itemFavoriteItem.getItem().getStatus() != 0) {
                        WCApplication.showToast("该商品已下架");
                    } else {
                        GlobalUtils.onEvent(ShopItemMyFavoriteActivity.this, "FavItemToDetail");
                        Intent intent = new Intent(ShopItemMyFavoriteActivity.this, ShopItemDetailActivity.class);
                        intent.putExtra("isOwner", false);
                        // The detail screen is opened in non-owner mode with shopUserId 0; the
                        // shop and item ids come from the favorite entry.
                        intent.putExtra("shopUserId", 0);
                        intent.putExtra("shopId", itemFavoriteItem.getItem().getShopId());
                        intent.putExtra("itemId", itemFavoriteItem.getItemId());
                        startActivity(intent);
                    }
                }
            }
        });
        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads the next page automatically when the last row scrolls into view, but only
                // while the index reports more data.
                if (mIndex.hasMoreData()) {
                    doHttpPullUpToGetMore();
                }
            }
        });
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);

        // The adapter is built on the index's item list. The callbacks change mIndex and then call
        // notifyDataSetChanged so the list redraws.
        mAdapter = new ItemMyFavoriteAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Clicks that FastClickUtil reports as too quick after the previous one are ignored.
        if (!FastClickUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.nav_title_imagebtn_back:
                    finish();
                    break;
                case R.id.nav_title_btn_right:
                    // The right title button triggers the same forced refresh used in onCreate.
                    mPullRefreshListView.forceRefreshing();
                    break;
            }
        }
    }

    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound binder to be HttpConnectionService.MBinder, which holds
            // for the local service bound in setCurrentConnService.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mConnService lets the next setCurrentConnService call bind again.
            mConnService = null;
        }
    }

    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {
            // A null reply counts as a network failure, so the tip can show the network-error text
            // when the list is empty.
            if (jsonStrResult == null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            } else {
                try {
                    JSONObject jsonObj = JSONUtils.isValidate(ShopItemMyFavoriteActivity.this, jsonStrResult);
                    if (jsonObj != null) {
                        // A missing state, a non-zero state or missing data leaves mIndex
                        // unchanged; the finally block still ends the refresh and updates the tip
                        // and mode.
                        if (!jsonObj.isNull("state")) {
                            switch (jsonObj.getInt("state")) {
                                case 0:
                                    if (!jsonObj.isNull("data")) {
                                        mIndex.isFromNetSuccess = true;
                                        // parseList receives the data object and uses
                                        // isForceRefreshFirstPage, set before the request, to tell
                                        // a first page from a next page.
                                        mIndex.parseList(jsonObj.getJSONObject("data"));
                                        mAdapter.notifyDataSetChanged();
                                        mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                                    }
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    mIndex.isFromNetSuccess = false;
                } finally {
                    // Runs for every non-null reply, including parse failures, so the refresh
                    // indicator always stops and the pull mode follows hasMoreData.
                    refreshNoDataTip();
                    mPullRefreshListView.onRefreshComplete();
                    mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }
    }

    class MDeleteFavoriteCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {
            // Dismissed before parsing so the non-cancelable dialog closes whatever the reply
            // holds.
            if (pd != null) {
                pd.dismiss();
            }
            try {
                JSONObject jsonObj = JSONUtils.isValidate(ShopItemMyFavoriteActivity.this, jsonStrResult);

                if (jsonObj != null) {
                    if (!jsonObj.isNull("state")) {
                        switch (jsonObj.getInt("state")) {
                            case 0:
                                // The item is removed locally only after the server returns state
                                // 0. Every other result leaves the list as it is and shows the
                                // retry toast.
                                mIndex.deleteFavoritedItem(toDeleteItemId);
                                mAdapter.notifyDataSetChanged();
                                // Only visibility is toggled here; the tip text set earlier by
                                // refreshNoDataTip is kept.
                                if (mIndex.getItems().size() == 0) {
                                    frameLayoutNoDataTip.setVisibility(View.VISIBLE);
                                } else {
                                    frameLayoutNoDataTip.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                WCApplication.showToast("请重试");
                                break;
                        }
                    } else {
                        WCApplication.showToast("请重试");
                    }
                } else {
                    WCApplication.showToast("请重试");
                }
            } catch (JSONException e) {
                WCApplication.showToast("请重试");
            }

        }
    }

    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the delete-favorite action is handled. The itemId extra is stored before
            // doDeleteFavorite sends the request.
            if (intent.getAction().equals("kBroadcast_MyFavoritedShopItems_DeleteFavorite")) {
                toDeleteItemId = intent.getExtras().getInt("itemId");
                doDeleteFavorite();
            }
        }
    }
}
