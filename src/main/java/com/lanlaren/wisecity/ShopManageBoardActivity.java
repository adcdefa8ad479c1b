/*
 * Shows a management menu for one shop, which arrives as the serializable "initialShopItem" extra
 * and is read in onCreate before the widgets are bound, since binding reads its name. Every menu
 * row shares one click handler that opens another screen and passes it the shop id; several rows
 * go on only after a GlobalUtils VIP check passes. Screens opened for a result write their changes
 * straight into the in-memory shop object, so later launches from this menu see the latest data.
 * They also raise a flag that finish() returns to the caller so it can reload the shop.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCItemItem;
import com.lanlaren.wisecity.model.item.WCItemItemParser;
import com.lanlaren.wisecity.model.item.WCShopItem;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.StringUtils;
import com.zxing.activity.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopManageBoardActivity extends Activity implements View.OnClickListener {
	/**
	 * Each code links a startActivityForResult call to its branch in onActivityResult, so the
	 * values must stay distinct.
	 */
	private final static int Request_Code_Shop_Manage_Photo = 1001;
	private final static int Request_Code_Shop_Notice_Manage = 1002;
	private final static int Request_Code_Shop_Sales_Manage = 1003;
	private final static int Request_Code_Shop_Item_Create = 1005;
	private final static int Request_Code_Shop_License_Idendify = 1007;
	private final static int Request_Code_Shop_BaseInfo_Modify =1009;
	
	/**
	 * Edited in place by the result branches, so reopening the notice or sales editor after a
	 * change shows the updated values without a reload.
	 */
	private WCShopItem initialShopItem;
	
	/**
	 * Set to true by any handled child result and never cleared. finish() uses it to decide
	 * whether to return a result at all.
	 */
	private boolean shouldReloadMyShop = false;
	
	/**
	 * Kept as a field because resetData rewrites this label on every resume and right after a
	 * license result.
	 */
	private TextView tvTitleShopLicense;
	
	/**
	 * Looks up the title bar and menu rows and registers this activity as the listener for all
	 * menu rows; onClick then dispatches on the view id. Must run after initialShopItem is
	 * assigned, since the shop-name title reads it.
	 */
	private void getAllWidgets(){
		ImageButton imgBtn = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("管理店铺");
		Button bt_right = (Button) findViewById(R.id.nav_title_btn_right);
		// The shared title layout's right button has no use on this screen, so it is removed from
		// layout.
		bt_right.setVisibility(View.GONE);
		                                                                                                
		tvTitle = (TextView) findViewById(R.id.shop_manage_board_textview_title_shopname);
		tvTitle.setText("[查看店铺主页] " + Constants.VALID_STRING(initialShopItem.getName()));
		
		tvTitleShopLicense = (TextView)findViewById(R.id.shop_manage_board_textview_title_shoplicense);
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.shop_manage_board_relativelayout_view_shop_homepage);
		rl.setOnClickListener(this);
		
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_view_shop_orderslist);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_view_shopincome);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_view_saoyisao);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_create_item_inshop);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_manage_items_inshop);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_manage_shopitem_category);
		rl.setOnClickListener(this);
		rl = (RelativeLayout) findViewById(R.id.shop_manage_board_relativelayout_update_shop_baseinfo);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_update_shopnotice);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_update_shop_sales);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_update_shopphotoes);
		rl.setOnClickListener(this);
		rl = (RelativeLayout)findViewById(R.id.shop_manage_board_relativelayout_view_shop_license);
		rl.setOnClickListener(this);
		rl = (RelativeLayout) findViewById(R.id.shop_manage_board_relativelayout_manage_shop_emplyee);
		rl.setOnClickListener(this);
	}
	
	/**
	 * Any validLicense value above 0 counts as verified. The license branch in onActivityResult
	 * sets it to 1, which flips the label to the verified text.
	 */
	private void resetData() {
		if (initialShopItem.getValidLicense() > 0) {
			tvTitleShopLicense.setText("营业执照（已验证）");
		} else {
			tvTitleShopLicense.setText("营业执照（尚未验证）");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom-title feature to be requested before setContentView and the
		// title layout to be set after it, so these three calls must stay in this order.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_manage_board);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("initialShopItem")) {
				initialShopItem = (WCShopItem) bundle.getSerializable("initialShopItem");
			}
		}
		getAllWidgets();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are applied; a cancelled child screen leaves both the shop object
		// and the reload flag unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Shop_Manage_Photo: {
				if (data != null) {
					shouldReloadMyShop = true;
					// The album screen returns all photos as one ';'-joined string; for example
					// "a.jpg;b.jpg" becomes a two-element array. A missing or empty string clears
					// the images.
					String strPhotosTmp = data.getStringExtra("photos");
					if (strPhotosTmp != null && strPhotosTmp.length() > 0) {
						initialShopItem.setImages(strPhotosTmp.split(";"));
					} else {
						initialShopItem.setImages(null);
					}
				}
			}
				break;
			case Request_Code_Shop_Notice_Manage:
				if (data != null) {
					shouldReloadMyShop = true;
					// The returned notice text replaces the stored notice, which the next
					// notice-editor launch then reads back as its "content".
					String notice = StringUtils.noNull(data.getExtras().getString("noticeContent"));
					initialShopItem.setNotice(notice);
				}
				break;
				
			case Request_Code_Shop_Sales_Manage: {
				// A sales result is applied only when the "isDelete" key is present. A delete
				// clears the sales item; a photos-only refresh swaps just the images on the
				// existing item; otherwise the server reply JSON is parsed.
				if (data != null && data.getExtras().containsKey("isDelete")) {
					shouldReloadMyShop = true;
					boolean isDelete = data.getExtras().getBoolean("isDelete", false);
					boolean refreshPhotosOnly = data.getExtras().getBoolean("refreshPhotosOnly", false);
					if (isDelete) {
						initialShopItem.setSales(null);
					} else if (refreshPhotosOnly){
						WCItemItem salesItemTmp = initialShopItem.getSales();
						salesItemTmp.setImages(data.getExtras().getStringArray("item_images"));
						initialShopItem.setSales(salesItemTmp);
					} else {
						// The reply is accepted only when "state" is 0, and its "data" object is
						// then parsed into the new sales item. Parse failures and nonzero states
						// keep the previous sales item.
						String jsonStrResultTmp = data.getExtras().getString("jsonStrResult");
						try {
							JSONObject jsonObj = new JSONObject(jsonStrResultTmp);
							int state = jsonObj.getInt("state");
							if (state == 0) {
								initialShopItem.setSales(WCItemItemParser.parseItem(jsonObj.getJSONObject("data")));
							}
						} catch (JSONException e) {
						}
					}
				}
			}
			break;
			case Request_Code_Shop_License_Idendify: {
				if (data != null) {
					shouldReloadMyShop = true;
					String license1 = StringUtils.noNull(data.getExtras().getString("license1"));
					String license2 = StringUtils.noNull(data.getExtras().getString("license2"));
					// Returning from the identify screen marks the license valid locally and
					// stores both license strings. resetData then updates the label right away
					// instead of waiting for the next resume.
					initialShopItem.setValidLicense(1);
					initialShopItem.setLicense1(license1);
					initialShopItem.setLicense2(license2);
					resetData();
				}
			}
				break;
				
			case Request_Code_Shop_BaseInfo_Modify: {
				if (data != null) {
					// Any OK result from the base-info editor flags a reload. That editor got the
					// shop through GlobalUtils.shopItemForCreateActivity, not through intent
					// extras.
					shouldReloadMyShop = true;
					boolean shouldRefreshShopDetail = data.getExtras().getBoolean("shouldRefreshShopDetail", false);
					if (shouldRefreshShopDetail) {
						shouldReloadMyShop = true;
					}
				}
			}break;
			
			default:
				break;
			} // switch
		} // if
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first display after onCreate and again after every child screen closes,
		// keeping the license label in line with initialShopItem.
		resetData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Both the title-bar back button and the default system back handling end up here. The result
	 * is set before super.finish() and only when something changed; otherwise the caller receives
	 * Android's default cancelled result.
	 */
	@Override
	public void finish(){
		if (shouldReloadMyShop) {
			Intent data = new Intent();
			Bundle extras = new Bundle();
			extras.putBoolean("shouldReloadMyShop", shouldReloadMyShop);
			data.putExtras(extras);
			setResult(	RESULT_OK ,data);
		}
		super.finish();
	}
	
	@Override
	public void onClick(View view) {
		// When FastClickUtil reports a fast double click, the click is ignored, so one row cannot
		// open its screen twice in quick succession.
		if(!FastClickUtil.isFastDoubleClick()){
			switch(view.getId()){
				case R.id.shop_manage_board_relativelayout_view_shop_homepage:
					this.clickedCell_ViewShopHomePage();
					break;
				case R.id.shop_manage_board_relativelayout_view_shop_orderslist:
					this.clickedCell_ViewShopOrdersList();
					break;
				case R.id.shop_manage_board_relativelayout_view_shopincome:
					this.clickedCell_ViewShopIncome();
					break;
				case R.id.shop_manage_board_relativelayout_view_saoyisao:
					this.do_clickedBtnToSaoyisao();
					break;
				
				case R.id.shop_manage_board_relativelayout_create_item_inshop:
					this.clickedCell_CreateItemInShop();
					break;
				case R.id.shop_manage_board_relativelayout_manage_items_inshop:
					this.clickedCell_ManageItemsInShop();
					break;
				case R.id.shop_manage_board_relativelayout_manage_shopitem_category:
					this.clickedCell_ManageShopItemCategory();
					break;
					
				case R.id.shop_manage_board_relativelayout_update_shop_baseinfo:
					this.clickedCell_UpdateShopBaseinfo();
					break;
				case R.id.shop_manage_board_relativelayout_update_shopnotice:
					this.clickedCell_UpdateShopNotice();
					break;
				case R.id.shop_manage_board_relativelayout_update_shop_sales:
					this.clickedCell_UpdateShopSales();
					break;
				case R.id.shop_manage_board_relativelayout_update_shopphotoes:
					this.clickedCell_UpdateShopPhotoes();
					break;
				case R.id.shop_manage_board_relativelayout_view_shop_license:
					this.clickedCell_ViewShopLicense();
					break;
				case R.id.shop_manage_board_relativelayout_manage_shop_emplyee:
					this.clickedCell_ManageShopEmplyee();
					break;
			}
		}
	}
	
	/**
	 * Opens the public shop page with no VIP check, passing the id and a non-null display name.
	 */
	private void clickedCell_ViewShopHomePage(){
		Intent intent = new Intent(this, ShopHomePageActivity.class);
		intent.putExtra("shopId", initialShopItem.getIdd());
		intent.putExtra("initialShopName", Constants.VALID_STRING(initialShopItem.getName()));
		this.startActivity(intent);
	}
	
	private void clickedCell_ViewShopOrdersList(){
		// The orders, income, item-creation, item-management and category rows all go on only when
		// this GlobalUtils check returns true; otherwise nothing is launched.
		if (GlobalUtils.isShopVip_IfNotShouldShowAlertView(ShopManageBoardActivity.this, initialShopItem)) {
			Intent intent = new Intent(this, ShopOrdersListActivity.class);
			intent.putExtra("shopId", initialShopItem.getIdd());
			this.startActivity(intent);
		}
	}
	
	private void clickedCell_ViewShopIncome(){
		if (GlobalUtils.isShopVip_IfNotShouldShowAlertView(ShopManageBoardActivity.this, initialShopItem)) {
			Intent intent = new Intent(ShopManageBoardActivity.this, ShopIncomeActivity.class);
			intent.putExtra("shopId", initialShopItem.getIdd());
			this.startActivity(intent);
		}
	}
	
	private void do_clickedBtnToSaoyisao() {
		// The scanner opens only for a logged-in user; otherwise the click does nothing.
		if (WCUser.user().isLogon()) {
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivity(openCameraIntent);
		}
	}
	
	private void clickedCell_CreateItemInShop(){
		if (GlobalUtils.isShopVip_IfNotShouldShowAlertView(ShopManageBoardActivity.this, initialShopItem)) {
			Intent intent = new Intent(ShopManageBoardActivity.this, ShopItemCreateActivity.class);
			// A new regular item is signalled by isCreate true and itemId 0. itemKind 1 marks a
			// normal item, while the sales flow uses kind 3 with the same editor.
			intent.putExtra("isCreate", true);
			intent.putExtra("isSales", false);
			intent.putExtra("shopId", initialShopItem.getIdd());
			intent.putExtra("itemId", 0);
			intent.putExtra("itemKind", 1);
			startActivityForResult(intent, Request_Code_Shop_Item_Create);
		}
	}
	private void clickedCell_ManageItemsInShop(){
		if (GlobalUtils.isShopVip_IfNotShouldShowAlertView(ShopManageBoardActivity.this, initialShopItem)) {
			Intent intent = new Intent(ShopManageBoardActivity.this, ShopItemsManageActivity.class);
			intent.putExtra("shopId", initialShopItem.getIdd());
			this.startActivity(intent);
		}
	}
	private void clickedCell_ManageShopItemCategory(){
		if (GlobalUtils.isShopVip_IfNotShouldShowAlertView(ShopManageBoardActivity.this, initialShopItem)) {
			Intent intent = new Intent(ShopManageBoardActivity.this, ShopItemCategoryManageActivity.class);
			intent.putExtra("shopId", initialShopItem.getIdd());
			this.startActivity(intent);
		}
	}
	
	private void clickedCell_UpdateShopBaseinfo(){
		Intent intent = new Intent(this, ShopCreateActivity.class);
		intent.putExtra("isCreate", false);
		// The editor receives this same WCShopItem reference through a GlobalUtils field rather
		// than a serialized copy.
		GlobalUtils.getInstance().shopItemForCreateActivity = initialShopItem;
		this.startActivityForResult(intent, Request_Code_Shop_BaseInfo_Modify);
	}
	private void clickedCell_UpdateShopNotice(){
		Intent intent = new Intent(this, WCShopNoticeManageActivity.class);
		intent.putExtra("shopId", initialShopItem.getIdd());
		// The current notice is passed as "content" so the editor opens prefilled.
		intent.putExtra("content", initialShopItem == null ? "" : Constants.VALID_STRING(initialShopItem.getNotice()));
		this.startActivityForResult(intent, Request_Code_Shop_Notice_Manage);
	}
	private void clickedCell_UpdateShopSales(){
		Intent intent = new Intent(this, ShopItemCreateActivity.class);
		// With no sales item yet, the editor is opened in create mode with itemId 0. Otherwise the
		// existing item's id, title, description, times and images are passed so it opens
		// prefilled.
		if (initialShopItem.getSales() == null) {
			intent.putExtra("isCreate", true);
			intent.putExtra("itemId", 0);
		} else {
			intent.putExtra("isCreate", false);
			WCItemItem salesTmp = initialShopItem.getSales();
			intent.putExtra("itemId", salesTmp.getIdd());
			intent.putExtra("item_title", salesTmp.getTitle());
			intent.putExtra("item_content", salesTmp.getDesc());
			intent.putExtra("item_starttime", salesTmp.getStartTime());
			intent.putExtra("item_endtime", salesTmp.getEndTime());
			intent.putExtra("item_images", salesTmp.getImages());
		}
		intent.putExtra("isSales", true);
		intent.putExtra("shopId", initialShopItem.getIdd());
		// isSales true and itemKind 3 tell ShopItemCreateActivity it is editing the shop's sales
		// item; its result is handled by the Request_Code_Shop_Sales_Manage branch.
		intent.putExtra("itemKind", 3);
		this.startActivityForResult(intent, Request_Code_Shop_Sales_Manage);
	}
	private void clickedCell_UpdateShopPhotoes(){
		Intent intent = new Intent(this, WCShopManageAlbumActivity.class);
		intent.putExtra("ShopAlbumManage_IsShop", true);
		// The album editor gets the current image array and later returns the ';'-joined "photos"
		// string handled in onActivityResult.
		intent.putExtra("ShopAlbumManage_ItemKind", 0);
		intent.putExtra("ShopAlbumManage_ShopOrItemId", initialShopItem.getIdd());
		intent.putExtra("ShopAlbumManage_Images", initialShopItem.getImages());
		startActivityForResult(intent, Request_Code_Shop_Manage_Photo);
	}
	private void clickedCell_ViewShopLicense() {
		Intent intent = new Intent(this, ShopIdentifyActivity.class);
		// hasPass starts as true but is used only in the unverified branch, where it is
		// overwritten to false. A verified shop gets just a toast and no screen.
		intent.putExtra("hasPass", true);
		if (initialShopItem.getValidLicense() > 0) {
			WCApplication.showToast("已验证");
		} else {
			intent.putExtra("hasPass", false);
			intent.putExtra("shopId", initialShopItem.getIdd());
			intent.putExtra("type", 1);
			startActivityForResult(intent, Request_Code_Shop_License_Idendify);
		}
	}
	private void clickedCell_ManageShopEmplyee() {
		// Opens employee management with only the shop id and waits for no result, so changes made
		// there never set the reload flag.
		Intent intent = new Intent(this, ShopManageEmployeeActivity.class);
		intent.putExtra("shopId", initialShopItem.getIdd());
		this.startActivity(intent);
	}
}
