/*
 * Shows the logged-in user's favourited forum topics in a pull-to-refresh list, loaded page by
 * page from the "forum/indexMyFavoriteApi" endpoint through a bound HttpConnectionService.
 * onCreate builds an empty WCForumMyFavoriteIndex, wires the widgets with the adapter built over
 * that index's item list, then decides whether to force a refresh. Each load posts a "fromId"
 * through the service, or only starts the bind when the service is not connected yet. Replies
 * arrive in MCallBack, which parses into mIndex, notifies the adapter, updates the "no data" tip
 * and switches the list between pull-down only and both directions.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ForumMyFavoriteAdapter;
import com.lanlaren.wisecity.model.item.WCForumFavoriteItem;
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCForumMyFavoriteIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumMyFavoriteActivity extends Activity implements OnClickListener
{
    private final String TAG = "ForumMyFavoriteActivity";

    /**
     * Non-null once a bind has been requested, which stops setCurrentConnService from binding
     * twice; cleared on disconnect and in onDestroy.
     */
    private MConnService mConnService;
    /**
     * Stays null until onServiceConnected runs; loadDataFromNet checks it before every request.
     */
    private HttpConnectionService mService;

    /**
     * Set in onCreate and cleared by the first onResume, so onResume attempts the bind only once
     * per creation.
     */
    private boolean isInitial = false;

    /******************** 刷新数据 ***************************************/
    /**
     * 从服务器获取到的最初级的数据类型对象：ListView的初始数据类型对象
     */
    private WCForumMyFavoriteIndex mIndex;

    /**************************** 所有的组件 ******************************/
    /**
     * PullToRefreshListView的ListView显示适配器
     */
    private ForumMyFavoriteAdapter mAdapter;

    /**
     * PullToRefreshListView的ListView
     */
    private PullToRefreshListView mPullRefreshListView;

    /**
     * ListView中没有数据时显示的FrameLayout,以及该FrameLayout中的TextView
     */
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;

    /*************************** 功能方法 **********************************/
    private void setCurrentConnService()
    {
        // A bind is already requested or connected, so binding again would create a second
        // connection that is never unbound.
        if (this.mConnService != null) return;
        Intent service = new Intent(this, HttpConnectionService.class);
        this.mConnService = new MConnService();
        this.bindService(service, this.mConnService, Context.BIND_AUTO_CREATE);
    }

    private void doHttpPullDownToRefresh()
    {
        // Makes loadDataFromNet send fromId 0, so the first page is requested again.
        this.mIndex.isForceRefreshFirstPage = true;

        // 从网络获取数据
        this.loadDataFromNet();
    }

    private void doHttpPullUpToGetMore()
    {
        // Makes loadDataFromNet send the index's own continuation id instead of 0.
        this.mIndex.isForceRefreshFirstPage = false;

        // 从网络获取数据
        this.loadDataFromNet();
    }

    private void loadDataFromNet()
    {
        Bundle params = new Bundle();
        // fromId 0 asks for the first page; otherwise getFromId() from the last parsed page is
        // used, so the request continues after what is already loaded.
        params.putInt("fromId", this.mIndex.isForceRefreshFirstPage ? 0 : this.mIndex.getFromId());
        // When the service isn't connected yet, no request is sent and no MCallBack will fire; the
        // call only starts the bind.
        if (this.mService != null) this.mService.doConnServer("forum/indexMyFavoriteApi",
                HttpConnectionUtils.Verb.POST, params, new MCallBack());
        else this.setCurrentConnService();
    }

    private void refreshDataShown()
    {
        // The adapter was built over mIndex.getItems(), so a notify is enough to redraw it after
        // parsing.
        mAdapter.notifyDataSetChanged();
        this.refreshNoDataTip();
    }

    private void refreshNoDataTip()
    {
        try
        {
            // 显示“暂无数据”
            if (this.mIndex == null || this.mIndex.getItems() == null
                    || this.mIndex.getItems().size() == 0)
            {
                // Shown when the index or its item list is missing or empty, for example after a
                // successful reply with zero favourites.
                frameLayoutNoDataTip.setVisibility(View.VISIBLE);
                // Picks the message: an empty successful reply gets the plain "no data" text,
                // while a failed request gets the network-error text.
                if (this.mIndex.isFromNetSuccess)
                {
                    tvNoDataTip.setText(this.getResources().getString(R.string.listview_no_data_tip_text));
                }
                else
                {
                    tvNoDataTip.setText(this.getResources().getString(R.string.network_error_no_data_tip_text));
                }
            }
            else
            {
                // 取消“暂无数据”
                frameLayoutNoDataTip.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
        }
    }

    private void whetherReloadDataFromNet()
    {
        // While not logged on, nothing is fetched; the list only shows the stored update time and
        // a mode matching hasMoreData().
        if (WCUser.user().isLogon() == false)
        {
            this.mPullRefreshListView
                    .getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(this.mIndex.getLastUpdateDate()));
            // BOTH allows pulling up for the next page; PULL_FROM_START allows only a refresh from
            // the top.
            this.mPullRefreshListView.setMode(this.mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
        }
        else if (this.mIndex.getLastUpdateDate() == null || this.mIndex.getItems().size() <= 0
                || System.currentTimeMillis() - this.mIndex.getLastUpdateDate().getTime() >= 30 * 60 * 1000)
        {
            // Refreshes when the index was never updated, holds no items, or is at least 30 * 60 *
            // 1000 = 1,800,000 ms old; data updated 20 minutes ago with items skips this branch.
            this.mPullRefreshListView.forceRefreshing();
        }
        else
        {
            this.mPullRefreshListView
                    .getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(this.mIndex.getLastUpdateDate()));
            this.mPullRefreshListView.setMode(this.mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
        }
    }

    private void initialData()
    {
        mIndex = new WCForumMyFavoriteIndex();
    }

    private void getAllWidgets()
    {
        ImageButton btnBack;
        TextView tvTitle;
        Button btnRight;

        btnBack = (ImageButton) this.findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Ignores a second tap that FastClickUtil reports as too quick, so finish() is not
                // repeated.
                if (!FastClickUtil.isFastDoubleClick()) finish();
            }
        });

        tvTitle = (TextView) this.findViewById(R.id.nav_title_title_text);
        tvTitle.setText("我收藏的话题");

        btnRight = (Button) this.findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        // 显示“暂无数据”
        frameLayoutNoDataTip = (FrameLayout) this.findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) this.findViewById(R.id.listview_no_data_textview_tip);

        mPullRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.forum_favorite_publish_pulltorefresh_listview);
        mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Shows the time of the previous update while the new request is running.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        DateUtil.getDateStr(ForumMyFavoriteActivity.this.mIndex.getLastUpdateDate()));
                doHttpPullDownToRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                        DateUtil.getDateStr(ForumMyFavoriteActivity.this.mIndex.getLastUpdateDate()));
                doHttpPullUpToGetMore();
            }
        });
        mPullRefreshListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions arrive one ahead of the item list, so position 1 opens item 0;
                // position 0 and anything past the end are ignored by the check below.
                int index = position - 1;
                if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size())
                {
                    WCForumFavoriteItem forumFavoriteItem = mIndex.getItems().get(index);
                    WCForumItem forumItem = forumFavoriteItem.getForum();
                    Intent intent = new Intent(ForumMyFavoriteActivity.this, ForumDetailActivity.class);
                    // The detail screen is given the topic's id under the key "mainForumItemIdd".
                    intent.putExtra("mainForumItemIdd", forumItem.getIdd());
                    ForumMyFavoriteActivity.this.startActivity(intent);
                }
            }
        });
        mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener()
        {
            @Override
            public void onLastItemVisible()
            {
                // Scrolling to the bottom loads the next page only while the index reports more
                // data.
                if (mIndex.hasMoreData())
                {
                    doHttpPullUpToGetMore();
                }
            }
        });
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // Registers the inner ListView, not the pull-to-refresh wrapper, for context menus.
        registerForContextMenu(actualListView);
        // Needs mIndex to exist already, which is why initialData runs before this method.
        mAdapter = new ForumMyFavoriteAdapter(this, this.mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v)
    {
        // Drops clicks that come too quickly after the previous one.
        if (FastClickUtil.isFastDoubleClick())
        {
            return;
        }
        
        switch (v.getId())
        {
            case R.id.nav_title_imagebtn_back:
                this.finish();
                break;
            case R.id.nav_title_btn_right:
                // Starts the refreshing state of the list, the same refresh the pull gesture
                // starts.
                this.mPullRefreshListView.forceRefreshing();
                break;
            default:
                break;
        }
    }

    /******************** 重写函数 ***************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView; the custom title layout is
        // then set with setFeatureInt.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_forum_favorite_publish_list);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        this.isInitial = true;

        // Order matters: the index must exist before widgets are wired to it, and both before the
        // refresh decision reads it.
        this.initialData();
        this.getAllWidgets();

        this.whetherReloadDataFromNet();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        GlobalUtils.onPageEnd("话吧我的收藏");
    }

    @Override
    public void onResume()
    {
        GLog.d(TAG, "onResume()");
        super.onResume();
        GlobalUtils.onPageStart("话吧我的收藏");
        // Starts the bind on the first resume after onCreate.
        if (this.isInitial) this.setCurrentConnService();
        this.isInitial = false;
    }

    @Override
    public void onDestroy()
    {
        GLog.d(TAG, "onDestroy()");
        // Unbinds only if a bind was requested, and clears the field so a later call would not
        // unbind twice.
        if (mConnService != null)
        {
            unbindService(this.mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /******************** 内部类 ***************************************/
    public class MConnService implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder comes from HttpConnectionService, whose MBinder hands back the service
            // instance itself.
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
            mService = mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing this lets setCurrentConnService bind again; mService keeps its last value.
            mConnService = null;
        }
    }

    /******************** 内部类 ***************************************/
    class MCallBack extends HttpAcceptCallBack
    {
        @Override
        public void onAcceptData(String jsonStrResult)
        {
            // A null reply stands for a failed request: the error tip is shown and the refreshing
            // state is ended.
            if (jsonStrResult == null)
            {
                mIndex.isFromNetSuccess = false;

                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            }
            else
            {
                try
                {
                    // JSONUtils.isValidate returns the parsed object, or null when the reply is
                    // not accepted.
                    JSONObject jsonObj = JSONUtils.isValidate(ForumMyFavoriteActivity.this, jsonStrResult);
                    // Only state 0 with a non-null "data" object counts as success; anything else
                    // keeps the current items and marks failure.
                    if (jsonObj != null && !jsonObj.isNull("state") && jsonObj.getInt("state") == 0
                            && !jsonObj.isNull("data"))
                    {
                        mIndex.isFromNetSuccess = true;
                        mIndex.parseList(jsonObj.getJSONObject("data"));
                    }
                    else
                    {
                        mIndex.isFromNetSuccess = false;
                    }
                    // The adapter is notified even on a non-zero state, so the list and tip match
                    // the unchanged items.
                    refreshDataShown();
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
                            DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                }
                catch (JSONException e)
                {
                    // A malformed reply is treated like a network failure for the tip text.
                    mIndex.isFromNetSuccess = false;
                }
                finally
                {
                    // Runs after success, non-zero state or JSONException alike, so the spinner
                    // always stops and the mode follows hasMoreData().
                    refreshNoDataTip();
                    mPullRefreshListView.onRefreshComplete();
                    mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
                }
            }
        }
    }
}
