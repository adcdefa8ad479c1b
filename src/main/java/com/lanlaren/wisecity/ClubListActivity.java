/*
 * Shows the current region's clubs in a pull-to-refresh list, loaded page by page from the
 * server's "club/indexApi" endpoint through a bound HttpConnectionService. onCreate builds a
 * WCClubIndex and wires the widgets, then either keeps items updated within the last six minutes
 * or forces a refresh. Pulling down, pulling up or reaching the last row all go through
 * loadDataFromNet, and MCallBack parses the reply into mIndex, notifies the adapter and resets the
 * list mode. A request can only be sent once the service is bound; before that, a load only starts
 * the bind. Returning with RESULT_OK from club creation reloads the list.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubListAdapter;
import com.lanlaren.wisecity.model.item.WCClubItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCClubIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubListActivity extends Activity implements View.OnClickListener {

    /**
     * Shared state for the whole screen: the loaded items, current page, last update date, and the
     * isForceRefreshFirstPage and isFromNetSuccess flags read by the request, callback and
     * empty-tip code.
     */
    private WCClubIndex mIndex;

    private PullToRefreshListView mPullRefreshListView;
    private ClubListAdapter mAdapter;

    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;

    /**
     * Matched in onActivityResult so that a successful club creation reloads the list.
     */
    private static final int Request_Code_Club_Create = 1000;

    /**
     * True only from onCreate until the first onResume, so onResume binds the service once per
     * creation and not on every return to the screen.
     */
    private boolean isInitial = false;

    private RelativeLayout rlBottomCreateClub;

    /**
     * Null until onServiceConnected runs; loadDataFromNet sends nothing while it is null.
     */
    private HttpConnectionService mService;

    /**
     * 无数据时显示提示视图
     */
    private void refreshNoDataTip() {
        // An empty list shows the tip, worded as "no data" after a successful fetch and as a
        // network error otherwise. A non-empty list hides the tip and shows the create-club bar,
        // which nothing here hides again.
        if (mIndex.getItems().size() == 0) {
            this.frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            if (mIndex.isFromNetSuccess) {
                this.tvNoDataTip.setText(this.getResources().getString(R.string.listview_no_data_tip_text));
            } else {
                this.tvNoDataTip.setText(this.getResources().getString(R.string.network_error_no_data_tip_text));
            }
        } else {
            this.rlBottomCreateClub.setVisibility(View.VISIBLE);
            this.frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /**
     * Non-null means a bind has been requested; setCurrentConnService then does nothing, and
     * onDestroy unbinds only when it is set.
     */
    private MConnService mConnService;

    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the binder from HttpConnectionService to be its MBinder.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
            ClubListActivity.this.mService = mBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the connection lets a later setCurrentConnService bind again, and onDestroy
            // then skips unbindService; mService keeps its old reference.
            ClubListActivity.this.mConnService = null;
        }
    }

    // 绑定网络连接服务
    private void setCurrentConnService() {
        // Stops a second bindService call while a connection object already exists.
        if (mConnService != null) {
            return;
        }
        Intent service = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
    }

    // 当下拉刷新时连接服务器
    private void doHttpPullDownToRefresh() {
        // Makes loadDataFromNet ask for page 0 instead of the current page.
        mIndex.isForceRefreshFirstPage = true;
        this.loadDataFromNet();
    }

    // 当上拉加载更多时连接服务器
    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        this.loadDataFromNet();
    }

    // 连接服务器加载数据
    private void loadDataFromNet() {

        Bundle paramsUpload = new Bundle();

        // A pull-down sends curPage 0; a pull-up or last-row load sends mIndex.getCurPage().
        paramsUpload.putInt("curPage", (mIndex.isForceRefreshFirstPage) ? 0
                : mIndex.getCurPage());

        if (this.mService != null) {
            this.mService.doConnServer("club/indexApi",
                    HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
        } else {
            // If the service is not bound yet, this call only starts the bind, and no request is
            // sent for this load.
            this.setCurrentConnService();
        }
    }

    // 解析服务器传回来的json数据
    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {

            // A null reply counts as a network failure. This return is outside the try, so the
            // list mode set in the finally block is left as it was.
            if (jsonStrResult == null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                return;
            }

            try {
                JSONObject jsonObj = JSONUtils.isValidate(
                        ClubListActivity.this, jsonStrResult);
                // An invalid reply, a missing or non-zero state, or missing data returns here, but
                // the finally block still runs to reset the tip and the spinner; isFromNetSuccess
                // keeps its previous value.
                if (jsonObj == null || jsonObj.isNull("state")
                        || jsonObj.getInt("state") != 0
                        || jsonObj.isNull("data")) {
                    return;
                }
                mIndex.isFromNetSuccess = true;

                // The adapter was built on mIndex.getItems(), so the rows only change once
                // notifyDataSetChanged runs after parsing.
                mIndex.parseList(jsonObj.getJSONObject("data"));

                mAdapter.notifyDataSetChanged();

                mPullRefreshListView
                        .getLoadingLayoutProxy()
                        .setLastUpdatedLabel(
                                DateUtil.getDateStr(mIndex.getLastUpdateDate()));

            } catch (JSONException e) {
                // Malformed JSON is shown with the network-error tip text.
                mIndex.isFromNetSuccess = false;
            } finally {
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                // Pull-up stays enabled only while hasMoreData is true; otherwise only pull-down
                // refresh is allowed.
                mPullRefreshListView.setMode((mIndex.hasMoreData()) ? PullToRefreshBase.Mode.BOTH
                        : PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    private void initialData() {
        mIndex = new WCClubIndex();
    }

    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) this
                .findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) this
                .findViewById(R.id.nav_title_title_text);

        // With no current region the title is plain "俱乐部"; otherwise the region's show name is put
        // in front of it.
        if (WCRegion.instance().getCurrentRegionItem() == null) {
            tvTitle.setText("俱乐部");
        } else {
            tvTitle.setText(Constants.VALID_STRING(WCRegion.instance()
                    .getCurrentRegionItem().getShowname())
                    + "俱乐部");
        }
        this.frameLayoutNoDataTip = (FrameLayout) this
                .findViewById(R.id.listview_no_data_framelayout);

        this.tvNoDataTip = (TextView) this
                .findViewById(R.id.listview_no_data_textview_tip);

        // 底部添加俱乐部
        this.rlBottomCreateClub = (RelativeLayout) this
                .findViewById(R.id.club_list_bottom_addbutton_relativelayout);
        this.rlBottomCreateClub.setOnClickListener(this);

        // 下拉刷新
        this.mPullRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.club_list_pulltorefresh_listview);

        this.mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        refreshView
                                .getLoadingLayoutProxy()
                                .setLastUpdatedLabel(
                                        DateUtil.getDateStr(mIndex
                                                .getLastUpdateDate()));
                        doHttpPullDownToRefresh();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        refreshView
                                .getLoadingLayoutProxy()
                                .setLastUpdatedLabel(
                                        DateUtil.getDateStr(mIndex
                                                .getLastUpdateDate()));
                        doHttpPullUpToGetMore();
                    }
                });

        this.mPullRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent,
                                            final View view, final int position, final long id) {
                        // 列表有下拉刷新头部，位置需减一
                        final int index = position - 1;
                        // Rejects the header row (index -1) and any position beyond the loaded
                        // items.
                        if (mIndex.getItems() == null || index < 0
                                || index >= mIndex.getItems().size()) {
                            return;
                        }

                        final WCClubItem clubItem = mIndex.getItems().get(index);

                        Intent intent = new Intent();
                        intent.setClass(ClubListActivity.this,
                                ClubDetailActivity.class);
                        // Passes the club's id to the detail screen under the key "clubId".
                        intent.putExtra("clubId", clubItem.getIdd());

                        startActivity(intent);
                    }
                });

        this.mPullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                        // Loads the next page automatically when the last row scrolls into view,
                        // but only while more data exists.
                        if (mIndex.hasMoreData()) {
                            doHttpPullUpToGetMore();
                        }
                    }
                });

        final ListView actualListView = this.mPullRefreshListView
                .getRefreshableView();

        this.registerForContextMenu(actualListView);

        // Must run after initialData, because the adapter is given mIndex's item list here.
        mAdapter = new ClubListAdapter(this, mIndex.getItems(), false);
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps so one tap cannot open two screens or finish twice.
        if (FastClickUtil.isFastDoubleClick())
            return;
        switch (v.getId()) {

            case R.id.nav_title_imagebtn_back:
                this.finish();
                break;
            // 底部添加俱乐部
            case R.id.club_list_bottom_addbutton_relativelayout:
                // Opening the create screen requires a logged-in user and a working network,
                // checked in that order.
                if (!WCUser.user().isLogon()) {
                    GlobalUtils.alertLogin(this);
                    break;
                }

                if (SystemUtil.checkNetworkError()) {
                    WCApplication.showToast("请连接网络");
                    break;
                }

                Intent intent = new Intent(this, ClubCreateActivity.class);
                this.startActivityForResult(intent, Request_Code_Club_Create);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView and setFeatureInt after it,
        // or the custom title bar fails.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.activity_club_list);
        this.getWindow().setFeatureInt(
                Window.FEATURE_CUSTOM_TITLE,
                R.layout.nav_title_common);

        // Runs before getAllWidgets, which reads mIndex for the adapter and the list listeners.
        this.initialData();
        this.getAllWidgets();
        isInitial = true;

        if (mIndex.getItems().size() > 0) {
            this.rlBottomCreateClub.setVisibility(View.VISIBLE);
        }

        // The window is 360000 ms, which is six minutes: items updated five minutes ago are shown
        // without a request, while items updated seven minutes ago, or an empty list, force a
        // refresh.
        if (mIndex.getLastUpdateDate() != null
                && mIndex.getItems().size() > 0
                && System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 360000) {
            this.mPullRefreshListView.getLoadingLayoutProxy()
                    .setLastUpdatedLabel(
                            DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            this.mPullRefreshListView
                    .setMode((mIndex.hasMoreData()) ? PullToRefreshBase.Mode.BOTH
                            : PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            this.mPullRefreshListView.forceRefreshing();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalUtils.onResumeAndPageStart(this, "俱乐部列表");
        // Binding is done here rather than in onCreate, so a refresh forced in onCreate runs
        // before mService exists.
        if (isInitial) {
            this.setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalUtils.onPauseAndPageEnd(this, "俱乐部列表");
    }

    @Override
    protected void onDestroy() {

        // Unbinds only when a bind was requested and not already cleared by a disconnect.
        if (this.mConnService != null) {
            unbindService(this.mConnService);
            this.mConnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        ClubListActivity.this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the create screen reloads the list; cancelled results are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Request_Code_Club_Create:
                    this.mPullRefreshListView.forceRefreshing();
                    break;
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
