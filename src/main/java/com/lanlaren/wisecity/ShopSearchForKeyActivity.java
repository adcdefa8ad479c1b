/*
 * Runs a shop search by keyword and shows the results in a pull-to-refresh list. The title-bar
 * button, and also onCreate, read the typed keyword, reset mIndex with it and start a refresh;
 * pull gestures and reaching the last row call loadDataFromNet. loadDataFromNet posts through
 * HttpConnectionService, which onResume binds once after onCreate and onDestroy unbinds. MCallBack
 * parses each reply into mIndex, which ShopsListAdapter also reads, then updates the empty-list
 * tip and the pull mode. Tapping a row opens ShopHomePageActivity for that shop.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopsListAdapter;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.parser.WCShopSearchWithKeywordIndex;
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

public class ShopSearchForKeyActivity extends Activity implements View.OnClickListener {
    public final String TAG = ShopSearchForKeyActivity.class.getSimpleName();

    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    private PullToRefreshListView mPullRefreshListView;
    private ShopsListAdapter mAdapter;
    private EditText etTitle;

    // The data model item referenced.
    private WCShopSearchWithKeywordIndex mIndex;
    /**
     * Holds the last trimmed non-empty text taken from etTitle, or the "keyword" extra before the
     * first search.
     */
    private String keyword;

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
     * Bridges the bound service into mService; a disconnect clears only mConnService, so the next
     * setCurrentConnService call binds again while mService keeps its old value.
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
        // An empty list shows the tip frame, with a "no data" text when the last reply was parsed
        // and a network-error text otherwise.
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
        // A non-null mConnService means binding was already asked for, so repeated calls do not
        // bind twice.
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
            // A null result is treated as a network failure: only the tip and the spinner are
            // updated, and the pull mode is left as it was.
            if(jsonStrResult == null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            }
            else {
                try{
                    JSONObject jsonObj = JSONUtils.isValidate(ShopSearchForKeyActivity.this, jsonStrResult);
                    // Items are parsed only when "state" is 0 and "data" is present; any other
                    // state leaves mIndex unchanged.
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
        // The flag makes loadDataFromNet ask for page 0, so a pull-down reloads from the start.
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    private void loadDataFromNet() {
        Bundle params = new Bundle();

        params.putString("key", mIndex.keywordForSearch);
        // Pull-down sends page 0; pull-up and last-row loading send mIndex.getCurPage().
        params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
        // conn
        if(mService != null) {
            mService.doConnServer("shop/searchByKeyApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        }
        else {
            setCurrentConnService();
        }
    }

    /**
     * Shows the new items, but its tip handling sets visibility only; the finally block in
     * MCallBack then sets the tip text.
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
        // An empty or blank field, including the empty keyword at startup, shows a toast and
        // leaves the current results unchanged.
        if(etTitle.getText().toString().trim().length()<=0){
        	WCApplication.showToast("请输入店铺名称");
        }
        else{
        	//刷新
            keyword=etTitle.getText().toString().trim();
            // Clears the previous results for the new keyword; the reload itself is triggered only
            // by forceRefreshing.
            mIndex.resetWithKeywordForSearch(keyword);
            mPullRefreshListView.forceRefreshing();
        }
       
    }

    private void initialData() {
        // Runs before getAllWidgets because the adapter there is built on mIndex.getItems().
        mIndex = new WCShopSearchWithKeywordIndex(keyword);
    }

    private void getAllWidgets(Bundle savedInstanceState){
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_search_for_key_imagebtn_back);
        btnBack.setOnClickListener(this);
        Button btnRight = (Button) findViewById(R.id.nav_title_search_for_key_btn_right);
        btnRight.setOnClickListener(this);
        etTitle=(EditText) findViewById(R.id.nav_title_search_for_key_et_keyword);
        etTitle.setHint("请输入店铺名称");
        // Prefills the box with the incoming keyword, so the search started at the end of onCreate
        // uses it.
        etTitle.setText(keyword);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

        // 处理 PullToRefreshListView
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_search_for_key_pulltorefresh_listview);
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
                // List positions run one ahead of the item list: position 1 maps to item 0, and
                // position 0 fails the range check and is ignored.
                int index = position - 1;   // 为了纠正位置偏差
                if (mIndex.getItems() == null || index < 0 || index >= mIndex.getItems().size()) {
                    return;
                }
                WCShopItem mWCShopItem = mIndex.getItems().get(index);
                GlobalUtils.onEvent(ShopSearchForKeyActivity.this, "ShopToDetail");
                Intent i = new Intent(ShopSearchForKeyActivity.this, ShopHomePageActivity.class);
                i.putExtra("shopId", mWCShopItem.getIdd());
                // Unlike the category list, no shop-status check is done here before opening the
                // shop page.
                i.putExtra("initialShopName", Constants.VALID_STRING(mWCShopItem.getName()));
                startActivity(i);
            }
        });

        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Keeps loading pages while the user scrolls to the bottom, and stops once mIndex
                // reports no more data.
                if(mIndex.hasMoreData()) {
                    doHttpPullUpToGetMore();
                }
            }
        });
        ListView actualListView = mPullRefreshListView.getRefreshableView();

        // Need to use the Actual ListView when registering for Context Menu
        registerForContextMenu(actualListView);

        // The adapter reads the list owned by mIndex, so parseList changes appear after
        // notifyDataSetChanged.
        mAdapter = new ShopsListAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    // 逻辑接口定义
    @Override
    public void onClick(View v) {
        // Taps that FastClickUtil reports as a fast double click are dropped, which keeps a double
        // tap from starting two searches.
        if (!FastClickUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.nav_title_search_for_key_imagebtn_back:
                    finish();
                    break;
                case R.id.nav_title_search_for_key_btn_right:
                    whetherReloadDataFromNet();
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
        setContentView(R.layout.activity_shop_search_for_key);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_search_for_key);

        // 获取参数
        keyword="";
        // Without extras the keyword stays empty, so the startup search only shows the toast.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            keyword=extras.getString("keyword");
        }
        initialData();
        getAllWidgets(savedInstanceState);
        // Set before the first onResume so that onResume binds the service.
        isInitial = true;

        // Starts a search at once when a keyword was passed in.
        whetherReloadDataFromNet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "店铺搜索页");
        // Later resumes skip the call, and setCurrentConnService also returns early once a
        // connection object exists.
        if(isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "店铺搜索页");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only while mConnService is set; after a disconnect it is null and no unbind is
        // made.
        if(mConnService != null) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so Back acts like the title-bar back button.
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
