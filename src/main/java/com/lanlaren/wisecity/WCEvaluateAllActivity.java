/*
 * Shows every evaluation of a shop, or of one item in that shop when an item id above zero is
 * passed, in a pull-to-refresh list. onCreate reads the ids, builds the mIndex model and the
 * widgets, then either shows data updated less than 30 minutes ago or forces a refresh. Requests
 * go through a bound HTTP service. If that service is not bound yet, loadDataFromNet only starts
 * the binding and sends nothing in that call. MCallBack parses each response into mIndex, then
 * updates the adapter, the empty-list tip and the list's pull mode.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopEvaluateItem;
import com.lanlaren.wisecity.model.parser.WCShopEvaluateIndex;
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

public class WCEvaluateAllActivity extends Activity implements View.OnClickListener {
	/**
	 * Non-null once a bind has been requested. setCurrentConnService uses it to avoid binding
	 * twice, and onDestroy unbinds through it.
	 */
	private MConnService mConnService;
	/**
	 * Stays null until onServiceConnected supplies the service, so every request path must check
	 * it first.
	 */
	private HttpConnectionService mService;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private PullToRefreshListView mPullRefreshListView;
	private EvaluateAllAdapter mAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * True only between onCreate and the first onResume, so onResume requests the service binding
	 * once after creation and not on later resumes.
	 */
	private boolean isInitial = false;
	
	/**
	 * Read from the intent extras. It stays 0 when there are no extras, and onResume then finishes
	 * the activity.
	 */
	private int shopId;
	/**
	 * Defaults to 0, which isItem treats as a list for the whole shop.
	 */
	private int itemId;
	
	/**
	 * Holds the loaded items and the paging state: fromId, the force-first-page flag, the last
	 * update date and whether the last request succeeded.
	 */
	private WCShopEvaluateIndex mIndex;
	
	DisplayImageOptions options;
	
	/**
	 * Shows the tip only for an empty list and picks its text from isFromNetSuccess. For example,
	 * a failed request with nothing loaded shows the network-error text, while a successful empty
	 * result shows the no-data text.
	 */
	private void refreshNoDataTip() {
		if(mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess == true) {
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
	
	private void setCurrentConnService() {
		// mConnService is cleared in onServiceDisconnected, so a later call can bind again after a
		// disconnect.
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
	
	private void doHttpPullDownToRefresh() {
		// A pull-down always restarts from the first page instead of appending.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		paramsUpload.putInt("itemId", itemId);
		// fromId 0 asks for the first page. Otherwise the request continues from the position
		// mIndex tracked after the last parse.
		paramsUpload.putInt("fromId",mIndex.isForceRefreshFirstPage == true ? 0:mIndex.getFromId());
		if (mService != null) {
			mService.doConnServer("order/indexEvaluateApi",
					HttpConnectionUtils.Verb.POST, paramsUpload, new MCallBack());
		} else {
			// Without a bound service the request is not queued; only the binding is started.
			setCurrentConnService();
		}
	}
	
	private void initialData() {
		mIndex = new WCShopEvaluateIndex(shopId,itemId);
	}
	
	private boolean isItem() {
		// An item id of 0 or below means the evaluations of the whole shop.
		return itemId > 0;
	}
	
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView)findViewById(R.id.nav_title_title_text);
		if(isItem() == true) {
			tvTitle.setText("商品的全部评价");
		} else {
			tvTitle.setText("店面的全部评价");
		}
		frameLayoutNoDataTip = (FrameLayout)findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView)findViewById(R.id.listview_no_data_textview_tip);
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.evaluate_all_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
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
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the pull-to-refresh header occupies position 0
				int index = position - 1;
				// The header offset is removed first, so position 0 becomes index -1 and is
				// rejected below, as is any footer position past the last item.
				if(mIndex.getItems() == null) {
					return;
				}
				if(index < 0 || index >= mIndex.getItems().size()) {
					return;
				}
				WCShopEvaluateItem item = mIndex.getItems().get(index);
				Intent intent = new Intent(
						WCEvaluateAllActivity.this,
						WCEvaluateReplyListActivity.class);
				// The item travels as an intent extra, which requires it to be Serializable or
				// Parcelable.
				intent.putExtra("shopEvaluateItem", item);
				startActivity(intent);
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Loads the next page automatically when the end of the list scrolls into view,
				// but only while mIndex reports more pages.
				if(mIndex.hasMoreData() == true) {
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter is built over the list mIndex.getItems() returns, so initialData must run
		// before this method.
		mAdapter = new EvaluateAllAdapter(this,mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		// Repeated taps within FastClickUtil's interval are ignored, so the activity is not
		// finished twice.
		if (FastClickUtil.isFastDoubleClick() == false) {
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title feature must be requested before setContentView, and its layout set after
		// it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_evaluate_all);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			shopId = bundle.getInt("shopId");
			itemId = bundle.getInt("itemId",0);
		}
		
		options = new DisplayImageOptions.Builder()
				.delayBeforeLoading(0)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(
						new RoundedBitmapDisplayer(SystemUtil.dip2px(17.0f)))
				.build();
		initialData();
		getAllWidgets();
		isInitial = true;
		// 1800000 ms is 30 minutes. Data updated 10 minutes ago (600000 ms) with at least one item
		// is shown as it is, with its timestamp. Anything older, empty or never updated triggers a
		// forced refresh.
		if(mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0
				&& System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime() < 1800000) {
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// BOTH allows a pull-up for the next page only while more data exists. Otherwise only
			// a pull-down refresh is possible.
			mPullRefreshListView.setMode(mIndex.hasMoreData() == true ? PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mPullRefreshListView.forceRefreshing();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, isItem() == true?"商品评价列表":"店铺评价列表");
		// A missing or non-positive shop id makes the list meaningless, so the activity closes
		// itself.
		if(shopId <=0) {
			finish();
		} else if(isInitial == true){
			setCurrentConnService();
		}
		// Cleared so that later resumes skip the binding step.
		isInitial = false;
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, isItem() == true?"商品评价列表":"店铺评价列表");
	}

	@Override
	protected void onDestroy() {
		if (mConnService != null) {
			// Unbinding before super.onDestroy releases the connection, and clearing the field
			// keeps it from being unbound twice.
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
	
	@Override
	public void finish() {
		super.finish();
	}
	
	public class EvaluateAllAdapter extends ArrayAdapter<WCShopEvaluateItem> {
		private LayoutInflater inflater;
		class ViewHolderEvaluateAll {
			ImageView ivUserAvatar;
			TextView tvUserName;
			RatingBar ratingBar;
			TextView tvContent;
			ImageView ivReplyCount;
			TextView tvReplyCount;
			TextView tvTime;
		}

		public EvaluateAllAdapter(Activity activity,
				List<WCShopEvaluateItem> friendList) {
			super(activity, 0, friendList);
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderEvaluateAll viewHolder;
			// A fresh row is inflated and its child views are cached in a holder only when no
			// recycled row exists. Recycled rows reuse the holder through the view tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_evaluate_all_item, null);
				viewHolder = new ViewHolderEvaluateAll();
				viewHolder.ivUserAvatar = (ImageView) convertView.findViewById(R.id.evaluate_all_item_iv_user_avatar);
				viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_user_name);
				viewHolder.ratingBar = (RatingBar) convertView.findViewById(R.id.evaluate_all_item_ratingbar);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_content);
				viewHolder.ivReplyCount = (ImageView) convertView.findViewById(R.id.evaluate_all_item_imageview_replycount);
				viewHolder.tvReplyCount = (TextView) convertView.findViewById(R.id.evaluate_all_item_textview_reply_count);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.evaluate_all_item_tv_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderEvaluateAll) convertView.getTag();
			}

			WCShopEvaluateItem item = getItem(position);
			// Loaded asynchronously with the rounded-avatar options. resetViewBeforeLoading clears
			// any image left in a recycled row.
			imageLoader.displayImage(
					item.getUser().getAvatar(),
					viewHolder.ivUserAvatar, options, null);
			viewHolder.tvUserName.setText(item.getUser().getUsername());
			viewHolder.ratingBar.setRating(item.getLevel());
			viewHolder.tvContent.setText(item.getContent());
			viewHolder.tvTime.setText(DateUtil.getEvaluateDateStr(item.getAddTime()));
			// With zero replies the icon is hidden and the text emptied, so a recycled row cannot
			// show an earlier row's count.
			if(item.getReplyCount() > 0) {
				viewHolder.ivReplyCount.setVisibility(View.VISIBLE);
				viewHolder.tvReplyCount.setText(item.getReplyCount() + "");
			} else {
				viewHolder.ivReplyCount.setVisibility(View.GONE);
				viewHolder.tvReplyCount.setText("");
			}
			return convertView;
		}
	}

	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null result is treated as a network failure. The refresh spinner is stopped here
			// because this path returns before the finally block.
			if (null == jsonStrResult) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCEvaluateAllActivity.this, jsonStrResult);
				if (jsonObj != null) {
					// Only state 0 with a non-null data object counts as success. Other valid
					// responses leave isFromNetSuccess as it was and still reach the finally
					// block.
					if (!jsonObj.isNull("state")
							&& jsonObj.getInt("state") == 0
							&& !jsonObj.isNull("data")) {// 请求成功
						mIndex.isFromNetSuccess = true;
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex.getLastUpdateDate()));
					}
				}
			} catch (JSONException e) {
				// A parse error marks the request failed, so an empty list shows the network-error
				// tip.
				mIndex.isFromNetSuccess = false;
			} finally {
				// Runs after success, after unrecognised responses and after parse errors. It ends
				// the spinner and sets the pull mode from whether mIndex reports more pages.
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
				mPullRefreshListView.setMode(mIndex.hasMoreData() == true ? PullToRefreshBase.Mode.BOTH
								: PullToRefreshBase.Mode.PULL_FROM_START);
			}
		}
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's own binder type to get a direct reference for
			// issuing requests.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing this field allows setCurrentConnService to request a new binding after the
			// service disconnects.
			mConnService = null;
		}
	}
}
