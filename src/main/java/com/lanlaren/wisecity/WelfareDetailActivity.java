/*
 * Shows the details of one offer, picked by the welfareId extra, and lets the user like it,
 * reserve it, share it, call its shop, or open related screens. onResume binds
 * HttpConnectionService. requestDetail, toggleSupport and requestReserve send their requests
 * through it, and each has an inner callback that parses the JSON reply with ResponseParser.
 * LoadDetailCallback replaces the shared welfare object and resets elapsedSeconds. updateViews
 * then draws welfare into the views that initViews found, and updateCountdown uses welfare and
 * elapsedSeconds to set the bottom bar. initViews must run before any update method, because all
 * of those methods write to the view fields it fills.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequest.HttpMethod;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.Date;
import java.util.List;

import model.EvaluateItem;
import model.PurchaseUser;
import model.Shop;
import model.UserManager;
import model.Welfare;
import model.WelfareParser;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppState;
import util.ClickFilter;
import util.DateUtils;
import util.DensityUtils;
import util.DialogUtils;
import util.Logger;

public class WelfareDetailActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Log tag passed to Logger.debug in onDestroy, finish and the service connection callbacks.
	 */
	private final String TAG = "WelfareDetailActivity";
	/**
	 * Set from the fromNotificationClicked extra; finish reads it to decide whether to reopen
	 * MainActivity first.
	 */
	private boolean fromNotification = false;
	/**
	 * Request code that onActivityResult matches before it reads the returned curPageIndex extra.
	 */
	private final int REQUEST_PHOTO = 1000;
	/**
	 * Time of the last successful detail load, formatted into the pull-to-refresh label.
	 */
	private Date lastUpdatedDate;
	private PhotoPagerAdapter photoPagerAdapter;
	private HttpConnectionService httpService;
	/**
	 * Held for the whole activity and used for the shop picture, the pager photos and the avatar
	 * images.
	 */
	private an.d_2 imageLoader = an.d_2.a();
	/**
	 * Zero-based pager position; updatePhotoIndex shows it plus one, so position 0 of 4 photos
	 * reads 1/4.
	 */
	int currentPhotoIndex = 0;
	/**
	 * Both stay 0 when the intent has no extras, because onCreate then skips reading them.
	 * welfareId is sent with every request and passed to the screens this one opens.
	 */
	private int welfareId;
	private int welfareKind;
	Handler handler = new Handler();
	/**
	 * The Runnable that scheduleRefresh posts and cancelRefresh removes; its body is a separate
	 * class.
	 */
	private Runnable refreshTask = new CountdownRunnable(this);
	/**
	 * Null until the first successful load. updateViews shows the no-network layout while it is
	 * null, and updateCountdown does nothing.
	 */
	Welfare welfare;
	/**
	 * Ticks counted since the last successful load. updateCountdown subtracts this from the
	 * server-based time difference, so the countdown runs without new requests.
	 */
	private int elapsedSeconds;
	/**
	 * Five purchaser slots and three evaluation slots, filled by initViews; the display loops
	 * never go past these sizes.
	 */
	private RelativeLayout[] userItemLayouts = new RelativeLayout[5];
	private ImageView[] userAvatars = new ImageView[5];
	private TextView[] userNameTexts = new TextView[5];
	private LinearLayout[] evaluateItemLayouts = new LinearLayout[3];
	private ImageView[] evaluateAvatars = new ImageView[3];
	private TextView[] evaluateUserNames = new TextView[3];
	private RatingBar[] evaluateRatings = new RatingBar[3];
	private TextView[] evaluateContents = new TextView[3];
	private TextView[] evaluateReplyCounts = new TextView[3];
	private TextView[] evaluateTimes = new TextView[3];
	/**
	 * True only from onCreate until the first onResume, so the service is bound once, on the first
	 * resume.
	 */
	private boolean needRefreshOnResume = false;
	/**
	 * From the showNaviRightShop extra. The shop views are only looked up when this is true, so
	 * every use of them must stay behind the same check.
	 */
	private boolean showShop = false;
	private ProgressDialog progressDialog;
	private PurchaseServiceConnection purchaseConnection;

	// - 共享模块操作
	private void scheduleRefresh() {
		// Removes any pending copy before posting, so at most one refreshTask is queued; it runs
		// once, 1000 ms later.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, 1000);
	}

	/**
	 * Fills one purchaser slot from the same index of welfare.getPurchasedUsers(). The caller must
	 * keep index below both the list size and 5.
	 */
	private void showPurchaseUser(int index) {
		userItemLayouts[index].setVisibility(View.VISIBLE);
		PurchaseUser user = (PurchaseUser) welfare.getPurchasedUsers().get(index);
		imageLoader.a(user.getAvatar(), userAvatars[index], userAvatarOptions, null);
		userNameTexts[index].setText(user.getNickname());
	}

	/**
	 * Any dialog already showing is dismissed first, so at most one exists. Calling with show
	 * false only dismisses. The dialog cannot be cancelled, so each request that opens one must
	 * close it in its callback.
	 */
	private void showProgress(boolean show, String message) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (show) {
			progressDialog = DialogUtils.createProgressDialog(this, message);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Removes a pending refreshTask so it cannot run after onDestroy.
	 */
	private void cancelRefresh() {
		handler.removeCallbacks(refreshTask);
	}

	/**
	 * Fills one evaluation slot from the same index of welfare.getEvaluations(); the index must be
	 * below 3 and below the list size.
	 */
	private void showEvaluation(int index) {
		evaluateItemLayouts[index].setVisibility(View.VISIBLE);
		EvaluateItem item = (EvaluateItem) welfare.getEvaluations().get(index);
		imageLoader.a(item.getUser().getAvatar(), evaluateAvatars[index],
				evaluateAvatarOptions, null);
		evaluateUserNames[index].setText(item.getUser().getNickname());
		evaluateRatings[index].setRating(item.getRating());
		evaluateContents[index].setText(item.getContent());
		evaluateReplyCounts[index].setText(item.getReplyCount() + "");
		evaluateTimes[index].setText(DateUtils.formatEvaluateTime(item.getCreateTime()));
	}

	/**
	 * Recomputes the bottom-bar text and the reserve button each time it is called, counting one
	 * tick per call. The branches for status 5 or 7 count down to the start time. Status 6 counts
	 * down to the end time while stock remains. Every other status shows the button as ended.
	 */
	final void updateCountdown() {
		if (welfare == null) {
			return;
		}
		// 每秒刷新倒计时：未开始时倒数到开始，进行中倒数到结束
		if (welfare.getStatus() == 6) {
			// The countdown only runs while totalCount is above purchasedCount; otherwise the
			// button is disabled as sold out.
			if (welfare.getTotalCount() > welfare.getPurchasedCount()) {
				elapsedSeconds++;
				// Remaining seconds are the difference DateUtils.secondsBetween gives between end
				// time and server time, minus the ticks counted since that server time was loaded.
				long sub = DateUtils.secondsBetween(welfare.getEndTime(),
						welfare.getServerTime())
						- elapsedSeconds;
				// Reaching zero switches the status to 8 and re-runs the method once, which takes
				// the final else branch and disables the button.
				if (sub <= 0) {
					welfare.setStatus(8);
					updateCountdown();
				} else {
					// Splits the seconds into parts, e.g. sub = 90061 gives day 90061/86400 = 1,
					// hour 90061/3600 = 25 % 24 = 1, minute 90061/60 = 1501 % 60 = 1, second 90061
					// % 60 = 1.
					int second = (int) sub % 60;
					int minute = (int) sub / 60 % 60;
					int hour = (int) sub / 3600 % 24;
					int day = (int) sub / 86400;
					bottomEndTipText.setText("离结束还有: " + day + "天 " + hour + "时"
							+ minute + "分" + second + "秒");
					reserveButton.setEnabled(true);
					reserveButton.setText("立即抢购");
					reserveButton.setBackgroundColor(getResources().getColor(
							R.color.theme_main_navi_color));
				}
			} else {
				bottomEndTipText.setText("");
				reserveButton.setEnabled(false);
				reserveButton.setText("已经抢光");
				reserveButton.setBackgroundColor(getResources().getColor(
						R.color.welfare_status_gray_color));
			}
		} else if (welfare.getStatus() == 5 || welfare.getStatus() == 7) {
			// The same tick accounting as the status 6 branch, but measured against the start
			// time.
			elapsedSeconds++;
			long sub = DateUtils.secondsBetween(welfare.getStartTime(),
					welfare.getServerTime())
					- elapsedSeconds;
			// Once the start time passes, the status becomes 6 and the method runs again, so the
			// same tick shows the end-time countdown.
			if (sub <= 0) {
				welfare.setStatus(6);
				// the status 6 pass counts this tick again
				elapsedSeconds--;
				updateCountdown();
			} else {
				int second = (int) sub % 60;
				int minute = (int) sub / 60 % 60;
				int hour = (int) sub / 3600 % 24;
				int day = (int) sub / 86400;
				bottomEndTipText.setText("距离开始: " + day + "天 " + hour + "时"
						+ minute + "分" + second + "秒");
				reserveButton.setEnabled(true);
				reserveButton.setText("即将开始");
				reserveButton.setBackgroundColor(getResources().getColor(
						R.color.theme_map_color));
			}
		} else {
			// Status 8 and any other value show an empty tip and a disabled grey button.
			bottomEndTipText.setText("");
			reserveButton.setEnabled(false);
			reserveButton.setText("已结束");
			reserveButton.setBackgroundColor(getResources().getColor(
					R.color.welfare_status_gray_color));
		}
	}

	// - 服务请求
	private void bindHttpService() {
		// A connection object that is still held means a bind is already in progress or done, so
		// binding twice is avoided. onServiceDisconnected and onDestroy clear it, which lets a
		// later call bind again.
		if (purchaseConnection != null) {
			return;
		}
		Intent httpServiceIntent = new Intent(this, HttpConnectionService.class);
		purchaseConnection = new PurchaseServiceConnection();
		// BIND_AUTO_CREATE starts the service if needed. httpService is only set later, in
		// PurchaseServiceConnection.onServiceConnected.
		bindService(httpServiceIntent, purchaseConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Handles the detail response and redraws the page whether the response succeeded or not.
	 */
	class LoadDetailCallback extends ResponseCallback {

		@Override
		public void onResponse(String rsp) {
			try {
				JSONObject jresponse = ResponseParser
						.parse(WelfareDetailActivity.this, rsp);
				// Only state 0 counts as success. On any other state, or on a JSON error, the
				// previous welfare is kept.
				if (jresponse != null && jresponse.getInt("state") == 0) {
					JSONObject responseData = jresponse.getJSONObject("data");
					welfare = WelfareParser.parse(responseData);
					// Resetting the tick counter here makes the countdown start again from the
					// server time in the new data.
					elapsedSeconds = 0;
					lastUpdatedDate = new Date();
					refreshScrollView
							.getLoadingLayoutProxy()
							.setLastUpdatedLabel(
									DateUtils.formatUpdatedTime(lastUpdatedDate));
				} else {
					WCApplication.showToast("加载错误");
				}
				// Skipped when a JSONException is thrown, but the finally block below still
				// redraws the views.
				updateCountdown();
			} catch (JSONException e) {
				WCApplication.showToast("加载错误");
			} finally {
				refreshScrollView.k();
				// With welfare still null this shows the no-network layout; otherwise it redraws
				// from the current welfare.
				updateViews();
			}
		}
	}

	/**
	 * When the service is not yet connected this only starts binding; the request is not stored,
	 * so it is sent only by a later call made after the connection is up.
	 */
	final void requestDetail() {
		Bundle params = new Bundle();
		params.putInt("welfareId", welfareId);
		if (httpService != null) {
			httpService.request("welfare/viewApi", HttpMethod.GET,
					params, new LoadDetailCallback());
		} else {
			bindHttpService();
		}
	}

	/**
	 * Handles the like/unlike reply: the server sends the new like count, and the local liked flag
	 * is flipped only on state 0.
	 */
	class SupportCallback extends ResponseCallback {

		@Override
		public void onResponse(String rsp) {
			// Closes the dialog opened by toggleSupport before parsing, so the dialog also closes
			// on a JSON error.
			showProgress(false, null);
			try {
				JSONObject jresponse = ResponseParser
						.parse(WelfareDetailActivity.this, rsp);
				if (jresponse != null && jresponse.getInt("state") == 0) {
					int newSupportCount = 0;
					// A null data field is taken as a count of 0.
					if (!jresponse.isNull("data")) {
						newSupportCount = jresponse.getInt("data");
					}
					welfare.setSupportCount(newSupportCount);
					// The flag is inverted from its value before the request, matching what
					// toggleSupport asked for.
					if (welfare.getSupported() > 0) {
						welfare.setSupported(0);
						supportButton.setSelected(false);
						WCApplication.showToast("取消赞");
					} else {
						welfare.setSupported(1);
						supportButton.setSelected(true);
						WCApplication.showToast("已赞");
					}
					updateCounts();
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally {
				refreshScrollView.k();
			}
		}
	}

	/**
	 * Not liked (supported 0 or below) sends doType 1; already liked sends -1. Requires welfare to
	 * be non-null.
	 */
	final void toggleSupport() {
		// The progress dialog is shown even when the service is unbound; in that case nothing here
		// closes it.
		showProgress(true, "请稍等...");
		int doType = welfare.getSupported() <= 0 ? 1 : 0;
		Bundle params = new Bundle();
		params.putInt("welfareId", welfareId);
		params.putInt("doType", doType == 0 ? -1 : 1);
		if (httpService != null) {
			httpService.request("welfare/supportApi", HttpMethod.POST, params,
					new SupportCallback());
		} else {
			bindHttpService();
		}
	}

	/**
	 * Handles the reserve reply. State 0 shows a result dialog, using resultShownTip when the
	 * server supplies one. State 1001 shows the server's data string as a notice, or a failure
	 * toast when data is null. Any other state asks the user to retry.
	 */
	class ReserveCallback extends ResponseCallback {

		@Override
		public void onResponse(String response) {
			showProgress(false, null);
			try {
				JSONObject jresponse = ResponseParser
						.parse(WelfareDetailActivity.this, response);
				if (jresponse != null && jresponse.getInt("state") == 0) {
					String res = "抢购成功";
					if (!jresponse.isNull("data")) {
						JSONObject jData = jresponse.getJSONObject("data");
						if (!jData.isNull("resultShownTip")) {
							res = jData.getString("resultShownTip");
						}
					}
					// The dismiss button's listener is a separate class and receives this callback
					// instance.
					new Builder(WelfareDetailActivity.this)
							.setMessage(res)
							.setTitle("点击右下角“分享”按钮，呼唤好友一起来抢咯！")
							.setNegativeButton("确定", new ReserveResultClickListener(this))
							.show();

				} else if (jresponse != null && jresponse.getInt("state") == 1001) {
					if (jresponse.isNull("data")) {
						WCApplication.showToast("抢购失败");
					} else {
						new Builder(WelfareDetailActivity.this).setTitle("温馨提示")
								.setMessage(jresponse.getString("data"))
								.setNegativeButton("确定", null).show();
					}
				} else {
					WCApplication.showToast("请重试");
				}
			} catch (JSONException e) {
				WCApplication.showToast("请重试");
			} finally {
				refreshScrollView.k();
			}
		}
	}

	/**
	 * Sends only welfareId. It is reached through the confirmation dialog set up in onClick, after
	 * the login check.
	 */
	final void requestReserve() {
		showProgress(true, "抢购中...");
		Bundle params = new Bundle();
		params.putInt("welfareId", welfareId);
		if (httpService != null) {
			httpService.request("welfareReserve/createApi", HttpMethod.POST,
					params, new ReserveCallback());
		} else {
			bindHttpService();
		}
	}

	// - 视图操作
	private LinearLayout contentLayout;
	/**
	 * View fields below are assigned in initViews. The shop fields stay null when showShop is
	 * false.
	 */
	private RelativeLayout bottomBar;
	PullToRefreshScrollView refreshScrollView;
	private RelativeLayout photoHeader;
	private ViewPager photoPager;
	private ImageView statusImage;
	private TextView timeStatusText;
	private TextView photoIndexText;
	private TextView titleText;
	private TextView priceText;
	private TextView originPriceText;
	private TextView groupPriceDescText;
	private TextView buyCountLimitText;
	private TextView contentText;
	private TextView startEndTimeText;
	private TextView consumeTimeText;
	private LinearLayout usersLayout;
	private TextView usersTitle;
	private TextView noUserText;
	private TextView buyNotesText;
	private TextView shopTitle;
	ImageView shopImage;
	private TextView shopNameText;
	private TextView shopVipText;
	private TextView shopSubTitleText;
	private ImageView shopTelIcon;
	private TextView totalNumberText;
	private TextView supportCountText;
	private TextView viewCountText;
	private LinearLayout evaluateLayout;
	private TextView noEvaluateText;
	private TextView evaluateTitleText;
	private LinearLayout evaluateListLayout;
	/**
	 * Display option sets built in onCreate: one for the large pager and shop pictures, and one
	 * for each avatar size.
	 */
	an.c_2 largeImageOptions;
	an.c_2 userAvatarOptions;
	an.c_2 evaluateAvatarOptions;
	private TextView bottomEndTipText;
	private ImageButton supportButton;
	private Button reserveButton;
	private ImageButton shareButton;

	/**
	 * Redraws the whole page from welfare. A null welfare hides the content and shows the reload
	 * layout. Otherwise each section is filled in the order below, and a new photo adapter is
	 * created on every call.
	 */
	private void updateViews() {
		if (welfare == null) {
			noNetLayout.setVisibility(View.VISIBLE);
			refreshScrollView.setVisibility(View.GONE);
			contentLayout.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			return;
		}
		noNetLayout.setVisibility(View.GONE);
		refreshScrollView.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		photoPagerAdapter = new PhotoPagerAdapter(welfare.getPhotos());
		photoPager.setAdapter(photoPagerAdapter);
		updatePhotoIndex();
		// 设置状态
		boolean bShowStatus = true;
		// The status banner follows the same status codes as updateCountdown: 5 or 7 shows the
		// start time, 6 shows the end time or sold out, and all others hide the banner.
		if (welfare.getStatus() == 5 || welfare.getStatus() == 7) {
			timeStatusText.setText("开始时间: " + DateUtils.formatDateTime(welfare.getStartTime()));
			timeStatusText.setBackgroundColor(getResources().getColor(
					R.color.theme_map_color));
			statusImage
					.setImageResource(R.drawable.welfare0yuansales_status_upcoming);
		} else if (welfare.getStatus() == 6) {
			if (welfare.getTotalCount() > welfare.getPurchasedCount()) {
				timeStatusText.setText("结束时间: " + DateUtils.formatDateTime(welfare.getEndTime()));
				timeStatusText.setBackgroundColor(getResources().getColor(
						R.color.theme_main_navi_color));
			} else {
				timeStatusText.setText("已抢光");
				timeStatusText.setBackgroundColor(getResources().getColor(
						R.color.flat_gray_color));
			}
			statusImage
					.setImageResource(R.drawable.welfare0yuansales_status_doing);
		} else if (welfare.getStatus() == 8) {
			bShowStatus = false;
			timeStatusText.setText("");
			statusImage
					.setImageResource(R.drawable.welfare0yuansales_status_finish);
		} else {
			bShowStatus = false;
			timeStatusText.setText("");
			statusImage
					.setImageResource(R.drawable.welfare0yuansales_status_finish);
		}
		timeStatusText.setVisibility(bShowStatus ? View.VISIBLE : View.GONE);
		// 设置标题
		if (welfare.getTitle() != null && welfare.getTitle().length() > 0) {
			titleText.setVisibility(View.VISIBLE);
			titleText.setText(welfare.getTitle());
		} else {
			titleText.setVisibility(View.GONE);
		}
		String groupDesc = "";
		// 解析现在的价格
		if (welfare.getKind() == 1) {
			// Kind 1 always shows a price of zero, whatever the price fields hold.
			priceText.setText("在武乡价:" + "\u00A5" + "0");
		} else if (welfare.getGroupThresholds() != null
				&& welfare.getGroupThresholds().length() > 0) {
			// 团购
			// 依次解析出人数门槛
			String[] jiOfRenShuMenKan = welfare.getGroupThresholds().split(",");
			// Picks the highest threshold index whose count has been reached, scanning from the
			// end. With thresholds 1,10,50 and 12 purchased, index 2 fails and index 1 matches, so
			// the level is 1. If no threshold is reached the level stays 0. A non-numeric entry
			// throws NumberFormatException, which nothing here catches.
			int currentLevel = 0;
			boolean jump = true;
			for (int i = jiOfRenShuMenKan.length - 1; i >= 0 && jump; i--) {
				int minRenShu = Integer.parseInt(jiOfRenShuMenKan[i]);
				if (welfare.getPurchasedCount() >= minRenShu) {
					currentLevel = i;
					jump = false;
				}
			}
			// 先比较折扣
			if (welfare.getDiscounts() != null
					&& welfare.getDiscounts().length() > 0) {
				// 如果有折扣价
				// 解析出等级价格
				String[] jiOfZheKou = welfare.getDiscounts().split(",");
				// The discount list is indexed by the threshold level, so it needs at least as
				// many comma-separated entries as the thresholds. With discounts 9,8,7 at level 1,
				// this shows 8.
				priceText.setText("当前价:" + jiOfZheKou[currentLevel] + "折");
				groupDesc += "赶快邀请好友一起来团购吧: \n";
				// Describes every level except index 0, joining lines with a semicolon and a line
				// break and ending with a full stop. Thresholds 1,10,50 give two lines, for 10 and
				// 50.
				for (int i = 1; i < jiOfRenShuMenKan.length; i++) {
					groupDesc += "总团购人数达到" + jiOfRenShuMenKan[i] + "人，每人可享受"
							+ jiOfZheKou[i] + "折"
							+ (i < jiOfRenShuMenKan.length - 1 ? "；\n" : "");
				}
				groupDesc += "。";
			} else if (welfare.getPrices() != null
					&& welfare.getPrices().length() > 0) {
				// 如果有抢购价
				// 解析出等级价格
				String[] jiOfJiage = welfare.getPrices().split(",");
				// Same level indexing as the discounts, applied to the price list.
				priceText.setText("当前价:" + "\u00A5" + jiOfJiage[currentLevel]);
				groupDesc += "赶快邀请好友一起来团购吧: \n";
				for (int i = 1; i < jiOfRenShuMenKan.length; i++) {
					groupDesc += "总团购人数达到" + jiOfRenShuMenKan[i] + "人，每人仅需"
							+ "\u00A5" + jiOfJiage[i]
							+ (i < jiOfRenShuMenKan.length - 1 ? "；\n" : "");
				}
				groupDesc += "。";
			} else {
				// Without discounts or prices, the group buy shows the original price.
				priceText.setText("在武乡价:" + "\u00A5" + welfare.getOriginPrice());
			}
		} else {
			// 比较折扣
			if (welfare.getDiscounts() != null
					&& welfare.getDiscounts().length() > 0) {
				// Outside group mode the whole discount or price string is shown as it is, without
				// splitting.
				priceText.setText("在武乡价:" + welfare.getDiscounts() + "折");
			} else if (welfare.getPrices() != null
					&& welfare.getPrices().length() > 0) {
				priceText.setText("在武乡价:" + "\u00A5" + welfare.getPrices());
			} else {
				priceText.setText("在武乡价:" + "\u00A5" + welfare.getOriginPrice());
			}
		}
		// 如果有原价
		if (welfare.getOriginPrice() != null
				&& welfare.getOriginPrice().length() > 0) {
			// The strike-through paint for this view is set once in initViews.
			originPriceText.setVisibility(View.VISIBLE);
			originPriceText.setText("\u00A5" + welfare.getOriginPrice());
		} else {
			originPriceText.setVisibility(View.GONE);
		}
		// 如果是团购模式则有如下文字
		if (groupDesc != null && groupDesc.length() > 0) {
			// groupDesc is only non-empty when a group level list was built above.
			groupPriceDescText.setVisibility(View.VISIBLE);
			groupPriceDescText.setText(groupDesc);
		} else {
			groupPriceDescText.setVisibility(View.GONE);
		}
		// 购买提示
		buyCountLimitText.setText(buildPurchaseTip());
		// 发放总量/已抢购
		if (welfare.getStatus() == 5 || welfare.getStatus() == 7) {
			// Before the start only the total is shown; after it, the purchased count is shown
			// against the total.
			totalNumberText.setText("发放总量: " + welfare.getTotalCount() + "份");
		} else {
			totalNumberText.setText(welfare.getPurchasedCount()
					+ "人"
					+ (welfare.getKind() == 1 ? "已抢购" : "已参团")
					+ " (总量:"
					+ welfare.getTotalCount()
					+ "份)");
		}
		// 活动详情
		if (welfare.getContent() != null
				&& welfare.getContent().length() > 0) {
			contentText.setText(welfare.getContent());
			contentText.setVisibility(View.VISIBLE);
		} else {
			contentText.setVisibility(View.GONE);
		}
		// 活动时间
		startEndTimeText.setText(DateUtils
				.formatDate(welfare.getStartTime())
				+ " 至 "
				+ DateUtils.formatDate(welfare.getEndTime()));
		// 消费时间
		consumeTimeText.setText("消费截止时间: "
				+ DateUtils.formatDate(welfare.getConsumeEndTime()));

		// 购买须知
		if (welfare.getBuyNotes() != null
				&& welfare.getBuyNotes().length() > 0) {
			buyNotesText.setText(welfare.getBuyNotes());
		} else {
			buyNotesText.setText("无");
		}
		// 提供方商家信息
		updateShopInfo();
		// 赞数、浏览数与参与的用户
		updateCounts();
		// The counts, purchasers and evaluations sections each read welfare directly, so they must
		// run after it is set.
		updatePurchaseUsers();

		// 用户点评
		updateEvaluations();

	}

	/**
	 * Hides all five slots, then shows as many as fit the screen width, capped at the list size
	 * and at 5.
	 */
	private void updatePurchaseUsers() {
		if (welfare == null) {
			return;
		}

		if (welfare.getPurchasedUsers() == null
				|| welfare.getPurchasedUsers().size() <= 0) {
			noUserText.setVisibility(View.VISIBLE);
			usersLayout.setVisibility(View.GONE);
			usersTitle.setText("暂时无人"
					+ (welfare.getKind() == 1 ? "抢购"
							: "团购"));
			return;
		} else {
			noUserText.setVisibility(View.GONE);
			usersLayout.setVisibility(View.VISIBLE);
			usersTitle.setText(welfare.getPurchasedCount()
					+ "人已"
					+ (welfare.getKind() == 1 ? "抢购" : "团购"));
			for (int i = 0; i < 5; i++) {
				userItemLayouts[i].setVisibility(View.GONE);
			}

			// 根据屏幕剩余空间确定显示头像的数量
			int itemMaxCount = (int) Math.floor((1.0 * (DensityUtils
					.getScreenWidth() - DensityUtils.dpToPx(30.0F))) / DensityUtils.dpToPx(70.0F));
			int pictureCount = Math.min(
					Math.min(welfare.getPurchasedUsers().size(), itemMaxCount),
					5);
			for (int i = 0; i < pictureCount; i++) {
				showPurchaseUser(i);
			}
		}
	}

	/**
	 * Builds the same text that the reserve confirmation dialog in onClick assembles separately,
	 * so both must change together.
	 */
	private String buildPurchaseTip() {
		String purchaesTip;
		purchaesTip = "本次"
				+ (welfare.getKind() == 1 ? "抢购" : "团购") + "需要"
				+ welfare.getRequiredPoints()
				+ "积分，消费后参与评价可奖励"
				+ welfare.getRewardPoints() + "积分。";

		return purchaesTip;
	}

	/**
	 * Needs a non-null welfare; it is called from updateViews and after a successful like reply.
	 */
	private void updateCounts() {
		supportCountText.setText("" + welfare.getSupportCount());
		viewCountText.setText("" + welfare.getViewCount());
	}

	/**
	 * Does nothing unless showShop is true, because the shop views are only found in that case. A
	 * missing shop gives empty texts, a hidden VIP label and the default picture.
	 */
	private void updateShopInfo() {
		if (showShop) {
			// This title uses welfareKind from the intent, while the other kind checks in this
			// file use welfare.getKind().
			shopTitle.setText(welfareKind == 1 ? "本次0元抢购提供方"
					: "本次团购提供方");
			Shop shop = welfare.getShop();
			shopVipText.setVisibility(shop == null || shop.getVipLevel() < 1 ? View.GONE
					: View.VISIBLE);
			shopNameText.setText(shop == null ? "" : shop.getName());
			shopSubTitleText.setText(shop == null ? "" : shop.getSubTitle());
			if (shop != null
					&& shop.getPic() != null
					&& shop.getPic().length() > 0) {
				// The tag records which URL the image view was asked to load; an empty tag marks
				// the default picture.
				shopImage.setTag(shop.getPic());
				imageLoader.a(shop.getPic(),
						shopImage, largeImageOptions,
						new ShopPicLoadingListener(this));
			} else {
				shopImage.setTag("");
				shopImage.setImageResource(R.drawable.default_pic70);
			}
		}
	}

	// 更新评论
	private void updateEvaluations() {
		// Shows the count from getEvaluateCount in the title, then up to 3 items from the
		// evaluation list, hiding the unused slots first.
		if (welfare == null) {
			return;
		}
		evaluateTitleText.setText("评价(" + welfare.getEvaluateCount()
				+ ")");
		List<EvaluateItem> evaluateList = welfare.getEvaluations();
		if (evaluateList == null || evaluateList.size() <= 0) {
			noEvaluateText.setVisibility(View.VISIBLE);
			evaluateListLayout.setVisibility(View.GONE);
		} else {
			noEvaluateText.setVisibility(View.GONE);
			evaluateListLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < 3; i++) {
				evaluateItemLayouts[i].setVisibility(View.GONE);
			}

			int pictureCount = Math.min(evaluateList.size(), evaluateItemLayouts.length);
			for (int i = 0; i < pictureCount; i++) {
				showEvaluation(i);
			}
		}
	}

	/**
	 * Expects welfare to be non-null. A null photo array gives empty text instead of a count.
	 */
	final void updatePhotoIndex() {
		photoIndexText.setVisibility(View.VISIBLE);
		if (welfare.getPhotos() == null) {
			photoIndexText.setText("");
		} else {
			photoIndexText.setText((currentPhotoIndex + 1) + "/"
					+ welfare.getPhotos().length);
		}
	}

	// - 生命周期
	RelativeLayout noNetLayout;

	/**
	 * Looks up every view once and wires the click listeners; it must run after setContentView and
	 * before any update method. The shop section is only wired when showShop is true.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		// 初始化导航
		((RelativeLayout) findViewById(R.id.nav_title_rl))
				.setBackgroundResource(R.color.theme_map_color);
		((ImageButton) findViewById(R.id.nav_title_imagebtn_back))
				.setOnClickListener(this);
		((TextView) findViewById(R.id.nav_title_title_text))
				.setText(welfareKind == 1 ? "0元抢购详情"
						: "火爆团购详情");
		if (showShop) {
			Button rightButton = (Button) findViewById(R.id.nav_title_btn_right);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText("店铺");
			rightButton.setOnClickListener(this);
		}
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		// The reload layout, content and bottom bar all start hidden until updateViews decides
		// which ones to show.
		noNetLayout.setVisibility(View.GONE);
		noNetLayout.setOnClickListener(new ReloadClickListener(this));
		contentLayout = (LinearLayout) findViewById(R.id.welfare_detail_linearlayout_main);
		contentLayout.setVisibility(View.GONE);
		bottomBar = (RelativeLayout) findViewById(R.id.welfare_detail_relativelayout_bottom_bar);
		bottomBar.setVisibility(View.GONE);

		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.welfare_detail_pulltorefresh_scrollview);
		refreshScrollView.setOnRefreshListener(new DetailRefreshListener(this));
		photoHeader = (RelativeLayout) findViewById(R.id.welfare_detail_photo_header);
		ViewGroup.LayoutParams headerParams = photoHeader.getLayoutParams();
		// Sets the photo header height to 60% of the screen width, e.g. 1080 pixels wide gives
		// 648.
		headerParams.height = (int) (DensityUtils.getScreenWidth() * 0.6f);
		photoHeader.setLayoutParams(headerParams);
		photoPager = (ViewPager) findViewById(R.id.welfare_detail_viewpager_photo);
		photoPager.setOnPageChangeListener(new PhotoPageChangeListener(this));

		statusImage = (ImageView) findViewById(R.id.welfare_detail_imageview_status);
		timeStatusText = (TextView) findViewById(R.id.welfare_detail_textview_timestatustip);
		photoIndexText = (TextView) findViewById(R.id.welfare_detail_tv_photo_index);
		titleText = (TextView) findViewById(R.id.welfare_detail_tv_title);
		priceText = (TextView) findViewById(R.id.welfare_detail_tv_price);
		originPriceText = (TextView) findViewById(R.id.welfare_detail_tv_originprice);
		// setFlags replaces all paint flags with strike-through, and the next line turns
		// anti-aliasing back on.
		originPriceText.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		originPriceText.getPaint().setAntiAlias(true);
		groupPriceDescText = (TextView) findViewById(R.id.welfare_detail_tv_pricedescription_fortuangou);
		buyCountLimitText = (TextView) findViewById(R.id.welfare_detail_tv_buycountlimit);
		totalNumberText = (TextView) findViewById(R.id.welfare_detail_tv_totalnumber);
		contentText = (TextView) findViewById(R.id.welfare_detail_tv_content);
		supportCountText = (TextView) findViewById(R.id.welfare_detail_count_tv_supportcount);
		viewCountText = (TextView) findViewById(R.id.welfare_detail_count_tv_viewcount);
		startEndTimeText = (TextView) findViewById(R.id.welfare_detail_module_event_time_tv_startend_time);
		consumeTimeText = (TextView) findViewById(R.id.welfare_detail_module_event_time_tv_consume_time);
		// 用户参与模块
		usersTitle = (TextView) findViewById(R.id.welfare_detail_module_users_tv_module_title);
		((LinearLayout) findViewById(R.id.welfare_detail_module_users_linearlayout_main))
				.setOnClickListener(this);
		noUserText = (TextView) findViewById(R.id.welfare_detail_module_users_tv_no_user);
		noUserText.setVisibility(View.GONE);
		usersLayout = (LinearLayout) findViewById(R.id.welfare_detail_module_users_linearlayout_users);
		usersLayout.setVisibility(View.GONE);
		userItemLayouts[0] = (RelativeLayout) findViewById(R.id.welfare_detail_module_users_relativelayout_user1);
		userItemLayouts[1] = (RelativeLayout) findViewById(R.id.welfare_detail_module_users_relativelayout_user2);
		userItemLayouts[2] = (RelativeLayout) findViewById(R.id.welfare_detail_module_users_relativelayout_user3);
		userItemLayouts[3] = (RelativeLayout) findViewById(R.id.welfare_detail_module_users_relativelayout_user4);
		userItemLayouts[4] = (RelativeLayout) findViewById(R.id.welfare_detail_module_users_relativelayout_user5);
		userAvatars[0] = (ImageView) findViewById(R.id.welfare_detail_module_users_1_imageview_avatar);
		userAvatars[1] = (ImageView) findViewById(R.id.welfare_detail_module_users_2_imageview_avatar);
		userAvatars[2] = (ImageView) findViewById(R.id.welfare_detail_module_users_3_imageview_avatar);
		userAvatars[3] = (ImageView) findViewById(R.id.welfare_detail_module_users_4_imageview_avatar);
		userAvatars[4] = (ImageView) findViewById(R.id.welfare_detail_module_users_5_imageview_avatar);
		userNameTexts[0] = (TextView) findViewById(R.id.welfare_detail_module_users_1_textview_username);
		userNameTexts[1] = (TextView) findViewById(R.id.welfare_detail_module_users_2_textview_username);
		userNameTexts[2] = (TextView) findViewById(R.id.welfare_detail_module_users_3_textview_username);
		userNameTexts[3] = (TextView) findViewById(R.id.welfare_detail_module_users_4_textview_username);
		userNameTexts[4] = (TextView) findViewById(R.id.welfare_detail_module_users_5_textview_username);
		// 购买须知数据
		buyNotesText = (TextView) findViewById(R.id.welfare_detail_module_buy_notes_tv_content);
		// 本次0元抢购提供方
		LinearLayout shopMainLayout = (LinearLayout) findViewById(R.id.welfare_detail_module_shop_linearlayout_main);
		if (showShop) {
			shopMainLayout.setVisibility(View.VISIBLE);
			shopMainLayout.setOnClickListener(this);
			shopTitle = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_module_title);
			shopImage = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_pic);
			shopVipText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_vip);
			shopNameText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_title);
			shopSubTitleText = (TextView) findViewById(R.id.welfare_detail_module_shop_tv_sub_title);
			shopTelIcon = (ImageView) findViewById(R.id.welfare_detail_module_shop_iv_tel);
			shopTelIcon.setOnClickListener(this);
		} else {
			shopMainLayout.setVisibility(View.GONE);
		}
		// 用户点评
		evaluateLayout = (LinearLayout) findViewById(R.id.shop_detail_module_evaluate_linearlayout_main);
		evaluateLayout.setOnClickListener(this);
		noEvaluateText = (TextView) findViewById(R.id.shop_detail_module_evaluate_no_evaluate);
		evaluateTitleText = (TextView) findViewById(R.id.shop_detail_module_evaluate_tv_title);
		evaluateListLayout = (LinearLayout) findViewById(R.id.shop_detail_module_evaluate_ll_allitems);

		evaluateItemLayouts[0] = (LinearLayout) findViewById(R.id.shop_detail_module_evaluate_ll_item1);
		evaluateAvatars[0] = (ImageView) findViewById(R.id.shop_detail_module_evaluate1_user_avatar);
		evaluateUserNames[0] = (TextView) findViewById(R.id.shop_detail_module_evaluate1_user_name);
		evaluateRatings[0] = (RatingBar) findViewById(R.id.shop_detail_module_evaluate1_ratingbar);
		evaluateContents[0] = (TextView) findViewById(R.id.shop_detail_module_evaluate1_content);
		evaluateReplyCounts[0] = (TextView) findViewById(R.id.shop_detail_module_evaluate1_textview_reply_count);
		evaluateTimes[0] = (TextView) findViewById(R.id.shop_detail_module_evaluate1_time);

		evaluateItemLayouts[1] = (LinearLayout) findViewById(R.id.shop_detail_module_evaluate_ll_item2);
		evaluateAvatars[1] = (ImageView) findViewById(R.id.shop_detail_module_evaluate2_user_avatar);
		evaluateUserNames[1] = (TextView) findViewById(R.id.shop_detail_module_evaluate2_user_name);
		evaluateRatings[1] = (RatingBar) findViewById(R.id.shop_detail_module_evaluate2_ratingbar);
		evaluateContents[1] = (TextView) findViewById(R.id.shop_detail_module_evaluate2_content);
		evaluateReplyCounts[1] = (TextView) findViewById(R.id.shop_detail_module_evaluate2_textview_reply_count);
		evaluateTimes[1] = (TextView) findViewById(R.id.shop_detail_module_evaluate2_time);

		evaluateItemLayouts[2] = (LinearLayout) findViewById(R.id.shop_detail_module_evaluate_ll_item3);
		evaluateAvatars[2] = (ImageView) findViewById(R.id.shop_detail_module_evaluate3_user_avatar);
		evaluateUserNames[2] = (TextView) findViewById(R.id.shop_detail_module_evaluate3_user_name);
		evaluateRatings[2] = (RatingBar) findViewById(R.id.shop_detail_module_evaluate3_ratingbar);
		evaluateContents[2] = (TextView) findViewById(R.id.shop_detail_module_evaluate3_content);
		evaluateReplyCounts[2] = (TextView) findViewById(R.id.shop_detail_module_evaluate3_textview_reply_count);
		evaluateTimes[2] = (TextView) findViewById(R.id.shop_detail_module_evaluate3_time);
		bottomEndTipText = (TextView) findViewById(R.id.welfare_detail_bottom_bar_tv_endtimetip);
		supportButton = (ImageButton) findViewById(R.id.welfare_detail_bottom_bar_ib_support);
		reserveButton = (Button) findViewById(R.id.welfare_detail_bottom_bar_btn_reserve);

		shareButton = (ImageButton) findViewById(R.id.welfare_detail_bottom_bar_ib_share);
		// 事件
		supportButton.setOnClickListener(this);
		reserveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the window feature must be requested before setContentView, and the
		// custom title layout is set right after it.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_welfare_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		// Without extras, welfareId and welfareKind keep their default 0 and the optional flags
		// stay false.
		Bundle params = getIntent().getExtras();
		if (params != null) {
			fromNotification = params.getBoolean("fromNotificationClicked",
					false);
			welfareKind = params.getInt("welfareKind");
			welfareId = params.getInt("welfareId");
			showShop = params.getBoolean("showNaviRightShop", false);
		}
		// All three option sets are built before initViews; the two avatar sets differ only in the
		// dp value they are given, 30 and 17.
		largeImageOptions = new an.c_2.a_2()
				.b(R.drawable.default_pic600400)
				.c(R.drawable.default_pic600400).d(0)
				.a(true).c(true)
				.a(ao.f_2.EXACTLY)
				.a(Bitmap.Config.RGB_565).d(true)
				.a(new ar.b_2(100)).a();
		userAvatarOptions = new an.c_2.a_2()
				.d(0).a(true).c(true)
				.a(ao.f_2.EXACTLY)
				.a(Bitmap.Config.RGB_565).d(true)
				.a(new ar.c_2(DensityUtils.dpToPx(30.0F))).a();
		evaluateAvatarOptions = new an.c_2.a_2()
				.d(0).a(true).c(true)
				.a(ao.f_2.EXACTLY)
				.a(Bitmap.Config.RGB_565).d(true)
				.a(new ar.c_2(DensityUtils.dpToPx(17.0F))).a();
		initViews();
		// 加载信息
		needRefreshOnResume = true;
		refreshScrollView.l();
		// The countdown starts from zero ticks, and the first refreshTask is queued one second
		// later.
		elapsedSeconds = 0;
		// 计时
		scheduleRefresh();
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy()");
		// Unbinds only if a connection is held, then clears it so a repeated call does not unbind
		// twice.
		if (purchaseConnection != null) {
			unbindService(purchaseConnection);
			purchaseConnection = null;
		}
		cancelRefresh();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens only on the first resume; later resumes reuse the existing connection.
		if (needRefreshOnResume) {
			bindHttpService();
		}
		needRefreshOnResume = false;
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only REQUEST_PHOTO results are used: the returned page index moves the pager and updates
		// the counter.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PHOTO:
				if (data != null) {
					currentPhotoIndex = data.getIntExtra("curPageIndex", 0);
					photoPager.setCurrentItem(currentPhotoIndex, true);
					updatePhotoIndex();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Routes Back through finish so the notification check below also applies to it.
		finish();
	}

	@Override
	public void finish() {
		// 判断是否通过点击通知进入的
		if (fromNotification) {
			// Opening MainActivity with FLAG_ACTIVITY_CLEAR_TOP before finishing means that
			// leaving a page opened from a notification lands on the main screen.
			Logger.debug(TAG, "从点击通知而来！");
			Intent intent = new Intent();
			intent.setClass(WelfareDetailActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		// Clicks that ClickFilter reports as too fast are dropped before any action.
		if (ClickFilter.isFastClick()) {
			return;
		}
		Intent intent;
		boolean bLogin = false;
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			finish();
			break;
		case R.id.nav_title_btn_right:
		case R.id.welfare_detail_module_shop_linearlayout_main:
			// The shop button and shop section open the shop screen only once welfare has loaded.
			if (welfare != null) {
				intent = new Intent(this, ShopDetailActivity.class);
				intent.putExtra("shopId", welfare.getShopId());
				startActivity(intent);
			}
			break;
		case R.id.shop_detail_module_evaluate_linearlayout_main:
			intent = new Intent(this, WelfareEvaluateAllActivity.class);
			intent.putExtra("welfareId", welfareId);
			startActivity(intent);
			break;
		case R.id.welfare_detail_bottom_bar_ib_support:
			// Liking needs a logged-in user. Removing a like asks for confirmation, while adding
			// one sends the request at once.
			bLogin = UserManager.getInstance().isLoggedIn();
			if (!bLogin) {
				AppState.showLogin(this);
			} else {
				if (welfare.getSupported() > 0) {
					new Builder(this).setTitle("确定要取消赞吗？")
							.setPositiveButton("确定", new CancelSupportClickListener(this))
							.setNegativeButton("取消", null).show();
				} else {
					toggleSupport();
				}
			}
			break;
		case R.id.welfare_detail_bottom_bar_btn_reserve:
			// Reserving needs login and a confirmation dialog that shows the points cost; the
			// confirm listener receives this activity.
			bLogin = UserManager.getInstance().isLoggedIn();
			if (!bLogin) {
				AppState.showLogin(this);
			} else {
				String actionName = welfare.getKind() == 1 ? "抢购"
						: "团购";
				String message = "本次" + actionName + "需要" + welfare.getRequiredPoints()
						+ "积分，消费后参与评价可奖励" + welfare.getRewardPoints() + "积分。";
				new Builder(this).setTitle("确定要" + actionName + "吗？")
						.setMessage(message).setPositiveButton("确定", new ReserveConfirmClickListener(this))
						.setNegativeButton("取消", null).show();
			}
			break;
		case R.id.welfare_detail_bottom_bar_ib_share:
			AppState.share(this, welfare.getShareContent());
			break;
		case R.id.welfare_detail_module_shop_iv_tel:
			// Skips when there are no phone numbers; otherwise the comma-separated list becomes
			// the items of a selection dialog.
			if (welfare == null || welfare.getShop() == null
					|| welfare.getShop().getTels() == null
					|| welfare.getShop().getTels().length() <= 0) {
				break;
			}
			final String[] arrayOfTels = welfare.getShop().getTels()
					.split(",");
			new Builder(this).setTitle("电话预约、咨询")
					.setItems(arrayOfTels, new TelItemClickListener(this, arrayOfTels))
					.show();
			break;
		case R.id.welfare_detail_module_users_linearlayout_main:
			intent = new Intent(this, WelfarePurchasedUsersActivity.class);
			intent.putExtra("welfareId", welfareId);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// - 监听服务
	public class PurchaseServiceConnection implements ServiceConnection {

		/**
		 * Stores the service from the binder; requests made before this point only start binding.
		 */
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) iBinder;
			httpService = binder.getService();
			Logger.debug(TAG, "on Service onServiceConnected ");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.debug(TAG, "on Service Disconnected ");
			// Clearing the connection lets bindHttpService bind again on its next call.
			purchaseConnection = null;
		}
	}


	// - 适配器类
	class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * Page adapter over the photo URLs; each page is a new view that is added to the pager and
		 * removed again in destroyItem.
		 */
		private String[] imageUrls;
		private LayoutInflater inflater;

		PhotoPagerAdapter(String[] imageUrls) {
			this.imageUrls = imageUrls;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null URL array gives zero pages, so the pager stays empty.
			return imageUrls == null ? 0 : imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// Inflated without attaching, then added at index 0 and returned, so isViewFromObject
			// can compare identities.
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			// Java asserts run only when assertions are enabled; otherwise this line has no
			// effect.
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			// Each page gets its own click listener holding its position.
			imageLayout.setOnClickListener(new PhotoItemClickListener(this, position));
			imageLoader.a(imageUrls[position], imageView,
					largeImageOptions, new PhotoLoadingListener(this, spinner));
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the right match.
			return view == object;
		}
	}

}
