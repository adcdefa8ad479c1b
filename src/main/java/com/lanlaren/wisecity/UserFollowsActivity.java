/*
 * Shows a pull-to-refresh list of a user's follow relations and lets the viewer follow or unfollow
 * people from it; the type and userId extras choose which list is shown. onCreate builds a
 * WCUserFollowIndex, wires up the list and registers a broadcast receiver, and onResume binds
 * HttpConnectionService, whose binder fills mService through MConnService. Pull-down, pull-up and
 * reaching the last row all lead to loadDataFromNet, and MCallBack parses the reply into mIndex
 * before resetting the empty-state tip and the list's pull mode. Follow and unfollow requests
 * start from broadcasts sent by list cells, remember the touched item in cellHandleFollowItem, and
 * their callbacks write the server's follow state back onto that item.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.UserFollowsAdapter;
import com.lanlaren.wisecity.model.item.WCFollowItem;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCUserFollowIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowsActivity extends Activity implements View.OnClickListener {
    public final String TAG = UserFollowsActivity.class.getSimpleName();
    private MConnService mConnService;
    private HttpConnectionService mService;

    /**
     * Set true at the end of onCreate and cleared in onResume, so the service is bound only on the
     * first resume after creation.
     */
    private boolean isInitial = false;
    /**
     * True between onResume and onPause; the receiver ignores cell broadcasts while the screen is
     * not in front.
     */
    private boolean isResumedNow = false;
    private MyBroadcastReciver mBroadCastReciver;

    /**
     * Read from the launch extras; when true, finish() first brings MainTabActivity back, so
     * leaving this screen returns to the main tabs.
     */
    private boolean fromNotificationClicked = false;

    private class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("kBroadcast_UserFollowButtonInCell".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // A broadcast is acted on only while the screen is resumed, carries extras and the
                // item list is loaded.
                if (!isResumedNow || extras == null || mIndex == null || mIndex.getItems() == null) {
                    return;
                }
                // A positive followOrUnfollow means follow; zero, a negative value or a missing
                // key (getInt defaults to 0) means unfollow, which asks for confirmation first.
                int followOrUnfollow = extras.getInt("followOrUnfollow");
                int handlePosition = extras.getInt("handlePosition", -1);
                // A missing handlePosition defaults to -1 and is rejected here, as is any index
                // past the end of the list.
                if (handlePosition < 0 || handlePosition >= mIndex.getItems().size()) {
                    return;
                }
                // Kept in a field so the follow callbacks know which item to update; a later
                // broadcast replaces it, and the callbacks then update that latest item.
                cellHandleFollowItem = mIndex.getItems().get(handlePosition);
                final int userId = cellHandleFollowItem.getUserId();
                if (followOrUnfollow > 0) {
                    doAddFollow(userId);
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle("真的要取消关注吗？")
                            .setMessage(null)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doDeleteFollow(userId);
                                }
                            })
                            .setNegativeButton("取消", null).show();
                }
            }
        }

    }

    /** 创建并连接至 HttpConnectionService */
    private void setCurrentConnService(){
        // Binding starts at most once per connection object; onServiceDisconnected and onDestroy
        // clear mConnService so a new bind can happen.
        if (mConnService != null) {
            return;
        }
        Intent service = new Intent(UserFollowsActivity.this,HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, Context.BIND_AUTO_CREATE);
    }

    /** 刷新没有数据的提示界面 */
    private void refreshNoDataTip() {
        // Requires a non-null item list. With no items, the tip text tells an empty result (last
        // fetch succeeded) apart from a failed fetch; with items the tip is hidden.
        if (mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            //判断是否从网络拿数据成功
            if (mIndex.isFromNetSuccess) {
                tvNoDataTip.setText(this.getResources().getString(R.string.listview_no_data_tip_text));
            } else {
                tvNoDataTip.setText(this.getResources().getString(R.string.network_error_no_data_tip_text));
            }
        } else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /** 开始下拉刷新 */
    private void doHttpPullDownToRefresh() {
        // Forcing the first page makes loadDataFromNet send fromId 0.
        this.mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    /** 开始上拉加载更多 */
    private void doHttpPullUpToGetMore() {
        this.mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    private void loadDataFromNet() {
        Bundle paramsUpload = new Bundle();
        // Example: a refresh sends fromId 0, while loading more sends mIndex.getFromId(), the
        // paging position kept by the index; t carries the list type and id the list owner.
        paramsUpload.putInt("fromId", this.mIndex.isForceRefreshFirstPage ? 0 : this.mIndex.getFromId());
        paramsUpload.putInt("t", this.mIndex.type);
        paramsUpload.putInt("id", this.mIndex.userId);
        if (null != mService) {
            mService.doConnServer("follow/indexApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
        } else {
            // With no bound service yet, this only starts binding; no request is sent on this call
            // and MCallBack is not invoked.
            setCurrentConnService();
        }
    }

    private WCFollowItem cellHandleFollowItem;

    /**
     * Dismisses any earlier dialog so that only one is tracked in pd, shows a non-cancellable
     * progress dialog, then posts follow/createApi for the user id.
     */
    private void doAddFollow(int toAddFollowUserId) {
        if (pd != null) {
            pd.dismiss();
        }
        pd = DialogUtils.getProgressDialogWithMessage(this, "正在关注...");
        pd.setCancelable(false);
        pd.show();

        Bundle params = new Bundle();
        params.putInt("id", toAddFollowUserId);
        if (null != mService) {
            mService.doConnServer("follow/createApi", HttpConnectionUtils.Verb.POST, params, new MAddFollowCallBack());
        } else {
            // Without a bound service the dialog is closed at once, the user is asked to retry,
            // and binding is started for the next attempt.
            pd.dismiss();
            WCApplication.showToast("请重试");
            setCurrentConnService();
        }
    }

    private class MAddFollowCallBack extends HttpAcceptCallBack {

        @Override
        public void onAcceptData(String jsonStrResult) {
            if (pd != null) {
                pd.dismiss();
            }
            try {
                JSONObject jsonObj = JSONUtils.isValidate(UserFollowsActivity.this,jsonStrResult);
                // Success requires a validated object whose state is present and equal to 0; any
                // other state, or a JSON error, shows a retry toast.
                if (null != jsonObj && !jsonObj.isNull("state") && 0 == jsonObj.getInt("state")) {
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    if (cellHandleFollowItem != null) {
                        // The server's followKind and followed values replace the remembered
                        // item's user fields, and notifyDataSetChanged redraws the cell.
                        cellHandleFollowItem.getUser().setFollowKind(jsonData.getInt("followKind"));
                        cellHandleFollowItem.getUser().setFollowed(jsonData.getInt("followed"));
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    WCApplication.showToast("请重试");
                }
            } catch (JSONException e) {
                WCApplication.showToast("请重试");
            }
        }
    }

    /**
     * Same flow as doAddFollow but posts follow/deleteApi; it is reached only after the user
     * confirms in the dialog.
     */
    private void doDeleteFollow(int toDeleteFollowUserId) {
        if (pd != null) {
            pd.dismiss();
        }
        pd = DialogUtils.getProgressDialogWithMessage(this, "取消关注...");
        pd.setCancelable(false);
        pd.show();

        Bundle params = new Bundle();
        params.putInt("id", toDeleteFollowUserId);
        if (null != mService) {
            mService.doConnServer("follow/deleteApi", HttpConnectionUtils.Verb.POST, params, new MDeleteFollowCallBack());
        } else {
            pd.dismiss();
            WCApplication.showToast("请重试");
            setCurrentConnService();
        }
    }

    private class MDeleteFollowCallBack extends HttpAcceptCallBack {

        @Override
        public void onAcceptData(String jsonStrResult) {
            if (pd != null) {
                pd.dismiss();
            }
            try {
                JSONObject jsonObj = JSONUtils.isValidate(UserFollowsActivity.this,jsonStrResult);
                // Handled exactly like MAddFollowCallBack: on state 0 the returned follow fields
                // overwrite the remembered item.
                if (null != jsonObj && !jsonObj.isNull("state") && 0 == jsonObj.getInt("state")) {
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    if (cellHandleFollowItem != null) {
                        cellHandleFollowItem.getUser().setFollowKind(jsonData.getInt("followKind"));
                        cellHandleFollowItem.getUser().setFollowed(jsonData.getInt("followed"));
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    WCApplication.showToast("请重试");
                }
            } catch (JSONException e) {
                WCApplication.showToast("请重试");
            }
        }
    }


    private ProgressDialog pd;
    private FrameLayout frameLayoutNoDataTip;//加载数据之后，不可点击的提示界面（无数据、无网络）
    private TextView tvNoDataTip;//加载数据之后，不可点击的提示界面（无数据、无网络）
    private PullToRefreshListView mPullRefreshListView;//下拉刷新列表
    private UserFollowsAdapter mAdapter;
    private WCUserFollowIndex mIndex;

    /** 设置界面的各个组件 */
    private void getAllWidgets() {
        //返回键
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        if (null!=mIndex) {
            // Type 0 gives the first title; any other type value gives the second.
            tvTitle.setText(mIndex.type ==0 ? "关注" : "粉丝");
        }

        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        // The right title button is made visible and triggers a forced refresh in onClick.
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        //设置没有数据提示组件
        this.frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
        this.tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);

        //listview
        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.my_visitors_pulltorefresh_listview);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 最后更新时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                // 下拉刷新操作
                doHttpPullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 最后更新时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                // 上拉加载操作
                doHttpPullUpToGetMore();
            }
        });

        //点击item事件
        //独立控制item的点击事件
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The refreshable list counts its leading header row, so the first data row
                // arrives as position 1; after subtracting, positions outside 0..size-1 are
                // ignored.
                position -= 1;
                if (null != mIndex.getItems() && position >= 0 && position < mIndex.getItems().size()) {
                    WCFollowItem selectedItem = mIndex.getItems().get(position);
                    WCUserItem selectedUser = selectedItem.getUser();

                    Intent intent = new Intent(UserFollowsActivity.this,MyHomePageActivity.class);
                    // The chosen user's id and name are passed on to MyHomePageActivity.
                    intent.putExtra("userId", selectedUser.getIdd());
                    intent.putExtra("username", selectedUser.getUsername());
                    startActivity(intent);
                }
            }
        });

        //到达最底部监听器，用于上拉刷新
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Scrolling to the last row loads the next page only while the index reports more
                // data.
                if(mIndex.hasMoreData()) {
                    doHttpPullUpToGetMore();
                }
            }
        });

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
        // The adapter is given the index's item list; the callbacks call notifyDataSetChanged
        // after they change that data.
        mAdapter = new UserFollowsAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Taps that FastClickUtil judges too soon after a previous one are dropped.
        if (!FastClickUtil.isFastDoubleClick()) {
            switch (v.getId()) {
                case R.id.nav_title_imagebtn_back:
                    this.finish();
                    break;
                case R.id.nav_title_btn_right:
                    mPullRefreshListView.forceRefreshing();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_my_visitors);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        int index = 0;

        int userId = 0;

        Intent intent = getIntent();
        if(intent!=null){
            Bundle bundle = intent.getExtras();
            if(bundle!=null) {
                fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
                // type and userId stay 0 when the intent or its extras are absent.
                index = bundle.getInt("type", 0);
                userId = bundle.getInt("userId", 0);
            }
        }
        mIndex = new WCUserFollowIndex(index, userId);

        getAllWidgets();

        isInitial = true;

        // Cached data is shown without a request only when there is a last-update date, at least
        // one item, and the date is under 36000 ms (36 seconds) old; for example, data 20 s old is
        // shown as is, while data 40 s old forces a refresh.
        if ((this.mIndex.getLastUpdateDate()!=null) && (this.mIndex.getItems().size() > 0) && (System.currentTimeMillis()-this.mIndex.getLastUpdateDate().getTime() < 36000))
        {
            //直接显示已有数据，无需重新拉取
            this.mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(this.mIndex.getLastUpdateDate()));
            // BOTH enables pull-up loading only when more pages exist; otherwise only pull-down is
            // allowed.
            mPullRefreshListView.setMode(this.mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            //强制刷新数据
            this.mPullRefreshListView.forceRefreshing();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("kBroadcast_UserFollowButtonInCell");
        mBroadCastReciver = new MyBroadcastReciver();
        // The receiver stays registered from here until onDestroy; isResumedNow limits its effect
        // to the visible period.
        this.registerReceiver(mBroadCastReciver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumedNow = true;
        if (isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumedNow = false;

    }

    @Override
    protected void onDestroy() {
        // Unbinds only when a connection object exists, and clears it so that no second unbind
        // happens.
        if(null != mConnService){
            unbindService(mConnService);
            mConnService = null;
        }
        this.unregisterReceiver(mBroadCastReciver);
        super.onDestroy();
    }

    /**
     * 点击安卓系统back键后的动作，直接走finish（）方法
     */
    @Override
    public void onBackPressed() {
        // Routing back through finish() keeps the notification return path in one place.
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    /** 结束当前Activity（正在显示的activity） */
    @Override
    public void finish() {
        // When opened from a notification, MainTabActivity is started with FLAG_ACTIVITY_CLEAR_TOP
        // before this screen finishes.
        if (fromNotificationClicked) {
            GLog.d(TAG, "从点击通知而来！");
            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.finish();
    }

    /**连接HttpConnectionService所需的ServiceConnection*/
    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
            // Requests go out only once mService is set here; until then loadDataFromNet and the
            // follow methods fall back to binding.
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the connection lets setCurrentConnService bind again; mService keeps its
            // previous value.
            mConnService = null;
        }
    }

    /** 服务器网络请求后的回调函数返回类 */
    class MCallBack extends HttpAcceptCallBack{
        @Override
        public void onAcceptData(String jsonStrResult) {
            // A null reply means the request failed. The early return skips the finally block
            // below, so the tip and refresh indicator are reset here and the pull mode is left as
            // it was.
            if (null == jsonStrResult) {
                //没有从网络获取成功：网络有问题或服务器有问题
                mIndex.isFromNetSuccess = false;

                refreshNoDataTip();

                //设置列表组件
                mPullRefreshListView.onRefreshComplete();
                return;
            }

            try {
                JSONObject jsonObj = JSONUtils.isValidate(UserFollowsActivity.this,jsonStrResult);
                // Only state 0 with a non-null data object updates the list; any other state
                // leaves isFromNetSuccess and the items unchanged.
                if (null != jsonObj && !jsonObj.isNull("state") && 0 == jsonObj.getInt("state")) {
                    if (!jsonObj.isNull("data")) {
                        mIndex.isFromNetSuccess = true;
                        JSONObject jsonData = jsonObj.getJSONObject("data");

                        //前段解析
                        mIndex.parseList(jsonData);
                        mAdapter.notifyDataSetChanged();
                        mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                    }
                }

            } catch (JSONException e) {
                // A malformed reply is treated like a network failure by the empty-state tip.
                mIndex.isFromNetSuccess = false;
            } finally {
                //不管网络和数据解析问题如何，都要刷新列表（指获取数据方式完成后）组件状态以及是否有数据提示
                refreshNoDataTip();

                mPullRefreshListView.onRefreshComplete();
                // After each reply the pull mode is recomputed, so pull-up is offered only while
                // the index reports more data.
                mPullRefreshListView.setMode(mIndex.hasMoreData()?PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }
}
