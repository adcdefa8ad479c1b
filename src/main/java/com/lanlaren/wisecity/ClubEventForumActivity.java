/*
 * An Android screen that lists forum topics for one club and event, with pull-down refresh and
 * pull-up paging. onCreate builds a WCForumMainIndex from the intent's clubId and eventId, wires
 * the views to it, registers a broadcast receiver, and then either shows cached items or forces a
 * refresh. The refresh listeners set the index's first-page flag and call loadDataFromNet, which
 * posts the index's fields through a bound HttpConnectionService. MCallBack then parses the reply
 * into the index and updates the adapter, the empty tip and the pull mode. Binding is started from
 * onResume after creation, and requests are only sent once MConnService has stored the service.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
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

import com.lanlaren.wisecity.adapter.ForumHomeAdapter;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.parser.WCForumMainIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

//话题
public class ClubEventForumActivity extends Activity implements View.OnClickListener
{
    private final String TAG = "ClubEventForumActivity";
    
    /**
     * Shared by every method here: it carries the request fields, paging state, items, success
     * flag and last update date that the UI reads back.
     */
    private WCForumMainIndex mIndex;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * refreshDataShown only calls notifyDataSetChanged, so new rows reach the screen only through
     * the list this adapter got from mIndex.getItems().
     */
    private ForumHomeAdapter mAdapter;
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    
    private MyBroadcastReciver mBroadCastReciver;
    
    /**
     * mConnService is non-null once a bind has been requested, while mService is non-null only
     * after onServiceConnected has run.
     */
    private MConnService mConnService;
    private HttpConnectionService mService;
    
    /**
     * Set true at the end of onCreate and cleared by the first onResume, so that onResume binds
     * the service only on the first resume after creation.
     */
    private boolean isInitial = false;
    
    //连接中央服务
    private void setCurrentConnService()
    {
        // Skipping when a connection object exists avoids binding twice; onDestroy and
        // onServiceDisconnected null it so a later call binds again.
        if (null != mConnService)
        {
            return;
        }
        Intent intent = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(intent, mConnService, Context.BIND_AUTO_CREATE);
    }
    
    private void doHttpPullDownToRefresh()
    {
        // With this flag set, loadDataFromNet sends curPage 0 instead of the index's current page.
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }
    
    private void doHttpPullUpToGetMore()
    {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }
    
    class MCallBack extends HttpAcceptCallBack
    {
        
        @Override
        public void onAcceptData(String jsonStrResult)
        {
            // A null result counts as a network failure, so the tip shows the network error text
            // and the spinner is stopped before returning.
            if (null == jsonStrResult)
            {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                return;
            }
            
            JSONObject jsonObj = null;
            try
            {
                jsonObj = JSONUtils.isValidate(ClubEventForumActivity.this,
                        jsonStrResult);
                // Only a reply whose state is 0 and whose data is present is parsed; for example
                // {"state":1} or a reply without data is marked as a failure.
                if (null != jsonObj && !jsonObj.isNull("state")
                        && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data"))
                {
                    mIndex.isFromNetSuccess = true;
                    mIndex.parseList(jsonObj.getJSONObject("data"));
                }
                else
                {
                    mIndex.isFromNetSuccess = false;
                }
                
                // The last-updated label is read back from the index after parsing, so it reflects
                // whatever date parseList left there.
                refreshDataShown();
                mPullRefreshListView.getLoadingLayoutProxy()
                        .setLastUpdatedLabel(
                                DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            }
            catch (JSONException e)
            {
                // On a parse error the finally block still runs, so the spinner stops and the tip
                // shows the network error text when the list is empty.
                mIndex.isFromNetSuccess = false;
            }
            finally
            {
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                // Pull-up is enabled (BOTH) only while hasMoreData is true; otherwise only
                // pull-down stays available.
                mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
                        : PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }
    
    private void loadDataFromNet()
    {
        Bundle params = new Bundle();
        params.putInt("type", mIndex.type);
        params.putInt("categoryId", mIndex.categoryId);
        params.putInt("forumMainId", mIndex.mainId);
        params.putInt("forumReplyToId", mIndex.replyToId);
        // A pull-down sends 0 and a pull-up sends getCurPage(), so both directions share this one
        // request path.
        params.putInt("curPage",
                mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
        params.putInt("cid", mIndex.clubId);
        params.putInt("eid", mIndex.eventId);
        
        // Before the service connects the request is not sent or queued; binding is started
        // instead, and a later refresh sends it.
        if (mService != null)
        {
            mService.doConnServer("forum/indexApi", HttpConnectionUtils.Verb.POST, params,
                    new MCallBack());
        }
        else
        {
            setCurrentConnService();
        }
    }
    
    private void refreshDataShown()
    {
        mAdapter.notifyDataSetChanged();
        refreshNoDataTip();
    }
    
    private void refreshNoDataTip()
    {
        // The tip is shown when the item list is null or empty. Its text depends on
        // isFromNetSuccess: a successful but empty reply shows the no-data text, and a failure
        // shows the network error text.
        if (null != mIndex && mIndex.getItems() != null
                && 0 != mIndex.getItems().size())
        {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
        else
        {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            
            if (mIndex.isFromNetSuccess)
                tvNoDataTip.setText(getResources().getString(
                        R.string.listview_no_data_tip_text));
            else
                tvNoDataTip
                        .setText(getResources()
                                .getString(
                                        R.string.network_error_no_data_tip_text));
        }
    }
    
    private void whetherReloadDataFromNet()
    {
        // Cached items are reused if they were updated less than 30 * 60 * 1000 = 1,800,000 ms (30
        // minutes) ago. For example, items updated 10 minutes ago are shown as they are, while
        // items 40 minutes old or no date at all force a refresh.
        if (mIndex.getLastUpdateDate() != null
                && mIndex.getItems().size() > 0
                && System.currentTimeMillis()
                        - mIndex.getLastUpdateDate().getTime() < 30 * 60 * 1000)
        {
            // 不加载数据，显示已缓存的数据
            mPullRefreshListView.getLoadingLayoutProxy()
                    .setLastUpdatedLabel(
                            DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
                    : PullToRefreshBase.Mode.PULL_FROM_START);
        }
        else
        {
            // 加载数据
            mPullRefreshListView.forceRefreshing();
        }
    }
    
    private void getAllWidgets()
    {
        // --------设置标题---------
        // 设置标题及左右边按钮属性
        ImageButton btnBack = (ImageButton) this
                .findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        
        TextView tvNavTitle = (TextView) this
                .findViewById(R.id.nav_title_title_text);
        tvNavTitle.setText("话题");
        
        Button btnRight = (Button) this.findViewById(R.id.nav_title_btn_right);
        btnRight.setText("刷新");
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);
        
        // --------标题end---------
        
        frameLayoutNoDataTip = (FrameLayout) this
                .findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) this
                .findViewById(R.id.listview_no_data_textview_tip);
        // 获取下拉列表
        mPullRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.forum_my_list_pulltorefresh_listview);
        // OnRefreshListener2 reports the two pull directions separately, which maps them to a
        // first-page reload and a next-page load.
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
                {
                    
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        refreshView
                                .getLoadingLayoutProxy()
                                .setLastUpdatedLabel(
                                        DateUtil.getDateStr(mIndex
                                                .getLastUpdateDate()));
                        // 下拉刷新列表
                        doHttpPullDownToRefresh();
                    }
                    
                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView)
                    {
                        refreshView
                                .getLoadingLayoutProxy()
                                .setLastUpdatedLabel(
                                        DateUtil.getDateStr(mIndex
                                                .getLastUpdateDate()));
                        // 上拉加载更多
                        doHttpPullUpToGetMore();
                    }
                });
        
        mPullRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id)
                    {
                        // Position 0 is the header row, so position 1 maps to item 0. The range
                        // check ignores taps on the header and on any row past the items.
                        int idx = position - 1;// 列表首行占位view用来占位下拉刷新那一个view
                        
                        if (null != mIndex.getItems() && idx >= 0
                                && idx < mIndex.getItems().size())
                        {
                            WCForumItem forumItem = mIndex.getItems().get(idx);
                            
                            Intent intent = new Intent(
                                    ClubEventForumActivity.this,
                                    ForumDetailActivity.class);
                            // Only the tapped item's idd is passed, under the key
                            // "mainForumItemIdd".
                            intent.putExtra("mainForumItemIdd",
                                    forumItem.getIdd());
                            startActivity(intent);
                        }
                    }
                });
        
        mPullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
                {
                    @Override
                    public void onLastItemVisible()
                    {
                        // Reaching the last row loads the next page the same way a pull-up does,
                        // but only while the index reports more data.
                        if (mIndex.hasMoreData())
                            doHttpPullUpToGetMore();
                    }
                });
        
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        this.registerForContextMenu(actualListView);
        
        mAdapter = new ForumHomeAdapter(this,
                mIndex.getItems(), false);
        // 绑定Adapter
        actualListView.setAdapter(mAdapter);
    }
    
    @Override
    public void onClick(View v)
    {
        // Taps that FastClickUtil judges to be too close together are dropped before the switch.
        if (FastClickUtil.isFastDoubleClick())
        {
            return;
        }
        
        switch (v.getId())
        {
            case R.id.nav_title_imagebtn_back: // 返回键
            {
                finish();
            }
                break;
            case R.id.nav_title_btn_right:
            {
                // The refresh button takes the same path as starting the refresh view's refresh.
                mPullRefreshListView.forceRefreshing();// 刷新
            }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GLog.d(TAG, "onCreate()");
        // The custom title feature has to be requested before setContentView, and its layout can
        // only be set with setFeatureInt after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_forum_my_list);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.nav_title_common);
        
        Bundle bundle = getIntent().getExtras();
        if (null != bundle)
        {
            // Bundle.getInt returns 0 for a missing key, so absent ids are sent to the server as
            // 0.
            int clubId = bundle.getInt("clubId");
            int eventId = bundle.getInt("eventId");
            
            mIndex = new WCForumMainIndex(clubId, eventId);
        }
        
        // Runs after mIndex is built because the adapter and the listeners read mIndex.
        getAllWidgets();
        
        isInitial = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("kBroadcast_CreateForumSuccess");
        filter.addAction("kBroadcast_DeleteForumSuccess");
        mBroadCastReciver = new MyBroadcastReciver();
        // The receiver is registered here and unregistered in onDestroy, so it listens for the
        // whole life of the activity.
        this.registerReceiver(mBroadCastReciver, filter);
        
        // Runs last because it needs the list view, the adapter and mIndex to exist.
        whetherReloadDataFromNet();
    }
    
    private class MyBroadcastReciver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(
                    "kBroadcast_CreateForumSuccess"))
            {
                // A create broadcast reloads from the server only when its extra is true; a
                // missing extra defaults to false and is ignored.
                boolean IsCreateForumSuccess = intent.getBooleanExtra(
                        "IsCreateForumSuccess", false);
                if (IsCreateForumSuccess)
                    mPullRefreshListView.forceRefreshing(); // 重新从服务端拉取第一页的数据
            }
            else if (intent
                    .getAction()
                    .equals("kBroadcast_DeleteForumSuccess"))
            {
                // A delete is applied locally by idd without a server call; a missing extra gives
                // 0 to deleteAForumItem.
                int toDeleteForumItemIdd = intent.getIntExtra(
                        "toDeleteMainForumItemIdd", 0);
                mIndex.deleteAForumItem(toDeleteForumItemIdd);
                refreshDataShown();
            }
        }
    }
    
    @Override
    public void onResume()
    {
        GLog.d(TAG, "onResume()");
        super.onResume();
        
        // Binding from onResume rather than onCreate still happens only once per creation, because
        // isInitial is cleared right after.
        if (isInitial)
        {
            setCurrentConnService();
        }
        isInitial = false;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        GLog.d(TAG, "onDestroy()");
        unregisterReceiver(mBroadCastReciver);
        
        if (null != mConnService)
        {
            // Unbinding and clearing the reference keeps the pair with setCurrentConnService
            // balanced.
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    public class MConnService implements ServiceConnection
    {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to HttpConnectionService.MBinder to get the service instance
            // itself, which loadDataFromNet then calls directly.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing mConnService lets setCurrentConnService bind again on the next load
            // attempt.
            mConnService = null;
        }
    }
}
