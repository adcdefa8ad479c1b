/*
 * Shows a paged, pull-to-refresh list of the members of a club or event named by intent extras,
 * and lets that object's creator remove a member or remove and blacklist one. Requests go out
 * through a lazily bound HttpConnectionService: loadDataFromNet sends a page request, and
 * MCallBack parses the reply into the shared WCClubEventMembersIndex before refreshing the
 * adapter, the empty-list tip, the title count and the pull mode. Deletion runs from an action
 * sheet and a confirmation dialog to doHttpDeleteMember, whose callback updates the index count,
 * the cache and the list. Data last updated less than 36000 ms ago is shown at start without a
 * request. When the screen was opened from a notification, finishing it reopens the main tab
 * activity.
 */
package com.lanlaren.wisecity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ClubEventMembersAdapter;
import com.lanlaren.wisecity.model.item.WCClubEventMemberItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCUserItem;
import com.lanlaren.wisecity.model.parser.WCClubEventMembersIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.view.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for the back and right buttons of the custom title bar; all
 * network work goes through the service held in mService.
 */
public class ClubEventMembersActivity extends FragmentActivity implements
        View.OnClickListener {

    public final String TAG = "ClubEventMembersActivity";
    /**
     * Set only in onServiceConnected, so it stays null until binding completes; each request
     * method checks it and starts binding instead of sending when it is null.
     */
    private HttpConnectionService mService;
    /**
     * Non-null means a bind has been requested; setCurrentConnService uses it to avoid binding
     * twice, and onDestroy unbinds only when it is set.
     */
    private MConnService mConnService;
    private PullToRefreshListView mPullRefreshListView;
    private TextView tvTitle;
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    private ClubEventMembersAdapter mAdapter;

    /**
     * Holds the member list, paging position, member count, last update date and the flag for
     * whether the last request succeeded; the adapter, title and empty tip all read from it.
     */
    private WCClubEventMembersIndex mIndex;

    /**
     * True only between onCreate and the first onResume, so the service is bound once per creation
     * rather than on every resume.
     */
    private boolean isInitial = false;

    /**
     * Read from the intent extras; when true, finish reopens MainTabActivity.
     */
    private boolean fromNotificationClicked = false;

    /**
     * Receives the binder of HttpConnectionService; the cast assumes the service hands back its
     * MBinder.
     */
    public class MConnService implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder sBinder = (HttpConnectionService.MBinder) service;
            mService = sBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing this lets the next setCurrentConnService call create a new connection and
            // bind again.
            mConnService = null;
        }

    }

    /**
     * Starts binding at most once while mConnService is set, and BIND_AUTO_CREATE creates the
     * service if it is not running. The binder arrives later in onServiceConnected, so callers
     * cannot use mService right after this call.
     */
    private void setCurrentConnService() {
        if (null != mConnService) {
            return;
        }
        Intent service = new Intent(ClubEventMembersActivity.this,
                HttpConnectionService.class);
        mConnService = new MConnService();
        bindService(service, mConnService, BIND_AUTO_CREATE);
    }

    /**
     * Also refreshes the title, because every caller has just changed the data. The tip shows only
     * for an empty list, and its text follows isFromNetSuccess: an empty but successful load gets
     * the no-data text, a failed one the network-error text.
     */
    private void refreshNoDataTip() {
        refreshNaviTitle();

        if (mIndex.getItems().size() == 0) {
            frameLayoutNoDataTip.setVisibility(View.VISIBLE);

            if (mIndex.isFromNetSuccess) {
                tvNoDataTip.setText(getResources().getString(
                        R.string.listview_no_data_tip_text));
            } else {
                tvNoDataTip.setText(getResources().getString(
                        R.string.network_error_no_data_tip_text));
            }
        } else {
            frameLayoutNoDataTip.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the member-list reply. Only a reply whose state is 0 and that carries data is
     * parsed; a reply with any other state leaves isFromNetSuccess as it was.
     */
    class MCallBack extends HttpAcceptCallBack {

        @Override
        public void onAcceptData(String jsonStrResult) {
            // A null result is handled before the try block, so the finally step that sets the
            // pull mode does not run for it.
            if (null == jsonStrResult) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                return;
            }

            try {
                JSONObject jsonObj = JSONUtils.isValidate(
                        ClubEventMembersActivity.this, jsonStrResult);
                if (null != jsonObj && !jsonObj.isNull("state")
                        && jsonObj.getInt("state") == 0) {

                    if (!jsonObj.isNull("data")) {
                        mIndex.isFromNetSuccess = true;
                        JSONObject jsonData = jsonObj.getJSONObject("data");
                        mIndex.parseList(jsonData);

                        // After parsing, the adapter is notified and the loading header is stamped
                        // with the last update time from mIndex.
                        mAdapter.notifyDataSetChanged();
                        mPullRefreshListView
                                .getLoadingLayoutProxy()
                                .setLastUpdatedLabel(
                                        DateUtil.getDateStr(mIndex
                                                .getLastUpdateDate()));

                    }
                }
            } catch (JSONException e) {
                // A malformed reply counts as a failed load, so an empty list then shows the
                // network-error tip.
                mIndex.isFromNetSuccess = false;
            } finally {
                // Runs for every reply that reached the try block, so the refresh spinner stops.
                // Pull-up is enabled with Mode.BOTH only while hasMoreData is true; otherwise only
                // pull-down remains.
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
                mPullRefreshListView
                        .setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
                                : PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /**
     * Pull-down always restarts at page 0.
     */
    private void doHttpPullDownToRefresh() {
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }

    /**
     * Pull-up and reaching the last row both ask for the page that mIndex.getCurPage returns.
     */
    private void doHttpPullUpToGetMore() {
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    /**
     * Sends one page request: a pull-down sends curPage 0, a pull-up sends getCurPage, and both
     * send coe and id from the intent extras. If the service is not yet bound, nothing is sent and
     * binding starts instead, so that attempt gets no callback.
     */
    private void loadDataFromNet() {
        String url = "club/indexMemberApi";
        Bundle paramsUpload = new Bundle();
        int curPage = mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage();
        paramsUpload.putInt("curPage", curPage);

        paramsUpload.putInt("coe", mIndex.clubOrEvent);
        paramsUpload.putInt("id", mIndex.objectId);

        if (mService != null) {
            mService.doConnServer(url, HttpConnectionUtils.Verb.POST, paramsUpload,
                    new MCallBack());
        } else {
            setCurrentConnService();
        }
    }
    
    /**
     * Id of the member whose delete request is in flight; it is set only once the request is
     * actually sent, so the callback removes the matching row.
     */
    private int toDeleteMemberId;
    
    /**
     * Dismisses the progress dialog first. On state 0 it lowers the member count by one, saves the
     * index to the cache, updates the title and removes the row for toDeleteMemberId. Any other
     * state, or a JSON error, only shows a retry toast and leaves the list untouched.
     */
    private class MDeleteMemberCallBack extends HttpAcceptCallBack {

        @Override
        public void onAcceptData(String jsonStrResult) {
            if (null != pd) {
                pd.dismiss();
            }
            
            try {
                JSONObject jsonObj = JSONUtils.isValidate(ClubEventMembersActivity.this, jsonStrResult);
                if (null != jsonObj && !jsonObj.isNull("state")
                        && jsonObj.getInt("state") == 0) {
                    WCApplication.showToast("删除成功");
                    
                    // The count is changed and saved before the row is removed, so the cached
                    // count already reflects the deletion; for example, 12 members become 11 and
                    // the title then shows 11.
                    mIndex.setMemberCount(mIndex.getMemberCount() - 1);
                    mIndex.forceSaveToCache();
                    refreshNaviTitle();
                    
                    mIndex.deleteAMemberItem(toDeleteMemberId);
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
     * Shared by the delete request and its callback; it cannot be cancelled while shown.
     */
    private ProgressDialog pd;
    
    /**
     * type is 1 for the plain delete option and 2 for the option that also blacklists; coe tells
     * the server whether the member belongs to a club or an event. Any earlier dialog is dismissed
     * before a new one replaces it. Because the new dialog cannot be cancelled, no second delete
     * can be started from the list while one is pending.
     */
    private void doHttpDeleteMember(int type, int memberId) {
        if (null != pd) {
            pd.dismiss();
        }
        
        pd = DialogUtils.getProgressDialogWithMessage(ClubEventMembersActivity.this, "删除中...");
        pd.setCancelable(false);
        pd.show();
        
        String url = "club/handleMemberApi";
        
        Bundle params = new Bundle();
        params.putInt("t", type);
        params.putInt("coe", mIndex.clubOrEvent);
        params.putInt("mid", memberId);
        
        if (mService != null) {
            toDeleteMemberId = memberId;
            
            mService.doConnServer(url, HttpConnectionUtils.Verb.POST, params,
                    new MDeleteMemberCallBack());
        } else {
            // Without a bound service nothing is sent and the progress dialog is closed.
            pd.dismiss();
            WCApplication.showToast("请重试");
            setCurrentConnService();
        }
        
    }
    
    /**
     * True when the logged-in user has the id passed in as createrUserId; with no such extra that
     * id is 0.
     */
    private boolean isCreater() {
        return WCUser.user().isCurrentLogonUserWithUserId(createrUserId);
    }

    private int createrUserId;
    
    /**
     * Shows the member count followed by a fixed suffix, so 12 members show as 12 plus that
     * suffix. A null index or a count of 0 clears the title.
     */
    private void refreshNaviTitle() {
        if (null != mIndex && mIndex.getMemberCount() > 0) {
            tvTitle.setText(new StringBuilder()
                    .append(mIndex.getMemberCount()).append("人").toString());
        } else {
            tvTitle.setText("");
        }
    }

    /**
     * Must run after mIndex is created, because it reads the member count for the title and hands
     * mIndex.getItems() to the adapter. It wires the title buttons, the empty-data tip views, both
     * pull listeners, item clicks and the last-row listener.
     */
    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(ClubEventMembersActivity.this);

        tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        refreshNaviTitle();

        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(ClubEventMembersActivity.this);

        frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.my_visitors_pulltorefresh_listview);
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Both pull directions stamp the header with the last update time from
                        // mIndex before starting their request.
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

        mPullRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // Positions are shifted by one, so position 1 maps to item 0; position 0
                        // and any position past the end of the list are ignored.
                        int index = position - 1;
                        if (mIndex.getItems() == null || index < 0
                                || index >= mIndex.getItems().size()) {
                            return;
                        }
                        final WCClubEventMemberItem memberItem = mIndex.getItems().get(index);
                        final WCUserItem userItem = memberItem.getUser();
                        // A user who is not logged in, who taps their own row, or who is not the
                        // creator goes straight to the member's home page. Only the creator
                        // tapping another member gets the action sheet.
                        if (!WCUser.user().isLogon()
                                || memberItem.getUser().getIdd() == WCUser.user()
                                        .getItem().getIdd()
                                || !isCreater()) {
                            Intent intent = new Intent(
                                    ClubEventMembersActivity.this,
                                    MyHomePageActivity.class);
                            intent.putExtra("userId", userItem.getIdd());
                            intent.putExtra("username",
                                    userItem.getUsername());
                            startActivity(intent);
                        } else {
                            // Applies ActionSheetStyleIOS7 to the activity theme before the sheet
                            // is created.
                            setTheme(R.style.ActionSheetStyleIOS7);
                            ActionSheet
                                    .createBuilder(
                                            ClubEventMembersActivity.this,
                                            getSupportFragmentManager())
                                    .setCancelButtonTitle("取消")
                                    .setOtherButtonTitles("个人主页", "删除该会员",
                                            "删除并拉入黑名单")
                                    .setCancelableOnTouchOutside(true)
                                    .setListener(new ActionSheet.ActionSheetListener() {

                                        @Override
                                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                            // Indexes follow the order given to
                                            // setOtherButtonTitles: 0 opens the home page, while 1
                                            // and 2 each ask for confirmation and then delete with
                                            // type 1 or 2.
                                            switch (index) {
                                            case 0:
                                                Intent intent = new Intent(ClubEventMembersActivity.this,MyHomePageActivity.class);
                                                intent.putExtra("userId", userItem.getIdd());
                                                intent.putExtra("username",userItem.getUsername());
                                                startActivity(intent);
                                                break;
                                            case 1:
                                                new AlertDialog.Builder(ClubEventMembersActivity.this)
                                                    .setTitle("真的要删除该会员吗？")
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            // Sends the membership item's id, not the user's id,
                                                            // as mid; the callback removes the row by that same
                                                            // id.
                                                            doHttpDeleteMember(1, memberItem.getIdd());
                                                        }
                                                    })
                                                    .setNegativeButton("取消", null).show();
                                                
                                                break;
                                            case 2:
                                                new AlertDialog.Builder(ClubEventMembersActivity.this)
                                                    .setTitle("真的要删除该会员并拉入黑名单吗？")
                                                    .setMessage("拉入黑名单后，该用户将不能再次申请加入哦")
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            doHttpDeleteMember(2, memberItem.getIdd());
                                                        }
                                                    })
                                                    .setNegativeButton("取消", null).show();
                                                break;
                                            default:
                                                break;
                                            }
                                        }

                                        @Override
                                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                        }

                                    }).show();
                        }
                    }

                });

        mPullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                    @Override
                    public void onLastItemVisible() {
                        // Reaching the last row loads the next page without a pull, but only while
                        // more pages exist.
                        if (mIndex.hasMoreData()) {
                            doHttpPullUpToGetMore();
                        }
                    }
                });

        ListView actualListView = mPullRefreshListView.getRefreshableView();
        // we need this store for Context Menu
        registerForContextMenu(actualListView);

        mAdapter = new ClubEventMembersAdapter(
                ClubEventMembersActivity.this,
                mIndex.getItems());
        // The adapter gets the list returned by mIndex.getItems() at this point, and later changes
        // are shown through notifyDataSetChanged.
        actualListView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {
        // Ignores a tap that FastClickUtil judges too soon after the previous one.
        if (FastClickUtil.isFastDoubleClick()) {
            return;
        }

        switch (v.getId()) {
        case R.id.nav_title_imagebtn_back:
            finish();
            break;
        case R.id.nav_title_btn_right:
            // Starts the same refresh that a pull-down would.
            mPullRefreshListView.forceRefreshing();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout is set
        // with setFeatureInt afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_my_visitors);

        getWindow()
                .setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                        R.layout.nav_title_common);

        // Defaults used when the intent carries no extras; mIndex is then built for id 0.
        int clubOrEvent = 0;
        int objectId = 0;
        
        // 从其他Activity跳转而来携带的数据
        final Intent intent = getIntent();
        if (null != intent) {
            final Bundle bundle = intent.getExtras();
            if (null != bundle) {
                fromNotificationClicked = bundle.getBoolean("fromNotificationClicked", false);
                clubOrEvent = bundle.getInt("clubOrEvent", 0);
                objectId = bundle.getInt("objectId", 0);
                createrUserId = bundle.getInt("createrUserId", 0);
            }
        }
        
        mIndex = new WCClubEventMembersIndex(clubOrEvent, objectId);
        getAllWidgets();
        // Marks that the next onResume is the first one after creation.
        isInitial = true;
        
        // 如果缓存中没有数据，或超过指定时间，则刷新
        if (mIndex.getLastUpdateDate() == null || mIndex.getItems().size() <= 0
                || (System.currentTimeMillis() - mIndex.getLastUpdateDate()
                        .getTime()) >= 36000) {
            // Reloads when there is no update date, no items, or the last update is at least 36000
            // ms old. For example, data updated 40000 ms ago is reloaded, while data 10000 ms old
            // is shown as it is.
            mPullRefreshListView.forceRefreshing();
        } else {
            // Data that is still fresh skips the request, so the label and pull mode that
            // MCallBack would set are applied here instead.
            mPullRefreshListView
                    .getLoadingLayoutProxy()
                    .setLastUpdatedLabel(
                            DateUtil.getDateStr(mIndex.getLastUpdateDate()));
            mPullRefreshListView
                    .setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH
                            : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds only on the first resume after onCreate; later resumes rely on the existing
        // binding, or on request methods that bind when mService is null.
        if (isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if a bind was requested and mConnService was not cleared by
        // onServiceDisconnected.
        if (null != mConnService) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Routed through finish, so the notification handling there also applies to the back key.
        finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void finish() {
    	// When opened from a notification, MainTabActivity is started with FLAG_ACTIVITY_CLEAR_TOP
    	// before this activity finishes. That flag closes any activities above an existing
    	// MainTabActivity, so the main tabs are shown next.
    	if (fromNotificationClicked) {
            GLog.d(TAG, "从点击通知而来！");
            Intent intent = new Intent();
            intent.setClass(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    	}
        super.finish();
    }
    
}
