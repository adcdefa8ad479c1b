/*
 * Manages the items of the shop given by the shopId extra: a background AsyncTask loads the shop's
 * categories and items and shows them in two lists. Per-item actions from an action sheet, plus
 * deletion and reordering in edit mode, go through the bound HttpConnectionService. Each request
 * method stores its target in a toXxx field that the matching callback reads on success. The
 * callback then edits currentSelectedItems, copies it back into shopItem and notifies both item
 * adapters. The service is bound at the first onResume, and an action tried before it is bound
 * only starts binding.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopHomePageCategoryAdapter;
import com.lanlaren.wisecity.adapter.ShopItemsManageItemAdapter;
import com.lanlaren.wisecity.adapter.ShopItemsManageItemModifyAdapter;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;
import com.lanlaren.wisecity.model.item.WCShopItemParser;
import com.lanlaren.wisecity.model.item.WCShoppingCartItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionService.MBinder;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.view.ActionSheet;
import com.lanlaren.wisecity.view.ActionSheet.ActionSheetListener;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DragScrollProfile;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveAlertListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back button and the right title button; list clicks use separate
 * anonymous listeners.
 */
public class ShopItemsManageActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * Passed to startActivityForResult when opening ShopItemCreateActivity; onActivityResult
	 * handles only this code, and only with RESULT_OK.
	 */
	private static final int Request_Code_Shop_Items_Update = 1000;
	private MConnService mConnService;
	private HttpConnectionService mService;
	/**
	 * The latest load task. startLoadDataFromNet replaces it, onPause cancels it, and onResume
	 * starts a new one if it was cancelled.
	 */
	private LoadShopDetailTask curNetTask;
	private ListView listViewShopCategory;
	private TextView tvNoItemsInCategory;
	private ListView listViewShopItems;
	private MyBroadcastReciver mBroadCastReciver;
	private final String TAG = ShopItemsManageActivity.class.getSimpleName();
	/**
	 * True from onCreate until the first onResume, so the service binding starts once per activity
	 * instance.
	 */
	private boolean isInitial = false;
	/**
	 * True while the drag-sort list is shown instead of the plain item list; the right button
	 * toggles it.
	 */
	private boolean isEditing = false;
	private RelativeLayout netErrorRelativeLayout;
	private ProgressBar mProgressBar;
	private RelativeLayout rlMain;
	private ProgressDialog pd;
	private Button btnRight;

	private int shopId;
	private WCShopItem shopItem;
	private ShopHomePageCategoryAdapter adapterShopCategory;
	private ShopItemsManageItemAdapter adapterShopItems;
	/**
	 * Items of the selected category. This one list object is created in onCreate, handed to both
	 * item adapters, and afterwards only cleared and refilled, never reassigned.
	 */
	private List<WCItemItem> currentSelectedItems;
	private DragSortListView dragsortListView;
	private ShopItemsManageItemModifyAdapter mAdapterModify;
	/**
	 * Targets of pending requests: each doHttp method stores its arguments here and the matching
	 * callback reads them on success, so a second request of the same kind sent before the first
	 * answers overwrites them.
	 */
	private WCItemItem toDelete_ItemItem;
	private WCItemItem toUpdateTotalCount_ItemItem;
	private int toUpdateTotalCount_TotalCount = 0;
	private WCItemItem toUpdateCategory_ItemItem;
	private WCItemItem toUpdateBaseinfo_ItemItem;
	private WCShopItemCategoryItem toUpdateCategory_categoryItem;
	/**
	 * Semicolon-joined item ids taken when edit mode starts; compared when it ends so an unchanged
	 * order is not submitted.
	 */
	private String itemIdsBeforeEditing;

	/**
	 * The null check on mConnService prevents a second binding. mService is set only later, in
	 * MConnService.onServiceConnected, which is why callers test mService and fall back to this
	 * method.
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
	 * Copies currentSelectedItems back into the currently selected category of shopItem.
	 */
	private void forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged() {
		// Replaces the category's item list only when the index is below the size and that list is
		// non-null. A negative index throws, and this catch drops that exception and any other,
		// leaving shopItem unchanged.
		try {
			if (shopItem.getAllItems() != null
					&& shopItem.getAllItems().size() > shopItem.curSelectCategoryIndex) {
				WCShopItemCategoryItem sicItem = shopItem.getAllItems().get(
						shopItem.curSelectCategoryIndex);
				if (sicItem.getItems() != null) {
					sicItem.getItems().clear();
					for (WCItemItem itemItem : currentSelectedItems) {
						sicItem.getItems().add(itemItem);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Example: items with ids 5, 9 and 2 give ";5;9;2", trimmed to "5;9;2". An empty or null list
	 * gives "".
	 */
	private String getItemIdsStr() {
		String strTmp = "";
		if (this.currentSelectedItems != null
				&& this.currentSelectedItems.size() > 0) {
			for (WCItemItem item : currentSelectedItems) {
				strTmp += (";" + item.getIdd());
			}
			// drop the leading ";"
			strTmp = strTmp.substring(1);
		}
		return strTmp;
	}

	/**
	 * Without a bound service nothing is sent: edit mode stays on and binding starts, so the user
	 * must press the button again.
	 */
	private void doHttpResetItemsOrder() {
		String itemIds = getItemIdsStr();
		// order unchanged, nothing to submit
		if (itemIds.equals(itemIdsBeforeEditing)) {
			isEditing = false;
			setViewIsEditing(false);
		}
		else {
			Bundle paramsUpload = new Bundle();
			paramsUpload.putInt("shopId", shopId);
			paramsUpload.putString("itemIds", itemIds);
			if (this.mService != null) {
				// The dialog stays up until MResetItemsOrderCallBack dismisses it with
				// showPd(false, null).
				showPd(true, "\u6b63\u5728\u63d0\u4ea4...");
				this.mService.doConnServer("item/resetItemsPositionApi",
						Verb.POST, paramsUpload,
						new MResetItemsOrderCallBack());
			} else {
				isEditing = true;
				setCurrentConnService();
			}
		}
	}

	/**
	 * Only the server deletion starts here. The item leaves the local list in
	 * MDeleteAItemCallBack, and only on success.
	 */
	private void doHttpDeleteAItem(WCItemItem item) {
		this.toDelete_ItemItem = item;
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		paramsUpload.putInt("itemId", item.getIdd());
		if (this.mService != null) {
			showPd(true, "\u6b63\u5728\u5220\u9664...");
			this.mService.doConnServer("item/deleteApi", Verb.POST,
					paramsUpload, new MDeleteAItemCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * The new count reaches the item object only in MUpdateTotalCountAItemCallBack, after the
	 * server accepts it.
	 */
	private void doHttpUpdateTotalCountAItem(WCItemItem itemItem,
			int totalCount) {
		this.toUpdateTotalCount_ItemItem = itemItem;
		this.toUpdateTotalCount_TotalCount = totalCount;
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("itemId", itemItem.getIdd());
		paramsUpload.putInt("tCnt", totalCount);
		if (this.mService != null) {
			showPd(true, "\u6b63\u5728\u63d0\u4ea4...");
			this.mService.doConnServer(
					"item/updateRemaining3dot0Api", Verb.POST, paramsUpload,
					new MUpdateTotalCountAItemCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * The move to the new category happens locally only in MUpdateCategoryAItemCallBack, after the
	 * server accepts it.
	 */
	private void doHttpUpdateCategoryAItem(WCItemItem itemItem,
			WCShopItemCategoryItem categoryItem) {
		this.toUpdateCategory_ItemItem = itemItem;
		this.toUpdateCategory_categoryItem = categoryItem;
		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("itemId", itemItem.getIdd());
		paramsUpload.putInt("iCateId", categoryItem.getIdd());
		if (this.mService != null) {
			showPd(true, "\u8bf7\u7a0d\u7b49...");
			this.mService.doConnServer("item/update3dot0Api",
					Verb.POST, paramsUpload,
					new MUpdateCategoryAItemCallBack());
		} else {
			setCurrentConnService();
		}
	}

	/**
	 * Must run after setContentView and after currentSelectedItems exists, since both item
	 * adapters are built here from that list.
	 */
	private void getAllWidgets() {
		ImageButton ibBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		ibBack.setVisibility(View.VISIBLE);
		ibBack.setOnClickListener(this);

		// set title bar text
		TextView title = (TextView) findViewById(R.id.nav_title_title_text);
		title.setText("\u7ba1\u7406\u5e97\u5185\u5546\u54c1");

		this.btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setOnClickListener(this);
		btnRight.setText("\u7f16\u8f91");
		// Hidden until refreshRightButtonUIState finds items in the selected category.
		btnRight.setVisibility(View.GONE);

		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// Tapping the error layout after a failed load starts a new load.
		netErrorRelativeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});

		rlMain = (RelativeLayout) findViewById(R.id.shop_items_manage_relativelayout_main);

		mProgressBar = (ProgressBar) findViewById(R.id.shop_items_manage_progressbar);

		// drag-sort list used while editing
		dragsortListView = (DragSortListView) findViewById(R.id.shop_items_manage_dragsort_listview);
		dragsortListView.setDropListener(onDrop);
		dragsortListView.setRemoveListener(onRemove);
		dragsortListView.setRemoveAlertListener(onRemoveAlert);
		dragsortListView.setDragScrollProfile(ssProfile);
		mAdapterModify = new ShopItemsManageItemModifyAdapter(this,
				currentSelectedItems);
		dragsortListView.setAdapter(mAdapterModify);

		listViewShopCategory = (ListView) findViewById(R.id.shop_items_manage_listview_category);
		// Ignores out-of-range positions and the already selected category. Switching leaves edit
		// mode without submitting any reordering.
		listViewShopCategory.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int index = position;
				if (index >= 0 && index < shopItem.getAllItems().size()
						&& index != shopItem.curSelectCategoryIndex) {
					shopItem.curSelectCategoryIndex = index;
					adapterShopCategory.curSelectCategoryIndex = index;
					adapterShopCategory.notifyDataSetChanged();
					refreshUIItemsForCurrentSelectedCategory();
					isEditing = false;
					setViewIsEditing(false);
				}
			}
		});

		tvNoItemsInCategory = (TextView) findViewById(R.id.shop_items_manage_textview_noitems_incategory);
		tvNoItemsInCategory.setVisibility(View.GONE);

		// listViewShopItems
		listViewShopItems = (ListView) findViewById(R.id.shop_items_manage_listview_items);
		listViewShopItems.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				int index = position;
				// Bounds check against currentSelectedItems, the list this ListView's adapter was
				// built from.
				if (index >= 0 && index < currentSelectedItems.size()) {
					final WCItemItem itemItem = currentSelectedItems.get(index);
					setTheme(R.style.ActionSheetStyleIOS7);
					ActionSheet
							.createBuilder(ShopItemsManageActivity.this,
									getSupportFragmentManager())
							.setCancelButtonTitle("\u53d6\u6d88")
							.setOtherButtonTitles("\u914d\u7f6e\u5e93\u5b58", "\u4fee\u6539\u57fa\u672c\u4fe1\u606f", "\u79fb\u52a8\u81f3\u5206\u7c7b",
									"\u67e5\u770b\u5546\u54c1\u8be6\u60c5")
							.setCancelableOnTouchOutside(true)
							.setListener(new ActionSheetListener() {

								@Override
								public void onOtherButtonClick(
										ActionSheet actionSheet, int index) {
									// Button 0 asks for a new total count, 1 opens
									// ShopItemCreateActivity in edit mode, 2 offers a category to
									// move to, and 3 opens WCItemDetailActivity.
									switch (index) {
									case 0:
										final EditText etAddShopMember = new EditText(
												ShopItemsManageActivity.this);
										etAddShopMember
												.setInputType(InputType.TYPE_CLASS_PHONE);
										etAddShopMember.setHint("\u7f3a\u8d27\u65f6\u8f93\u51650");
										etAddShopMember.setText(""
												+ itemItem.getTotalCount());

										new AlertDialog.Builder(
												ShopItemsManageActivity.this)
												.setTitle("\u8bf7\u8f93\u5165\u5e93\u5b58")
												.setView(etAddShopMember)
												.setPositiveButton(
														"\u786e\u5b9a",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Empty or non-numeric input returns without a
																// request. Any value Integer.parseInt accepts,
																// including a negative one, is sent.
																int totalCount;
																try {
																	totalCount = Integer
																			.parseInt(etAddShopMember
																					.getText()
																					.toString()
																					.trim());
																} catch (NumberFormatException e) {
																	return;
																}
																doHttpUpdateTotalCountAItem(
																		itemItem,
																		totalCount);
															}
														}).setNegativeButton("\u53d6\u6d88",
														null).show();
										break;
									case 1:
										// Remembered so onActivityResult can write the edited
										// fields back into this same item object.
										toUpdateBaseinfo_ItemItem = itemItem;
										Intent intent = new Intent(
												ShopItemsManageActivity.this,
												ShopItemCreateActivity.class);
										intent.putExtra("item_origin_index",
												index);
										intent.putExtra("isCreate", false);
										intent.putExtra("item_title",
												itemItem.getTitle());
										intent.putExtra("item_content",
												itemItem.getDesc());
										intent.putExtra("item_price",
												itemItem.getPrice());
										intent.putExtra("item_origin_price",
												itemItem.getOriginPrice());
										intent.putExtra("item_images",
												itemItem.getImages());
										intent.putExtra("isSales", false);
										intent.putExtra("shopId", shopId);
										intent.putExtra("itemId",
												itemItem.getIdd());
										intent.putExtra("itemKind", 1);
										startActivityForResult(intent,
												Request_Code_Shop_Items_Update);
										break;
									case 2:
										if (shopItem.getAllItems() != null
												&& shopItem.getAllItems().size() > 0) {
											int totalCategoryCount = shopItem
													.getAllItems().size();
											int initialIndex = (shopItem.curSelectCategoryIndex);
											// Example: four categories whose last has id 0 and a
											// selected index of 3 give three choices and no
											// preselection (-1). With a selected index of 1 there
											// are still three choices, with index 1 preselected.
											// If the last id is non-zero, the decrement never runs
											// and all four are offered.
											WCShopItemCategoryItem lastItemItem = shopItem
													.getAllItems().get(
															totalCategoryCount - 1);
											// a trailing category with id 0 is not offered as a target
											if (lastItemItem.getIdd() == 0
													&& initialIndex >= (--totalCategoryCount)) {
												initialIndex = -1;
											}
											// Reaches 0 only when the sole category has id 0.
											if (totalCategoryCount <= 0) {
												WCApplication
														.showToast("\u8bf7\u5148\u521b\u5efa\u5206\u7c7b");
											} else {
												String[] naviRightCategoryForCreateAForum = new String[totalCategoryCount];
												for (int i = 0; i < totalCategoryCount; i++) {
													WCShopItemCategoryItem itemItemTmp = shopItem
															.getAllItems().get(
																	i);
													naviRightCategoryForCreateAForum[i] = Constants
															.VALID_STRING(itemItemTmp
																	.getCategoryName());
												}

												new AlertDialog.Builder(
														ShopItemsManageActivity.this)
														.setTitle("\u9009\u62e9\u5206\u7c7b\u76ee\u5f55")
														.setSingleChoiceItems(
																naviRightCategoryForCreateAForum,
																initialIndex,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dialog.dismiss();
																		// Choosing the category the item is already in sends
																		// nothing. The chosen index addresses getAllItems
																		// directly, since the choices are its leading
																		// entries in order.
																		if (which != shopItem.curSelectCategoryIndex) {
																			WCShopItemCategoryItem selectCateItem = shopItem
																					.getAllItems()
																					.get(which);
																			doHttpUpdateCategoryAItem(
																					itemItem,
																					selectCateItem);
																		}
																	}
																}).show();
											}
										} else {
											WCApplication.showToast("\u8bf7\u5148\u521b\u5efa\u5206\u7c7b");
										}
										break;
									case 3: {
										// Passes the item object itself as an extra, together with
										// shopId.
										Intent intentPreview = new Intent();
										intentPreview.setClass(ShopItemsManageActivity.this, WCItemDetailActivity.class);
										intentPreview.putExtra("shopId", shopId);
										intentPreview.putExtra("itemItem", itemItem);
										startActivity(intentPreview);
										break;
									}
									default:
										break;
									}
								}

								@Override
								public void onDismiss(ActionSheet actionSheet,
										boolean isCancel) {
								}
							}).show();
				}
			}
		});
		adapterShopItems = new ShopItemsManageItemAdapter(this,
				currentSelectedItems);
		listViewShopItems.setAdapter(adapterShopItems);
	}

	/**
	 * The button is shown only when the selected category has items, so edit mode cannot start on
	 * an empty list.
	 */
	private void refreshRightButtonUIState() {
		if (currentSelectedItems != null && currentSelectedItems.size() > 0) {
			btnRight.setVisibility(View.VISIBLE);
		} else {
			btnRight.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new category adapter on each full refresh and copies the selected index into it.
	 * The category list is hidden when there are no categories.
	 */
	private void refreshUIAll() {
		if (shopItem != null) {
			if (shopItem != null && shopItem.getAllItems() != null
					&& shopItem.getAllItems().size() > 0) {
				listViewShopCategory.setVisibility(View.VISIBLE);
			} else {
				listViewShopCategory.setVisibility(View.GONE);
			}
			adapterShopCategory = new ShopHomePageCategoryAdapter(this,
					shopItem.getAllItems());
			adapterShopCategory.curSelectCategoryIndex = shopItem.curSelectCategoryIndex;
			listViewShopCategory.setAdapter(adapterShopCategory);
			refreshUIItemsForCurrentSelectedCategory();
		}
	}

	/**
	 * Fills currentSelectedItems from the category at shopItem.curSelectCategoryIndex and refreshes the lists.
	 */
	private void refreshUIItemsForCurrentSelectedCategory() {
		// Cleared and refilled in place so both adapters keep seeing the same list object.
		currentSelectedItems.clear();
		if (shopItem != null
				&& shopItem.getAllItems() != null
				&& shopItem.getAllItems().size() > 0
				&& shopItem.curSelectCategoryIndex >= 0
				&& shopItem.curSelectCategoryIndex < shopItem.getAllItems()
						.size()) {
			WCShopItemCategoryItem sicItem = shopItem.getAllItems().get(
					shopItem.curSelectCategoryIndex);
			for (WCItemItem itemItem : sicItem.getItems()) {
				currentSelectedItems.add(itemItem);
			}
		}
		adapterShopItems.notifyDataSetChanged();
		mAdapterModify.notifyDataSetChanged();
		if (currentSelectedItems != null && currentSelectedItems.size() > 0) {
			tvNoItemsInCategory.setVisibility(View.GONE);
		} else {
			tvNoItemsInCategory.setVisibility(View.VISIBLE);
		}
		refreshRightButtonUIState();
	}

	/**
	 * Copies the first visible position from the list being hidden to the one being shown, keeping
	 * the scroll position across the switch.
	 */
	private void setViewIsEditing(boolean isEditing) {
		btnRight.setText(isEditing ? "\u5b8c\u6210" : "\u7f16\u8f91");
		if (isEditing) {
			int curListViewPosition = listViewShopItems
					.getFirstVisiblePosition();
			dragsortListView.setSelection(curListViewPosition);
			dragsortListView.setVisibility(View.VISIBLE);
			listViewShopItems.setVisibility(View.GONE);
		} else {
			int curListViewPosition = dragsortListView.getFirstVisiblePosition();
			listViewShopItems.setSelection(curListViewPosition);
			dragsortListView.setVisibility(View.GONE);
			listViewShopItems.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks that FastClickUtil reports as a fast double click are ignored.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
			// The flag flips first. doHttpResetItemsOrder and its callback then decide whether
			// edit mode really ends.
			isEditing = !isEditing;
			if (isEditing) {
				// remember the order before editing
				itemIdsBeforeEditing = getItemIdsStr();
				setViewIsEditing(true);
			} else {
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
		GLog.d(TAG, "onCreate()");

		// make the window show the custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// Window features must be requested before content is set, so requestWindowFeature comes
		// first; setFeatureInt follows to install the custom title layout.
		setContentView(R.layout.activity_shop_items_manage);

		// set custom title to the titlebar
		Window win = getWindow();
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		Bundle bundle = getIntent().getExtras();
		// Without the extra, shopId stays 0 and is sent as 0 in every request.
		if (bundle != null && bundle.containsKey("shopId")) {
			this.shopId = bundle.getInt("shopId");
		}

		if (this.currentSelectedItems == null) {
			this.currentSelectedItems = new ArrayList<WCItemItem>();
		}

		getAllWidgets();

		isInitial = true;

		IntentFilter filter = new IntentFilter();
		mBroadCastReciver = new MyBroadcastReciver();
		// Unregistered in onDestroy; onReceive does nothing.
		registerReceiver(mBroadCastReciver, filter);
		// The load uses HttpConnectionUtils directly, so it does not wait for the service binding
		// that onResume starts.
		startLoadDataFromNet();
	}

	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume()");

		// Binds the service only on the first resume after onCreate; later resumes skip it.
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
		// A load cancelled by onPause never reached onPostExecute, so run it again.
		if (curNetTask != null && curNetTask.isCancelled()) {
			startLoadDataFromNet();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause()");
		// cancel(false) lets doInBackground finish, but AsyncTask does not run onPostExecute for a
		// cancelled task. The progress bar therefore stays until onResume starts a new load.
		if (curNetTask != null
				&& curNetTask.getStatus() != AsyncTask.Status.FINISHED) {
			stopLoadDataFromNet();
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		GLog.d(TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		// Unbinds only if a binding record exists; onServiceDisconnected may already have cleared
		// it.
		if (this.mConnService != null) {
			unbindService(this.mConnService);
			this.mConnService = null;
		}
		unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
		GLog.d(TAG, "onDestroy()");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Shop_Items_Update:
				if (data != null && data.getExtras() != null) {
					String titleTmp = data.getExtras().getString("item_title");
					String contentTmp = data.getExtras().getString(
							"item_content");
					// Missing extras default to price 0, origin price 0, sales 100 and an empty
					// image array.
					int intPrice = data.getExtras().getInt("item_price", 0);
					int intOriginPrice = data.getExtras().getInt(
							"item_origin_price", 0);
					int sales = data.getExtras().getInt("item_sales", 100);
					String[] imageUrls = new String[] {};
					if (data.getExtras().containsKey("item_images")) {
						imageUrls = data.getExtras().getStringArray(
								"item_images");
					}

					// The item came from currentSelectedItems, so updating it in place shows in
					// the lists once the adapters are notified. forceReset then copies the list
					// back into shopItem.
					this.toUpdateBaseinfo_ItemItem.setTitle(titleTmp);
					this.toUpdateBaseinfo_ItemItem.setDesc(contentTmp);
					this.toUpdateBaseinfo_ItemItem.setPrice(intPrice);
					this.toUpdateBaseinfo_ItemItem.setOriginPrice(intOriginPrice);
					this.toUpdateBaseinfo_ItemItem.setSales(sales);
					this.toUpdateBaseinfo_ItemItem.setImages(imageUrls);

					forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged();
					adapterShopItems.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Cancelling the previous task keeps its onPostExecute from running, so only the newest load
	 * updates the views.
	 */
	private void startLoadDataFromNet() {
		if (curNetTask != null)
			curNetTask.cancel(false);
		curNetTask = new LoadShopDetailTask();
		curNetTask.execute(0);
	}

	private void stopLoadDataFromNet() {
		if (curNetTask != null)
			curNetTask.cancel(false);
	}

	/**
	 * @param isShow
	 *            if true shows a progress dialog with str, otherwise only dismisses the current one
	 */
	private void showPd(boolean isShow, String str) {
		// Any dialog already shown is dismissed first, so at most one exists at a time.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, str);
			// Not cancelable, so only a callback's showPd(false, null) removes it.
			pd.setCancelable(false);
			pd.show();
		}
	}

	private class LoadShopDetailTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Error and content layouts stay hidden while the progress bar shows.
			netErrorRelativeLayout.setVisibility(View.GONE);
			rlMain.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... i) {
			// On IOException or TimeoutException the empty string is returned and passed to
			// JSONUtils.isValidate like any other response.
			String jsonStrResult = "";
			try {
				Bundle params = new Bundle();
				params.putInt("shopId", shopId);
				jsonStrResult = HttpConnectionUtils.doPost("shop/view3dot0Api",
						params);
			} catch (IOException e) {
			} catch (TimeoutException e) {
			}
			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			boolean loadFailed = true;
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopItemsManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					// Keeps the selected category across reloads; the first load starts at index
					// 0.
					int i = 0;
					if (shopItem != null) {
						i = shopItem.curSelectCategoryIndex;
					}
					shopItem = WCShopItemParser.parseItem(jsonObj
							.getJSONObject("data"));
					shopItem.curSelectCategoryIndex = i;
					loadFailed = false;

					// Each successful load empties the shopping cart that WCShoppingCartManager
					// keeps for this shopId.
					WCShoppingCartItem cartItem = WCShoppingCartManager
							.sharedInstance().cartItemWithShopId(shopId);
					cartItem.emptyCurrentShoppingCart();

					refreshUIAll();
				}
			} catch (JSONException e) {
			}

			// Failure covers a null result from isValidate, a state other than 0, and a
			// JSONException.
			if (loadFailed) {
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				rlMain.setVisibility(View.GONE);
			} else {
				netErrorRelativeLayout.setVisibility(View.GONE);
				rlMain.setVisibility(View.VISIBLE);
			}
			mProgressBar.setVisibility(View.GONE);
		}
	}

	public class MConnService implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes HttpConnectionService returns its MBinder from onBind.
			HttpConnectionService.MBinder mBinder = (MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mConnService lets the next setCurrentConnService call bind again; mService
			// keeps its last value.
			mConnService = null;
		}
	}

	private class MUpdateCategoryAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopItemsManageActivity.this, jsonStrResult);
				// A move removes the item from the current list and appends it to the target
				// category's items. The current list is then copied back into the selected
				// category.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					currentSelectedItems.remove(toUpdateCategory_ItemItem);
					// add the item to the target category
					toUpdateCategory_categoryItem.getItems().add(
							toUpdateCategory_ItemItem);
					forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged();
					adapterShopItems.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
					WCApplication.showToast("\u66f4\u65b0\u6210\u529f");
				} else {
					WCApplication.showToast("\u8bf7\u91cd\u8bd5");
				}
			} catch (JSONException e) {
				WCApplication.showToast("\u8bf7\u91cd\u8bd5");
			}
		}
	}

	private class MUpdateTotalCountAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopItemsManageActivity.this, jsonStrResult);
				// The count the server accepted is applied to the stored item object, then the
				// selected category is refreshed from currentSelectedItems.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					toUpdateTotalCount_ItemItem
							.setTotalCount(toUpdateTotalCount_TotalCount);
					forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged();
					adapterShopItems.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
					WCApplication.showToast("\u914d\u7f6e\u6210\u529f");
				} else {
					WCApplication.showToast("\u8bf7\u91cd\u8bd5");
				}
			} catch (JSONException e) {
				WCApplication.showToast("\u8bf7\u91cd\u8bd5");
			}
		}
	}

	private class MDeleteAItemCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopItemsManageActivity.this, jsonStrResult);
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("\u5220\u9664\u6210\u529f");
					// The contains check keeps remove from running when the item is already gone
					// from the current list.
					if (currentSelectedItems.contains(toDelete_ItemItem)) {
						currentSelectedItems.remove(toDelete_ItemItem);
					}
					forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged();

					adapterShopItems.notifyDataSetChanged();
					mAdapterModify.notifyDataSetChanged();
				} else {
					WCApplication.showToast("\u5220\u9664\u5931\u8d25");
				}
			} catch (JSONException e) {
				WCApplication.showToast("\u5220\u9664\u5931\u8d25");
			}
		}
	}

	class MResetItemsOrderCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						ShopItemsManageActivity.this, jsonStrResult);
				// On success edit mode ends and the new order is stored in shopItem. On failure
				// isEditing is set back to true while the drag list stays shown, so the next
				// button press tries the submission again.
				if (jsonObj != null && jsonObj.getInt("state") == 0) {
					WCApplication.showToast("\u63d0\u4ea4\u6210\u529f");
					adapterShopItems.notifyDataSetChanged();
					isEditing = false;
					setViewIsEditing(false);
					forceResetShopItemAllItemsAfterCurrentSelectedItemsChanged();
				} else {
					WCApplication.showToast("\u63d0\u4ea4\u5931\u8d25");
					isEditing = true;
				}
			} catch (JSONException e) {
				WCApplication.showToast("\u8bf7\u91cd\u8bd5");
				isEditing = true;
			}
		}
	}

	/**
	 * Moves the item at position from to position to through the modify adapter; a drop in place
	 * does nothing.
	 */
	private DropListener onDrop = new DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				WCItemItem item = mAdapterModify.getItem(from);
				mAdapterModify.notifyDataSetChanged();
				mAdapterModify.remove(item);
				mAdapterModify.insert(item, to);
			}
		}
	};

	/**
	 * Asks for confirmation only. The position is checked again on confirm because the list may
	 * change while the dialog is open.
	 */
	private RemoveAlertListener onRemoveAlert = new RemoveAlertListener() {
		@Override
		public void shouldRemove(final int which) {
			new AlertDialog.Builder(ShopItemsManageActivity.this)
					.setTitle("\u786e\u5b9a\u8981\u5220\u9664\u5417\uff1f")
					.setMessage("\u8be5\u64cd\u4f5c\u4e0d\u53ef\u6062\u590d\u54e6")
					.setPositiveButton("\u786e\u5b9a",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichTmp) {
									if (currentSelectedItems != null
											&& which >= 0
											&& which < currentSelectedItems
													.size()) {
										WCItemItem itemTmp = currentSelectedItems
												.get(which);
										doHttpDeleteAItem(itemTmp);
									}
								}

							}).setNegativeButton("\u53d6\u6d88", null).show();
		}
	};

	/**
	 * Removes the item at the given position through the modify adapter; any exception, such as a
	 * bad position, is ignored.
	 */
	private RemoveListener onRemove = new RemoveListener() {
		@Override
		public void remove(int which) {
			try {
				mAdapterModify.remove(mAdapterModify.getItem(which));
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Above 0.8 the speed is the item count per 0.001, e.g. 20 items give 20000. Otherwise it is
	 * linear, e.g. w = 0.5 gives 5.
	 */
	private DragScrollProfile ssProfile = new DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				// Traverse all views in a millisecond
				return ((float) mAdapterModify.getCount() / 0.001f);
			} else {
				return 10.0f * w;
			}
		}
	};

}
