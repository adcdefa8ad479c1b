/*
 * Shows a shop's items in a pull-to-refresh list and, for the shop owner, adds an edit mode that
 * swaps in a drag-sort list for reordering and deleting items. Both adapters wrap the same item
 * list held by mIndex, so a drag or delete in edit mode changes what the normal list shows and
 * what getItemIdsStr sends. Requests go through HttpConnectionService once it is bound; a request
 * made before binding only starts the bind and sends nothing. Server replies arrive in the inner
 * callback classes, which update mIndex, the views and the edit state. On finish, any change is
 * reported back to the caller, with up to eight leading items placed in GlobalUtils.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.parser.WCItemIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveAlertListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺里商品列表
 * 
 */
public class ShopItemsActivity extends Activity implements OnClickListener{

	/**
	 * Request code for opening ShopItemCreateActivity on an owner's item; onActivityResult applies
	 * returned edits only under this code.
	 */
	private static final int Request_Code_Shop_Items_Update = 1000;

	private PullToRefreshListView mPullRefreshListView;
	private FrameLayout frameLayoutNoDataTip;
	private TextView tvNoDataTip;
	private DragSortListView dragsortListView ;
	private ShopItemsAdapter mAdapter;
	private ShopItemsModifyAdapter mAdapterModify;
	/**
	 * Holds paging state and the item list; the same list object backs both adapters, so a change
	 * made through either adapter shows in the other after a notify.
	 */
	private WCItemIndex mIndex;
	private HttpConnectionService mService;
	private MConnService mConnService;

	private Button btnRight;
	
	/**
	 * Both values come from the launching intent; shopId stays 0 when the extra is missing, and
	 * onResume then closes the screen.
	 */
	private int shopId;
	private int shopUserId;
	/**
	 * Set once any item is edited, reordered or deleted; finish reads it to decide whether to
	 * return RESULT_OK with the refresh data.
	 */
	private boolean shouldRefreshShopDetailItems = false;
	/**
	 * True while the drag-sort list is shown. It is also forced back to true when a reorder upload
	 * fails or cannot be sent, so the next tap of the right button retries.
	 */
	private boolean isEditing = false;
	/**
	 * Semicolon-joined item IDs captured on entering edit mode, compared on leaving so the upload
	 * is skipped when the order is unchanged.
	 */
	private String itemIdsBeforeEditing;
	private boolean isOwner = false;
	private ProgressDialog pd;
	DisplayImageOptions options;// 图片加载配置
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Row index confirmed in the delete dialog; the delete callback removes this row once the
	 * server accepts.
	 */
	private int curIndexForDelete = 0;
	/**
	 * True only between onCreate and the first onResume, so the service bind starts once rather
	 * than on every resume.
	 */
	private boolean isInitial = false;

	/**
	 * 根据数据源决定如何显示
	 */
	private void refreshNoDataTip(){
		// Picks the message for an empty list: the no-data text after a successful load, the
		// network-error text otherwise.
		if(mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if(mIndex.isFromNetSuccess){
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			}else{
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Binding is asynchronous: mService stays null until MConnService.onServiceConnected runs, so
	 * callers that find mService null only start the bind here and send nothing. The early return
	 * keeps a single binding, which onDestroy releases.
	 */
	private void setCurrentConnService(){
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, BIND_AUTO_CREATE);
	}

	/**
	 * 获取ItemId串
	 * @return ItemId串
	 */
	private String getItemIdsStr(){
	    // Example: items with IDs 5, 9 and 2 build ";5;9;2", and substring(1) drops the leading
	    // separator to give "5;9;2". An empty or null list returns "".
	    String strTmp = "";
	    if(mIndex != null && mIndex.getItems() != null && mIndex.getItems().size() > 0){
    		for(WCItemItem item : mIndex.getItems()){
    			strTmp = strTmp + ";" + item.getIdd();
    		}
    		strTmp = strTmp.substring(1);
	    }
		return strTmp;
	}

	/**
	 * 重新定位商品
	 */
	private void doHttpResetItemsOrder(){
		// The order is read from mIndex's list, which the drag-sort adapter reorders in place, so
		// this is the order the owner left on screen.
		String itemIds = getItemIdsStr();
		// An unchanged order leaves edit mode locally and sends no request.
		if(itemIds.equals(itemIdsBeforeEditing)){
			isEditing = false;
			setViewIsEditing(false);
			return;
		}
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		paramsUpload.putString("itemIds", itemIds);
		if( mService != null){
			showPd(true, "上传中...");
			mService.doConnServer("item/resetItemsPositionApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MResetItemsOrderCallBack());
		} else {
			// The tap that reached here had flipped isEditing to false; setting it back keeps edit
			// mode, so the next tap after the bind completes sends the upload.
			isEditing = true;
			setCurrentConnService();
		}
	}
	
	/**
	 * 删除某个商品
	 */
	private void doHttpDeleteAItem(int index){
		// Ignores an index that no longer fits the current list.
		if(index < 0 || index >= mIndex.getItems().size()){
			return;
		}
		WCItemItem item = mIndex.getItems().get(index);
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		paramsUpload.putInt("itemId", item.getIdd());
		if( mService != null){
			showPd(true, "正在删除...");
			mService.doConnServer("item/deleteApi",
					HttpConnectionUtils.Verb.POST, paramsUpload,
					new MDeleteAItemCallBack());
		} else {
			// No request is sent on this path; the owner has to confirm the delete again once the
			// service is bound.
			setCurrentConnService();
		}
	}
	
	/**
	 * 下拉刷新数据
	 */
	private void doHttpPullDownToRefresh(){
		// The flag makes loadDataFromNet request page 0 instead of the current page.
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	/**
	 * 上拉加载更多
	 */
	private void doHttpPullUpToGetMore(){
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet(){
		Bundle params = new Bundle();
		params.putInt("shopId", shopId);
		// Example: a pull-down sends curPage 0; a pull-up sends the value mIndex.getCurPage()
		// returns.
		params.putInt("curPage", mIndex.isForceRefreshFirstPage ? 0 : mIndex.getCurPage());
		if(mService != null){
			mService.doConnServer("item/indexMyApi", HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Unlike refreshNoDataTip, this only toggles the empty panel and leaves its text as it was.
	 */
	private void refreshDataShown(){
		mAdapter.notifyDataSetChanged();
		if(mIndex.getItems().size() == 0){
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
		}else{
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 根据缓存数据联网更新
	 */
	private void whetherReloadDataFromNet(){
		// A dated, non-empty cache younger than 30 minutes (1,800,000 ms) is shown as it is: 20
		// minutes old shows the cache, while 40 minutes old, empty or undated starts a forced
		// refresh.
		if (mIndex.getLastUpdateDate() != null && mIndex.getItems().size() > 0 &&
				(System.currentTimeMillis() - mIndex.getLastUpdateDate().getTime()) < (30 * 60 * 1000)) {
			// The right button is shown only to the owner, and only once data is on screen.
			btnRight.setVisibility(isOwner ? View.VISIBLE : View.GONE);
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
			// Pull-up loading is enabled only while mIndex reports more data.
			mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			
		}else{
			mPullRefreshListView.forceRefreshing();
		}
	}
	
	private void getAllWidgets(){
		//顶部
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isOwner ? "管理店内商品" : "店内商品");
		btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setOnClickListener(this);
		btnRight.setText("编辑");
		// Hidden until data has loaded; whetherReloadDataFromNet or MCallBack then shows it for
		// the owner.
		btnRight.setVisibility(View.GONE);

		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		
		dragsortListView = (DragSortListView) findViewById(R.id.shop_items_dragsort_listview);
		// In the drag list, drops reorder items, remove alerts ask for confirmation before the
		// server delete, and remove takes the row out of the adapter.
		dragsortListView.setDropListener(onDrop);
		dragsortListView.setRemoveListener(onRemove);
		dragsortListView.setRemoveAlertListener(onRemoveAlert);
		dragsortListView.setDragScrollProfile(ssProfile);
		// Both adapters receive mIndex.getItems() itself, and ArrayAdapter works on the list it is
		// given, so edits through either adapter change mIndex's list.
		mAdapterModify = new ShopItemsModifyAdapter(this, mIndex.getItems());
		dragsortListView.setAdapter(mAdapterModify);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_items_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The label shows the time of the last successful load while the new request runs.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}
		});
		mPullRefreshListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 0 is the pull list's header row, so list position 1 is item 0.
                int index = position - 1;
                if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
                    WCItemItem itemTmp = mIndex.getItems().get(index);
                    // Owners open the editor with the item's current values and its index, which
                    // comes back in onActivityResult to find the row; everyone else opens the
                    // detail page.
                    if(isOwner){
                    	Intent intent = new Intent(ShopItemsActivity.this, ShopItemCreateActivity.class);
                    	intent.putExtra("item_origin_index", index);
    					intent.putExtra("isCreate", false);
    					intent.putExtra("item_title", itemTmp.getTitle());
    					intent.putExtra("item_content", itemTmp.getDesc());
    					intent.putExtra("item_price", itemTmp.getPrice());
    					intent.putExtra("item_origin_price", itemTmp.getOriginPrice());
    					intent.putExtra("item_images", itemTmp.getImages());
    					intent.putExtra("isSales", false);
    					intent.putExtra("shopId", shopId);
    					intent.putExtra("itemId", itemTmp.getIdd());
    					intent.putExtra("itemKind", 1);
    					startActivityForResult(intent, Request_Code_Shop_Items_Update);
                    }else{
                    	GlobalUtils.onEvent(ShopItemsActivity.this, "ItemFromShopAllItems");
                    	Intent intent = new Intent(ShopItemsActivity.this, ShopItemDetailActivity.class);
                    	intent.putExtra("isOwner", isOwner);
                    	intent.putExtra("shopUserId", shopUserId);
                    	intent.putExtra("shopId", shopId);
                    	intent.putExtra("itemId", itemTmp.getIdd());
                    	startActivity(intent);
                    }
                }
            }
        });

		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// 加载更多
				if (mIndex.hasMoreData()) {
					doHttpPullUpToGetMore();
				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView); // 长按某项时，显示上下文菜单
		// The normal list's adapter wraps the same list as mAdapterModify.
		mAdapter = new ShopItemsAdapter(this, mIndex.getItems());
		actualListView.setAdapter(mAdapter);
	}
	
	/**
	 * 设置当前是否是编辑状态
	 */
	private void setViewIsEditing(boolean isEditing){
		// The parameter shadows the field; callers set the field themselves.
		btnRight.setText(isEditing ? "完成" : "编辑");
		int curListViewPosition;
		if(isEditing){
			// The pull list's first visible position counts its header row, so subtracting 1 gives
			// the drag list's row, and switching back adds 1. Example: pull-list position 4 maps
			// to drag row 3 and back to 4.
			curListViewPosition = mPullRefreshListView.getRefreshableView().getFirstVisiblePosition() - 1;
			dragsortListView.setSelection(curListViewPosition);
			dragsortListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
		}else{
			curListViewPosition = dragsortListView.getFirstVisiblePosition();
			mPullRefreshListView.getRefreshableView().setSelection(curListViewPosition + 1);
			dragsortListView.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Drops taps that FastClickUtil treats as a double click.
		if(FastClickUtil.isFastDoubleClick()){
			return;
		}
		switch(v.getId()){
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// Entering edit mode snapshots the ID order. Leaving calls doHttpResetItemsOrder,
			// which either exits edit mode or, on failure or an unbound service, restores
			// isEditing to true.
			isEditing = !isEditing;
			if(isEditing){
				itemIdsBeforeEditing = getItemIdsStr();
				setViewIsEditing(true);
			}else{
				doHttpResetItemsOrder();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and its layout set after it, as
		// Window requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_items);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			shopId = bundle.getInt("shopId");
			shopUserId = bundle.getInt("shopUserId");
			isOwner = bundle.getBoolean("isOwner", false);
		}
		
		// Shared by both adapters for every row image.
		options = new DisplayImageOptions.Builder()
		.delayBeforeLoading(0) // 设置图片显示之前的延时时间
		.resetViewBeforeLoading(true)// 设置图片开始加载前把ImageView重置为初始设置
		.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)// 设置缩放模式
		.bitmapConfig(Bitmap.Config.RGB_565)// 设置位图的颜色质量
		.considerExifParams(true)// 设置考虑Exif参数
		.build();
		
		// mIndex must exist before getAllWidgets, which hands its list to both adapters.
		mIndex = new WCItemIndex(shopId);

		getAllWidgets();
		
		// Marks the coming first onResume so that it starts the service bind.
		isInitial = true;
		whetherReloadDataFromNet();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "店铺里商品列表");
		// A shopId of 0 or below means the intent gave no usable shop, so the screen closes.
		if (shopId <= 0) {
			finish();
		} else {
			if(isInitial){
				setCurrentConnService();
			}
		}
		isInitial = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "店铺里商品列表");
	}
	
	@Override
	protected void onDestroy() {
		// mConnService is kept after a disconnect, so the binding is still released here.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Routing Back through finish lets the override attach the result.
		finish();
	}

	/**
	 * 某一项数据回来时，更新列表中本项数据显示
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case Request_Code_Shop_Items_Update:
				// Only results carrying extras count as edits. The refresh flag is set before the
				// checks below, so even a skipped update marks the list for refresh on finish.
				if (data != null && data.getExtras() != null) {//如果有更新过，处理返回的值
					shouldRefreshShopDetailItems = true;
					int itemOriginPosition = data.getExtras().getInt("item_origin_index", 0);
					// The returned index and item ID must both match the current row; otherwise
					// the reply is ignored.
					if(itemOriginPosition < 0 || itemOriginPosition >= mIndex.getItems().size()){
						break;
					}
					WCItemItem itemTmp = mIndex.getItems().get(itemOriginPosition);
					int itemIdTmp = data.getExtras().getInt("itemId", 0);
					if(itemIdTmp != itemTmp.getIdd()){
						break;
					}
					String titleTmp = data.getExtras().getString("item_title");
					String contentTmp = data.getExtras().getString("item_content");
					int intPrice = data.getExtras().getInt("item_price", 0);
					int intOriginPrice = data.getExtras().getInt("item_origin_price", 0);
					// A missing sales value defaults to 100, which hides the struck-through
					// original price in ShopItemsAdapter.
					int sales = data.getExtras().getInt("item_sales", 100);
					// Without an images key the item gets an empty array, so its rows show the
					// placeholder picture.
					String[] imageUrls = new String[0];
					if(data.getExtras().containsKey("item_images")){
						imageUrls = data.getExtras().getStringArray("item_images");
					}
					itemTmp.setTitle(titleTmp);
					itemTmp.setDesc(contentTmp);
					itemTmp.setPrice(intPrice);
					itemTmp.setOriginPrice(intOriginPrice);
					itemTmp.setSales(sales);
					itemTmp.setImages(imageUrls);
					
					// Both adapters are notified because they show the same item object.
					mAdapter.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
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
		if (shouldRefreshShopDetailItems) {
			Intent data = new Intent();
			data.putExtra("shouldRefreshShopDetailItems", true);
			// The count sent back is the full list size, or 0 for a null list.
			data.putExtra("shopItemsTotal", mIndex.getItems() == null ? 0 : mIndex.getItems().size());
			// After clearShopItemsForModify runs, the field gets a new empty list, and the leading
			// items are then copied into it.
			GlobalUtils.getInstance().clearShopItemsForModify();
			GlobalUtils.getInstance().shopItemsForModify = new ArrayList<WCItemItem>();
			// Example: 12 items copy the first 8; 3 items copy all 3.
			int mCount = Math.min(8, mIndex.getItems().size());
			for(int i = 0; i < mCount; i ++){
				WCItemItem itemTmp = mIndex.getItems().get(i);
				GlobalUtils.getInstance().shopItemsForModify.add(itemTmp);
			}
			setResult(RESULT_OK, data);
		}
		super.finish();
	}

	/**
	 * Builds rows for the normal list: picture, title, price, an optional original price, counts,
	 * and an edit button shown only to owners.
	 */
	public class ShopItemsAdapter extends ArrayAdapter<WCItemItem> {
		private LayoutInflater inflater;

		public ShopItemsAdapter(Activity activity, List<WCItemItem> friendList) {
			super(activity, 0, friendList);
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the
			// view
			ViewHolderShopItems viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_shop_items_item, null);
				viewHolder = new ViewHolderShopItems();
				viewHolder.ivItemPic = (ImageView) convertView
						.findViewById(R.id.shop_items_item_iv_pic);
				viewHolder.tvItemTitle = (TextView) convertView
						.findViewById(R.id.shop_items_item_tv_title);
				viewHolder.tvItemPrice = (TextView) convertView
						.findViewById(R.id.shop_items_item_tv_price);
				viewHolder.tvItemOriginPrice = (TextView) convertView
						.findViewById(R.id.shop_items_item_tv_originprice);
				viewHolder.btnItemModify = (Button) convertView
						.findViewById(R.id.shop_items_item_btn_modify);
				viewHolder.tvItemSupportCount = (TextView) convertView
						.findViewById(R.id.shop_items_item_tv_supportcount);
				viewHolder.tvItemViewCount = (TextView) convertView
						.findViewById(R.id.shop_items_item_tv_viewcount);

				// The strike-through is set once when the row is inflated, because recycled rows
				// keep their Paint flags.
				viewHolder.tvItemOriginPrice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG); // 设置删除线
				viewHolder.tvItemOriginPrice.getPaint().setAntiAlias(true);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderShopItems) convertView.getTag();
			}

			final WCItemItem item = getItem(position);

			if (item.getImages() != null && item.getImages().length > 0) {
				// The URL is stored on the view so the load callback can tell whether the row was
				// rebound to another item while loading.
				viewHolder.ivItemPic.setTag(item.getImages()[0]);
				ViewHolderShopItems items = viewHolder;
				imageLoader.displayImage(item.getImages()[0], viewHolder.ivItemPic, options, new SimpleImageLoadingListener() { 
					@Override 
					public void onLoadingStarted(String imageUri, View view) { 
					}  

					@Override 
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
					}  

					@Override 
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
						// When the tag no longer matches the loaded URL, the row shows the
						// placeholder; the tag is cleared in either case.
						if(!imageUri.equals(items.ivItemPic.getTag())){
							items.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
						}
						items.ivItemPic.setTag("");
					}  
				});
			} else {
				// Clearing the tag makes any still-running load for an earlier item take the
				// placeholder branch above.
				viewHolder.ivItemPic.setTag("");
				viewHolder.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
			}
			// Tapping the picture always opens the detail page, for owners too, unlike a tap on
			// the row.
			viewHolder.ivItemPic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    Intent intent = new Intent(ShopItemsActivity.this, ShopItemDetailActivity.class);
                    intent.putExtra("isOwner", isOwner);
                    intent.putExtra("shopUserId", shopUserId);
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("itemId", item.getIdd());
                    startActivity(intent);
				}
			});
			viewHolder.tvItemTitle.setText(item.getTitle());
			// Prices are kept in fen, so 1250 shows as "¥12.50".
			viewHolder.tvItemPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getPrice()));
			// The original price appears only when sales is between 1 and 99 and an original price
			// exists. Example: sales 85 with original price 2000 shows it; sales 100 or 0 hides
			// it.
			if(item.getSales() > 0 && item.getSales() < 100 && item.getOriginPrice() > 0){
				viewHolder.tvItemOriginPrice.setVisibility(View.VISIBLE);
				viewHolder.tvItemOriginPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getOriginPrice()));
			}else{
				viewHolder.tvItemOriginPrice.setVisibility(View.GONE);
			}

			viewHolder.btnItemModify.setVisibility(isOwner ? View.VISIBLE : View.GONE);
			viewHolder.tvItemSupportCount.setText("" + item.getSupportCount());
			viewHolder.tvItemViewCount.setText("" + item.getViewCount());

			return convertView;
		}

		private class ViewHolderShopItems {
			ImageView ivItemPic;
			TextView tvItemTitle;
			TextView tvItemPrice;
			TextView tvItemOriginPrice;
			Button btnItemModify;
			TextView tvItemSupportCount;
			TextView tvItemViewCount;
		}
	}
	
	/**
	 * Builds rows for the drag-sort list, showing only the picture, title and price.
	 */
	public class ShopItemsModifyAdapter extends ArrayAdapter<WCItemItem> {
		private LayoutInflater inflater;

		public ShopItemsModifyAdapter(Activity activity, List<WCItemItem> friendList) {
			super(activity, 0, friendList);
			inflater = activity.getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Check if an existing view is being reused, otherwise inflate the
			// view
			ViewHolderShopItemsModify viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.activity_shop_items_item_modify, null);
				viewHolder = new ViewHolderShopItemsModify();
				viewHolder.ivItemPic = (ImageView) convertView
						.findViewById(R.id.shop_items_item_modify_iv_pic);
				viewHolder.tvItemTitle = (TextView) convertView
						.findViewById(R.id.shop_items_item_modify_tv_title);
				viewHolder.tvItemPrice = (TextView) convertView
						.findViewById(R.id.shop_items_item_modify_tv_price);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderShopItemsModify) convertView.getTag();
			}

			final WCItemItem item = getItem(position);

			if (item.getImages() != null && item.getImages().length > 0) {
				// Uses the same tag check as ShopItemsAdapter.
				viewHolder.ivItemPic.setTag(item.getImages()[0]);
				ViewHolderShopItemsModify modify = viewHolder;
				imageLoader.displayImage(item.getImages()[0], viewHolder.ivItemPic, options, new SimpleImageLoadingListener() { 
					@Override 
					public void onLoadingStarted(String imageUri, View view) { 
					}  

					@Override 
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
					}  

					@Override 
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
						if(!imageUri.equals(modify.ivItemPic.getTag())){
							modify.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
						}
						modify.ivItemPic.setTag("");
					}  
				});
			} else {
				viewHolder.ivItemPic.setTag("");
				viewHolder.ivItemPic.setImageResource(R.drawable.default_pic100b_3dot2);
			}
			viewHolder.tvItemTitle.setText(item.getTitle());
			viewHolder.tvItemPrice.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(item.getPrice()));

			return convertView;
		}

		private class ViewHolderShopItemsModify {
			ImageView ivItemPic;
			TextView tvItemTitle;
			TextView tvItemPrice;
		}
	}
	
	/**
	 * Handles list loads for both pull directions.
	 */
	class MCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			// A null reply marks a network failure, so the empty panel shows the error text.
			if(jsonStrResult == null){
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			}else{
				try{
					JSONObject jsonObj = JSONUtils.isValidate(ShopItemsActivity.this, jsonStrResult);
					if(jsonObj != null){
						// Only state 0 with a data object is parsed into mIndex; other replies
						// leave the current list in place.
						if(!jsonObj.isNull("state") && jsonObj.getInt("state") == 0){
							if(!jsonObj.isNull("data")){
								mIndex.isFromNetSuccess = true;
								mIndex.parseList(jsonObj.getJSONObject("data"));
								refreshDataShown();
								mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
							}
						}
					}
					// Reached after any parse without a JSONException, even when state was not 0.
					btnRight.setVisibility(isOwner ? View.VISIBLE : View.GONE);
				}catch(JSONException e){
					mIndex.isFromNetSuccess = false;
			   	}finally{
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode(mIndex.hasMoreData() ? Mode.BOTH : Mode.PULL_FROM_START);
			   	}
			}
		}
		
	}

	/**
	 * Receives the bound HttpConnectionService; mService is usable only after onServiceConnected
	 * has run.
	 */
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The binding stays in place, so mConnService is kept for onDestroy; mService keeps its last value.
		}

	}

	/**
	 * Any open dialog is dismissed first, so at most one exists. A new one is shown only when
	 * isShow is true, and the user cannot cancel it while the request runs.
	 */
	private void showPd(boolean isShow, String str){
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
		if(isShow){
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}

	class MResetItemsOrderCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemsActivity.this, jsonStrResult);
				// On success the new order is saved through forceSaveToCache, the normal list
				// redraws and edit mode ends. On failure edit mode stays on, so the owner can tap
				// Done again.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					shouldRefreshShopDetailItems = true;
					mIndex.forceSaveToCache();
					WCApplication.showToast("上传成功");
					mAdapter.notifyDataSetChanged();
					isEditing = false;
					setViewIsEditing(false);
				}else{
					WCApplication.showToast("上传失败");
					isEditing = true;
				}
			} catch (JSONException e) {
				WCApplication.showToast("上传失败");
				isEditing = true;
			}
		}
	}
	
	class MDeleteAItemCallBack extends HttpAcceptCallBack {

		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemsActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					shouldRefreshShopDetailItems = true;
					// removeItem on the drag list reaches onRemove, its registered remove
					// listener, which takes the item out of the shared list.
					dragsortListView.removeItem(curIndexForDelete);
					WCApplication.showToast("删除成功");
				}else{
					WCApplication.showToast("删除失败");
				}
			} catch (JSONException e) {
				WCApplication.showToast("删除失败");
			}
		}
	}

	private DropListener onDrop =
			new DropListener() {
		@Override
		public void drop(int from, int to) {
			// The adapter removes and reinserts the same object, which also reorders the mIndex
			// list that getItemIdsStr reads. Example: a drop from 0 to 2 on [A,B,C] gives [B,C,A].
			if (from != to) {
				WCItemItem item = mAdapterModify.getItem(from);
				mAdapterModify.notifyDataSetChanged();
				mAdapterModify.remove(item);
				mAdapterModify.insert(item, to);
			}
		}
	};

	private RemoveAlertListener onRemoveAlert =
			new RemoveAlertListener() {
		@Override
		public void shouldRemove(final int which) {
			// Nothing is removed until the owner confirms and the server accepts the delete.
			new AlertDialog.Builder(ShopItemsActivity.this)
			.setTitle("确定要删除吗？")
			.setMessage("该操作不可恢复哦")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichTmp) {
					// The index is saved for MDeleteAItemCallBack, which has no other way to know
					// which row to drop.
					curIndexForDelete = which;
					doHttpDeleteAItem(which);
				}
			})
			.setNegativeButton("取消", null)
			.show();
		}
	};
	
	private RemoveListener onRemove =
			new RemoveListener() {
		@Override
		public void remove(int which) {
			// Removing through the adapter also removes the item from mIndex's list, which
			// mAdapter shares.
			WCItemItem item = mAdapterModify.getItem(which);
			mAdapterModify.remove(item);
		}
	};
	
	private DragSortListView.DragScrollProfile ssProfile =
			new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			// Above 0.8 the speed scales with the item count, so 20 items give 20000. At or below
			// 0.8 it is linear, so a w of 0.5 gives 5.
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) mAdapterModify.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};
}
