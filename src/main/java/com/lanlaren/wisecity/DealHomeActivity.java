/*
 * Shows the home list for one deal kind (used goods, housing, jobs or carpool, chosen by the
 * dealKind extra as 1, 2, 3 or 5), loaded page by page from the deal/indexApi endpoint through a
 * bound HttpConnectionService. The WCDealIndex in mIndex holds the filter, paging state and items.
 * The pull-to-refresh list, its adapter and the no-data tip all read from it, and MCallBack writes
 * server replies back into it. A title drop-down switches the sub-category filter, and a
 * right-side menu offers search, create, favorites and my-publish screens to logged-in users.
 * Broadcasts about created, updated or deleted deals reload or patch the list while the screen is
 * alive.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.DealCarpoolHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHomeAdapter;
import com.lanlaren.wisecity.adapter.DealHouseHomeAdapter;
import com.lanlaren.wisecity.adapter.DealJobHomeAdapter;
import com.lanlaren.wisecity.adapter.DealUsedGoodsHomeAdapter;
import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCDealItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCDealIndex;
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

public class DealHomeActivity extends Activity implements OnClickListener {
    private final String TAG = "DealHomeActivity";
    /**
     * Deal kind read from the launching intent. The switches below handle 1, 2, 3 and 5, and the
     * value stays 0 when the intent has no extras.
     */
    private int dealKind;
    /**
     * Set only in onServiceConnected, so it is null until binding completes. Until then
     * loadDataFromNet sends no request.
     */
    private HttpConnectionService mService = null;
    /**
     * Non-null once binding has been started. It stops setCurrentConnService from binding twice
     * and tells onDestroy whether to unbind.
     */
    private MConnService mConnService = null;
    
    /**
     * Right-button menu with search, create, favorites and my-publish entries, built in init.
     */
    private PopupWindow m_popupWindow;
    
    private TextView tvTitle;
    /**
     * Drop-down labels for the current kind. Index 0 is the unfiltered view, and indexTitle picks
     * the one shown in the title bar.
     */
    private String[] titles;
    
    /**
     * Shared list state: filter values, current page, items, last update time and whether the last
     * load succeeded.
     */
    private WCDealIndex mIndex;
    private PullToRefreshListView mPullRefreshListView;
    private DealHomeAdapter mAdapter;
    
    private FrameLayout frameLayoutNoDataTip;
    private TextView tvNoDataTip;
    
    //Used for receive broadcasting message
    private MyBroadcastReciver mBroadCastReciver;

    /**
     * True only from onCreate until the first onResume, so the service is bound on that first
     * resume and not on later ones.
     */
    private boolean isInitial = false;
    
    /**
     * Index of the selected title entry. The title listener compares it with the tapped entry to
     * skip redundant reloads.
     */
    private int indexTitle;
    
    private PopupWindow m_popupWindowNaviTitle;
    /**
     * Choices in the create dialog. The chosen position is sent as curCreateType, so their order
     * defines that value.
     */
    private String[] naviRightCategoryForCreateADeal;
    
    /**
     * Binds at most once, returning early while mConnService is set. BIND_AUTO_CREATE starts the
     * service if needed, and mService is filled in later, asynchronously, by MConnService.
     */
    private void setCurrentConnService() {
        if (mConnService != null) {
            return;
        }
        Intent serviceIntent  = new Intent(this, HttpConnectionService.class);
        mConnService = new MConnService();
        this.bindService(serviceIntent, mConnService, Context.BIND_AUTO_CREATE);
    }
    
    private void doHttpPullDownToRefresh() {
        // Forcing the first page makes loadDataFromNet send curPage 0, however far the list has
        // been paged.
        mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
    }    
    
    private void doHttpPullUpToGetMore() {
        // With the flag cleared, the request uses mIndex.getCurPage(), so the next page is
        // fetched.
        mIndex.isForceRefreshFirstPage = false;
        loadDataFromNet();
    }

    /**
     * Builds POST parameters from the kind and from mIndex's filter. For example, housing with a
     * forced first page sends dealKind 2 and curPage 0, with category and supply-or-demand taken
     * from mIndex. The reply is handled by a new MCallBack. If the service is not bound yet, this
     * call only starts binding.
     */
    private void loadDataFromNet() {
        Bundle parameters = new Bundle();
        parameters.putInt("dealKind", dealKind);
        parameters.putInt("supplyOrDemand", mIndex.supplyOrDemand);
        parameters.putInt("pCategoryId", mIndex.category);
        parameters.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 :mIndex.getCurPage());
        if (mService != null) {
            mService.doConnServer("deal/indexApi",
                                HttpConnectionUtils.Verb.POST, 
                                parameters,
                                new MCallBack());
        } else {
            setCurrentConnService();
        }
    }
    
    /**
     * Redraws the rows and then updates the empty-state tip. Call it after any change to mIndex's
     * items.
     */
    private void refreshDataShown() {
        mAdapter.notifyDataSetChanged();
        refreshNoDataTip();
    }
    
    /**
     * Shows the tip when there are no items and picks its text from isFromNetSuccess. An empty but
     * successful load reads as no data, and a failed load reads as a network error. Any exception
     * is swallowed, leaving the tip as it was.
     */
    private void refreshNoDataTip() {
        try {
            if ((mIndex==null) || (mIndex.getItems()==null) || (mIndex.getItems().size()==0)) {
                frameLayoutNoDataTip.setVisibility(View.VISIBLE);
                if (mIndex.isFromNetSuccess) {
                    tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
                } else {
                    tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
                }
            } else {
                frameLayoutNoDataTip.setVisibility(View.GONE);
            }
        } catch (Exception e) {}
        
    }
    
    /**
     * The threshold is 360000 ms. Data loaded 5 minutes ago (300000 ms) is kept, and only the
     * label and pull modes are set. Data 7 minutes old (420000 ms), missing items or a missing
     * update time start a refresh instead.
     */
    private void whetherReloadDataFromNet() {
        // cached data older than six minutes is reloaded
        if ((mIndex.getLastUpdateDate() == null) || (mIndex.getItems().size() <= 0) 
                || ((double)(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime())) >= 360000.0) {
            mPullRefreshListView.forceRefreshing();
        } else {
            mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));  
            // Pull-up to load more is enabled only while the index reports more pages.
            mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
        }
    }
    
    /**
     * Sets the title and create-menu labels for the kind. titles has 3 entries, or 5 for housing,
     * matching the entries wired in initNaviTitle. It then selects the unfiltered entry and
     * creates a fresh WCDealIndex for the kind.
     */
    private void initialData() {

        switch (dealKind) {
        case 1:
            titles = new String[]{"全部", "出售二手", "求购二手"};
            naviRightCategoryForCreateADeal = new String[]{"出售二手物品", "求购二手物品"};
            break;
        case 2:
            titles = new String[]{"全部", "出租", "求租", "卖房", "买房"};
            naviRightCategoryForCreateADeal = new String[]{"我要出租", "我想租房", "我要卖房", "我想买房"};
            break;
        case 3:
            titles = new String[]{"全部", "招聘", "求职"};
            naviRightCategoryForCreateADeal = new String[]{"我要招聘", "我想求职"};
            break;
        case 5:
            titles = new String[]{"全部", "找乘客", "求拼车"};
            naviRightCategoryForCreateADeal = new String[]{"我要找乘客", "我想求拼车"};
            break;
        }        
        indexTitle = 0;
        mIndex = new WCDealIndex(dealKind, 0, 0);
    }
       
    /**
     * Builds the right-button menu. All four entries route to this activity's onClick, which tells
     * them apart by view id. Tapping the menu's own background dismisses it.
     */
    private void init() {
        View contentView = getLayoutInflater().inflate(R.layout.popup_menu_search_and_create, null, true);
        TextView tvTitle0 = (TextView)contentView.findViewById(R.id.popup_menu_search_and_create_cate_textview_0);
        TextView tvTitle1 = (TextView)contentView.findViewById(R.id.popup_menu_search_and_create_cate_textview_1);
        TextView tvTitle2 = (TextView)contentView.findViewById(R.id.popup_menu_search_and_create_cate_textview_2);
        TextView tvTitle3 = (TextView)contentView.findViewById(R.id.popup_menu_search_and_create_cate_textview_3);
        
        tvTitle0.setOnClickListener(this);
        tvTitle1.setOnClickListener(this);
        tvTitle2.setOnClickListener(this);
        tvTitle3.setOnClickListener(this);
        
        m_popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,true);  
        // A background drawable is set so that the outside touches enabled on the next line can
        // dismiss the popup.
        m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
        m_popupWindow.setOutsideTouchable(true);
        m_popupWindow.setAnimationStyle(R.style.PopupAnimation);
        contentView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                m_popupWindow.dismiss();
            }
        });

    }
    
    /**
     * Builds the title drop-down from a per-kind layout. Only the housing layout has entries 3 and
     * 4, so those ids are looked up only when dealKind is 2. Every entry goes to
     * naviTitleClickListener.
     */
    private void initNaviTitle() {
        
        
        
        int layoutResourceId = 0;
        switch (dealKind) {
        case 1:
            layoutResourceId = R.layout.popup_menu_title_deal_usedgoods;
            break;
        case 2:
            layoutResourceId = R.layout.popup_menu_title_deal_house;
            break;
        case 3:
            layoutResourceId = R.layout.popup_menu_title_deal_job;
            break;
        case 5:
            layoutResourceId = R.layout.popup_menu_title_deal_carpool;
            break;
        }
        
        View contentView = getLayoutInflater().inflate(layoutResourceId, null, true);
        TextView tvTitle0 = (TextView)contentView.findViewById(R.id.popup_menu_cate_textview_0);
        TextView tvTitle1 = (TextView)contentView.findViewById(R.id.popup_menu_cate_textview_1);
        TextView tvTitle2 = (TextView)contentView.findViewById(R.id.popup_menu_cate_textview_2);
        
        tvTitle0.setOnClickListener(naviTitleClickListener);
        tvTitle1.setOnClickListener(naviTitleClickListener);
        tvTitle2.setOnClickListener(naviTitleClickListener);
        
        if (dealKind==2) {
            TextView tvTitle3 = (TextView)contentView.findViewById(R.id.popup_menu_cate_textview_3);
            TextView tvTitle4 = (TextView)contentView.findViewById(R.id.popup_menu_cate_textview_4);
            
            tvTitle3.setOnClickListener(naviTitleClickListener);
            tvTitle4.setOnClickListener(naviTitleClickListener);
        }
        
        m_popupWindowNaviTitle = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);  
        m_popupWindowNaviTitle.setBackgroundDrawable(new BitmapDrawable());
        m_popupWindowNaviTitle.setOutsideTouchable(true);
        m_popupWindowNaviTitle.setAnimationStyle(R.style.PopupAnimation);
        contentView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                m_popupWindowNaviTitle.dismiss();
            }
        });
    }
    
    /**
     * Wires the title bar and the list. It must run after initialData, because it reads
     * titles[indexTitle] and hands mIndex.getItems() to the adapter.
     */
    private void getAllWidgets() {
        ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // FastClickUtil filters rapid repeat taps, so finish and the popups fire once per
                // tap.
                if (!FastClickUtil.isFastDoubleClick()) {
                    finish();
                }
            }
        });
        
        tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
        // Starts on entry 0, the unfiltered view set by initialData.
        tvTitle.setText(titles[indexTitle]);
        ImageView ivSanjiao = (ImageView)findViewById(R.id.nav_title_iv_down_arrow);
        ivSanjiao.setVisibility(View.VISIBLE);
        
        ImageButton ibRight = (ImageButton)findViewById(R.id.nav_title_imagebtn_right);
        ibRight.setVisibility(View.VISIBLE);
        ibRight.setOnClickListener(this);
        ibRight.setImageResource(R.drawable.navi_button_icon_plus);
        
        Button btn = (Button)findViewById(R.id.nav_title_btn_right);
        btn.setVisibility(View.GONE);
        
        Button btnBehindTitle = (Button)findViewById(R.id.nav_title_btn_behind_titletext);
        btnBehindTitle.setVisibility(View.VISIBLE);
        btnBehindTitle.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!FastClickUtil.isFastDoubleClick()) {
                    if (m_popupWindowNaviTitle.isShowing()) {
                        m_popupWindowNaviTitle.dismiss();
                    }
                    m_popupWindowNaviTitle.showAsDropDown(v);
                }
            }
        });
        
        frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
        tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
        
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.deal_home_pulltorefresh_listview);
        
        // Pull-down reloads page 0 and pull-up fetches the next page. Both first put mIndex's last
        // update time in the loading header.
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
        
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header occupies position 0
                int index = position - 1;
                
                // Position 1 maps to item 0. Positions outside the items list are ignored.
                if ((mIndex.getItems()!=null) && (index >= 0) && (index < mIndex.getItems().size())) {
                    WCDealItem dealItem = mIndex.getItems().get(index);
                    // Only items with status 1, 2, 3, 101, 102 or 103 open the detail screen. Any
                    // other status shows a not-clickable toast.
                    if ((dealItem.getStatus()==1) || (dealItem.getStatus()==2)
                            || (dealItem.getStatus()==3) || (dealItem.getStatus()==101)
                            || (dealItem.getStatus()==102) || (dealItem.getStatus()==103)
                       ) {
                        switch (dealKind) {
                        case 1:
                            GlobalUtils.onEvent(DealHomeActivity.this, "UGToDetail");
                            break;
                        case 2:
                            GlobalUtils.onEvent(DealHomeActivity.this, "HouseToDetail");
                            break;
                        case 3:
                            GlobalUtils.onEvent(DealHomeActivity.this, "JobToDetail");
                            break;
                        case 5:
                            GlobalUtils.onEvent(DealHomeActivity.this, "CarToDetail");
                            break;
                        }
                        // The detail screen gets the item itself and flags saying it was opened
                        // from the home list, not from favorites or my-publish.
                        Intent intent = new Intent(DealHomeActivity.this, DealDetailActivity.class);
                        intent.putExtra("dealItem", dealItem);
                        intent.putExtra("dealKind", dealKind);
                        intent.putExtra("fromFavorite", false);
                        intent.putExtra("fromMyPublish", false);
                        DealHomeActivity.this.startActivity(intent);
                    } else {
                        WCApplication.showToast("不可点击\n如有疑问,请联系我们");
                    }
                }
            }
        });
        
        // Reaching the last row loads the next page without a pull, but only while more data
        // exists. It sends the same request as a pull-up.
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
        
        // The adapter class follows the kind. Each adapter receives the items list from mIndex,
        // and later changes reach the screen through notifyDataSetChanged in refreshDataShown.
        switch (dealKind) {
        case 1:
            mAdapter = new DealUsedGoodsHomeAdapter(this, mIndex.getItems(), false);
            break;
        case 2:
            mAdapter = new DealHouseHomeAdapter(this, mIndex.getItems(), false);
            break;
        case 3:
            mAdapter = new DealJobHomeAdapter(this, mIndex.getItems(), false);
            break;
        case 5:
            mAdapter = new DealCarpoolHomeAdapter(this, mIndex.getItems(), false);
            break;
        }
        actualListView.setAdapter(mAdapter);
    }
    
    /**
     * Handles the four right-menu entries and the right image button. All of them except back need
     * a logged-in user and otherwise show the login prompt. Each menu entry closes the menu after
     * acting.
     */
    @Override
    public void onClick(View v) {
        if (FastClickUtil.isFastDoubleClick()) {
            return;
        }
        
        switch (v.getId()) {
        case R.id.popup_menu_search_and_create_cate_textview_0:
            if (!WCUser.user().isLogon()) {
                GlobalUtils.alertLogin(this);
                break;
            }
            
            // Search opens a keyword dialog. Only a non-empty trimmed keyword starts
            // DealSearchForKeyActivity for this kind.
            final EditText etAddShopMember = new EditText(this);
            etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
            etAddShopMember.setHint("");
            new AlertDialog.Builder(this).setTitle("请输入关键词")
                .setView(etAddShopMember)
                .setPositiveButton("搜索", new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputKey = etAddShopMember.getText().toString().trim();
                        if ((inputKey!=null) && (inputKey.length()>0)) {
                            Intent intent = new Intent(DealHomeActivity.this, DealSearchForKeyActivity.class);
                            intent.putExtra("keyword", inputKey);
                            intent.putExtra("dealKind", dealKind);
                            DealHomeActivity.this.startActivity(intent);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
            
            if (m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }
            break;
        case R.id.popup_menu_search_and_create_cate_textview_1:
            if (!WCUser.user().isLogon()) {
                GlobalUtils.alertLogin(this);
                break;
            }
            
            switch (dealKind) {
            case 1:
                GlobalUtils.onEvent(DealHomeActivity.this, "UGClickCreate");
                break;
            case 2:
                GlobalUtils.onEvent(DealHomeActivity.this, "HouseClickCreate");
                break;
            case 3:
                GlobalUtils.onEvent(DealHomeActivity.this, "JobClickCreate");
                break;
            case 5:
                GlobalUtils.onEvent(DealHomeActivity.this, "CarClickCreate");
                break;
            }

            // No choice is preselected (-1). Picking one closes the dialog and opens
            // DealCreateActivity with the picked position, for example 2 for housing's third
            // label.
            new AlertDialog.Builder(this).setTitle("请选择发布类型")
                .setSingleChoiceItems(naviRightCategoryForCreateADeal, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent =new Intent();
                        intent.setClass(DealHomeActivity.this, DealCreateActivity.class);
                        intent.putExtra("dealKind", dealKind);
                        intent.putExtra("curCreateType", which);
                        startActivity(intent);
                    }
                }).show();
            
            if (m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }
            break;
        case R.id.popup_menu_search_and_create_cate_textview_2:
            if (!WCUser.user().isLogon()) {
                GlobalUtils.alertLogin(this);
                break;
            }
            
            // Opens the favorites screen for this deal kind.
            Intent intent2 = new Intent();
            intent2.setClass(DealHomeActivity.this, DealMyFavoriteActivity.class);
            intent2.putExtra("dealKind", dealKind);
            startActivity(intent2);
            if (m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }
            break;
        case R.id.popup_menu_search_and_create_cate_textview_3:
            if (!WCUser.user().isLogon()) {
                GlobalUtils.alertLogin(this);
                break;
            }
            
            // Opens the user's own published deals for this kind.
            Intent intent3 = new Intent();
            intent3.setClass(DealHomeActivity.this, DealMyPublishActivity.class);
            intent3.putExtra("dealKind", dealKind);
            startActivity(intent3);
            if (m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }
            break;
        case R.id.nav_title_imagebtn_back:
            finish();
            break;
        case R.id.nav_title_imagebtn_right:
            if (!WCUser.user().isLogon()) {
                GlobalUtils.alertLogin(this);
                break;
            }
            if (m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }
            m_popupWindow.showAsDropDown(v);
            break;
        default:
            break;
        }
    }
    
    /**
     * Maps the tapped id to an index into titles and logs a per-kind analytics event. Tapping the
     * current choice again only closes the drop-down.
     */
    private View.OnClickListener naviTitleClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (FastClickUtil.isFastDoubleClick()) {
                return;
            }
            
            int newIndexTitle = 0;
            switch (v.getId()) {
            case R.id.popup_menu_cate_textview_0:
                newIndexTitle = 0;
                break;
            case R.id.popup_menu_cate_textview_1:
                newIndexTitle = 1;
                break;
            case R.id.popup_menu_cate_textview_2:
                newIndexTitle = 2;
                break;
            case R.id.popup_menu_cate_textview_3:
                newIndexTitle = 3;
                break;
            case R.id.popup_menu_cate_textview_4:
                newIndexTitle = 4;
                break;
            }
            
            switch (dealKind) {
            case 1:
                GlobalUtils.onEvent(DealHomeActivity.this, "UGClickKind");
                break;
            case 2:
                GlobalUtils.onEvent(DealHomeActivity.this, "HouseClickKind");
                break;
            case 3:
                GlobalUtils.onEvent(DealHomeActivity.this, "JobClickKind");
                break;
            case 5:
                GlobalUtils.onEvent(DealHomeActivity.this, "CarClickKind");
                break;
            }

            if (newIndexTitle==indexTitle) {
                if (m_popupWindowNaviTitle.isShowing()) {
                    m_popupWindowNaviTitle.dismiss();
                }
                return;
            }
            
            indexTitle = newIndexTitle;
            
            tvTitle.setText(titles[newIndexTitle]);
            
            // Kinds 1, 3 and 5 pass the index as the second argument, and housing passes it as the
            // first. For example, housing's 卖房 at index 3 gives (3, 0), and jobs' 求职 at index 2
            // gives (0, 2).
            switch (dealKind) {
            case 1:
            case 3:
            case 5:
                mIndex.resetWithCategoryAndSupplyOrDemand(0, newIndexTitle);
                break;
            case 2:
                mIndex.resetWithCategoryAndSupplyOrDemand(newIndexTitle, 0);
                break;
            }
            
            // The reset list is redrawn at once. whetherReloadDataFromNet then reloads if the new
            // filter has no items or only stale ones.
            refreshDataShown();
            whetherReloadDataFromNet();

            if (m_popupWindowNaviTitle.isShowing()) {
                m_popupWindowNaviTitle.dismiss();
            }
        }
    };
    
    /**
     * Order matters here. The custom title must be requested before setContentView, and
     * initialData must run before getAllWidgets reads titles and mIndex. The receiver registered
     * last is released in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLog.d(TAG,"onCreate()");
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_deal_home);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

        Bundle extras = this.getIntent().getExtras();
        if (extras!=null) {
            dealKind = extras.getInt("dealKind");
        }
        isInitial = true;
        initialData();
        getAllWidgets();
        init();
        initNaviTitle();
        whetherReloadDataFromNet();
        
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("kBroadcast_CreateDealSuccess");
        intentFilter.addAction("kBroadcast_UpdateDealSuccess");
        intentFilter.addAction("kBroadcast_DeleteDealSuccess");
        mBroadCastReciver = new MyBroadcastReciver();
        registerReceiver(mBroadCastReciver,  intentFilter);
    }
    
    /**
     * Closes the page-tracking span that onResume opened, using the same per-kind page name.
     */
    @Override  
    public void onPause() {  
        super.onPause(); 
        switch (dealKind) {
        case 1:
            GlobalUtils.onPageEnd("二手主页");
            break;
        case 2:
            GlobalUtils.onPageEnd("房产主页");
            break;
        case 3:
            GlobalUtils.onPageEnd("工作主页");
            break;
        case 5:
            GlobalUtils.onPageEnd("拼车主页");
            break;
        }
    }  
    /**
     * Opens page tracking for the kind, and binds the HTTP service on the first resume after
     * onCreate.
     */
    @Override  
    public void onResume() {  
        GLog.d(TAG,"onResume()");
        super.onResume(); 
        switch (dealKind) {
        case 1:
            GlobalUtils.onPageStart("二手主页");
            break;
        case 2:
            GlobalUtils.onPageStart("房产主页");
            break;
        case 3:
            GlobalUtils.onPageStart("工作主页");
            break;
        case 5:
            GlobalUtils.onPageStart("拼车主页");
            break;
        }
        
        if (isInitial) {
            setCurrentConnService();
        }
        isInitial = false;
    }
    
    /**
     * Releases the receiver and, if binding was started, the service connection, so that no
     * callbacks reach a destroyed activity.
     */
    @Override
    public void onDestroy() {
        GLog.d(TAG,"onDestroy()");
        unregisterReceiver(mBroadCastReciver);
        if (mConnService!=null) {
            unbindService(mConnService);
            mConnService = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    /**
     * Keeps the service from the binder so loadDataFromNet can send requests. On disconnect only
     * mConnService is cleared, which lets setCurrentConnService bind again, while mService keeps
     * its old value.
     */
    public class MConnService implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder)service;
            mService = mBinder.getService();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnService = null;
        }     
    }
    
    /**
     * Handles a deal/indexApi reply. A null result marks a network failure. A reply with state 0
     * and a data object is parsed into mIndex, and any other reply or a JSON error marks failure.
     * Both branches end the refresh animation.
     */
    class MCallBack extends HttpAcceptCallBack {
        @Override
        public void onAcceptData(String jsonStrResult) {
            if (jsonStrResult==null) {
                mIndex.isFromNetSuccess = false;
                refreshNoDataTip();
                mPullRefreshListView.onRefreshComplete();
            } else {
                try {
                    JSONObject jsonObj = JSONUtils.isValidate(DealHomeActivity.this, jsonStrResult); 
                    // check whether connection successful
                    if ((jsonObj != null) 
                            && !jsonObj.isNull("state") && (jsonObj.getInt("state") == 0)
                            && (!jsonObj.isNull("data"))) {
                        mIndex.isFromNetSuccess = true;
                        mIndex.parseList(jsonObj.getJSONObject("data"));

                        // Runs only on the unfiltered view. The first item with power 0 or below
                        // is recorded in WCBanner as the latest id for this kind. For example,
                        // powers 5, 3, 0, -1 record the third item's idd, and the loop stops
                        // there.
                        if ((mIndex.getItems()!=null) && (indexTitle==0) && (mIndex.getItems().size()>0)) {
                            boolean isfirstZeroPowerNotRead = true;
                            for (int i = 0; isfirstZeroPowerNotRead && (i < mIndex.getItems().size()); i++) {
                                WCDealItem itemTmp = mIndex.getItems().get(i);
                                if (itemTmp.getPower()<=0) {
                                    switch (dealKind) {
                                    case 1:
                                        WCBanner.banner().forceSetDealUsedGoodsLatestIdd(itemTmp.getIdd());
                                        isfirstZeroPowerNotRead = false;
                                        break;
                                    case 2:
                                        WCBanner.banner().forceSetDealHouseLatestIdd(itemTmp.getIdd());
                                        isfirstZeroPowerNotRead = false;
                                        break;
                                    case 3:
                                        WCBanner.banner().forceSetDealJobLatestIdd(itemTmp.getIdd());
                                        isfirstZeroPowerNotRead = false;
                                        break;
                                    case 5:
                                        WCBanner.banner().forceSetDealCarpoolLatestIdd(itemTmp.getIdd());
                                        isfirstZeroPowerNotRead = false;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        mIndex.isFromNetSuccess = false;
                    }
                    // Skipped on JSONException, so the rows are not redrawn after a parse error.
                    // The finally block still updates the tip.
                    refreshDataShown();
                    mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));

                } catch (JSONException e) {
                    mIndex.isFromNetSuccess = false;
                } finally {    
                    refreshNoDataTip();
                    mPullRefreshListView.onRefreshComplete();
                    // Pull-up stays enabled only while hasMoreData is true, the same rule
                    // whetherReloadDataFromNet applies.
                    mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
                }
            }
        }
    }
    
    /**
     * Keeps the list in step with deals created, updated or deleted on other screens.
     */
    private class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {            
            if (intent.getAction().equals("kBroadcast_CreateDealSuccess")) {
                // A newly created deal triggers a full refresh through the list view.
                mPullRefreshListView.forceRefreshing();
            } else if (intent.getAction().equals("kBroadcast_UpdateDealSuccess")) {
                // Missing extras default to 0. The matching carpool item gets its remaining seat
                // count updated in place, without a network call.
                int toUpdateDealItemIdd = intent.getIntExtra("toUpdateDealItemIdd", 0);
                int currentRemainingSeatNumberForCarpool = intent.getIntExtra("currentRemainingSeatNumberForCarpool", 0);
                mIndex.updateteADealCarpoolItemRemainingSeatNumber(toUpdateDealItemIdd, currentRemainingSeatNumberForCarpool);
                refreshDataShown();
            } else if (intent.getAction().equals("kBroadcast_DeleteDealSuccess")) {
                // Removes the item with this idd from mIndex and redraws the list.
                int toDeleteDealItemIdd = intent.getIntExtra("toDeleteDealItemIdd", 0);
                mIndex.deleteADealItem(toDeleteDealItemIdd);
                refreshDataShown();
            }
        }  
    }
}
