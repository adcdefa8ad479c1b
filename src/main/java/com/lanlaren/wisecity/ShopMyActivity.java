/*
 * Shows the current user's shops in a pull-to-refresh list, loading them through a bound
 * HttpConnectionService and opening screens to create or manage a shop. onCreate builds mIndex
 * before the widgets because the adapter is built over mIndex's item list, and the first onResume
 * binds the service. loadDataFromNet posts a request only once mService is set. Each response goes
 * through MCallBack, which parses into mIndex, notifies the adapter, updates the empty-list tip
 * and ends the refresh. Coming back from the create or manage screen with shouldReloadMyShop set
 * clears mIndex and forces a fresh load.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopCategory;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.parser.WCShopMyPublishIndex;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopMyActivity extends Activity implements View.OnClickListener {

	// 网络相关服务
	private MConnService mConnService;
	/**
	 * Set only in onServiceConnected; while it is null, loadDataFromNet starts the binding instead
	 * of sending a request.
	 */
	private HttpConnectionService mService;
	
	/**
	 * Holds the parsed shops and the flags read by the callback, the tip and the list listeners,
	 * so it must exist before getAllWidgets runs.
	 */
	private WCShopMyPublishIndex mIndex;
	private ShopMyAdapter mAdapter;
	
	private PullToRefreshListView mPullRefreshListView;

	// 图片延迟加载
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate and passed to every displayImage call in the adapter: disk cache, exact
	 * scaling, RGB_565 bitmaps, and a view reset before loading so a recycled row does not keep
	 * its old picture.
	 */
	DisplayImageOptions options;
	
	/**
	 * Both request codes get the same reload handling in onActivityResult.
	 */
	private static final int Request_Code_Shop_Create = 1000;
	private static final int Request_Code_Shop_Update = 1001;
	
	
	
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	
	/**
	 * Made visible after a successful response or whenever the list has items.
	 */
	private RelativeLayout rlBottomCreateShop;		// 底部的按钮
	
	/**
	 * True only between onCreate and the first onResume, so the service is bound on that first
	 * resume and not on later ones.
	 */
	private boolean isInitial = false;
	
	// ---------------------------------------------------- 基本方法
	
	
	class MCallBack extends HttpAcceptCallBack {

		/**
		 * A null result counts as a failed request: it marks the index as not loaded from the
		 * network, shows the tip and stops the refresh spinner.
		 */
		@Override
		public void onAcceptData(String jsonStrResult) {
			// 如果为空，刷新界面
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				// 设置刷新完毕
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = null;
					// isValidate may return null; in that case nothing is parsed, but the finally
					// block still updates the tip and ends the refresh.
					jsonObj = JSONUtils.isValidate(ShopMyActivity.this, jsonStrResult);
					if (null != jsonObj && !jsonObj.isNull("state")
							&& jsonObj.getInt("state") == 0) {
						if (jsonObj.isNull("data")) {
							// Returning here still runs the finally block, so the spinner stops
							// and the tip is refreshed even when "data" is missing;
							// isFromNetSuccess keeps its previous value.
							return;
						}
						// Set before parsing, so an empty but successful result gets the "open a
						// shop" wording from refreshNoDataTip instead of the network-error
						// wording.
						mIndex.isFromNetSuccess = true;
						rlBottomCreateShop.setVisibility(View.VISIBLE);
						mIndex.parseList(jsonObj.getJSONObject("data"));
						mAdapter.notifyDataSetChanged();
						// 设置下拉刷新日期
						mPullRefreshListView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(
										DateUtil.getDateStr(mIndex
												.getLastUpdateDate()));
					}
				} catch (JSONException e) {
					// A malformed response is treated like a network failure; with an empty list
					// the tip then shows the network-error string.
					mIndex.isFromNetSuccess = false;
				} finally {
					// 刷新完数据后,改变提示
					refreshNoDataTip();
					// 设置刷新完毕
					mPullRefreshListView.onRefreshComplete();
					// More data enables pulling from both ends, so pull-up can load more;
					// otherwise only pull-down is allowed. For example, hasMoreData false gives
					// PULL_FROM_START.
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
				}
				
			}
		}
	}

	// 刷新无数据提示
	private void refreshNoDataTip() {
		// With no items the tip replaces the list and its text depends on whether the last load
		// succeeded; with items the tip is hidden and the create-shop bar is shown.
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText("\u4eb2~\u8d76\u7d27\u7684\u5f00\u5e97\u5427\n\n\u70b9\u51fb\u201c\u6211\u8981\u5f00\u5e97\u201d");
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			rlBottomCreateShop.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	

	/**
	 * A non-null mConnService means a bind was already requested. It is cleared in
	 * onServiceDisconnected and onDestroy, which allows binding again.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(ShopMyActivity.this,
				HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	// ----------------------------------------------------------------- 下拉刷新
	// UI相关

	// 下拉刷新,重新读取第一页
	private void doHttpPullDownToRefresh() {
		// Both pull directions send the same request; only this flag on mIndex tells them apart.
		mIndex.isForceRefreshFirstPage = true;
        loadDataFromNet();
	}

	// 上拉加载更多数据
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}

	// 从网络读取数据
	private void loadDataFromNet() {
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("userId", WCUser.user().getItem().getIdd());
		// The page is always 0, whether the load came from pull-down, pull-up or the last-item
		// listener.
		paramsUpload.putInt("curPage", 0);	// 只请求第一页
		if (mService != null) {
			mService.doConnServer("shop/indexMyApi", HttpConnectionUtils.Verb.POST,paramsUpload,
					new MCallBack());
		} else {
			// Only the binding starts here. No request is sent in this call, and
			// onServiceConnected does not send one either, so this load does not happen.
			setCurrentConnService();
		}
	}

	// ---------------------------------------------------------- 初始化各个UI
	// 初始化数据
	private void initialData() {
		mIndex = new WCShopMyPublishIndex();
	}

	// 获得所有的控件
	private void getAllWidgets() {
		// ******************************** Nav标题
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvNavTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvNavTitle.setText("\u6211\u7684\u5e97\u94fa");
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		rlBottomCreateShop = (RelativeLayout) findViewById(R.id.shop_my_relativelayout_bottom);
		// 我要开店
		Button btnBottomCreateShop = (Button) findViewById(R.id.shop_my_btn_do_create_shop);
		btnBottomCreateShop.setOnClickListener(this);
		
		
		// ******************************
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_my_pulltorefresh_listview);

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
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
						// The row position is reduced by one before indexing mIndex, and the
						// bounds check ignores rows outside the items; for example, position 3
						// opens item 2, and position 0 does nothing.
						int tempPosition = position - 1;
						if (null != mIndex.getItems()
								&& tempPosition >= 0
								&& tempPosition < mIndex.getItems()
										.size()) {
							// 跳转到店铺
							WCShopItem shopTmp = mIndex.getItems()
									.get(tempPosition);
							// 如果店铺合法正常，进入
							if (null != shopTmp && shopTmp.getStatus() == 1) {
								// Only shops with status 1 open the manage screen; any other
								// status only shows a toast.
								Intent intent = new Intent(
										ShopMyActivity.this,
										ShopManageBoardActivity.class);
								intent.putExtra("initialShopItem", shopTmp);
								startActivityForResult(intent, Request_Code_Shop_Update);
							} else {
								WCApplication.showToast("\u6682\u65f6\u4e0d\u53ef\u7ba1\u7406\n\u5982\u6709\u7591\u95ee,\u8bf7\u8054\u7cfb\u6211\u4eec");
							}
						}
					}
				});

		// 滚动到最底部，自动显示下一页
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// Reaching the last row loads more only while the index reports more data,
						// which avoids repeated requests at the end of the list.
						if (mIndex.hasMoreData()) {
							doHttpPullUpToGetMore();
						}
					}
				});

		ListView actualListView = mPullRefreshListView
				.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter is built over the list returned by mIndex.getItems(), so parseList results
		// show up after notifyDataSetChanged.
		mAdapter = new ShopMyAdapter(ShopMyActivity.this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	// ---------------------------------------------------------- 实现回调
		@Override
		public void onClick(View v) {
			// Clicks that FastClickUtil reports as a fast double click are ignored for every
			// button.
			if (FastClickUtil.isFastDoubleClick()){
				return;
			}
			switch (v.getId()) {
			case R.id.nav_title_imagebtn_back:
				finish();
				break;
			case R.id.shop_my_btn_do_create_shop:
				// With no network the create flow stops at a toast and nothing is started.
				if (SystemUtil.checkNetworkError()) {
					WCApplication.showToast("\u8bf7\u8fde\u63a5\u7f51\u7edc");
					return;
				}
				// Users who are not yet identified are sent to the identity screen without waiting
				// for a result. Identified users open ShopCreateActivity in create mode and wait
				// for a result, so the list can reload.
				if (!GlobalUtils.getInstance().alreadyIdentify()) {
					WCApplication.showToast(this,"\u8bf7\u5148\u9a8c\u8bc1\u8eab\u4efd");
					Intent intent = new Intent(this, WCUserIdentifyActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, ShopCreateActivity.class);
					intent.putExtra("isCreate", true);
					startActivityForResult(intent, Request_Code_Shop_Create);
				}
			default:
				break;
			}
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content,
		// which is why this call comes first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_my);
		// 自定义Nav标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		// 对于图片处理的设置
		options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0).resetViewBeforeLoading(true)
		.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

		// ********************* 获取所有控件
		// 初始化各个界面
		initialData();
		getAllWidgets();
		isInitial = true;
		mPullRefreshListView.forceRefreshing();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "\u6211\u7684\u5e97\u94fa");
		// 仅在首次显示时绑定服务
		if (isInitial) {
			// setCurrentConnService returns early if a bind is already pending, so a repeated call
			// is harmless.
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "\u6211\u7684\u5e97\u94fa");
	}

	@Override
	protected void onDestroy() {
		// 解绑定服务
		if (mConnService != null) {
			// Unbinding before super.onDestroy releases the connection while the activity is still
			// valid. Clearing the field keeps setCurrentConnService's guard consistent.
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------- 服务连接状态
	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			// The binder is cast to HttpConnectionService.MBinder, which holds only when this
			// connection is bound to that service, as setCurrentConnService does.
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only mConnService is cleared, which lets the next setCurrentConnService call bind
			// again.
			mConnService = null;
		}

	}
	
	// ---------------------------------------------------------- 实现回调
	
	@Override
	public void onBackPressed() {
		finish();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Shop_Create:
			case Request_Code_Shop_Update:
				if (null != data && data.getExtras() != null) {
					// A missing extra counts as false, so a result without it leaves the list
					// untouched.
					boolean shouldReloadMyShop = data.getExtras().getBoolean("shouldReloadMyShop", false);
					if (shouldReloadMyShop) {
						// 初始化我的店铺
						mIndex.emptyCurrentCacheData();
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.forceRefreshing();
					}
				}
				break;
			default:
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

	// ---------------------------------------------------------- adapter设置
	public class ShopMyAdapter extends ArrayAdapter<WCShopItem> {
		
		private LayoutInflater inflater;
		
		public ShopMyAdapter(Activity activity, List<WCShopItem> friendList) {
			super(activity, 0, friendList);
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolderShopItems viewHolder;
			// A new row view is inflated only when no recycled view is available; its widgets are
			// cached in a holder stored as the view's tag, and recycled views reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_shop_my_item,
						null);
				viewHolder = new ViewHolderShopItems();
				viewHolder.ivShopPic = (ImageView) convertView
						.findViewById(R.id.shop_my_item_iv_pic);
				viewHolder.tvShopName = (TextView) convertView
						.findViewById(R.id.shop_my_item_tv_shop_name);
				viewHolder.tvShopBrief = (TextView) convertView
						.findViewById(R.id.shop_my_item_tv_shop_brief);
				viewHolder.tvShopCategory = (TextView) convertView
						.findViewById(R.id.shop_my_item_tv_shop_category);
				viewHolder.tvShopStatus = (TextView) convertView
						.findViewById(R.id.shop_my_item_tv_shop_status);
				viewHolder.tvVip = (TextView) convertView.findViewById(R.id.shop_my_item_tv_vip);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderShopItems) convertView.getTag();
			}
			WCShopItem item = getItem(position);
			// The VIP label shows only for a vip value of 1 or more; 0 or a negative value hides
			// it.
			viewHolder.tvVip.setVisibility(item.getVip() < 1 ? View.GONE : View.VISIBLE);
			// 图片加载
			if (item.getLogo() != null && item.getLogo().length() > 0) {
				// The row's image view is tagged with the logo URL it asked for, so the listener
				// can tell whether the view was recycled before the load finished.
				viewHolder.ivShopPic.setTag(item.getLogo());
				final ViewHolderShopItems items = viewHolder;
				imageLoader.displayImage(
						item.getLogo(),
						viewHolder.ivShopPic, options,
						new SimpleImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {
								// If the tag no longer matches the loaded URI, the view now
								// belongs to another row, so it gets the default picture. The tag
								// is then cleared in every case.
								if (!imageUri.equals(items.ivShopPic.getTag())) {
									items.ivShopPic
											.setImageResource(R.drawable.default_pic100b_3dot2);
								}
								items.ivShopPic.setTag("");
							}
						});
			} else {
				// With no logo, the tag is cleared so a pending load for an earlier row sees a
				// mismatch, and the default picture is shown.
				viewHolder.ivShopPic.setTag("");
				viewHolder.ivShopPic.setImageResource(R.drawable.default_pic100b_3dot2);
			}
			// 标题
			viewHolder.tvShopName.setText(item.getName());
			// 内容
			viewHolder.tvShopBrief.setText((item.getBrief() != null && item.getBrief().length() > 0) ? item.getBrief() : "\u6682\u65e0\u7b7e\u540d");
			// display shop category
			viewHolder.tvShopCategory.setText(WCShopCategory.instance().getShopCategoryTitleWithCategoryId(item.getpCategoryId()));
			// 根据店铺状态设置颜色
			switch (item.getStatus()) {
			// The status text color follows the status: 1 is green, 2 to 4 use the main theme
			// color, and any other value uses the map color.
			case 1:
				viewHolder.tvShopStatus.setTextColor(getResources().getColor(R.color.flat_green_color));
				break;
			case 2:
			case 3:
			case 4:
				viewHolder.tvShopStatus.setTextColor(getResources().getColor(R.color.theme_main_color));
				break;
			default:
				viewHolder.tvShopStatus.setTextColor(getResources().getColor(R.color.theme_map_color));
				break;
			}
			// The label text comes from GlobalUtils for the same status value that chose the color
			// above.
			viewHolder.tvShopStatus.setText(GlobalUtils.getShopStatus(item.getStatus()));
			
			return convertView;
		}
		
		private class ViewHolderShopItems {
			ImageView ivShopPic;
			TextView tvShopName;
			TextView tvShopBrief;
			TextView tvShopCategory;
			TextView tvShopStatus;
			TextView tvVip;
		}
	}
	
}
