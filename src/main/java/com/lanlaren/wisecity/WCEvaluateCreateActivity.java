/*
 * Lets a user score and describe a shop or shop item, or reply to an existing evaluation, and
 * posts the result through a bound HttpConnectionService. Intent extras pick the mode: a positive
 * shopEvaluateId means reply mode, which hides the rating and uses the reply endpoint, and
 * otherwise a positive itemId marks an item evaluation. onCreate reads the extras and builds the
 * widgets, and the first onResume binds the service. The submit button checks the text and calls
 * loadDataFromNet, whose callback dismisses the progress dialog and branches on the JSON "state".
 * On success the activity returns RESULT_OK and finishes.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpAcceptCallBack;
import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils.Verb;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GlobalUtils;
import com.lanlaren.wisecity.utils.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WCEvaluateCreateActivity extends Activity implements
		OnClickListener {
	private ProgressDialog pd;

	/**
	 * Stays null until onServiceConnected runs; loadDataFromNet checks it before sending.
	 */
	private HttpConnectionService mService;
	private MConnService mConnService;
	/**
	 * Set in onCreate and cleared after the first onResume, so binding is attempted on the first
	 * resume after creation only.
	 */
	private boolean isInitial = false;

	/**
	 * A non-null mConnService means a bind was already requested, so repeated calls do not bind
	 * twice.
	 */
	private void setCurrentConnService() {
		if (mConnService != null) {
			return;
		}
		Intent service = new Intent(this, HttpConnectionService.class);
		mConnService = new MConnService();
		this.bindService(service, mConnService, Context.BIND_AUTO_CREATE);
	}

	public class MConnService implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			HttpConnectionService.MBinder mBinder = (HttpConnectionService.MBinder) service;
			mService = mBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the connection lets a later setCurrentConnService bind again; mService
			// keeps its old value.
			mConnService = null;
		}
	}

	/**
	 * If the service is not connected yet, the submit is dropped: the dialog is hidden, binding is
	 * retried, and the user has to tap again.
	 */
	private void loadDataFromNet() {
		showPd(true, "请稍等...");

		Bundle paramsUpload = new Bundle();
		paramsUpload.putInt("shopId", shopId);
		// The item id is sent only when positive; for a shop evaluation the key is left out.
		if(itemId>0) paramsUpload.putInt("shopItemId", itemId);
		// The float rating is truncated to whole stars, e.g. 3.5 becomes 3; this is the star
		// count, not the doubled score shown on screen.
		paramsUpload.putInt("level", (int)ratingbar.getRating());
		paramsUpload.putString("content", etContent.getText().toString().trim());
		
		// A reply carries the evaluation being answered instead of an order id; initialOrderId
		// stays 0 when its extra was absent.
		if(isReply()){
			paramsUpload.putInt("shopEvaluateId", shopEvaluateId);
		}else{
			paramsUpload.putInt("oid", initialOrderId);
		}

		if (mService != null) {
			if (isReply()) {
				mService.doConnServer("order/evaluateReplyApi",
						Verb.POST, paramsUpload, new MReplyCallBack());
			}else{
				mService.doConnServer("order/evaluateApi",
						Verb.POST, paramsUpload, new MCallBack());
			}
		} else {
			showPd(false, null);
			setCurrentConnService();
		}
	}
	
	/**
	 * All four default to 0 when extras are missing; a value of 0 or less means "not set" for
	 * itemId and shopEvaluateId.
	 */
	private int shopId,  itemId,shopEvaluateId,initialOrderId;
	private boolean isItem(){
		return itemId>0;
	}
	private boolean isReply(){
		return shopEvaluateId>0;
	}

	/**
	 * Handles the response to a new evaluation posted through order/evaluateApi.
	 */
	class MCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCEvaluateCreateActivity.this, jsonStrResult);
				if (jsonObj != null
						&& jsonObj.getInt("state") == 0) {
					WCApplication.showToast("评价成功");
					Intent intent = new Intent();
					Bundle b = new Bundle();
					// The raw response string goes back to the caller, which can read it from the
					// result extras.
					b.putString("evaluates_jsonStrResult", jsonStrResult);
					intent.putExtras(b);
					WCEvaluateCreateActivity.this.setResult(RESULT_OK, intent);
					finish();

				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("评价失败");
						finish();
					} else {
						new AlertDialog.Builder(WCEvaluateCreateActivity.this)
								.setTitle("温馨提示")
								.setMessage(
										jsonObj
												.getString("data"))
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
					// On state 1001 the screen closes, once any server message shown is confirmed.
					// The reply callback stays open in the same case.
				} else {
					// Any other state, or an invalid response, only shows a toast and keeps the
					// screen open so the user can retry.
					WCApplication.showToast("评价失败");
				}
			} catch (JSONException e) {
				WCApplication.showToast("评价失败");
			}
		}
	}
	
	/**
	 * Unlike MCallBack, success here waits for the user to confirm the dialog before setting
	 * RESULT_OK, and the result bundle is empty.
	 */
	class MReplyCallBack extends HttpAcceptCallBack {
		@Override
		public void onAcceptData(String jsonStrResult) {
			showPd(false, null);
			try {
				JSONObject jsonObj = JSONUtils.isValidate(
						WCEvaluateCreateActivity.this, jsonStrResult);
				if (jsonObj != null
						&& jsonObj.getInt("state") == 0) {
					WCApplication.showToast("回复成功");
					String strTitleTip = "评价成功";
					// A non-null "data" field from the server replaces the default dialog title.
					if (!jsonObj.isNull("data")) {
						strTitleTip = jsonObj.getString("data");
					}
					new AlertDialog.Builder(WCEvaluateCreateActivity.this)
					.setTitle(strTitleTip)
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							Bundle b = new Bundle();
							intent.putExtras(b);
							WCEvaluateCreateActivity.this.setResult(RESULT_OK, intent);
							finish();
						}
					}).show();

				} else if (jsonObj != null
						&& jsonObj.getInt("state") == 1001) {
					if (jsonObj.isNull("data")) {
						WCApplication.showToast("回复失败");
					} else {
						new AlertDialog.Builder(WCEvaluateCreateActivity.this)
						.setTitle("温馨提示")
						.setMessage(jsonObj.getString("data"))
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

	
	private EditText etContent;
	private RatingBar ratingbar;
	private TextView tvScore;

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(this);

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isReply()?"回复评价" :(isItem() ? "评价商品" : "评价店面"));

		tvScore = (TextView) findViewById(R.id.evaluate_create_tv_score);
		tvScore.setText("10分");
		ratingbar = (RatingBar) findViewById(R.id.evaluate_create_ratingbar);
		ratingbar
				.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// A cleared rating is forced back to one star, so the lowest score is 2;
						// e.g. 0 becomes 1.0 and shows "2分", while 4.5 is cast to 4 before
						// doubling and shows "8分".
						if (rating < 0.1f) {
							rating = 1.0f;
							ratingbar.setRating(rating);
						}
						// each whole star is worth two points
						tvScore.setText((int) rating * 2 + "分");
					}
				});
		// In reply mode the rating is hidden, but loadDataFromNet still reads it for "level".
		if(isReply()){
			tvScore.setVisibility(View.GONE);
			ratingbar.setVisibility(View.GONE);
		}else{
			tvScore.setVisibility(View.VISIBLE);
			ratingbar.setVisibility(View.VISIBLE);
		}

		etContent = (EditText) findViewById(R.id.evaluate_create_et_content);

		Button btnDo = (Button) findViewById(R.id.evaluate_create_btn_do);
		btnDo.setText(isReply()?"立 即 回 复" :"立 即 评 价");
		btnDo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Drops taps that arrive too soon after the previous one, so a double tap cannot post
		// twice.
		if (FastClickUtil.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.evaluate_create_btn_do:
			// Content that is empty after trimming is rejected, and the keyboard is opened on the
			// field to prompt for input.
			if (etContent.getText().toString().trim().length() < 1) {
				WCApplication.showToast("请填写内容");
				SystemUtil.showKeyboard(etContent);
				return;
			}
			SystemUtil.hideKeyboard(etContent);
			loadDataFromNet();
			break;

		case R.id.nav_title_imagebtn_back:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_evaluate_create);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			shopId = b.getInt("shopId", 0);
			itemId = b.getInt("itemId", 0);
			shopEvaluateId = b.getInt("shopEvaluateId", 0);
			// initialOrderId is assigned only when the key is present, otherwise it keeps its
			// default of 0.
			if(b.containsKey("initialOrderId")){
				initialOrderId = b.getInt("initialOrderId", 0);
			}
		}
		getAllWidgets();
		isInitial = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name for statistics depends on isItem alone, so reply mode is reported as a
		// shop or item evaluation.
		GlobalUtils.onResumeAndPageStart(this, isItem()?"评价商品":"评价店铺");
		if(isInitial){
			setCurrentConnService();
		}
		isInitial = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, isItem()?"评价商品":"评价店铺");
	}

	@Override
	protected void onDestroy() {
		// The service is unbound only while a connection record is still held, then cleared so it
		// is not unbound twice.
		if (mConnService != null) {
			this.unbindService(mConnService);
			mConnService = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Any existing dialog is always dismissed first, so at most one is held. New ones cannot be
	 * cancelled, so the user cannot close them while a request is running.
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
