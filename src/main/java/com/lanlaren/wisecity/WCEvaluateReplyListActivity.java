/*
 * Shows one shop evaluation followed by its replies in a pull-to-refresh list, with a button that
 * opens the reply-creation screen. onCreate reads the evaluation from the intent, builds the reply
 * index and then the adapter over that index's item list, and starts a refresh; the first onResume
 * binds the HTTP service. Each pull or scroll to the end calls loadDataFromNet, which posts the
 * evaluation id and a paging offset through the bound service. MCallBack parses the JSON reply
 * into the same index the adapter reads, then updates the empty-list tip and the allowed pull
 * directions.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopEvaluateItem;
import com.lanlaren.wisecity.model.item.WCShopEvaluateReplyItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCShopEvaluateReplyIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WCEvaluateReplyListActivity extends Activity implements View.OnClickListener {
	/**
	 * Paged reply list plus the isFromNetSuccess and isForceRefreshFirstPage flags, shared by the
	 * loader, the callback and the adapter.
	 */
	private WCShopEvaluateReplyIndex mIndex;
	private WCEvaluateListAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	private TextView tvNoDataTip;
	private FrameLayout frameLayoutNoDataTip;
	private RelativeLayout rlBottomCreateReply;
	/**
	 * Taken from the "shopEvaluateItem" extra; initialData and every request read its id, so the
	 * activity needs this extra to be present.
	 */
	private WCShopEvaluateItem shopEvaluateItem;
	
	/**
	 * Set at the end of onCreate and cleared by the first onResume, so the service is bound on the
	 * first resume after creation only.
	 */
	private boolean isInitial = false;
	private MConnService mConnService;
	/**
	 * Set only in onServiceConnected; until then loadDataFromNet sends no request.
	 */
	private HttpConnectionService mService;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate and used by the adapter for every avatar.
	 */
	DisplayImageOptions options;
	/**
	 * Identifies the reply-creation result in onActivityResult.
	 */
	private static final int Request_Code_Reply_Create = 1000;
	
	/**
	 * An empty list shows the tip: "暂无回复" after a successful load, otherwise the network-error
	 * text. A non-empty list hides the tip and shows the bottom reply bar; this method never hides
	 * the bar.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE); 
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("暂无回复");
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			rlBottomCreateReply.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	private void setCurrentConnService() {
		// A non-null connection means binding was already requested, so the service is bound at
		// most once per connection.
		if (mConnService != null) {
			return;
		}
		Intent intent = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(intent, mConnService, BIND_AUTO_CREATE);
	}
	
	/**
	 * 下拉刷新
	 */
	private void doHttpPullDownToRefresh() {
		// A pull-down reloads from the start, so the request sends fromId 0.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	 * 上拉加载更多
	 */
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopEvaluateId", shopEvaluateItem.getIdd());
		// For example, a pull-down sends fromId 0, while a pull-up sends whatever offset the index
		// reports from the pages it has already parsed.
		paramsUpload.putInt("fromId", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getFromId());
		if (mService != null) {
			mService.doConnServer("order/evaluateIndexReplyApi", HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		} else {
			// With no bound service, this call only starts binding and the request is dropped;
			// onServiceConnected does not resend it.
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		// Must run before getAllWidgets, because the adapter is built over this index's item list.
		mIndex = new WCShopEvaluateReplyIndex(shopEvaluateItem.getIdd());
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("评价的回复");
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		rlBottomCreateReply = (RelativeLayout) findViewById(R.id.evaluate_reply_list_relativelayout_bottom);
		
		Button btnBottomCreateShop = (Button) findViewById(R.id.evaluate_reply_list_btn_do_create_reply);
		btnBottomCreateShop.setOnClickListener(this);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.evaluate_reply_list_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Both pull directions show the index's last update time on the loading header
				// before starting the request.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Reaching the last row loads the next page only while the index reports more
				// data.
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();  //上拉到底加载更多
				}
			}
		});
		
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		mAdapter = new WCEvaluateListAdapter(this, mIndex.getItems(), shopEvaluateItem);
		actualListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		// Ignores a click that follows the previous one too quickly.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.evaluate_reply_list_btn_do_create_reply:
			// A logged-in user opens the creation screen for this evaluation's id, and its result
			// is awaited with Request_Code_Reply_Create; any other user gets the login prompt.
			if (WCUser.user().isLogon()) {
				Intent intent = null;
				intent = new Intent(this, WCEvaluateCreateActivity.class);
				intent.putExtra("shopId",0);
				intent.putExtra("itemId", 0);
				intent.putExtra("shopEvaluateId", shopEvaluateItem.getIdd());
				startActivityForResult(intent, Request_Code_Reply_Create);
			} else {
				GlobalUtils.alertLogin(this);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启用窗口特性
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_evaluate_reply_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  
	            R.layout.nav_title_common);
		Bundle extras = this.getIntent().getExtras();
        if (extras != null)
        {
        	shopEvaluateItem = (WCShopEvaluateItem)extras.getSerializable("shopEvaluateItem");
        }
		// Avatars are drawn with rounded corners of 17 dp converted to pixels, cached on disc, and
		// decoded as RGB_565, which takes two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(SystemUtil.dip2px(17)))
		.build();
		
		this.initialData();
		this.getAllWidgets();
		
		isInitial = true;
		// Starts the first load through the list's refresh listener.
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (isInitial) {
			this.setCurrentConnService();
		}
        isInitial = false;
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if (null != mConnService) {
			// Unbinds only if a binding was requested, then clears the field so the connection is
			// not unbound twice.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful reply creation refreshes the list from the first page, so the new reply
        // appears.
        if (resultCode == RESULT_OK) {
        	switch(requestCode) {
        	case Request_Code_Reply_Create:
        		mPullRefreshListView.forceRefreshing();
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
	
	public class WCEvaluateListAdapter extends ArrayAdapter<WCShopEvaluateReplyItem> {
		private LayoutInflater inflater;
		private WCShopEvaluateItem initialShopEvaluateItem;
		public WCEvaluateListAdapter(Activity context, List<WCShopEvaluateReplyItem> objects, WCShopEvaluateItem evaluateItem) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0, objects);
			this.inflater = context.getLayoutInflater();
			initialShopEvaluateItem = evaluateItem;
		}
		
		// the first row shows the evaluation itself, the replies follow it
		@Override
		public int getCount() {
			// With 3 replies the count is 4: position 0 is the evaluation and positions 1 to 3 are
			// the replies.
			return super.getCount() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderEvaluateAll holder;
			// Every row uses one layout, so a recycled view's holder can be reused for either kind
			// of row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_evaluate_all_item, null);
				
				holder = new ViewHolderEvaluateAll();
				holder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.evaluate_all_item_iv_user_avatar);
				holder.tvUserName = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_user_name);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.evaluate_all_item_ratingbar);
				
				holder.tvContent = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_content);
				holder.ivReplyCount = (ImageView) convertView.findViewById(R.id.evaluate_all_item_imageview_replycount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.evaluate_all_item_textview_reply_count);
				
				holder.tvTime = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderEvaluateAll) convertView.getTag();
			}
			int pos = position;
			if(pos == 0) {
				// Row 0 shows the rating; the reply-count icon and text appear only when the
				// evaluation has at least one reply.
				holder.ratingBar.setVisibility(View.VISIBLE);
				imageLoader.displayImage(initialShopEvaluateItem.getUser().getAvatar(), holder.ivUserAvatar, options, null);
				holder.tvUserName.setText(initialShopEvaluateItem.getUser().getUsername());
				holder.ratingBar.setRating(initialShopEvaluateItem.getLevel());
				
				holder.tvContent.setText(initialShopEvaluateItem.getContent());
				holder.tvReplyCount.setText(initialShopEvaluateItem.getReplyCount()+"");
				holder.tvTime.setText(DateUtil.getEvaluateDateStr(initialShopEvaluateItem.getAddTime()));
				if (initialShopEvaluateItem.getReplyCount() > 0) {
					holder.ivReplyCount.setVisibility(View.VISIBLE);
					holder.tvReplyCount.setVisibility(View.VISIBLE);
					holder.tvReplyCount.setText("" + initialShopEvaluateItem.getReplyCount());
				} else {
					holder.ivReplyCount.setVisibility(View.GONE);
					holder.tvReplyCount.setVisibility(View.GONE);
				}
			} else {
				// Recycled views may come from row 0, so reply rows must hide the rating and the
				// reply-count views again.
				holder.ratingBar.setVisibility(View.GONE);
				holder.ivReplyCount.setVisibility(View.GONE);
				holder.tvReplyCount.setVisibility(View.GONE);
				// Shifts past the evaluation row: position 3 reads getItem(2), the third reply.
				pos -= 1;
				WCShopEvaluateReplyItem item = getItem(pos);
				imageLoader.displayImage(item.getUser().getAvatar(), holder.ivUserAvatar, options, null);
				holder.tvUserName.setText(item.getUser().getUsername());
				holder.tvContent.setText(item.getContent());
				holder.tvTime.setText(DateUtil.getEvaluateDateStr(item.getAddTime()));
			}
			return convertView;
		}
		
		class ViewHolderEvaluateAll {
			ImageView ivUserAvatar;
			TextView tvUserName;
			RatingBar ratingBar;
			TextView tvContent;
			ImageView ivReplyCount;
			TextView tvReplyCount;
			TextView tvTime;
		}
	}
	
	
	/**
	 * Handles the reply to order/evaluateIndexReplyApi on behalf of loadDataFromNet.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result counts as a network failure: the tip is updated and the spinner stops,
			// but the pull mode is left unchanged.
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					// The data is accepted only when the validated object exists and its "state"
					// is 0; if "data" is missing, isFromNetSuccess keeps its earlier value.
					JSONObject jsonObj = JSONUtils.isValidate(WCEvaluateReplyListActivity.this, jsonStrResult);
					if (jsonObj != null && !jsonObj.isNull("state") && (jsonObj.getInt("state") == 0)) {
						if (!jsonObj.isNull("data")) {
							mIndex.isFromNetSuccess = true;
							rlBottomCreateReply.setVisibility(View.VISIBLE);
							mIndex.parseList(jsonObj.getJSONObject("data"));
							mAdapter.notifyDataSetChanged();
							mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
						}
					}
				} catch (JSONException e) { 
					// A malformed response is treated like a network failure when the tip text is
					// chosen.
					mIndex.isFromNetSuccess = false;
				} finally {
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					// The finally block runs after both success and parse errors. Pull-up stays
					// enabled only while more pages exist; otherwise only pull-down is allowed.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}
	
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			 // Only stores the service; a request dropped while binding is not retried here.
			 HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder)service;
		     mService = binder.getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets a later setCurrentConnService call bind again; mService
			// keeps its last value.
			mConnService = null;
		}
	}

}
