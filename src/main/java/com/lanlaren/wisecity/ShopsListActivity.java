/*
 * Lists the shops of one category in a pull-to-refresh list, paging through the "shop/indexApi"
 * endpoint. onCreate reads the category id and title, creates mIndex, wires the views and either
 * reuses recent data or starts a refresh. The service used for requests is bound in the first
 * onResume and unbound in onDestroy. MCallBack parses each reply into mIndex, which the adapter
 * also reads, and then updates the empty-list tip and the pull mode. A tap opens
 * ShopHomePageActivity, but only for shops whose status is 1.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopsListAdapter;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.parser.WCShopIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopsListActivity extends Activity implements View.OnClickListener {
    public final String TAG = ShopsListActivity.class.getSimpleName();

    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    private PullToRefreshListView mPullRefreshListView;
    private ShopsListAdapter mAdapter;

    // The data model item referenced.
    private WCShopIndex mIndex;
    /**
     * Set from the "pCategoryId" extra, or 0 when the intent has no extras.
     */
    private int pCategoryId;
    private String title;

    // Conn about
    private MConnService mConnService;
    /**
     * Stays null until onServiceConnected runs; until then loadDataFromNet only starts binding.
     */
    private HttpConnectionService mService;

    /**
     * True only between onCreate and the first onResume, so the service is bound once per activity
     * instance.
     */
    private boolean isInitial = false;

    /**
     * Stores the bound service in mService; on disconnect only mConnService is cleared, which lets
     * setCurrentConnService bind again later.
     */
    public class MConnService implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            HttpConnectionService.MBinder mb = (HttpConnectionService.MBinder)service;
            mService = mb.getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            mConnService = null;
        }
    }

    // 更新无数据提示
    private void refreshNoDataTip() {
        // The tip text tells an empty but successful reply apart from a failed load by
        // mIndex.isFromNetSuccess.
        if(mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            if(mIndex.isFromNetSuccess) {
                tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
            }
            else {
                tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
            }
        }
        else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    private void setCurrentConnService() {
        // Guards against binding twice while a connection object exists.
        if(mConnService != null) {
            return;
        }
        Intent i = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(i, mConnService, Context.BIND_AUTO_CREATE);
    }

    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {
            // A null result counts as a network failure; the spinner stops, but the pull mode is
            // not recomputed on this path.
            if(jsonStrResult == null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            }
            else {
                try{
                    JSONObject jsonObj = JSONUtils.isValidate(ShopsListActivity.this, jsonStrResult);
                    // Only a reply whose "state" is 0 and that has "data" changes the list; other
                    // states leave mIndex as it was.
                    if(jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
                        // right
                        if(!jsonObj.isNull("data")) {
                            mIndex.isFromNetSuccess = true;
                            mIndex.parseList(jsonObj.getJSONObject("data"));
                            refreshDataShown();
                            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                        }
                    }
                } catch (JSONException e) {
                    mIndex.isFromNetSuccess = false;
                } finally {
                    refreshNoDataTip();
                    mPullRefreshListView.onRefreshComplete();
                    mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }
    }



    private void doHttpPullDownToRefresh() {
        // Forces page 0, so pull-down replaces the list from the first page.
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    private void loadDataFromNet() {
        Bundle params = new Bundle();

        params.putInt("pCategoryId", mIndex.pCategoryId);
        // Area and distance are always sent as 0; only category and page vary between requests.
        params.putInt("areaId", 0);
        params.putInt("shouldDistance", 0);
        // Example: pull-down sends page 0, and a pull-up sends whatever mIndex.getCurPage()
        // returns after the earlier parse.
        params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
        // conn
        if(mService != null) {
            mService.doConnServer("shop/indexApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        }
        else {
            setCurrentConnService();
        }
    }

    /**
     * Sets tip visibility only; the tip text is set afterwards by refreshNoDataTip in MCallBack's
     * finally block.
     */
    private void refreshDataShown() {
        mAdapter.notifyDataSetChanged();
        if(mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
        }
        else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    private void whetherReloadDataFromNet() {
        // 30 分钟内已加载过数据则不自动刷新
        if(mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0
                && System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 1.8E06) {
            //不用刷新
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            // When the list is kept, the label and pull mode are restored by hand, because no
            // callback will set them.
            mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
        else {
            //刷新
            mPullRefreshListView.forceRefreshing();
        }
    }

    private void initialData() {
        // Must run before getAllWidgets, whose adapter is built on mIndex.getItems().
        mIndex = new WCShopIndex(pCategoryId);
    }

    private void getAllWidgets(Bundle savedInstanceState){
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        // If the extras lack "title", getString yields null here instead of the default title.
        tvTitle.setText(title);
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        // The right button is made visible here; it forces a refresh in onClick.
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

        // 处理 PullToRefreshListView
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shops_list_pulltorefresh_listview);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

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

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions run one ahead of items: position 1 is item 0, and position 0 fails the
                // range check and is ignored.
                int index = position - 1;   // 为了纠正位置偏差
                if (mIndex.getItems() == null || index < 0 || index >= mIndex.getItems().size()) {
                    return;
                }
                WCShopItem mWCShopItem = mIndex.getItems().get(index);
                // A shop whose status is not 1 only shows a toast saying it is closed and is not
                // opened.
                if(mWCShopItem.getStatus() != 1) {
                    WCApplication.showToast("该店铺已关门");
                    return;
                }
                GlobalUtils.onEvent(ShopsListActivity.this, "ShopToDetail");
                Intent i = new Intent(ShopsListActivity.this, ShopHomePageActivity.class);
                i.putExtra("shopId", mWCShopItem.getIdd());
                i.putExtra("initialShopName", Constants.VALID_STRING(mWCShopItem.getName()));
                startActivity(i);
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Loads the next page when the bottom row appears, but only while mIndex reports
                // more data.
                if(mIndex.hasMoreData()) {
                    doHttpPullUpToGetMore();
                }
            }
        });
        ListView actualListView = mPullRefreshListView.getRefreshableView();

        // Need to use the Actual ListView when registering for Context Menu
        registerForContextMenu(actualListView);

        // Shares mIndex's item list with the adapter, so parsed pages appear after
        // notifyDataSetChanged.
        mAdapter = new ShopsListAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    // 逻辑接口定义
    @Override
    public void onClick(View v) {
        // Drops taps that FastClickUtil reports as a fast double click.
        if (!FastClickUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.nav_title_imagebtn_back:
                    finish();
                    break;
                case R.id.nav_title_btn_right:
                    // Refreshes on demand and skips the 30-minute check in
                    // whetherReloadDataFromNet.
                    mPullRefreshListView.forceRefreshing();
                    break;
                default:
                    break;
            }
        }
    }

    // Activity 生命周期的接口实现
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shops_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        // 获取参数
        pCategoryId=0;
        title="逛逛街";
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            pCategoryId=extras.getInt("pCategoryId");
            title=extras.getString("title");
        }
        initialData();
        getAllWidgets(savedInstanceState);
        // Set before the first onResume so that onResume binds the service.
        isInitial = true;

        // On a new activity this normally goes to the refresh branch, because the fresh index
        // holds no items.
        whetherReloadDataFromNet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "逛逛街");
        // Binds only on the first resume after onCreate; later resumes rely on the existing
        // binding.
        if(isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "逛逛街");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while mConnService is set; after onServiceDisconnected it is null and
        // nothing is unbound.
        if(mConnService != null) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, matching the title-bar back button.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
