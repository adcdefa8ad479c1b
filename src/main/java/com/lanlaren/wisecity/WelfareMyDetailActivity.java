/*
 * Shows one of the user's welfare reservations. It starts from the item passed in the launching
 * intent and then refreshes that item from the server through a bound HTTP service. onCreate reads
 * the serialized item, builds the views and calls scrollView.l(); the first onResume binds the
 * service, and requestReserveDetail posts the reservation id once connectionService is set.
 * ReserveDetailCallback replaces reserveItem with the parsed response, and refreshViews then fills
 * the item, QR code, evaluate and shop sections from that one shared field. Clicks open the shop,
 * product or evaluation screens or a phone-picker dialog, and an OK result from the evaluation
 * screen calls scrollView.l() again.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequest.HttpMethod;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import barcode.QrEncodeException;
import imagedisplay.DpRoundedDisplayer;
import imagedisplay.ImageSizeProcessor;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imagescale.ImageScaleType;
import model.Shop;
import model.Welfare;
import model.WelfareReserveItem;
import model.WelfareReserveItemParser;
import qrcode.QrCodeEncoder;
import utils.ClickFilter;
import utils.DateUtils;
import utils.DensityUtils;
import utils.Logger;

public class WelfareMyDetailActivity extends Activity implements
		View.OnClickListener {

	private final String logTag = "WelfareMyDetailActivity";

	/**
	 * Request code given to startActivityForResult for the evaluation screen and matched in
	 * onActivityResult's switch, so it must stay a final field with a constant initializer to be
	 * usable as a case label.
	 */
	private final int evaluateRequestCode = 5001;
	/**
	 * When true, finish starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP before closing this
	 * screen.
	 */
	private boolean fromNotification = false;

	/**
	 * The reservation on screen: it starts as the serialized extra and is replaced by each
	 * successful detail response. While it is null, refreshViews shows only the no-network layout.
	 */
	private WelfareReserveItem reserveItem;

	/**
	 * Copied from reserveItem.getKind() in onCreate only, so a later response does not change it;
	 * 1 selects the zero-price titles for the nav bar and the shop module heading, and any other
	 * value selects the group-buy titles.
	 */
	private int welfareType;

	/**
	 * Set true in onCreate and cleared in onResume, so only the first resume after creation binds
	 * the service.
	 */
	private boolean needRefresh = false;
	/**
	 * Time of the last successful detail response, formatted into the pull-to-refresh last-updated
	 * label.
	 */
	private Date lastUpdateDate;

	PullToRefreshScrollView scrollView;
	RelativeLayout noNetLayout;
	private LinearLayout contentLayout;
	ImageView picImage;
	private TextView titleText;
	private TextView statusText;
	private TextView priceText;
	private TextView originPriceText;
	private TextView addTimeText;

	private LinearLayout qrCodeLayout;
	private ImageView qrCodeImage;
	private TextView expireTimeText;

	private TextView codeText;

	private LinearLayout evaluateLayout;

	private LinearLayout shopLayout;
	private TextView shopModuleTitleText;
	ImageView shopPicImage;
	private TextView shopVipText;
	private TextView shopTitleText;
	private TextView subTitleText;
	private ImageView telImage;

	DisplayOptions imageOptions;
	DisplayOptions smallImageOptions;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private HttpConnectionService connectionService;
	private ReserveServiceConnection serviceConnection;

	/**
	 * Stores the service instance once binding completes; until then connectionService is null and
	 * requestReserveDetail only starts the bind.
	 */
	public class ReserveServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) service;
			connectionService = binder.getService();
			Logger.debug(logTag, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(logTag, "on Service Disconnected ");
			// Clearing the connection lets a later bindHttpService call bind again;
			// connectionService keeps its last value.
			serviceConnection = null;
		}
	}

	/**
	 * Binds at most once: a non-null serviceConnection means a bind is already under way or done.
	 * Binding is asynchronous, so connectionService stays null until onServiceConnected runs.
	 */
	private void bindHttpService() {
		if (serviceConnection != null) {
			return;
		}
		// bind http connection service
		Intent intent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new ReserveServiceConnection();
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Posts the reservation id to welfareReserve/viewApi. If the service is not connected yet,
	 * this call only binds and sends nothing, so another call is needed once the connection
	 * exists. reserveItem must be non-null here because getId is read first.
	 */
	final void requestReserveDetail() {

		Bundle parms = new Bundle();
		parms.putInt("welfareReserveId", reserveItem.getId());

		if (connectionService != null) {
			connectionService.request("welfareReserve/viewApi",
					HttpMethod.POST, parms, new ReserveDetailCallback());
		} else {
			bindHttpService();
		}
	}

	class ReserveDetailCallback extends ResponseCallback {

		@Override
		public void onResponse(String responseContent) {

			try {
				JSONObject result = ResponseParser.parse(
						WelfareMyDetailActivity.this, responseContent);

				// State 0 means success: the data object becomes the new reserveItem and the
				// refresh time label is updated.
				if (result != null && result.getInt("state") == 0) {

					JSONObject dataObj = result.getJSONObject("data");
					reserveItem = WelfareReserveItemParser
							.parse(dataObj);

					lastUpdateDate = new Date();

					scrollView.getLoadingLayoutProxy().setLastUpdatedLabel(
							DateUtils.formatDateTime(lastUpdateDate));

				} else if (result != null && result.getInt("state") == 1001) {
					// 无优惠
					WCApplication.showToast("暂无促销");

					// State 1001 hands hasSales=false back to the caller with RESULT_OK and closes
					// the screen after a toast.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("hasSales", false);
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish();

				} else {
					// Any other state keeps the previous reserveItem and only shows an error
					// toast.
					WCApplication.showToast("加载错误");
				}
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");

			} finally {

				// The finally block runs on every outcome, including a JSON error and the closing
				// 1001 branch, so the views are always redrawn from whatever reserveItem now
				// holds.
				scrollView.k();

				refreshViews();
			}
		}
	}

	/**
	 * With no reservation, only the no-network layout is visible, and clicking it reloads;
	 * otherwise the content is shown and each update method redraws its own section from
	 * reserveItem.
	 */
	private void refreshViews() {
		if (reserveItem == null) {
			noNetLayout.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);

		} else {
			noNetLayout.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.VISIBLE);

			updateItemViews();

			updateQrCode();

			updateEvaluateVisibility();

			updateShopViews();
		}
	}

	/**
	 * Only status 1 (unconsumed) shows the QR block. Its bitmap encodes the fixed scheme prefix
	 * plus the code at 240 dp converted to pixels. An empty code or an encoding failure hides the
	 * layout, but the code and end-date texts below are still set.
	 */
	private void updateQrCode() {

		if (reserveItem == null || reserveItem.getStatus() != 1) { // 未消费
			qrCodeLayout.setVisibility(View.GONE);
		} else {
			try {

				String code = reserveItem.getCode();

				if (!code.equals("")) {
					// 生成二维码
					String barcodeContents = "zwxwelconco://" + code;
					qrCodeLayout.setVisibility(View.VISIBLE);
					Bitmap bitmap = QrCodeEncoder.encode(barcodeContents,
							DensityUtils.dpToPx(240.0F));

					qrCodeImage.setImageBitmap(bitmap);

				} else {
					qrCodeLayout.setVisibility(View.GONE);
				}

			} catch (QrEncodeException e) {
				qrCodeLayout.setVisibility(View.GONE);
				e.printStackTrace();
			}

			codeText.setText("消费密码: " + reserveItem.getCode());
			expireTimeText.setText("截止日期: "
					+ (reserveItem.getWelfare() == null ? "" : DateUtils
							.formatDate(reserveItem.getWelfare().getEndTime())));
		}
	}

	/**
	 * Requires a non-null reserveItem. Welfare may be null; in that case only the picture
	 * placeholder, status and add time are filled and the title and price are blanked.
	 */
	private void updateItemViews() {
		Welfare welfare = reserveItem.getWelfare();

		if (welfare == null || welfare.getImageUrl() == null
				|| welfare.getImageUrl().length() <= 0) {
			// The tag records which URL this view was asked to show, or empty for the placeholder.
			picImage.setTag("");
			picImage.setImageResource(R.drawable.default_pic100b);
		} else {
			picImage.setTag(welfare.getImageUrl());
			imageLoader.displayImage(welfare.getImageUrl(), picImage,
					imageOptions, new ProductImageListener(this));
		}

		// Status maps to a label and colour: 1 unconsumed, 2 awaiting review, 3 consumed, 4
		// expired. Any other value clears the label but leaves the previous colour.
		int status = reserveItem.getStatus();

		switch (status) {
		case 1: // 未消费
			statusText.setText("未消费");
			statusText
					.setTextColor(getResources().getColor(R.color.theme_main_navi_color));
			break;
		case 2: // 待评价
			statusText.setText("待评价");
			statusText
					.setTextColor(getResources().getColor(R.color.theme_map_color));
			break;
		case 3: // 已消费
			statusText.setText("已消费");
			statusText
					.setTextColor(getResources().getColor(R.color.welfare_status_gray_color));
			break;
		case 4: // 已过期
			statusText.setText("已过期");
			statusText
					.setTextColor(getResources().getColor(R.color.welfare_status_gray_color));
			break;
		default:
			statusText.setText("");
		}

		if (welfare == null) {
			titleText.setText("");
			priceText.setText("");
			originPriceText.setVisibility(View.GONE);
			addTimeText.setText(DateUtils.formatDateShort(reserveItem.getAddTime()));
			return;
		}

		titleText.setText(welfare.getTitle());

		// Kind 1 always shows a price of ¥0, whatever prices the welfare carries.
		if (reserveItem.getKind() == 1) {
			priceText.setText("在武乡价: ¥0");
		} else {
			// With a discount set, the comma lists are read as ascending tiers and the last entry
			// is shown as the lowest: a discount list "9,8,7" gives 最低7折, and otherwise a price
			// list "50,40" gives 最低¥40. Without a discount, the whole list string is shown as is.
			// The discount list is checked before the price list in both branches.
			if (welfare.getDiscount() != null
					&& welfare.getDiscount().length() > 0) {
				if (welfare.getDiscountList() != null
						&& welfare.getDiscountList().length() > 0) {
					String[] arrayStrings = welfare.getDiscountList().split(",");
					priceText.setText("在武乡价:" + "最低"
							+ arrayStrings[arrayStrings.length - 1] + "折");

				} else if (welfare.getPriceList() != null
						&& welfare.getPriceList().length() > 0) {
					String[] arrayStrings = welfare.getPriceList().split(",");
					priceText.setText("在武乡价:" + "最低¥"
							+ arrayStrings[arrayStrings.length - 1]);

				} else {
					priceText.setText("在武乡价:" + "¥" + welfare.getPrice());
				}

			} else {
				if (welfare.getDiscountList() != null
						&& welfare.getDiscountList().length() > 0) {
					priceText.setText("在武乡价:" + welfare.getDiscountList()
							+ "折");

				} else if (welfare.getPriceList() != null
						&& welfare.getPriceList().length() > 0) {
					priceText.setText("在武乡价:" + "¥" + welfare.getPriceList());

				} else {
					priceText.setText("在武乡价:" + "¥" + welfare.getPrice());
				}
			}
		}

		// originPriceText
		if (welfare.getPrice() != null && welfare.getPrice().length() > 0) {
			originPriceText.setVisibility(View.VISIBLE);
			originPriceText.setText("¥" + welfare.getPrice());
		} else {
			originPriceText.setVisibility(View.GONE);
		}

		addTimeText.setText(DateUtils.formatDateShort(reserveItem.getAddTime()));
	}

	/**
	 * The evaluation entry is visible only for status 2; its click opens the evaluation screen.
	 */
	private void updateEvaluateVisibility() {

		if (reserveItem == null || reserveItem.getStatus() != 2) {
			evaluateLayout.setVisibility(View.GONE);
		} else {
			evaluateLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The shop is null when either the welfare or its shop is missing. Then the name fields are
	 * blanked, the VIP badge is hidden and the placeholder image is used. The badge shows for VIP
	 * level 1 and above.
	 */
	private void updateShopViews() {
		shopModuleTitleText
				.setText(welfareType == 1 ? "本次0元抢购提供方" : "本次团购提供方");

		Shop shop = reserveItem.getWelfare() == null ? null : reserveItem
				.getWelfare().getShop();

		shopVipText.setVisibility(shop == null || shop.getVipLevel() < 1 ? View.GONE
				: View.VISIBLE);
		shopTitleText.setText(shop == null ? "" : shop.getName());
		subTitleText.setText(shop == null ? "" : shop.getSubTitle());

		if (shop == null || shop.getImageUrl() == null
				|| shop.getImageUrl().length() <= 0) {
			shopPicImage.setTag("");
			shopPicImage.setImageResource(R.drawable.default_pic70);
		} else {
			shopPicImage.setTag(shop.getImageUrl());
			imageLoader.displayImage(shop.getImageUrl(), shopPicImage,
					imageOptions, new ShopImageListener(this));
		}
	}

	/**
	 * Binds views and listeners. It must run after setContentView and after welfareType is set,
	 * because the nav title depends on it. The QR and evaluate layouts start visible and the
	 * content hidden until refreshViews decides.
	 */
	private void initViews() {

		// title
		RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.nav_title_rl);
		titleLayout.setBackgroundResource(R.color.theme_map_color);

		ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		backButton.setOnClickListener(this);

		TextView navTitleText = (TextView) findViewById(R.id.nav_title_title_text);
		navTitleText.setText(welfareType == 1 ? "0元抢购详情" : "火爆团购详情");

		Button rightButton = (Button) findViewById(R.id.nav_title_btn_right);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("刷新");
		rightButton.setOnClickListener(this);

		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		noNetLayout.setVisibility(View.GONE);
		noNetLayout.setOnClickListener(new NoNetReloadListener(this));
		contentLayout = (LinearLayout) findViewById(R.id.welfare_my_detail_linearlayout_main);
		contentLayout.setVisibility(View.GONE);

		scrollView = (PullToRefreshScrollView) findViewById(R.id.welfare_my_detail_pulltorefresh_scrollview);
		scrollView.setOnRefreshListener(new ReserveRefreshListener(this));

		LinearLayout itemLayout = (LinearLayout) findViewById(R.id.listview_welfare_my_linearlayout_main);
		itemLayout.setBackgroundColor(getResources().getColor(
				R.color.white_color));
		itemLayout.setOnClickListener(this);

		picImage = (ImageView) findViewById(R.id.listview_welfare_my_imageview_pic);
		titleText = (TextView) findViewById(R.id.listview_welfare_my_textview_title);
		statusText = (TextView) findViewById(R.id.listview_welfare_my_textview_status);
		priceText = (TextView) findViewById(R.id.listview_welfare_my_textview_price);
		originPriceText = (TextView) findViewById(R.id.listview_welfare_my_textview_originprice);
		addTimeText = (TextView) findViewById(R.id.listview_welfare_my_textview_addtime);

		// Strike-through plus anti-aliasing marks the original price as crossed out.
		originPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线并加清晰
		originPriceText.getPaint().setAntiAlias(true);

		qrCodeLayout = (LinearLayout) findViewById(R.id.welfare_my_detail_qrcode_linearlayout_main);
		qrCodeLayout.setVisibility(View.VISIBLE);
		qrCodeImage = (ImageView) findViewById(R.id.welfare_my_detail_qrcode_imageview_qrcode);
		codeText = (TextView) findViewById(R.id.welfare_my_detail_qrcode_textview_code);
		expireTimeText = (TextView) findViewById(R.id.welfare_my_detail_qrcode_textview_expiretime);

		evaluateLayout = (LinearLayout) findViewById(R.id.welfare_my_detail_do_evaluate_linearlayout_main);
		evaluateLayout.setVisibility(View.VISIBLE);
		evaluateLayout.setOnClickListener(this);

		shopLayout = (LinearLayout) findViewById(R.id.welfare_detail_module_shop_linearlayout_main);
		shopLayout.setOnClickListener(this);

		shopModuleTitleText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_module_title);
		shopPicImage = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_pic);
		shopVipText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_vip);
		shopTitleText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_title);
		subTitleText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_sub_title);
		telImage = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_tel);
		telImage.setOnClickListener(this); // 拨打电话事件
	}

	/**
	 * Both the back key and the nav back button end up here, so the return to MainActivity for
	 * notification launches covers each way out.
	 */
	@Override
	public void finish() {

		if (fromNotification) {
			Logger.debug(logTag, "从点击通知而来！");
			// 跳转到主界面
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * Only RESULT_OK for evaluateRequestCode acts. It calls scrollView.l(), the same call used by
	 * onCreate and the refresh button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case evaluateRequestCode:
				scrollView.l();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * ClickFilter.isFastClick gates every click, so rapid repeats are dropped before the switch.
	 */
	@Override
	public void onClick(View v) {
		if (!ClickFilter.isFastClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:
				finish();
				break;

			case R.id.nav_title_btn_right:
				scrollView.l();
				break;

			case R.id.welfare_detail_module_shop_linearlayout_main:
				// 跳转到商户详情页
				if (reserveItem.getWelfare() == null)
					break;
				// Opens the shop by the welfare's shop id; the case is skipped when the welfare is
				// missing.
				Intent shopIntent = new Intent(this, ShopDetailActivity.class);
				shopIntent.putExtra("shopId", reserveItem.getWelfare()
						.getShopId());
				startActivity(shopIntent);
				break;

			case R.id.welfare_detail_module_shop_iv_tel:
				if (reserveItem != null
						&& reserveItem.getWelfare() != null
						&& reserveItem.getWelfare().getShop() != null
						&& reserveItem.getWelfare().getShop().getPhones() != null
						&& reserveItem.getWelfare().getShop().getPhones()
								.length() > 0) {
					// The phones field is comma-separated. Each entry becomes a dialog row, and
					// PhoneDialogListener gets the same array so it can map the chosen index back
					// to a number.
					String[] phones = reserveItem.getWelfare().getShop()
							.getPhones().split(",");
					new AlertDialog.Builder(this)
							.setTitle("电话预约、咨询")
							.setItems(phones, new PhoneDialogListener(this, phones))
							.show();
				}
				break;

			case R.id.welfare_my_detail_do_evaluate_linearlayout_main:
				Intent evaluateIntent = new Intent(this,
						WelfareEvaluateCreateActivity.class);

				// Evaluation id 0 goes with the reservation id. The result comes back through
				// onActivityResult under evaluateRequestCode.
				evaluateIntent.putExtra("welfareReserveId", reserveItem.getId());
				evaluateIntent.putExtra("welfareEvaluateId", 0);
				startActivityForResult(evaluateIntent, evaluateRequestCode);
				break;

			case R.id.listview_welfare_my_linearlayout_main:
				Intent productIntent = new Intent(this,
						WelfareDetailActivity.class);
				// The product screen gets the reservation's kind and welfare id, with
				// showNaviRightShop set to false.
				productIntent.putExtra("welfareKind", reserveItem.getKind());
				productIntent.putExtra("welfareId", reserveItem.getWelfareId());
				productIntent.putExtra("showNaviRightShop", false);
				startActivity(productIntent);
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On Android, window features must be requested before setContentView, and the custom
		// title layout is set right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.activity_welfare_my_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			this.reserveItem = (WelfareReserveItem) extras
					.getSerializable("welfareReserveItem");
			if (this.reserveItem != null) {
				this.welfareType = this.reserveItem.getKind();
			}
		}

		// Options used for both the product and shop pictures: a placeholder while loading or for
		// an empty URI, memory and disk caching, exact scaling, RGB_565 bitmaps and an
		// ImageSizeProcessor(100) pre-step.
		imageOptions = new DisplayOptions.DisplayOptionsBuilder()
				.showImageOnLoading(R.drawable.default_pic600400)
				.showImageForEmptyUri(R.drawable.default_pic600400)
				.showImageOnFail(0).considerExifParams(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
				.preProcessor(new ImageSizeProcessor(100)).build();

		// Same caching and scaling as imageOptions, but with a rounded-corner displayer of 17 dp
		// converted to pixels and no loading placeholder.
		smallImageOptions = new DisplayOptions.DisplayOptionsBuilder()
				.showImageOnFail(0).considerExifParams(true).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true)
				.displayer(new DpRoundedDisplayer(DensityUtils.dpToPx(17.0F)))
				.build();

		initViews();

		// Makes the following onResume bind the HTTP service.
		needRefresh = true;

		scrollView.l();
	}

	/**
	 * Unbinds only when a bind was started. Nulling the field stops a second unbind for the same
	 * connection.
	 */
	@Override
	protected void onDestroy() {
		Logger.debug(logTag, "onDestroy()");

		// 解了绑定
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (needRefresh) {
			bindHttpService();
		}

		needRefresh = false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
}
