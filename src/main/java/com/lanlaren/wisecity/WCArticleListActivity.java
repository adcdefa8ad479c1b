/*
 * Shows a pull-to-refresh list of articles fetched through a bound HTTP service, with paging by
 * last article id. onCreate builds the views and decides from the stored update time whether to
 * start a refresh, and onResume binds the service once. Both pull-to-refresh and reaching the list
 * bottom go through requestArticles, which posts a fromId to "article/indexApi".
 * ArticleListCallback parses the reply into the shared articleData, notifies the adapter and
 * updates the empty view and pull mode. When the service is not yet connected, requestArticles
 * sends nothing and only starts binding.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import adapter.ArticleAdapter;
import data.HomeDataManager;
import data.HomeItem;
import model.ArticleData;
import util.AppState;
import util.ClickFilter;
import util.DateUtils;
import util.Logger;

public class WCArticleListActivity extends Activity implements View.OnClickListener {
	
	public final String TAG = WCArticleListActivity.class.getSimpleName();
	
	/** 空白视图 */
	private FrameLayout emptyView;
	
	private TextView emptyTipView;
	
	/** 
	 * 列表视图
	 * PullToRefreshListView包含了ListView，通过PullToRefreshListView对象的
	 * getRefreshableView()可以得到内部的ListView对象
	 */
	private PullToRefreshListView listView;
	
	/** 数据配置器 */
	private ArticleServiceConnection serviceConnection;
	/** 数据适配器 */
	private ArticleAdapter adapter;
	/** 网络连接服务 */
	private HttpConnectionService connectionService;
	
	/**
	 * Shared by the adapter, the callback and requestArticles; it carries the isRefresh flag, the
	 * requestSucceeded flag and the last id used for paging.
	 */
	ArticleData articleData;
	
	/** 是否需要绑定service */
	private boolean needBindService = false;
	
	/** 是否正在加载下一页 */
	private boolean loadingMore = false;
	
	/** 是否收到通知点击而进入的App */
	private boolean fromNotification = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_article_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		//是否从点击通知栏而来
		Intent firstIntent = getIntent();
		if (firstIntent != null) {
			Bundle bundle = firstIntent.getExtras();
			if (bundle != null) {
				fromNotification = bundle.getBoolean(
						"fromNotificationClicked", false);
			}
		}
		
		initArticleData();
		initViews();
		// Makes the first onResume bind the HTTP service; onResume clears it, so later resumes do
		// not bind again.
		needBindService = true;
		
		if (articleData.getLastUpdateTime() != null && articleData.getArticles().size() > 0) {
			Date lastDate = articleData.getLastUpdateTime();
			Date currentDate = new Date(System.currentTimeMillis());
			
			//当前的时间与上一次成功请求数据的时间超过半个小时，则重新请求数据
			if (currentDate.getTime() - lastDate.getTime() < 1000 * 60 * 30) {
				// Data younger than 30 minutes (1000*60*30 = 1,800,000 ms) is shown without a
				// request; for example, data 20 minutes old only restores the label and the pull
				// mode.
				listView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtils.formatTime(articleData.getLastUpdateTime()));
				// BOTH also allows pulling from the end, and that is enabled only while more pages
				// exist.
				listView.setMode(articleData.hasMore() ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
			} else {
				// setRefreshing makes the list call the refresh listener, which leads to
				// refreshList.
				listView.setRefreshing();
			}
		} else {
			//上次记录的时间为null，或者没有文章数据，则直接请求数据
			listView.setRefreshing();
		}
	}
	
	/**
	 * 初始化文章内容
	 */
	private void initArticleData() {
		// A new ArticleData is made on each onCreate, and its article list is the one given to the
		// adapter in initViews.
		this.articleData = new ArticleData();
	}
	
	private void initViews() {
		/* 设置背景颜色 */
		RelativeLayout backLayoutRv = (RelativeLayout)findViewById(R.id.nav_title_rl);
		backLayoutRv.setBackgroundResource(R.color.theme_article_color);
		
		/* 左边返回按钮 */
		ImageButton leftButton = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		leftButton.setImageResource(R.drawable.navi_btn_home);
		leftButton.setOnClickListener(this);
		
		/* 标题 */
		TextView titleTextView = (TextView)findViewById(R.id.nav_title_title_text);
		titleTextView.setText("热门文章");
		
		/* 右侧刷新按钮 */
		Button rightBttton = (Button)findViewById(R.id.nav_title_btn_right);
		rightBttton.setVisibility(View.VISIBLE);
		rightBttton.setOnClickListener(this);
		
		/* 没数据时的提示界面 */
		this.emptyView = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		this.emptyTipView = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		
		/* 列表视图 */
		this.listView = (PullToRefreshListView)findViewById(R.id.article_list_pulltorefresh_listview);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// In BOTH mode this runs for a pull from either end, and refreshList always
				// restarts from fromId 0.
				refreshList();
			}
		});
		
		//监听ListView的item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView)parent;
				// Items that are not found or that have no htmlPath are ignored, so the page
				// activity is opened only with a path.
				HomeItem articleItem = (HomeItem)listView.getItemAtPosition(position);
				if (articleItem == null || articleItem.getHtmlPath() == null) {
					return;
				}
				
				// These keys are what WCHtml5UrlActivity receives as extras.
				Bundle bundle = new Bundle();
				bundle.putString("title", articleItem.getTitle());
				bundle.putString("author", articleItem.getAuthor());
				bundle.putString("htmlPath", articleItem.getHtmlPath());
				bundle.putBoolean("hasShareAndFavorite", true);
				
				Intent intent = new Intent(WCArticleListActivity.this, WCHtml5UrlActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		
		//当用户滑动到ListView底部的监听器，在监听器里面处理加载新数据的逻辑
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page only when no page load is running, no refresh is showing and
				// the data reports more pages, so requests do not overlap.
				if (!loadingMore && !listView.isRefreshing() && articleData.hasMore()) {
					loadMore();
				}
			}
		});
        
        // The inner ListView, not the pull-to-refresh wrapper, gets the context menu and the
        // adapter.
        ListView actualListView = listView.getRefreshableView();
        
        //将 actualListView 注册到联系菜单中
        registerForContextMenu(actualListView);
        
        //设置 ListView 适配器
        adapter = new ArticleAdapter(this, articleData.getArticles());
        actualListView.setAdapter(adapter);
	}
	
	/**
	 * Handles one article request; a null data string is treated as a network failure.
	 */
	class ArticleListCallback extends ResponseCallback {

		@Override
		public void onResponse(String data) {
			// Cleared first so the next bottom scroll can load again whatever the outcome.
			loadingMore = false;
			if (data == null) {
				articleData.requestSucceeded = false;
				updateEmptyView();
				// The early return skips the finally block below, so this branch completes the
				// refresh itself.
				listView.onRefreshComplete();
				return;
			}
			
			try {
				JSONObject response = ResponseParser.parse(WCArticleListActivity.this, data);
				if (response == null) {
					// These early returns still run the finally block, and they leave
					// requestSucceeded at its previous value.
					return;
				}
				
				if (response.isNull("state")) {
					return;
				}
				
				int state = response.getInt("state");
				if (state != 0) {
					return;
				}
				
				if (response.isNull("data")) {
					return;
				}
				
				// Set before parsing, so a JSONException from parseData switches it back to false
				// in the catch.
				articleData.requestSucceeded = true;
				articleData.parseData(response.getJSONObject("data"));
				adapter.notifyDataSetChanged();
				
				if (articleData.getArticles() != null && articleData.getArticles().size() > 0) {
					// The first article's htmlPath is saved in the HomeDataManager singleton as
					// the latest path.
					HomeItem articleItem = (HomeItem)articleData.getArticles().get(0);
					HomeDataManager articleManager = HomeDataManager.getInstance();
					articleManager.setLatestHtmlPath(articleItem.getHtmlPath());
				}
				
				listView.getLoadingLayoutProxy().setLastUpdatedLabel(
						DateUtils.formatTime(articleData.getLastUpdateTime()));
			} catch (JSONException e) {
				articleData.requestSucceeded = false;
			} finally {
				// Runs after a success, a rejected reply or a JSON error, so the spinner always
				// stops and the pull mode follows hasMore.
				updateEmptyView();
				listView.onRefreshComplete();
				listView.setMode(articleData.hasMore() ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
		
	}
	
	private void updateEmptyView() {
		//没数据的时候，显示“没数据”的界面
		if (articleData.getArticles().size() == 0) {
			this.emptyView.setVisibility(View.VISIBLE);
			if (articleData.requestSucceeded) {
				emptyTipView.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				emptyTipView.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else { //有数据则隐藏“没数据”的界面
			this.emptyView.setVisibility(View.GONE);
		}
	}
	
	private void bindHttpService() {
		// A non-null connection means a bind is already in progress or done; it is cleared in
		// onServiceDisconnected and onDestroy so that binding can happen again.
		if (serviceConnection != null) {
			return;
		}
		Intent bindIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new ArticleServiceConnection();
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	final void refreshList() {
		articleData.isRefresh = true;
		requestArticles();
	}
	
	final void loadMore() {
		articleData.isRefresh = false;
		loadingMore = true;
		requestArticles();
	}
	
	/**
	 * 请求文章列表
	 */
	private void requestArticles() {
		Bundle bundle = new Bundle();
		// A refresh starts from 0, and a next-page load continues from the last id held by
		// articleData.
		int fromId = articleData.isRefresh ? 0 : articleData.getLastId();
		bundle.putInt("fromId", fromId);
		
		if (connectionService != null) {
			connectionService.sendRequest("article/indexApi",
					HttpRequestType.HttpMethod.POST, bundle, new ArticleListCallback());
		} else {
			// 绑定Http连接服务
			loadingMore = false;
			// loadingMore is reset so a later bottom scroll can retry once the service has
			// connected.
			bindHttpService();
		}
	}
	
	/**
	 * HTTP客户端配置器
	 */
	public class ArticleServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder)service;
			// Requests can be sent from this point on; connectionService is not cleared on
			// disconnect.
			connectionService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceConnection = null;
		}
		
	}
	
	@Override
	public void finish() {
		//如果是从通知点击而来的，则返回主界面
		if (fromNotification) {
			Logger.debug(TAG, "从点击通知而来！");
			
			Intent mainIntent = new Intent();
			mainIntent.setClass(this, MainActivity.class);
			//清除主界面之上的Activity
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
		}
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped, so a double tap neither finishes twice nor starts two
		// refreshes.
		if (ClickFilter.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// Uses the same path as a manual pull, through the refresh listener.
			listView.setRefreshing();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only when a connection was created, and nulls it so the unbind is not repeated.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppState.onPagePause(this, "文章列表");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppState.onPageResume(this, "文章列表");
		
		if (needBindService) {
			bindHttpService();
		}
		needBindService = false;
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

}
