/*
 * Lists a shop's product categories and lets the user add, rename, delete and reorder them, with
 * each change sent as a POST through HttpConnectionService. The service is bound lazily. Each
 * network helper either sends its request or, while the service is not yet connected, only starts
 * the binding and drops that action. Two list views are built over the items returned by
 * mIndex.getItems(): a pull-to-refresh list for browsing and renaming, and a drag-sort list for
 * reordering and deleting. The right title button switches between them. Server replies arrive in
 * inner callback classes that dismiss the progress dialog and update mIndex, the adapters and the
 * visible views.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopItemCategoryManageAdapter;
import com.lanlaren.wisecity.adapter.ShopItemCategoryManageModifyAdapter;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;
import com.lanlaren.wisecity.model.parser.WCShopItemCategoryIndex;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopItemCategoryManageActivity extends Activity implements View.OnClickListener {
	private DragSortListView dragsortListView;
	
	private PullToRefreshListView mPullRefreshListView;
	private HttpConnectionService mService;
	
	private ShopItemCategoryManageAdapter mAdapter;
	private ShopItemCategoryManageModifyAdapter mAdapterModify;
	
    private WCShopItemCategoryIndex mIndex;
	
    private TextView tvNoDataTip;
    private FrameLayout frameLayoutNoDataTip;
    private RelativeLayout rlBottomCreateShop;
    
    private Button btnRight;
    
    private boolean isEditing = false;
    /**
     * Index of the row whose delete request is pending; MDeleteAItemCallBack reads it to remove
     * that row once the server confirms.
     */
    private int curIndexForDelete = 0;
    /**
     * Snapshot of the id list taken when editing starts, so leaving edit mode can tell whether the
     * order really changed.
     */
    private String itemIdsBeforeEditing;
    
	/**
	 * With no items, the tip is shown and its text depends on whether the last load reached the
	 * server. With items, the tip is hidden and the bottom add bar is shown. The bar's visibility
	 * is left untouched when the list is empty.
	 */
	private void refreshNoDataTip() {
		if (mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
			if (mIndex.isFromNetSuccess) {
				tvNoDataTip.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				tvNoDataTip.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			rlBottomCreateShop.setVisibility(View.VISIBLE);
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	private void refreshRightButtonUIState() {
		// The edit button only appears when there is at least one item to reorder.
		if (mIndex != null && mIndex.getItems() != null && mIndex.getItems().size() > 0) {
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.GONE);
		}
	}
    
	private MConnService mConnService;
    /**
     * Binds at most once: a non-null mConnService means a binding is already in progress or done.
     * mService itself is only set later, in MConnService.onServiceConnected.
     */
    private void setCurrentConnService() {
    	if (mConnService != null) {
    		return;
    	}
    	Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}
    
    /**
     * Joins item ids with ';' in list order, for example ids 5, 9, 2 give ";5;9;2", and the
     * leading separator is cut to "5;9;2". An empty or missing list yields "".
     */
    private String getItemIdsStr() {
    	String strTmp = "";
		if (mIndex != null && mIndex.getItems() != null && mIndex.getItems().size() > 0) {
			for (WCShopItemCategoryItem item : mIndex.getItems()) {
				strTmp += (";" + item.getIdd());
			}
			strTmp = strTmp.substring(1);
		}
    	return strTmp;
    }
    
	/**
	 * Called when leaving edit mode; the joined id string is both the change test and the request
	 * payload.
	 */
	private void doHttpResetItemsOrder() {
		String itemIds = getItemIdsStr();
		if (itemIds.equals(itemIdsBeforeEditing)) {	// 若排序没改变
			isEditing = false;
			setViewIsEditing(isEditing);
		} else {
			Bundle paramsUpload = new Bundle();
			paramsUpload.putInt("shopId", shopId);
			paramsUpload.putString("cIds", itemIds);
			
			if (mService != null) {
				showPd(true, "上传中...");
				mService.doConnServer("shopItemCategory/reorderApi",
						HttpConnectionUtils.Verb.POST, paramsUpload, new MResetItemsOrderCallBack());
			} else {
				// The service is not connected yet, so nothing is uploaded; binding starts and the
				// user has to tap again.
				setCurrentConnService();
			}
		}
	}
    
	private void doHttpDeleteAItem(int index) {
		// Out-of-range indexes are ignored silently, with no dialog and no request.
		if (index >= 0 && index < mIndex.getItems().size()) {
			WCShopItemCategoryItem item = mIndex.getItems().get(index);
			Bundle paramsUpload = new Bundle();
			paramsUpload.putInt("shopId", shopId);
			paramsUpload.putInt("cId", item.getIdd());
			
			if (mService != null) {
				showPd(true, "正在删除...");
				mService.doConnServer("shopItemCategory/deleteApi",
						HttpConnectionUtils.Verb.POST, paramsUpload, new MDeleteAItemCallBack());
			} else {
				setCurrentConnService();
			}
		}
	}
	
	private void doHttpCreateAItem(String cName) {
		if (Constants.CHECK_VALID_STRING(cName)) {
			String s = Constants.VALID_STRING(cName);
			// The 12-character limit is checked again here on the value returned by VALID_STRING,
			// as well as in the input dialog.
			if (s.length() > 12) {
				WCApplication.showToast("不超过12个字");
			} else {
				Bundle paramsUpload = new Bundle();
				paramsUpload.putInt("shopId", shopId);
				paramsUpload.putString("cName", s);
				
				if (mService != null) {
					showPd(true, "请稍等...");
					mService.doConnServer("shopItemCategory/createApi",
							HttpConnectionUtils.Verb.POST, paramsUpload, new MCreateAItemCallBack());
				} else {
					setCurrentConnService();
				}				
			}
		}
	}
	
	/**
	 * The item and new name are held here until MUpdateAItemCallBack applies them; they are set
	 * only when the request is actually sent.
	 */
	private WCShopItemCategoryItem toUpdate_ShopItemCategoryItem;
	private String toUpdate_NewCategoryName;
	private void doHttpUpdateAItem(WCShopItemCategoryItem sicItem, String cName) {
		if (Constants.CHECK_VALID_STRING(cName)) {
			String s = Constants.VALID_STRING(cName);
			if (s.length() > 12) {
				WCApplication.showToast("不超过12个字");
			} else {				
				Bundle paramsUpload = new Bundle();
				paramsUpload.putInt("shopId", shopId);
				paramsUpload.putInt("cId", sicItem.getIdd());
				paramsUpload.putString("cName", s);
				
				if (mService != null) {
					// Stored only after the service check, so a dropped request leaves the
					// previous pending values untouched.
					toUpdate_ShopItemCategoryItem = sicItem;
					toUpdate_NewCategoryName = s;
					
					showPd(true, "请稍等...");
					mService.doConnServer("shopItemCategory/updateApi",
							HttpConnectionUtils.Verb.POST, paramsUpload, new MUpdateAItemCallBack());
				} else {
					setCurrentConnService();
				}
			}
		}
	}
	
	/**
	 * Pull-down reloads from the start (fromId 0); pull-up continues from mIndex.getFromId().
	 */
	private void doHttpPullDownToRefresh() {
		mIndex.isForceRefreshFirstPage = true;
		loadDataFromNet();
	}
	
	private void doHttpPullUpToGetMore() {
		mIndex.isForceRefreshFirstPage = false;
		loadDataFromNet();
	}
	
	private void loadDataFromNet() {
		Bundle params = new Bundle();
		params.putInt("shopId", shopId);
		params.putInt("fromId", mIndex.isForceRefreshFirstPage? 0:mIndex.getFromId());
		if (mService != null) {
			mService.doConnServer("shopItemCategory/indexApi",
					HttpConnectionUtils.Verb.POST, params, new MCallBack());
		} else {
			setCurrentConnService();
		}
	}
	
	/**
	 * Handles the category list reply. A null result is treated as a network failure. Any JSON
	 * that passes validation with state 0 and a data object is parsed into mIndex.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			if (jsonStrResult == null) {
				mIndex.isFromNetSuccess = false;
				refreshNoDataTip();
				mPullRefreshListView.onRefreshComplete();
			} else {
				try {
					JSONObject jsonObj = JSONUtils.isValidate(ShopItemCategoryManageActivity.this, jsonStrResult);
					if (jsonObj != null) {
						if (!jsonObj.isNull("state")) {
							if (jsonObj.getInt("state") == 0) {
								if (!jsonObj.isNull("data")) {
									mIndex.isFromNetSuccess = true;
									rlBottomCreateShop.setVisibility(View.VISIBLE);
									mIndex.parseList(jsonObj.getJSONObject("data"));
									refreshDataShown();
									refreshRightButtonUIState();
									
									mPullRefreshListView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
								}
							}
						}
					}
				} catch (JSONException e) {
					// A parse error marks the load as failed, so refreshNoDataTip picks the
					// network-error text when the list is empty.
					mIndex.isFromNetSuccess = false;
				} finally {
					// Runs on every non-null reply, including a non-zero state: it stops the
					// refresh spinner and enables pull-up only while hasMoreData() reports more
					// pages.
					refreshNoDataTip();
					mPullRefreshListView.onRefreshComplete();
					mPullRefreshListView.setMode(mIndex.hasMoreData()? PullToRefreshBase.Mode.BOTH:PullToRefreshBase.Mode.PULL_FROM_START);
				}
			}
		}
	}
	
	/**
	 * Only the browsing adapter is notified here; the drag-sort adapter is refreshed elsewhere, by
	 * its own remove and insert calls.
	 */
	private void refreshDataShown() {
		mAdapter.notifyDataSetChanged();
		
		if(mIndex.getItems().size() == 0) {
			frameLayoutNoDataTip.setVisibility(View.VISIBLE);
		} else {
			frameLayoutNoDataTip.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Requires mIndex to exist already, because both adapters are built from mIndex.getItems().
	 */
	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);
		
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("店内商品分类");
		
		btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setOnClickListener(this);
		btnRight.setText("编辑");
		
		// Kept hidden until refreshRightButtonUIState finds loaded items.
		btnRight.setVisibility(View.GONE);
		
		frameLayoutNoDataTip = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		tvNoDataTip = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		rlBottomCreateShop = (RelativeLayout) findViewById(R.id.shop_item_category_manage_relativelayout_bottom);
		Button btnBottomCreateShop = (Button) findViewById(R.id.shop_item_category_manage_btn_do_add);
		btnBottomCreateShop.setOnClickListener(this);
		
		dragsortListView = (DragSortListView) findViewById(R.id.shop_item_category_manage_dragsort_listview);
		dragsortListView.setDropListener(onDrop);
		dragsortListView.setRemoveListener(onRemove);
		dragsortListView.setRemoveAlertListener(onRemoveAlert);
		dragsortListView.setDragScrollProfile(ssProfile);
		mAdapterModify = new ShopItemCategoryManageModifyAdapter(this, mIndex.getItems());
		dragsortListView.setAdapter(mAdapterModify);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.shop_item_category_manage_pulltorefresh_listview);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullDownToRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy()
					.setLastUpdatedLabel(DateUtil.getDateStr(mIndex.getLastUpdateDate()));
				doHttpPullUpToGetMore();
			}

		});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is treated as a non-data row, so tapping position 3 edits item index
				// 2.
				final int index = position - 1;
				if (mIndex.getItems() != null && index >= 0 && index < mIndex.getItems().size()) {
					final WCShopItemCategoryItem sicItem = mIndex.getItems().get(index);
					
					final EditText etAddShopMember = new EditText(ShopItemCategoryManageActivity.this);
					etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
					etAddShopMember.setHint("最多12个字");
					// The current name is pre-filled so the user edits it rather than retyping it.
					etAddShopMember.setText(Constants.VALID_STRING(sicItem.getCategoryName()));
					
					new AlertDialog.Builder(ShopItemCategoryManageActivity.this)
						.setTitle("修改商品分类目录")
						.setView(etAddShopMember)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String cName = etAddShopMember.getText().toString().trim();
								if (cName.length() <= 0) {
									WCApplication.showToast("请重新输入");
								} else if (cName.length() > 12) {
									WCApplication.showToast("不超过12个字");
								} else {
									doHttpUpdateAItem(sicItem, cName);
								}
							}
						})
						.setNegativeButton("取消", null)
						.show();
				}
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (mIndex.hasMoreData()) { // 有更多数据
					doHttpPullUpToGetMore();
				}
			}
		});
        ListView actualListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(actualListView);
		mAdapter = new ShopItemCategoryManageAdapter(this, mIndex.getItems());
        actualListView.setAdapter(mAdapter);
	}
	
	/**
	 * Moves the dragged item from its old slot to its new one within the drag-sort adapter; a drop
	 * onto the same slot does nothing.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				WCShopItemCategoryItem item = mAdapterModify.getItem(from);
				
				mAdapterModify.notifyDataSetChanged();
				mAdapterModify.remove(item);
				mAdapterModify.insert(item, to);
			}
		}
	};
	/**
	 * Removes the row from the drag-sort adapter only. The server delete is requested by
	 * onRemoveAlert, and on success MDeleteAItemCallBack removes the row from the list view.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(int which) {
			mAdapterModify.remove(mAdapterModify.getItem(which));	
		}			
	};
	/**
	 * Asks for confirmation before deleting. The index is saved in curIndexForDelete so the
	 * callback knows which row to drop after the server replies.
	 */
	private DragSortListView.RemoveAlertListener onRemoveAlert = new DragSortListView.RemoveAlertListener() {
		public void shouldRemove(final int which) {
			new AlertDialog.Builder(ShopItemCategoryManageActivity.this)
				.setTitle("确定要删除吗？")
				.setMessage("该操作不可恢复哦")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int w) {
						curIndexForDelete = which;
						
						doHttpDeleteAItem(which);
					}
				})
				.setNegativeButton("取消", null)
				.show();
		}
	};
	/**
	 * Scroll speed while dragging near an edge. Above 0.8 it returns item count times 1000, for
	 * example 20 items gives 20000. At or below 0.8 it is linear, so w = 0.5 gives 5.
	 */
	private DragSortListView.DragScrollProfile ssProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				return ((float) mAdapterModify.getCount()) / 0.001f;
			} else {
				return 10.0f * w;
			}
		}
	};
	
	/**
	 * Swaps which list is visible and carries the scroll position across. Because of the extra
	 * leading row in the pull list, first visible 5 there maps to 4 in the drag list, and 4 maps
	 * back to 5. The bottom add bar is hidden while editing.
	 */
	private void setViewIsEditing(boolean isEditing) {
		btnRight.setText(isEditing? "完成":"编辑");
		if (isEditing) {
			int curListViewPosition = mPullRefreshListView.getRefreshableView().getFirstVisiblePosition() - 1;
			
			dragsortListView.setSelection(curListViewPosition);
			dragsortListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
			rlBottomCreateShop.setVisibility(View.GONE);
		} else {
			int curListViewPosition = dragsortListView.getFirstVisiblePosition();
			
			mPullRefreshListView.getRefreshableView().setSelection(curListViewPosition + 1);
			dragsortListView.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			rlBottomCreateShop.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Read from the launching intent in onCreate; it stays 0 when no extras are passed, and that
	 * value is sent in every request.
	 */
	private int shopId;
	/**
	 * True only between onCreate and the first onResume, so the service is bound once at startup.
	 */
	private boolean isInitial = false;
	@Override
	public void onClick(View v) {
		// Taps that FastClickUtil flags as a fast double click are ignored for every button.
		if (!FastClickUtil.isFastDoubleClick()) {
			switch (v.getId()) {
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
				case R.id.nav_title_btn_right:
					// Entering edit mode snapshots the order and switches views at once. Leaving
					// it goes through doHttpResetItemsOrder, which switches back only when the
					// order is unchanged or the upload succeeds.
					isEditing = !isEditing;
					if (isEditing) {
						itemIdsBeforeEditing = getItemIdsStr();
						
						setViewIsEditing(isEditing);
					} else {
						doHttpResetItemsOrder();
					}
					break;
				case R.id.shop_item_category_manage_btn_do_add:
					final EditText etAddShopMember = new EditText(this);
					etAddShopMember.setInputType(InputType.TYPE_CLASS_TEXT);
					etAddShopMember.setHint("最多12个字");
					
					new AlertDialog.Builder(this)
						.setTitle("请输入商品分类目录")
						.setView(etAddShopMember)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String cName = etAddShopMember.getText().toString().trim();
								if (cName.length() <= 0) {
									WCApplication.showToast("请重新输入");
								} else if (cName.length() > 12) {
									WCApplication.showToast("不超过12个字");
								} else {
									doHttpCreateAItem(cName);
								}
							}
						})
						.setNegativeButton("取消", null)
						.show();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_item_category_manage);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			shopId = bundle.getInt("shopId");
		}
		
		// mIndex has to be created before getAllWidgets, which hands its item list to both
		// adapters.
		mIndex = new WCShopItemCategoryIndex(shopId);
		getAllWidgets();
		isInitial = true;
		
		// Starts the first load; the refresh listener routes it to doHttpPullDownToRefresh.
		mPullRefreshListView.forceRefreshing();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		if (mConnService != null) {
			// Unbinds only when a binding is still recorded, so the activity does not unbind a
			// connection it never made.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void finish() {
		super.finish();
	}
	
	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to HttpConnectionService.MBinder, so this connection works only
			// with that service's binder.
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mConnService lets a later setCurrentConnService call bind again. mService
			// keeps its last value.
			mConnService = null;
		}
	}
	
	/**
	 * On success, removes the confirmed row from the drag list using the index saved before the
	 * request.
	 */
	class MDeleteAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {				
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCategoryManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					dragsortListView.removeItem(curIndexForDelete);
					
					WCApplication.showToast("删除成功");
				} else {
					WCApplication.showToast("删除失败");
				}
			} catch (JSONException e) {
				WCApplication.showToast("删除失败");
			}
		}		
	}
	
	/**
	 * Handles the reorder upload. On success it refreshes the browsing list and leaves edit mode.
	 * On failure isEditing stays true and the drag view stays shown, so the next button tap
	 * retries the upload.
	 */
	class MResetItemsOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCategoryManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("上传成功");
					
					mAdapter.notifyDataSetChanged();
					
					isEditing = false;
					setViewIsEditing(isEditing);
				} else {
					WCApplication.showToast("上传失败");
					
					isEditing = true;
				}
			} catch (JSONException e) {
				WCApplication.showToast("上传失败");
				
				isEditing = true;
			}
		}
	}
	
	/**
	 * A successful create reloads the whole list rather than inserting locally. State 1001 with a
	 * data string shows that string in a dialog.
	 */
	private class MCreateAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCategoryManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("创建成功");
					mPullRefreshListView.forceRefreshing();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("创建失败");
					} else {
						new AlertDialog.Builder(ShopItemCategoryManageActivity.this)
							.setTitle("温馨提示").setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}		
	}
	
	/**
	 * Applies the pending new name to the held item object, then refreshes both adapters so both
	 * views show the new name.
	 */
	private class MUpdateAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(ShopItemCategoryManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("修改成功");
					toUpdate_ShopItemCategoryItem.setCategoryName(toUpdate_NewCategoryName);
					
					mAdapter.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
				} else if (jsonObj != null && jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("修改失败");
					} else {
						new AlertDialog.Builder(ShopItemCategoryManageActivity.this)
							.setTitle("温馨提示").setMessage(jsonObj.getString("data"))
							.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}		
	}
	
	private ProgressDialog pd;
	/**
	 * Any existing dialog is dismissed first, so at most one dialog is tracked. showPd(false,
	 * null) only dismisses. The dialog cannot be cancelled, so it stays until a callback dismisses
	 * it.
	 */
	private void showPd(boolean isShow, String str) {
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			pd.setCancelable(false);
			pd.show();
		}
	}
}
