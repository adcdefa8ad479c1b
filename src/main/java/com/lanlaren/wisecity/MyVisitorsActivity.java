/*
 * Lists the user's recent named visitors in a paged pull-to-refresh list; tapping a row opens that
 * user's home page. It binds HttpConnectionService, posts "user/indexUserVisitorApi" with a fromId
 * cursor, and lets MCallBack merge the reply into mIndex, whose item list backs the adapter. When
 * the screen was opened from a notification, finishing it also brings MainTabActivity to the
 * front, so both the back key and the back button return to the main tabs instead of leaving the
 * app.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.MyVisitorsAdapter;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCUserVisitorsIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: MyVisitorsActivity
 * @Description: 我的实名访客
 */
public class MyVisitorsActivity extends Activity implements OnClickListener {

    public final String TAG = MyVisitorsActivity.class.getSimpleName();
    /**
     * Marks that a binding was requested; it guards against a second bind and decides whether
     * onDestroy unbinds.
     */
    private MConnService mConnService;
    /**
     * Null until onServiceConnected and again after a disconnect; any load attempted while it is
     * null only triggers binding and is not resent.
     */
    private HttpConnectionService mService;
    private WCUserVisitorsIndex mIndex;
    private PullToRefreshListView mPullRefreshListView;
    private MyVisitorsAdapter mAdapter;
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    /**
     * Stays true from onCreate until the first onResume, which is the only resume that binds on
     * its own.
     */
    private boolean isInitial = false;
    /**
     * Read from the launch extras; when true, finish routes back to MainTabActivity.
     */
    private boolean fromNotificationClicked = false;

    /**
     * Does nothing visible beyond hiding the tip while items exist; with an empty list it shows
     * "no visitors" after a successful load and the network-error text otherwise.
     */
    private void refreshNoDataTip() {
        if (mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            if (mIndex.isFromNetSuccess) {
                tvNoDataTip.setText("暂无实名访客");
            } else {
                tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
            }
        } else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /**
     * Idempotent while mConnService is set; the service reference itself arrives asynchronously
     * through MConnService.
     */
    private void setCurrentConnService() {
        if (mConnService != null) {
            return;
        }
        Intent service = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, Service.BIND_AUTO_CREATE);
    }

    /**
     * fromId 0 asks the server for the first page again.
     */
    private void doHttpPullDownToRefresh() {
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    /**
     * Continues from the cursor mIndex stored during its last parse.
     */
    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    private void loadDataFromNet() {
        Bundle paramsUpload = new Bundle();
        // For example, a pull-down sends fromId=0, and a load-more sends mIndex.getFromId().
        paramsUpload.putInt("fromId", (mIndex.isForceRefreshFirstPage == true) ? 0 : mIndex.getFromId());

        if (mService != null) {
            mService.doConnServer("user/indexUserVisitorApi",
                    HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
        } else {
            setCurrentConnService();
        }
    }

    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(final String jsonStrResult) {
            // A null reply is treated as a network failure; the pull mode is left as it was.
            if (jsonStrResult == null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            } else {
                try {
                    JSONObject jsonObj = JSONUtils.isValidate(MyVisitorsActivity.this, jsonStrResult);
                    // The early return still passes through finally, so the refresh spinner always
                    // stops.
                    if (jsonObj == null)
                        return;
                    // {"state":0, "data":{...}}
                    if (!jsonObj.isNull("state") && jsonObj.getInt("state") == 0) {
                        // The list changes only for state 0 with a data object; other replies keep
                        // the existing items.
                        if (!jsonObj.isNull("data")) {
                            mIndex.isFromNetSuccess = true;
                            mIndex.parseList(jsonObj.getJSONObject("data"));
                            mAdapter.notifyDataSetChanged();
                            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                        }
                    }
                } catch (JSONException exception) {
                    // A parse error marks the load as failed, so an empty list shows the
                    // network-error tip.
                    mIndex.isFromNetSuccess = false;
                } finally {
                    refreshNoDataTip();// 刷新错误，或无新数据提示
                    mPullRefreshListView.onRefreshComplete();
                    // Pull-up paging is enabled only while mIndex reports more data.
                    mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }
    }

    public class MConnService implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on HttpConnectionService returning its MBinder.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered; only the dead service reference is dropped.
            mService = null;
        }
    }

    private void initialData() {
        mIndex = new WCUserVisitorsIndex();
    }

    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText("我的近日访客");
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.my_visitors_pulltorefresh_listview);
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Shows when the data was last loaded while the new request runs.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                doHttpPullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                doHttpPullUpToGetMore();
            }
        });
        mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 列表头部占一个位置
                int pos = position - 1;

                // The bounds check ignores taps on the header row (position 0) and on any footer
                // position past the last item.
                if (mIndex.getItems() != null && pos >= 0 && pos < mIndex.getItems().size()) {
                    WCUserItem userItem = mIndex.getItems().get(pos);
                    Intent intent = new Intent(MyVisitorsActivity.this,
                            MyHomePageActivity.class);
                    // MyHomePageActivity receives the visitor's id and name under "userId" and
                    // "username".
                    intent.putExtra("userId", userItem.getIdd());
                    intent.putExtra("username", userItem.getUsername());
                    startActivity(intent);
                }
            }
        });
        // Fetches the next page when the last row becomes visible, only while more data remains.
        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (mIndex.hasMoreData()) {
                    doHttpPullUpToGetMore();
                }
            }
        });


        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        // Shares mIndex.getItems() with the adapter, so parseList plus notifyDataSetChanged is
        // enough to redraw.
        mAdapter = new MyVisitorsAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(final View v) {
        // Ignores a click that FastClickUtil flags as a quick repeat.
        if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.nav_title_btn_right:
                mPullRefreshListView.forceRefreshing();
                break;
            case R.id.nav_title_imagebtn_back:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_my_visitors);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        // 读取启动参数
        Intent intent = this.getIntent();
        // A missing intent or missing extras leaves fromNotificationClicked false.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
            }
        }

        // 变量初始化
        initialData();
        // 初始化控件
        getAllWidgets();
        // Set after the widgets are built so the first onResume performs the initial bind.
        isInitial = true;

        // The age is in milliseconds, so the limit is 10 * 3600 = 36,000 ms (36 seconds); data
        // loaded 40 seconds ago refreshes, while data loaded 20 seconds ago with items present
        // only restores the label and mode.
        if (mIndex.getLastUpdateDate() == null || mIndex.getItems().size() <= 0 || (System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) >= (10 * 3600)) {
            mPullRefreshListView.forceRefreshing();
        } else {
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
                    DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isInitial) {
            setCurrentConnService();
        }
        // Cleared after every resume, so returning from MyHomePageActivity does not rebind.
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Skipped when no binding was ever made.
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

    public void finish() {

        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainTabActivity instance in
        // the task, so the user lands on the main tabs.
        if (fromNotificationClicked) {
            GLog.d(TAG, "从点击通知而来！");
            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }

        super.finish();
    }

}
