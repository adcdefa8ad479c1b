/*
 * Shows a pull-to-refresh list of shops for one category, whose number and title come from the
 * launching Intent's extras. onCreate builds the WCShopForKindIndex model and the list, then
 * decides whether to refresh at once. Requests go through HttpConnectionService, which is bound on
 * the first onResume. Pulling down or pressing the title's right button asks for page 0, while
 * pulling up or scrolling to the last item asks for the index's current page. MCallBack parses
 * each reply into the shared index, whose item list the adapter shows directly, then resets the
 * tip, the refresh spinner and the pull mode.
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

import com.lanlaren.wisecity.adapter.MainTabHomeAdapter;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.parser.WCShopForKindIndex;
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

/**  类名:商家类别 <br/>
 *  功能:通过各个类别进入,展示此类别的数据 <br/>
 **/
public class ShopsListForKindActivity extends Activity implements View.OnClickListener
{
    public final String TAG = "ShopsListForKindActivity";

    /**
     * Category number sent as "kind" in every request; it stays 0 when the Intent has no extras.
     */
    private int kind;
    private String title;
    /**
     * Holds the item list shared with the adapter, the paging state, and the flags that decide
     * which page is requested and which empty-list text is shown.
     */
    private WCShopForKindIndex mIndex;
    private PullToRefreshListView mPullRefreshListView;
    private MainTabHomeAdapter mAdapter;
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;

    /**
     * Non-null from the moment binding starts until onDestroy, so it marks that binding was
     * already asked for; mService is set only once the connection callback arrives.
     */
    private MConnService mConnService;
    private HttpConnectionService mService;

    /**
     * True only between onCreate and the first onResume, so the service is bound once per creation
     * and not on every return to the screen.
     */
    private boolean isInitial = false;

    /******************************* 功能函数 *********************************/

    /** 1.刷新无数据的提示,根据isFromNetSuccess区分 */
    private void refreshNoDataTip()
    {
        // The tip appears only when the list is empty; its text tells a successful but empty reply
        // apart from a failed or unparsed one.
        if (mIndex.getItems().size() == 0)
        {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
            if (mIndex.isFromNetSuccess)
            {
                tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
            } else
            {
                tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
            }
        } else
        {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /** 2.设置当前的连接服务 */
    private void setCurrentConnService()
    {
        // Skips a second bindService while a connection object already exists.
        if (mConnService != null)
            return;
        Intent it = new Intent(ShopsListForKindActivity.this, HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(it, mConnService, Context.BIND_AUTO_CREATE);
    }

    /** 3.向服务器发出请求 : 下拉刷新数据 */
    private void doHttpPullDownToRefresh()
    {
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    /** 4.向服务器发出请求 : 上拉附加数据 */
    private void doHttpPullUpToGetMore()
    {
        // Leaves paging to the index, which supplies the page number through getCurPage().
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    /** 5.正式向服务器发起获取此类别数据的请求 */
    private void loadDataFromNet()
    {
        Bundle params = new Bundle();
        params.putInt("kind", mIndex.kind);
        // A forced refresh always asks for page 0; otherwise the index decides which page comes
        // next.
        params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());

        // Until onServiceConnected has stored the service, nothing is sent and only the binding is
        // started; a later refresh sends the request.
        if (null != mService)
        {
            mService.doConnServer("shop/indexKindApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
        } else
        {
            setCurrentConnService();
        }
    }

    /** 6.刷新数据的展示 */
    private void refreshDataShown()
    {
        // The adapter reads mIndex.getItems() directly, so after parsing only a notify is needed.
        mAdapter.notifyDataSetChanged();
        if (mIndex.getItems().size() == 0)
        {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);
        } else
        {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /** 7.1 判断是否需要正式请求数据
     *      条件1：超过30分钟更新，无缓存数据，强制刷新，以上三种情况更新数据 **/
    private void whetherReloadDataFromNet()
    {
        // The null test must come first so getTime() is never called on a missing date. 1800000 ms
        // is 30 minutes: a list last updated 40 minutes ago gives 2400000, which is at least
        // 1800000, so it is refreshed.
        if ((mIndex.getLastUpdateDate() == null) ||
            (mIndex.getItems().size() <= 0) ||
            ((System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) >= 1800000))
        {
            mPullRefreshListView.forceRefreshing(); // 强制刷新
            return ;
        }
            
        // Cached data is still fresh, so the list only shows its update time and allows pull-up
        // when the index reports more pages.
        mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
        mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /******************************* 初始化功能 *********************************/

    /** 31.初始化数据 */
    private void initialData()
    {
        // Must run before getAllWidgets, which hands this index's item list to the adapter and
        // reads the index in its listeners.
        mIndex = new WCShopForKindIndex(kind);
    }

    /** 32.获取所有控件 : 包括数据监听 */
    private void getAllWidgets(Bundle savedInstanceState)
    {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);

        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        tvTitle.setText(title);
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(this);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.shops_list_pulltorefresh_listview);
        // Both directions first show the last update time, then differ only in which page they ask
        // for.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                String label = DateUtil.getDateStr(mIndex.getLastUpdateDate());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                doHttpPullDownToRefresh();      // 下拉刷新数据
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                String label = DateUtil.getDateStr(mIndex.getLastUpdateDate());
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                doHttpPullUpToGetMore();        // 上拉加载更多
            }
        });

        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // 列表头部占一个位置
                    position = position - 1;
                    // The header takes the first slot. Example: tapping the first shop gives
                    // position 1, which becomes index 0; a tap on the header gives -1 and fails
                    // the range check.
                    if (mIndex.getItems() != null && position >= 0 && position < mIndex.getItems().size())
                    {
                        WCShopItem item = mIndex.getItems().get(position);
                        GlobalUtils.onEvent(ShopsListForKindActivity.this, "ShopToDetail");
                        Intent intent = new Intent(ShopsListForKindActivity.this, ShopHomePageActivity.class);
                        // The shop id and name are the extras ShopHomePageActivity is started
                        // with; the name passes through Constants.VALID_STRING first.
                        intent.putExtra("shopId", item.getIdd());
                        intent.putExtra("initialShopName", Constants.VALID_STRING(item.getName()));
                        startActivity(intent);
                    }
                }
            });

        // Reaching the bottom loads the next page the same way a pull-up does, but only while the
        // index says more data exists.
        mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
        {
            @Override
            public void onLastItemVisible()
            {
                // 若目前还可取得更多数据
                if (mIndex.hasMoreData())
                    doHttpPullUpToGetMore();
            }
        });

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);

        // The adapter holds the same list object as mIndex, so parsing into the index changes what
        // the list shows.
        mAdapter = new MainTabHomeAdapter(ShopsListForKindActivity.this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
    }

    /******************************* 事件监听 回调函数 *********************************/

    /** 61.控件的点击事件 */
    @Override
    public void onClick(View v)
    {
        // Ignores a tap that FastClickUtil counts as a rapid repeat.
        if (FastClickUtil.isFastDoubleClick())
            return;
            
        switch (v.getId())
        {
            case R.id.nav_title_imagebtn_back:
                finish();
                break;
            case R.id.nav_title_btn_right: // 刷新
                // Refreshes on demand with the same call used when cached data is missing or
                // stale.
                mPullRefreshListView.forceRefreshing();  // 强制刷新
                break;
        }
    }

    // HttpService需要使用的函数
    class MCallBack extends HttpAcceptCallBack {
        /**
         * Receives the raw reply from HttpConnectionService; null is treated as a network failure.
         */
        @Override
        public void onAcceptData(String jsonStrResult)
        {
            // 返回的数据为null : 进入此处
            if (jsonStrResult == null)
            {
                // Marks the failure so an empty list shows the network error text instead of the
                // no-data text.
                mIndex.isFromNetSuccess = false;

                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();       // 停止下拉或加载更多
                return ;
            }

            // 返回的数据不为null : 进入此处
            try
            {
                JSONObject jObj = JSONUtils.isValidate(ShopsListForKindActivity.this, jsonStrResult);
                // Only state 0 with a non-null data object updates the list; any other state
                // leaves the items and isFromNetSuccess as they were, while the finally block
                // still runs.
                if (jObj != null && !jObj.isNull("state") && jObj.getInt("state") == 0 && !jObj.isNull("data"))
                {
                    mIndex.isFromNetSuccess = true;

                    JSONObject dataObj = jObj.getJSONObject("data");
                    mIndex.parseList(dataObj);
                    refreshDataShown();

                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
                }
            } catch (JSONException e)
            {
                mIndex.isFromNetSuccess = false;
            } finally
            {
                // Runs for every non-null reply, including a JSON error, so the spinner stops and
                // pull-up stays enabled only while more pages remain.
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();       // 停止下拉或加载更多
                mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /** 91.Activity生命周期方法 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_shops_list);

        // 自定义Title部分!!!
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        Bundle bundle = getIntent().getExtras();
        // Defaults used when the Intent carries no extras.
        kind = 0;
        title = "";
        if (bundle != null)
        {
            kind = bundle.getInt("kind");
            title = bundle.getString("title");
        }

        // Order matters: the index must exist before the widgets read it, and the list view must
        // exist before whetherReloadDataFromNet drives it.
        initialData();              // initialIndexData
        getAllWidgets(savedInstanceState); // getAllWidgets And SetOnListeners

        isInitial = true;
        whetherReloadDataFromNet(); // 判断是否需要正式请求数据
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        // Binds only on the resume right after onCreate; isInitial is then cleared.
        if (isInitial)
        {
            setCurrentConnService();
        }
        isInitial = false;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        // 取消通讯服务的绑定
        if (mConnService != null)
        {
            // Releases the binding started in setCurrentConnService; clearing the field lets a
            // later call bind again.
            unbindService(mConnService);
            mConnService = null;
        }

        super.onDestroy();
    }

    public class MConnService implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast expects HttpConnectionService's own binder, which hands back the service
            // object.
            HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder) service;
            mService = binder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mConnService = null;
        }
    }
    /** 按键 : 监听back */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
}
