/*
 * Shows one yellow-page listing (name, category, address, description, static map picture, phone)
 * and lets the user refresh it, favorite or unfavorite it, dial it, comment on it, share it,
 * report it, or, for the owner, delete it, update it or ask to pin it. The listing arrives as a
 * serialized extra in onCreate and is rendered by setData, which later callbacks run again after
 * they change the item. Network calls go through HttpConnectionService, bound on the first
 * onResume and unbound in onDestroy; until onServiceConnected sets mService, every request method
 * takes its fallback branch and starts binding instead. Each request gets its own callback class,
 * which parses a JSON reply whose "state" is 0 on success and then updates the item, the views or
 * other screens.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.activity.base.WCMapShowActivity;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.model.item.WCYellowPageItem;
import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DateUtil;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YellowPageDetailActivity extends Activity implements View.OnClickListener {

	private final String TAG = "YellowPageDetailActivity";

	/**
	 * Request code for the edit screen; onActivityResult matches it to copy the edited listing
	 * back in.
	 */
	private static final int Request_Code_Update_YellowPage = 1000;

	/**
	 * Set true at the end of onCreate and cleared on the first onResume, so that resume alone
	 * starts binding the service.
	 */
	private boolean isInitial = false;

	/**
	 * Filled in asynchronously by onServiceConnected; while null, requests are not sent.
	 */
	private HttpConnectionService mService;
	/**
	 * Non-null while a bind is in progress or active; setCurrentConnService uses it to avoid
	 * binding twice, and onDestroy unbinds it.
	 */
	private MConnService mConnService;
	/**
	 * Receives the binder from HttpConnectionService and pulls the service instance out of it.
	 */
	public class MConnService implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder binder = (HttpConnectionService.MBinder)service;
			mService = binder.getService();			
			GLog.d(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			GLog.d(TAG, "on Service Disconnected ");
			mConnService = null;
		}		
	};
	/**
	 * Binds at most once per connection object, because it returns early while mConnService is
	 * set; BIND_AUTO_CREATE starts the service if needed.
	 */
	private void setCurrentConnService(){
		if (mConnService != null) {
			return;
		}
		Intent intent = new Intent(this,HttpConnectionService.class);
		mConnService = new MConnService();
		bindService(intent, mConnService, Context.BIND_AUTO_CREATE);
	}

	private PullToRefreshScrollView mScrollView;

	/**
	 * Set from the launching intent; when true, onCreate skips the ownership check it otherwise
	 * runs.
	 */
	private boolean fromFavorite = false;

	private ImageButton ibBottomFavorite;

	/**
	 * Set from the launching intent; the delete button and the update button appear only when this
	 * is true and the current user owns the listing.
	 */
	private boolean fromMyPublish = false;

	private TextView tvCommentTipTitle;

	private Button btnNaviRight;

	//当前这条店铺信息
	private WCYellowPageItem yellowPageItem;
	private TextView tvTitleName;
	private TextView tvKind;
	private TextView tvAddress;
	private TextView tvDesc;
	private ImageView ivAddressPic;
	/**
	 * Time of the last successful refresh, shown as the pull-to-refresh "last updated" label.
	 */
	private Date lastUpdateTime;

	/**
	 * At most one progress dialog is held here; showPd dismisses it before showing another.
	 */
	private ProgressDialog pd;

	private void loadDataFromNet(){
		Bundle params = new Bundle();
		// The listing id is the only parameter the view request sends.
		params.putInt("yellowPageId", yellowPageItem.getIdd());
		// If the service is not bound yet, this call ends the refresh, only starts binding and sends
		// no request.
		if (mService != null) {
			mService.doConnServer("yellowPage/viewApi", HttpConnectionUtils.Verb.POST, params , new MCallBack());
		} else {
			mScrollView.onRefreshComplete();
			setCurrentConnService();
		}
	}

	/**
	 * Handles the pull-to-refresh reply. Only the "favorited" field is read from the reply's data;
	 * all other shown fields are drawn again from the existing item.
	 */
	class MCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageDetailActivity.this, jsonStrResult);
				//请求成功
				if(jsonObj != null && jsonObj.getInt("state") == 0){
					int favorited = jsonObj.getJSONObject("data").getInt("favorited");
					yellowPageItem.setFavorited(favorited);
					setData();		
					// The timestamp is taken only after a successful reply, so a failed refresh
					// keeps the previous label.
					lastUpdateTime = new Date();
					mScrollView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtil.getDateStr(lastUpdateTime));
					mScrollView.onRefreshComplete();
				}else{
					WCApplication.showToast("请重试");
					mScrollView.onRefreshComplete();
				}
			} catch (JSONException e) {
				// The refresh spinner is ended on every handled path, including malformed JSON, so
				// the view never stays stuck in its refreshing state.
				mScrollView.onRefreshComplete();
			}
		}
	}

	/**
	 * Handles the favorite toggle reply and first hides the progress dialog that doFavoriteFromNet
	 * showed.
	 */
	class MFavoriteCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageDetailActivity.this, jsonStrResult);
				//请求成功
				if(jsonObj != null && jsonObj.getInt("state") == 0){
					yellowPageItem.setFavorited(jsonObj.getJSONObject("data").getInt("favorited"));
					// A positive value means the listing is now favorited; a global flag then
					// tells the favorite list to reload the next time it checks.
					if (yellowPageItem.getFavorited() > 0) {
						WCApplication.showToast("已收藏");
						GlobalUtils.yellowPageFavoriteListShouldRefresh = true;
					} else {
						WCApplication.showToast("取消收藏");
						// On unfavorite a broadcast carries the listing id, so a favorites screen
						// that is listening can remove that entry.
						Intent intent = new Intent();
						intent.setAction("kBroadcast_CancelFavoriteYellowPage");
						intent.putExtra("toCancelFavoriteYellowPageItemIdd", yellowPageItem.getIdd());
						sendBroadcast(intent);
					}
					// Redraws the bottom favorite icon from the new value.
					refreshNaviRightFavoriteButton();
				}else{
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	/**
	 * Handles the delete reply. On success it broadcasts the deleted id and closes the screen; on
	 * failure the screen stays open.
	 */
	class MDeleteCallBack extends HttpAcceptCallBack{
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(YellowPageDetailActivity.this, jsonStrResult);
				//请求成功
				if(jsonObj != null && jsonObj.getInt("state") == 0){
					WCApplication.showToast("删除成功");
					Intent intent = new Intent();
					intent.setAction("kBroadcast_DeleteYellowPageSuccess");
					intent.putExtra("toDeleteYellowPageItemIdd", yellowPageItem.getIdd());
					sendBroadcast(intent);
					finish();
				}else{
					WCApplication.showToast("删除失败");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			}
		}
	}

	//HTTP请求
	private void doFavoriteFromNet(){
		showPd(true, "请稍等");
		// Values of zero or below mean not yet favorited, so the request is an add (doType 1);
		// otherwise it is a cancel (doType 2).
		boolean toDoFavorite = yellowPageItem.getFavorited() <= 0;
		GlobalUtils.onEvent(this, toDoFavorite ? "YPDoFav" : "YPCancelFav");
		Bundle params = new Bundle();
		params.putInt("yellowPageId", yellowPageItem.getIdd());
		params.putInt("doType", toDoFavorite ? 1 : 2);
		if (mService != null) {
			mService.doConnServer("yellowPage/favoriteApi", HttpConnectionUtils.Verb.POST, params, new MFavoriteCallBack());
		} else {
			// Without a bound service the dialog is hidden again and binding starts, so a second
			// tap can succeed.
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	//HTTP请求
	private void doDeleteFromNet(){
		// The progress dialog is not cancelable, so the user waits until MDeleteCallBack hides it.
		showPd(true, "正在删除...");
		Bundle params = new Bundle();
		params.putInt("yellowPageId", yellowPageItem.getIdd());
		if (mService != null) {
			mService.doConnServer("yellowPage/deleteApi", HttpConnectionUtils.Verb.POST, params, new MDeleteCallBack());
		} else {
			showPd(false, null);
			WCApplication.showToast("请重试");
			setCurrentConnService();
		}
	}

	//点击收藏的时候需要刷新(或者更新我的发布的数据过来时需要刷新)
	private void refreshNaviRightFavoriteButton() {
		if (yellowPageItem == null) {
			btnNaviRight.setVisibility(View.GONE);
			return;
		}
		// The right title button shows "删除" only for the owner who came from the publish list; in
		// every other case it is hidden. Its click listener is attached once in getAllWidgets.
		if (isMyYellowPage()) {
			if (fromMyPublish) {
				btnNaviRight.setVisibility(View.VISIBLE);
				btnNaviRight.setText("删除");
			} else {
				btnNaviRight.setVisibility(View.GONE);
			}
		} else {
			btnNaviRight.setVisibility(View.GONE);
		}

		// The favorite icon follows the same rule as the request code: greater than zero means
		// favorited.
		if (yellowPageItem.getFavorited() > 0) {
			ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorited_yp));
		} else {
			ibBottomFavorite.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorite));
		}
	}

	private void setData(){
		// A missing item leaves the views as the layout built them.
		if (yellowPageItem != null) {
			refreshNaviRightFavoriteButton();  //设置右上角的删除与收藏

			//设置评论数
			tvCommentTipTitle.setText("人气留言（" + yellowPageItem.getCommentCount() + "）");

			tvTitleName.setText(yellowPageItem.getName());
			tvKind.setText(GlobalUtils.getInstance().getYellowPageTypeNameWithCategoryId(yellowPageItem.getCategoryId()));
			// An empty or null address is shown as "无".
			tvAddress.setText((yellowPageItem.getAddress() != null && yellowPageItem.getAddress().length() > 0) ? yellowPageItem.getAddress() : "无");
			tvDesc.setText(yellowPageItem.getDesc());
			//处理地图
			if (Math.abs(yellowPageItem.getLatitude()) > 0.001) {
				ivAddressPic.setVisibility(View.VISIBLE);
				String imageUrl = GlobalUtils.generateStaicMapUrl(yellowPageItem.getLatitude(), yellowPageItem.getLongitude());
				// The URL is stored as the view tag so the completion callback can tell whether
				// this load is still the one the view wants.
				ivAddressPic.setTag(imageUrl);
				imageLoader.displayImage(imageUrl, ivAddressPic, options, new SimpleImageLoadingListener() {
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
						// If the finished URL no longer matches the tag, the placeholder is shown
						// instead; the tag is then cleared either way.
						if (!imageUri.equals(ivAddressPic.getTag())) {
							ivAddressPic.setImageResource(R.drawable.default_pic600400_3dot2);
						}
						ivAddressPic.setTag("");
					}
				});
			} else {
				ivAddressPic.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up every view, sets listeners and decides owner-only and visitor-only controls. It
	 * must run before setData, which writes into the fields set here.
	 */
	private void getAllWidgets(){
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText("电话详情");

		//右上角区域
		btnNaviRight = (Button) findViewById(R.id.nav_title_btn_right);
		if (isMyYellowPage()) {
			//如果是我发布的，显示删除
			if (fromMyPublish) {
				btnNaviRight.setVisibility(View.VISIBLE);
				btnNaviRight.setText("删除");
				// Deletion asks for confirmation first, and only the positive button sends the
				// request.
				btnNaviRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(YellowPageDetailActivity.this)
						.setTitle("确定要删除这条电话信息吗？")
						.setMessage("删除之后不可恢复哦")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doDeleteFromNet();
							}
						})
						.setNegativeButton("取消", null)
						.show();	
					}
				});
			} else {
				btnNaviRight.setVisibility(View.GONE);
			}
		} else {
			btnNaviRight.setVisibility(View.GONE);
		}

		//刷新
		mScrollView = (PullToRefreshScrollView) findViewById(R.id.yellowpage_detail_pulltorefresh_scrollview);
		// A pull gesture starts loadDataFromNet; each of its result paths must call
		// onRefreshComplete.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadDataFromNet();
			}
		});

		//底部操作条
		findViewById(R.id.common_detail_bottom_view_1px_line).setBackgroundResource(R.color.theme_yellowpage_color);
		ibBottomFavorite = (ImageButton) findViewById(R.id.common_detail_bottom_ib_favorite);
		ImageButton ibBottomTel = (ImageButton) findViewById(R.id.common_detail_bottom_ib_tel);
		ImageButton ibBottomComment = (ImageButton) findViewById(R.id.common_detail_bottom_ib_comment);
		ImageButton ibBottomShare = (ImageButton) findViewById(R.id.common_detail_bottom_ib_share);
		ibBottomShare.setImageDrawable(getResources().getDrawable(R.drawable.icon_share_yp));

		ibBottomFavorite.setOnClickListener(this);
		ibBottomTel.setOnClickListener(this);
		ibBottomComment.setOnClickListener(this);
		ibBottomShare.setOnClickListener(this);

		//以下为具体UI控件
		ivAddressPic = (ImageView) findViewById(R.id.yellowpage_detail_imageview_address_pic);
		ivAddressPic.setOnClickListener(this);
		ivAddressPic.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = ivAddressPic.getLayoutParams();
		// The map image is sized to a 4:3 ratio of the screen width minus a 40 dp margin; for
		// example, a 1080 px wide screen where 40 dp is 120 px gives (1080 - 120) * 3 / 4 = 720 px
		// tall.
		lp.height = (SystemUtil.getScreenWidthIntPx() - SystemUtil.dip2px(40)) * 3 / 4;
		ivAddressPic.setLayoutParams(lp);
		tvTitleName = (TextView) findViewById(R.id.yellowpage_detail_textview_title);
		tvKind = (TextView) findViewById(R.id.yellowpage_detail_textview_type);
		tvAddress = (TextView) findViewById(R.id.yellowpage_detail_textview_address);
		tvDesc = (TextView) findViewById(R.id.yellowpage_detail_textview_desc);

		tvCommentTipTitle = (TextView) findViewById(R.id.common_detail_comment_tip_view_textview_title);
		int themeColor = GlobalUtils.getThemeColorResourceId(3);
		tvCommentTipTitle.setTextColor(themeColor);
		LinearLayout llCommentTipTitle = (LinearLayout) findViewById(R.id.common_detail_comment_tip_view_linearlayout);
		llCommentTipTitle.setOnClickListener(this);

		//处理操作
		LinearLayout llOperation = (LinearLayout) findViewById(R.id.yellowpage_detail_linearlayout_operation);
		// The owner sees the operation row with the pin button; the update button inside it also
		// needs fromMyPublish.
		if (isMyYellowPage()) {
			llOperation.setVisibility(View.VISIBLE);
			Button btnSetToTop = (Button) findViewById(R.id.yellowpage_detail_btn_set_to_top);
			btnSetToTop.setOnClickListener(this);
			
			Button btnUpdate = (Button) findViewById(R.id.yellowpage_detail_btn_update);
			if (fromMyPublish) {
				btnUpdate.setVisibility(View.VISIBLE);
				btnUpdate.setOnClickListener(this);
			} else {
				btnUpdate.setVisibility(View.GONE);
			}
		} else {
			llOperation.setVisibility(View.GONE);
		}

		//处理举报按钮
		LinearLayout llReport = (LinearLayout) findViewById(R.id.common_detail_report_linearlayout);
		// Owners cannot report their own listing, so the report row is shown only to other users.
		if (isMyYellowPage()) {
			//本人不显示举报
			llReport.setVisibility(View.GONE);
		} else {
			llReport.setVisibility(View.VISIBLE);
			TextView tvReportBtnTip = (TextView) findViewById(R.id.common_detail_report_textview_report);
			tvReportBtnTip.setOnClickListener(this);
			tvReportBtnTip.setTextColor(getResources().getColor(R.color.theme_yellowpage_color));
			tvReportBtnTip.setBackgroundResource(R.drawable.cell_type_bg_yellowpage_corner3);
		}
	}

	//click method
	@Override
	public void onClick(View v) {
		// A tap that comes too soon after the previous one is ignored for every button handled
		// here.
		if (FastClickUtil.isFastDoubleClick()) {  //快速点击后认为无效
			return;
		}
		switch(v.getId()){
		case R.id.nav_title_imagebtn_back:
			finish();
			break;	
		case R.id.yellowpage_detail_imageview_address_pic:
			GlobalUtils.onEvent(this, "YPClickMap");
			Intent intentMap = new Intent();
			intentMap.setClass(this, WCMapShowActivity.class);
			intentMap.putExtra("currentThemeColor", getResources().getColor(R.color.theme_yellowpage_color));
			intentMap.putExtra("pinName", "地点");
			// The map screen gets the listing's coordinates and the yellow-page theme color.
			intentMap.putExtra("latitude", yellowPageItem.getLatitude());
			intentMap.putExtra("longitude", yellowPageItem.getLongitude());
			startActivity(intentMap);
			break;
		case R.id.yellowpage_detail_btn_set_to_top:
			Intent intent = new Intent(this, ContactUsActivity.class);
			intent.putExtra("isSetToTop", true);
			startActivity(intent);
			break;	
		case R.id.yellowpage_detail_btn_update:
			Intent intentUpdate = new Intent();
			intentUpdate.setClass(this, YellowPageCreateActivity.class);
			intentUpdate.putExtra("yellowPageItem", yellowPageItem);
			// The edited listing comes back in onActivityResult under this request code.
			startActivityForResult(intentUpdate, Request_Code_Update_YellowPage);
			break;			
		case R.id.common_detail_bottom_ib_favorite:
			if (!FastClickUtil.isFastDoubleClick()) {
				// Favoriting needs a logged-in user; otherwise a login prompt is shown and nothing
				// is sent.
				if (!WCUser.user().isLogon()) {
					GlobalUtils.alertLogin(this);
					return;
				}
				// Removing a favorite asks for confirmation; adding one is sent at once.
				if (yellowPageItem.getFavorited() > 0) {
					new AlertDialog.Builder(this).setTitle("确定取消收藏吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doFavoriteFromNet();
						}
					}).setNegativeButton("取消", null).show();
				} else {
					doFavoriteFromNet();
				}
			}
			break;
		case R.id.common_detail_bottom_ib_tel:
			GlobalUtils.onEvent(this, "YPCall");
			new AlertDialog.Builder(this)
			.setTitle("【一县天】生活必备的手机软件")
			.setItems(new String[]{yellowPageItem.getPhone()},
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which >= 0) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse("tel:" + yellowPageItem.getPhone()));
						startActivity(intent);
					}
				}
			}).show();
			break;
		case R.id.common_detail_bottom_ib_comment:
		case R.id.common_detail_comment_tip_view_linearlayout:
			// The comment list gets the module id, the listing id and the author id; both the
			// bottom comment button and the comment header lead here.
			intent = new Intent(this, WCCommentListActivity.class);
			intent.putExtra("moduleId", 3);
			intent.putExtra("objectId", yellowPageItem.getIdd());
			intent.putExtra("authorUserId", yellowPageItem.getUserId());
			startActivity(intent);
			break;
		case R.id.common_detail_bottom_ib_share:
			GlobalUtils.shareToThirdParty(this, yellowPageItem.getShare());
			break;
		case R.id.common_detail_report_textview_report:
			// Reporting also needs login; the report screen gets the author id, the listing id and
			// kind 5.
			if (!WCUser.user().isLogon()) {
				GlobalUtils.alertLogin(this);
				return;
			}
			intent = new Intent(this, WCReportActivity.class);
			intent.putExtra("userId2", yellowPageItem.getUserId());
			intent.putExtra("objectId", yellowPageItem.getIdd());
			intent.putExtra("kind", 5);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private ImageLoader imageLoader = ImageLoader.getInstance();  //图片加载类
	/**
	 * Built in onCreate before setData runs, since setData passes these options to the image
	 * loader.
	 */
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_yellowpage_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		//获取数据
		Bundle bundle = getIntent().getExtras();  //获取Intent设置的中间值
		if(bundle != null){
			// The listing comes from the extras; without extras it stays null, and setData then
			// draws nothing.
			yellowPageItem = (WCYellowPageItem) bundle.getSerializable("yellowPageItem");
			fromFavorite = bundle.getBoolean("fromFavorite", false);
			fromMyPublish = bundle.getBoolean("fromMyPublish", false);
		}
		// The same placeholder is used for an empty URI, a failed load and a load in progress, and
		// RGB_565 uses less memory per pixel than ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic600400_3dot2)
		.showImageOnFail(R.drawable.default_pic600400_3dot2)
		.showImageOnLoading(R.drawable.default_pic600400_3dot2)
		.delayBeforeLoading(0)
		.resetViewBeforeLoading(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.build();

		getAllWidgets();

		//加载数据
		isInitial = true;
		// The first render uses only the passed-in item; fresh data comes only from a
		// pull-to-refresh.
		setData();

		if (!fromFavorite) {
			isMyYellowPage();
		}
	}

	@Override
	protected void onResume() {
		GLog.d(TAG, "onResume()");
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "电话详情");
		//绑定服务
		if (isInitial) {
			setCurrentConnService();
		}
		isInitial = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "电话详情");
	}

	@Override
	protected void onDestroy() {
		GLog.d(TAG, "onDestroy()");
		// Unbinds only if a bind was started, and clears the field so it cannot be unbound twice.
		if (mConnService != null) {
			unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	/** 实体物理按键  返回键回调 */
	@Override
	public void onBackPressed() {
		finish();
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled edit, leave the listing unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case Request_Code_Update_YellowPage:
				// The edited values are copied into the existing item instead of replacing it, so
				// anything holding this object sees the update, and setData then redraws.
				yellowPageItem.copyFromYellowPageItem((WCYellowPageItem) data.getSerializableExtra("updatedYellowPage"));
				setData();
				break;
			default:
				break;
			}
		}
	}

	private boolean isMyYellowPage() {
		// Ownership compares the listing's user id with the current user id, or with the value
		// WCUser uses when no one is logged in; a null item is never owned.
		return yellowPageItem != null && yellowPageItem.getUserId() == WCUser.user().currentUserIdOrNoUser();
	}

	private void showPd(boolean isShow, String message) {
		// Any dialog already showing is dismissed first, so calling with false just hides it and
		// calling with true replaces it.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(this, message);
			pd.setCancelable(false);
			pd.show();
		}
	}

}
