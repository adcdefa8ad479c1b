/*
 * Shows one supermarket's categories and items as a fragment tab, with a bottom bar that sums up
 * that shop's shopping cart. onCreate reads the current region and any cached shop; onResume then
 * decides whether to fetch the shop again through LoadShopDetailTask. On a successful reply the
 * task replaces shopItem, saves it to WCShopLocalCache and redraws everything through
 * refreshUIAll. The selected category's items are copied into currentSelectedItems for the item
 * list, and cart changes made elsewhere arrive by broadcast and redraw the bottom bar. shopId is
 * shared by the item adapter, the cart calls, the request and the outgoing intents, and each place
 * that changes it after the adapter exists also sets adapterShopItems.shopId.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ShopHomePageCategoryAdapter;
import com.lanlaren.wisecity.adapter.ShopHomePageItemAdapter;
import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCShopItemCategoryItem;
import com.lanlaren.wisecity.model.item.WCShopItemParser;
import com.lanlaren.wisecity.model.item.WCShopLocalCache;
import com.lanlaren.wisecity.model.item.WCShoppingCartItem;
import com.lanlaren.wisecity.model.item.WCShoppingCartManager;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the supermarket tab that also acts as the click listener for the navigation button,
 * the notice text and the cart confirm button, each chosen by view id in onClick.
 */
@SuppressLint("ValidFragment")
public class MainTabSupermarketActivity extends Fragment implements View.OnClickListener {

	private final String TAG = "MainTabSupermarketActivity";
	
	private ListView listViewShopCategory;
	private ListView listViewShopItems;
	private RelativeLayout rlMain;
	private ProgressBar mProgressBar;
	private RelativeLayout netErrorRelativeLayout;
	private TextView tvShopNotice;
	
	private TextView shoppingCartBottomViewTextViewItemCount;
	private TextView shoppingCartBottomViewTextViewCostNoneTip;
	private TextView shoppingCartBottomViewTextViewCurrentCost;
	private TextView shoppingCartBottomViewTextViewDeliveryCost;
	private Button shoppingCartBottomViewButtonHandler;
	private RelativeLayout shoppingCartBottomViewRelativeLayoutMain;
	
	private ShopHomePageCategoryAdapter adapterShopCategory;
	/**
	 * Items of the selected category, created once in onCreateView and refilled in place by
	 * refreshUIItemsForCurrentSelectedCategory, so the reference given to adapterShopItems is the
	 * one being updated.
	 */
	private List<WCItemItem> currentSelectedItems;
	private ShopHomePageItemAdapter adapterShopItems;
	private TextView tvNoItemsInCategory;
	
	/**
	 * Region id the loaded data belongs to; zero or less means none is recorded yet, which
	 * shouldChangeRegion reports as a change.
	 */
	private int currentRegionIdForRequestHttpData;
	private MyBroadcastReciver mBroadCastReciver;
	
	private Button btnNaviRight;
	
	/**
	 * Set by a state 1001 reply, which makes refreshUIAll hide the lists and show the not-open
	 * text; cleared by a state 0 reply or a cache hit in onCreate.
	 */
	private boolean hasNotOpenForCurrentRegion_FromNet = false;
	/**
	 * Time of the last state 0 or 5001 reply; onResume reloads once it is older than timeUpdate.
	 */
	private Date lastUpdateDate;
	
	/**
	 * Loaded shop with its categories; null until a cache read or a state 0 reply fills it, and
	 * set back to null on a region change.
	 */
	private WCShopItem shopItem;
	/**
	 * Shop whose data and cart are shown; 227 stays in use until a cached shop or a server reply
	 * supplies an id.
	 */
	private int shopId = 227;
	
	/**
	 * The framework re-creates fragments through a public no-argument constructor.
	 */
	public MainTabSupermarketActivity() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.d(TAG, "onCreate()");
		
		// Without a current region, currentRegionIdForRequestHttpData stays 0, so the first
		// onResume counts as a region change and loads from the network.
		if (WCRegion.instance().getCurrentRegionItem() != null) {
			currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem().getIdd();
			
			// A cache hit supplies shopItem and shopId, and the held shop's update time is then
			// sent with the first request so a 5001 reply can reuse it.
			shopItem = WCShopLocalCache.readFromLocalWithShopId(WCRegion.instance().getCurrentRegionItem().getSupermarket());
			if (shopItem != null) {
				hasNotOpenForCurrentRegion_FromNet = false;
				shopId = shopItem.getIdd();
				WCRegion.instance().getCurrentRegionItem().setSupermarket(shopId);
			}
		}
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired on the
		// same activity.
		IntentFilter filter = new IntentFilter();  
        filter.addAction("kBroadcast_ShoppingCartDidClickedPlusOrMinus");
        mBroadCastReciver = new MyBroadcastReciver();  
        getActivity().registerReceiver(mBroadCastReciver, filter); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		GLog.d(TAG, "onCreateView()");
		
		if (currentSelectedItems == null) {
			currentSelectedItems = new ArrayList<WCItemItem>();
		}
		
		View view = inflater.inflate(R.layout.activity_main_tab_supermarket, null, false);
		getAllWidgets(view);
		return view;
	}
	
	
	/**
	 * Looks up the views, hides the back button, sets the title and wires the click handlers; it
	 * also creates adapterShopItems with the current shopId, so it must run before any refresh
	 * method touches the adapter.
	 */
	private void getAllWidgets(View view) {
		((ImageButton)view.findViewById(R.id.nav_title_imagebtn_back)).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.nav_title_title_text)).setText("闪送超市");
		
		btnNaviRight = (Button)view.findViewById(R.id.nav_title_btn_right);
		btnNaviRight.setText("现场买单");
		btnNaviRight.setOnClickListener(this);
		// Stays hidden until a state 0 or 5001 reply calls showNaviRightButton(true).
		btnNaviRight.setVisibility(View.GONE);
		
		netErrorRelativeLayout = (RelativeLayout)view.findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the error layout retries; startLoadDataFromNet cancels any request still
				// running first.
				startLoadDataFromNet();
			}
		});
		rlMain = (RelativeLayout)view.findViewById(R.id.main_tab_supermarket_relativelayout_main);
		mProgressBar = (ProgressBar)view.findViewById(R.id.main_tab_supermarket_progressbar);
		
		tvShopNotice = (TextView)view.findViewById(R.id.main_tab_supermarket_textview_notice);
		tvShopNotice.setOnClickListener(this);
		
		shoppingCartBottomViewRelativeLayoutMain = (RelativeLayout)view.findViewById(R.id.main_tab_supermarket_shopping_cart_bottom_view);
		shoppingCartBottomViewTextViewItemCount = (TextView)view.findViewById(R.id.shopping_cart_bottom_view_textview_count);
		shoppingCartBottomViewTextViewCostNoneTip = (TextView)view.findViewById(R.id.shopping_cart_bottom_view_textview_costnonetip);
		shoppingCartBottomViewTextViewCurrentCost = (TextView)view.findViewById(R.id.shopping_cart_bottom_view_textview_currentcost);
		shoppingCartBottomViewTextViewDeliveryCost = (TextView)view.findViewById(R.id.shopping_cart_bottom_view_textview_deliverycost);
		shoppingCartBottomViewButtonHandler = (Button)view.findViewById(R.id.shopping_cart_bottom_view_btn_confirm);
		shoppingCartBottomViewButtonHandler.setOnClickListener(this);
		
		ImageView shoppingCartBottomViewImageViewCart = (ImageView)view.findViewById(R.id.shopping_cart_bottom_view_imageview_cart);
		shoppingCartBottomViewImageViewCart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Clearing the cart needs a logged-in user; otherwise the login prompt is shown
				// and the cart is untouched.
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(getActivity());
					return;
				}
				
				WCShoppingCartItem cartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
				// The confirm dialog appears only when the cart holds at least one item; with an
				// empty cart the tap does nothing.
				if (cartItem.itemTotalCount > 0) {
					new AlertDialog.Builder(getActivity()).setTitle("确定要清空购物车吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WCShoppingCartManager.sharedInstance().emptyWithShopId(shopId);
							// After emptying, the item rows are rebuilt and the bottom bar is
							// recomputed from the now empty cart.
							refreshUIItemsForCurrentSelectedCategory();
							refreshUIForBottomShoppingCartView();
						}
					}).setNegativeButton("取消", null).show();
				}
			}
		});
		
		listViewShopCategory = (ListView)view.findViewById(R.id.main_tab_supermarket_listview_category);
		listViewShopCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int index = position;
				// Taps outside the category range, or on the category already selected, are
				// ignored.
				if ( index >= 0 
						&& index < shopItem.getAllItems().size()
						&& index != shopItem.curSelectCategoryIndex) {
					
					// The selection is stored on shopItem as well as on the adapter, so a rebuilt
					// adapter in refreshUIAll and a state 0 reload both keep the same category.
					shopItem.curSelectCategoryIndex = index;
					
					adapterShopCategory.curSelectCategoryIndex = index;
					adapterShopCategory.notifyDataSetChanged();
					
					refreshUIItemsForCurrentSelectedCategory();
				}
			}
		});
		
		tvNoItemsInCategory = (TextView)view.findViewById(R.id.main_tab_supermarket_textview_noitems_incategory);
		
		tvNoItemsInCategory.setVisibility(View.GONE);
		listViewShopItems = (ListView)view.findViewById(R.id.main_tab_supermarket_listview_items);
		listViewShopItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				int index = position;
				// Opens the detail screen for the tapped row, passing this shop's id along with
				// the item.
				if (index >= 0 && index < currentSelectedItems.size()) {
					WCItemItem itemItem = currentSelectedItems.get(index);
					
					Intent intent = new Intent();
					intent.setClass(getActivity(), WCItemDetailActivity.class);
					intent.putExtra("shopId", shopId);
					intent.putExtra("itemItem", itemItem);
					startActivity(intent);
				}
			}
		});
		
		// Later changes to shopId must also be copied to adapterShopItems.shopId.
		adapterShopItems = new ShopHomePageItemAdapter(getActivity(), currentSelectedItems);
		adapterShopItems.shopId = shopId;
		listViewShopItems.setAdapter(adapterShopItems);
	}

	//刷新底部购物车信息
	private void refreshUIForBottomShoppingCartView() {
		
		// Nothing is updated while shopItem is null, so the bar keeps its previous state until a
		// shop is loaded.
		if (shopItem != null) {
			// The shop's getPlayPrice() is passed in, and the returned shopPlayPrice is the
			// threshold the confirm button is checked against below.
			WCShoppingCartItem shoppingCartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId, shopItem.getPlayPrice());
			if (shoppingCartItem.itemTotalCount > 0) {
				
				shoppingCartBottomViewRelativeLayoutMain.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewItemCount.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewItemCount.setText(""+shoppingCartItem.itemTotalCount);
				shoppingCartBottomViewTextViewCostNoneTip.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewCurrentCost.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewCurrentCost.setText("共 ¥" + GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.totalCost));
				// The saving line shows only when totalSavingCost() is positive.
				if (shoppingCartItem.totalSavingCost() > 0) {
					shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.VISIBLE);
					shoppingCartBottomViewTextViewDeliveryCost.setText("已优惠 ¥" + GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.totalSavingCost()));
				} else {
					shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.GONE);
				}
				
				// distance is what is still missing to reach shopPlayPrice. With shopPlayPrice
				// 2000 and totalCost 1500, distance is 500, so the button is disabled and shows
				// 500 formatted by getShownTextWithOrderItemPrice. At a totalCost of 2000 or more,
				// distance is 0 or negative and the button is enabled.
				int distance = shoppingCartItem.shopPlayPrice - shoppingCartItem.totalCost;
				if (distance <= 0) {
					shoppingCartBottomViewButtonHandler.setEnabled(true);
					shoppingCartBottomViewButtonHandler.setText("选好了");
					
				} else {
					shoppingCartBottomViewButtonHandler.setEnabled(false);
					shoppingCartBottomViewButtonHandler.setText("还差¥" + GlobalUtils.getShownTextWithOrderItemPrice(distance));
				}
			} else {
				// With an empty cart the bar is hidden, and its button is disabled and shows the
				// minimum order amount.
				shoppingCartBottomViewRelativeLayoutMain.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewItemCount.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewCostNoneTip.setVisibility(View.VISIBLE);
				shoppingCartBottomViewTextViewCurrentCost.setVisibility(View.GONE);
				shoppingCartBottomViewTextViewDeliveryCost.setVisibility(View.GONE);
				shoppingCartBottomViewButtonHandler.setEnabled(false);
				shoppingCartBottomViewButtonHandler.setText("¥" + GlobalUtils.getShownTextWithOrderItemPrice(shoppingCartItem.shopPlayPrice) + "起购");
			}
		}
	}
	
	/**
	 * Redraws the whole screen from hasNotOpenForCurrentRegion_FromNet and shopItem after each
	 * handled reply; the not-open case wins even when a shop is held, and a null shop leaves the
	 * lists unchanged.
	 */
	private void refreshUIAll() {
		if (hasNotOpenForCurrentRegion_FromNet) {
			listViewShopItems.setVisibility(View.INVISIBLE);
			listViewShopCategory.setVisibility(View.GONE);
			tvNoItemsInCategory.setText("暂未开业");
			tvNoItemsInCategory.setVisibility(View.VISIBLE);
			tvShopNotice.setVisibility(View.GONE);
			shoppingCartBottomViewRelativeLayoutMain.setVisibility(View.GONE);
		} else {
			
			if (shopItem != null) {
				if (Constants.CHECK_VALID_STRING(shopItem.getNotice())) {
					tvShopNotice.setVisibility(View.VISIBLE);
					tvShopNotice.setText(""+shopItem.getNotice());
				} else {
					tvShopNotice.setVisibility(View.GONE);
				}
				
				//bottom view
				this.refreshUIForBottomShoppingCartView();
				
				listViewShopItems.setVisibility(View.VISIBLE);
				// The category column is shown only when the shop has at least one category.
				if (shopItem != null && shopItem.getAllItems() != null && shopItem.getAllItems().size() > 0) {
					listViewShopCategory.setVisibility(View.VISIBLE);
				} else {
					listViewShopCategory.setVisibility(View.GONE);
				}
				
				// A new category adapter is built on each call because a reply may have replaced
				// shopItem and its category list.
				adapterShopCategory = new ShopHomePageCategoryAdapter(getActivity(), shopItem.getAllItems());
				adapterShopCategory.curSelectCategoryIndex = shopItem.curSelectCategoryIndex;
				listViewShopCategory.setAdapter(adapterShopCategory);
				
				refreshUIItemsForCurrentSelectedCategory();
			}
		}
	}
	
	/**
	 * Rebuilds currentSelectedItems from the selected category. A null shop, no categories or an
	 * out-of-range index leaves the list empty, which shows the no-items text.
	 */
	private void refreshUIItemsForCurrentSelectedCategory() {
		
		currentSelectedItems.clear();
		
		if (shopItem != null 
				&& shopItem.getAllItems() != null 
				&& shopItem.getAllItems().size() > 0
				&& shopItem.curSelectCategoryIndex >= 0
				&& shopItem.curSelectCategoryIndex < shopItem.getAllItems().size()) {
			
			WCShopItemCategoryItem sicItem = shopItem.getAllItems().get(shopItem.curSelectCategoryIndex);
			for(WCItemItem itemItem : sicItem.getItems()) {
				currentSelectedItems.add(itemItem);
			}
		}
		// The adapter is notified even when nothing was added, so rows left from the previous
		// category disappear.
		adapterShopItems.notifyDataSetChanged();
		
		// The text is set on every call because refreshUIAll may have replaced it with the
		// not-open message.
		tvNoItemsInCategory.setText("暂无商品\n\n\n");
		if (currentSelectedItems != null && currentSelectedItems.size() > 0) {
			tvNoItemsInCategory.setVisibility(View.GONE);
		} else {
			tvNoItemsInCategory.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Taps that FastClickUtil judges too close to the previous one are dropped for all three
		// buttons.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		
		case R.id.nav_title_btn_right:
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(getActivity());
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PayingDirectlyActivity.class);
				intent.putExtra("shopId", shopId);
				// Falls back to the title text when no shop is held or its name fails
				// Constants.CHECK_VALID_STRING.
				intent.putExtra("shopName", (shopItem != null && Constants.CHECK_VALID_STRING(shopItem.getName())) ? shopItem.getName() : "闪送超市");
				getActivity().startActivity(intent);
			}
			
			break;
		

		case R.id.main_tab_supermarket_textview_notice:
			// Shows the notice in full in a dialog, read back from the view that refreshUIAll
			// filled.
			new AlertDialog.Builder(getActivity()).setMessage(""+tvShopNotice.getText()).setNegativeButton("确定", null).show();
			break;
			
		case R.id.shopping_cart_bottom_view_btn_confirm:
			
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(getActivity());
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PayingBillActivity.class);
				// PayingBillActivity gets the orders built from this shop's cart, the shop id, and
				// true under initialShouldClearCartWhenOrderSuccess.
				intent.putExtra("initialShouldClearCartWhenOrderSuccess", true);
				intent.putExtra("initialShopId", shopId);
				intent.putExtra("ordersForSending", WCShoppingCartManager.sharedInstance().ordersForSendingWithShopId(shopId));
				getActivity().startActivity(intent);
			}
			
			break;
		}
	}
	
	//首次或区域变化时返回true，并记录当前区域id
	private boolean shouldChangeRegion() {
		
		boolean val = false;
		
		// A stored id of zero or less always reports a change; if no region is available, the id
		// stays unset and the next call reports a change again.
		if (currentRegionIdForRequestHttpData <= 0) {
			
			if (WCRegion.instance().getCurrentRegionItem() != null) {
				currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem().getIdd();
			}
			val = true;
		} else {
			// For example, with 3 stored and current region 5, the method stores 5 and returns
			// true; with no current region it returns false and keeps 3.
			if (WCRegion.instance().getCurrentRegionItem() != null
					&& WCRegion.instance().getCurrentRegionItem().getIdd() != currentRegionIdForRequestHttpData) {
				
				currentRegionIdForRequestHttpData = WCRegion.instance().getCurrentRegionItem().getIdd();
				val = true;
			}
		}
		
		return val;
	}
	
	private void showNaviRightButton(boolean show) {
		if (show) {
			btnNaviRight.setVisibility(View.VISIBLE);
		} else {
			btnNaviRight.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Data older than this is reloaded on resume: 1 * 60 * 60 * 1000 is 3,600,000 ms, one hour.
	 */
	private long timeUpdate = 1 * 60 * 60 * 1000;
	@Override
	public void onResume() {
		super.onResume();
		GLog.d(TAG, "onResume()");
		
		// On a region change the held shop is dropped and shopId is reset before loading, so the
		// request and the adapter both use the new region's shop.
		if (this.shouldChangeRegion()) {
			this.showNaviRightButton(false);
			// The new region's cached shop gives shopId; without one, the fallback id is used.
			WCShopItem cachedShop = WCRegion.instance().getCurrentRegionItem() != null
					? WCShopLocalCache.readFromLocalWithShopId(WCRegion.instance().getCurrentRegionItem().getSupermarket()) : null;
			shopId = cachedShop != null ? cachedShop.getIdd() : 227;
			adapterShopItems.shopId = shopId;
			shopItem = null;
			this.startLoadDataFromNet();
		} else {
			
			// Cart contents may have changed while the tab was away, so the bar is redrawn from
			// the held shop even when no reload follows.
			this.refreshUIForBottomShoppingCartView();
			
			if (shopItem == null) {
				this.startLoadDataFromNet();
			} else {
				// A held shop is reloaded when lastUpdateDate is unset, as after a cache-only
				// start, or too old. Resumed 61 minutes after the last reply, the gap of 3,660,000
				// ms exceeds timeUpdate and a reload starts.
				if (lastUpdateDate == null || ((System.currentTimeMillis() - lastUpdateDate.getTime()) > timeUpdate)) {
					this.startLoadDataFromNet();
				}
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		GLog.d(TAG, "onPause()");
		// A task cancelled here goes to AsyncTask's onCancelled instead of onPostExecute, so its
		// reply is never applied.
		this.stopLoadDataFromNet();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GLog.d(TAG, "onStop()");
	}
	
	@Override
	public void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		getActivity().unregisterReceiver(mBroadCastReciver);
		super.onDestroy();
		GLog.d(TAG, "onDestroy()");
	}
	
	private class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only broadcasts whose shop id extra equals shopId are handled; the extra reads as -1
			// when absent.
			if (intent.getAction().equals("kBroadcast_ShoppingCartDidClickedPlusOrMinus")) {	
				//购物车信息刷新
				int currentHandlerPlusOrMinus_ShopId = intent.getIntExtra("currentHandlerPlusOrMinus_ShopId", -1);
				if (currentHandlerPlusOrMinus_ShopId == shopId) {
					boolean isFromItemDetail_shouldRefreshItems = intent.getBooleanExtra("isFromItemDetail_shouldRefreshItems", false);
					
					// Item rows are rebuilt only when the sender sets
					// isFromItemDetail_shouldRefreshItems; the bottom bar is recomputed for every
					// matching broadcast.
					if (isFromItemDetail_shouldRefreshItems) {
						refreshUIItemsForCurrentSelectedCategory();
					}
					
					refreshUIForBottomShoppingCartView();
				}
			}
		}
	}
	
	/********************************* 网络请求代码区  start *****************************************/
	private LoadShopDetailTask curNetTask;
	
	private void startLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
		curNetTask = new LoadShopDetailTask();
		// The argument 0 is not read by doInBackground.
		curNetTask.execute(0);
	}
	
	private void stopLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
	}
	
	/**
	 * Runs one shop request. onPreExecute hides the content and error views behind the progress
	 * bar, doInBackground posts on a worker thread, and onPostExecute handles the reply on the UI
	 * thread.
	 */
	private class LoadShopDetailTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			netErrorRelativeLayout.setVisibility(View.GONE);
			rlMain.setVisibility(View.GONE);
			
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			// Stays empty if the post throws IOException or TimeoutException; onPostExecute shows
			// the error layout whenever JSONUtils.isValidate returns null.
			String jsonStrResult = "";
			try {

				Bundle requestParams = new Bundle();
				requestParams.putInt("shopId", shopId);
				// When a shop is held, its update time is sent as csut, and the 5001 branch merges
				// into that held shop instead of replacing it.
				if (shopItem != null) {
					requestParams.putString("csut", shopItem.getUpdateTime());
				}
				
				jsonStrResult = HttpConnectionUtils.doPost("shop/viewSupermarketApi", requestParams);
				
			} catch (IOException | TimeoutException e) {} 
			
			return jsonStrResult;
		}
		
		@Override
		protected void onPostExecute(String jsonStrResult) {
			
			// Stays true unless state 0, 5001 or 1001 is handled, so a null JSON object, a
			// JSONException or any other state shows the error layout.
			boolean isErrorStr = true;
			
			try {
				JSONObject jsonObj = JSONUtils.isValidate(getActivity(), jsonStrResult);
				if (jsonObj != null) {
					
					if (jsonObj.getInt("state") == 0) {
						
						//成功
						isErrorStr = false;
						showNaviRightButton(true);
						
						// The previous category index carries over to the new shop;
						// refreshUIItemsForCurrentSelectedCategory checks it against the new
						// category list.
						int categoryIndex = 0;
						if (shopItem != null) {
							categoryIndex = shopItem.curSelectCategoryIndex;
						}
						
						shopItem = WCShopItemParser.parseItem(jsonObj.getJSONObject("data"));
						shopItem.curSelectCategoryIndex = categoryIndex;
						lastUpdateDate = new Date();
						// The fresh shop is cached, and the id stored on the region below is the
						// key that the cache lookups in onCreate and onResume read.
						WCShopLocalCache.saveToLocalWithShopItem(shopItem);
						
						hasNotOpenForCurrentRegion_FromNet = false;
						shopId = shopItem.getIdd();
						adapterShopItems.shopId = shopId; // the item rows' +/- act on this shop's cart
						WCRegion.instance().getCurrentRegionItem().setSupermarket(shopId);
						
						// Every full reload empties this shop's cart before the redraw, so items
						// added earlier are dropped.
						WCShoppingCartItem cartItem = WCShoppingCartManager.sharedInstance().cartItemWithShopId(shopId);
						cartItem.emptyCurrentShoppingCart();
						
						refreshUIAll();
					} else if (jsonObj.getInt("state") == 5001) {
						
						isErrorStr = false;
						showNaviRightButton(true);
						
						//需要从本地重新获取数据
						WCShopItem particalShopItem = WCShopItemParser.parseItem(jsonObj.getJSONObject("data"));
						// Counters are merged only when a shop is held and the partial reply
						// carries the same id; otherwise the held shop stays unchanged.
						if (particalShopItem != null 
								&& shopItem != null 
								&& particalShopItem.getIdd() == shopItem.getIdd()) {
							
							shopItem.setCommentCount(particalShopItem.getCommentCount());
							shopItem.setEvaluateCount(particalShopItem.getEvaluateCount());
							shopItem.setFavoriteCount(particalShopItem.getFavoriteCount());
							shopItem.setSupportCount(particalShopItem.getSupportCount());
							shopItem.setViewCount(particalShopItem.getViewCount());
							shopItem.setFavorited(particalShopItem.getFavorited());
							shopItem.setSupported(particalShopItem.getSupported());
							
							WCShopLocalCache.saveToLocalWithShopItem(shopItem);
						}
						
						// Set even when nothing was merged, so the one-hour reload timer restarts.
						lastUpdateDate = new Date();
						refreshUIAll();
						
					} else if (jsonObj.getInt("state") == 1001) {
						
						isErrorStr = false;
						showNaviRightButton(false);
						
						//城市未开通
						hasNotOpenForCurrentRegion_FromNet = true;
						refreshUIAll();
					} else {
						isErrorStr = true;
						showNaviRightButton(false);
					}
				}
			} catch (JSONException e) {}
			
			// The error and content layouts are swapped according to the outcome, and the progress
			// bar is hidden in both cases.
			if (isErrorStr) {
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				rlMain.setVisibility(View.GONE);
			} else {
				netErrorRelativeLayout.setVisibility(View.GONE);
				rlMain.setVisibility(View.VISIBLE);
			}
			
			mProgressBar.setVisibility(View.GONE);
		}
	}
	/********************************* 网络请求代码区  end *****************************************/
}
