/*
 * Shows the evaluations of one welfare item in a pull-to-refresh list, paging through the server's
 * "welfareEvaluate/indexApi" endpoint. onCreate reads welfareId, builds an EvaluateListModel and
 * an adapter over its item list, and onResume binds HttpConnectionService. refresh and loadMore
 * set the model's refreshing flag, which requestList turns into a fromId of 0 or the last loaded
 * id. EvaluateListCallback parses the reply into the model, then updates the adapter, the
 * empty-state panel and the list's pull mode. A request made before the service is bound only
 * starts the bind and sends nothing.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap.Config;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequest.HttpMethod;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import data.EvaluateItem;
import imageassist.ImageScaleType;
import imagedisplay.DpRoundedDisplayer;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import model.EvaluateListModel;
import util.ClickFilter;
import util.DateUtils;
import util.DensityUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareEvaluateAllActivity extends Activity implements View.OnClickListener {
	
	private FrameLayout emptyLayout;
	private TextView emptyTipView;
	private PullToRefreshListView listView;
	
	private EvaluateAdapter adapter;
	
	private HttpConnectionService service;
	private EvaluateServiceConnection serviceConnection;
	/**
	 * Set in onCreate and read in onResume, so the service is bound on the first resume after
	 * creation only.
	 */
	private boolean pendingLoad = false;
	
	/**
	 * Stays 0 when the launching intent has no extras or no "welfareId" extra.
	 */
	private int welfareId;
	EvaluateListModel evaluateModel;
	
	DisplayOptions imageOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Stores the bound service so requestList can send requests; until onServiceConnected runs,
	 * service stays null.
	 */
	public class EvaluateServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			HttpConnectionService.HttpServiceBinder httpBinder = (HttpConnectionService.HttpServiceBinder) binder;
			service = httpBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing the connection lets a later connectService call bind again.
			serviceConnection = null;
		}
	}
	
	/**
	 * Shows the empty panel only when the model holds no items, choosing the no-data text after a
	 * successful load and the network-error text otherwise; with one or more items the panel is
	 * hidden.
	 */
	private void updateEmptyView() {
		int count = evaluateModel.getItems().size();
		if(count == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			if(evaluateModel.loadSuccess) {
				emptyTipView.setText(getResources().getString(R.string.listview_no_data_tip_text));
			} else {
				emptyTipView.setText(getResources().getString(R.string.network_error_no_data_tip_text));
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	private void connectService() {
		// A non-null serviceConnection means a bind has already been started, so repeated calls
		// bind once.
		if(serviceConnection != null) {
			return;
		}
		Intent bindIntent = new Intent(this, HttpConnectionService.class);
		serviceConnection = new EvaluateServiceConnection();
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	class EvaluateListCallback extends ResponseCallback {		
		@Override
		public void onResponse(String result) {
			// 解析结果
			if(result == null) {	// 网络错误
				// A null result marks the load failed; this path returns before the try block, so
				// the list's pull mode is left as it was.
				evaluateModel.loadSuccess = false;
				updateEmptyView();
				listView.onRefreshComplete();
				return;
			}
			
			try {
				// 解析返回结果
				JSONObject responseJson = ResponseParser.parse(WelfareEvaluateAllActivity.this, result);
				// isNull is checked before getInt, so a missing "state" counts as non-success
				// without throwing. Only state 0 with a non-null "data" object feeds the model;
				// any other state leaves loadSuccess unchanged and falls through to the finally
				// block.
				if(responseJson != null && !responseJson.isNull("state") && responseJson.getInt("state") == 0) {
					if(!responseJson.isNull("data")) {
						evaluateModel.loadSuccess = true;
						// 解析数据
						JSONObject dataJson = responseJson.getJSONObject("data");
						evaluateModel.parseData(dataJson);
						
						// The adapter was built on the list returned by evaluateModel.getItems(),
						// so it must be told to redraw after parseData.
						adapter.notifyDataSetChanged();
						
						listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatLastUpdated(evaluateModel.getLastUpdateTime()));
					}
				}
			} catch(JSONException e) {
				// Malformed JSON counts as a failed load, so with no items held the empty panel
				// shows the network-error text.
				evaluateModel.loadSuccess = false;
			} finally {
				// Runs for every outcome of the try block: the pull indicator is closed, and
				// pulling from the end is enabled only while hasMore() is true, e.g. a model with
				// further pages gets Mode.BOTH and a fully loaded one gets PULL_FROM_START.
				updateEmptyView();
				
				listView.onRefreshComplete();
				
				listView.setMode(evaluateModel.hasMore() ? Mode.BOTH : Mode.PULL_FROM_START);
			}
		}
	}
	
	final void refresh() {
		// Setting the flag before the request makes requestList ask from fromId 0.
		evaluateModel.refreshing = true;
		requestList();
	}
	
	final void loadMore() {
		// With the flag cleared, requestList continues from getLastId().
		evaluateModel.refreshing = false;
		requestList();
	}
	
	/**
	 * Posts welfareId and fromId; e.g. a refresh for welfareId 7 posts fromId 0, while a load-more
	 * posts the model's last id. Without a bound service it only starts binding.
	 */
	private void requestList() {
		Bundle params = new Bundle();
		params.putInt("welfareId", welfareId);
		int fromId = evaluateModel.refreshing ? 0 : evaluateModel.getLastId();
		params.putInt("fromId", fromId);
		
		if(service != null) {
			service.request("welfareEvaluate/indexApi", HttpMethod.POST, params, new EvaluateListCallback());
		} else {
			connectService();
		}
	}
	
	private void initModel() {
		// Must run before initViews, because the adapter is built on this model's item list.
		evaluateModel = new EvaluateListModel(welfareId);
	}
	
	private void initViews() {
		RelativeLayout nav_title = (RelativeLayout) findViewById(R.id.nav_title_rl);
		nav_title.setBackgroundResource(R.color.theme_map_color);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		backButton.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.nav_title_title_text);
		titleText.setText("全部评价");
		
		emptyLayout = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		emptyTipView = (TextView) findViewById(R.id.listview_no_data_textview_tip);
		
		listView = (PullToRefreshListView) findViewById(R.id.evaluate_all_pulltorefresh_listview);
		// Each listener receives this activity.
		listView.setOnRefreshListener(new RefreshListener(WelfareEvaluateAllActivity.this));
		listView.setOnItemClickListener(new ItemClickListener(WelfareEvaluateAllActivity.this));
		listView.setOnLastItemVisibleListener(new LastItemVisibleListener(WelfareEvaluateAllActivity.this));
		
		ListView actualListView = listView.getRefreshableView();
		registerForContextMenu(actualListView);
		
		// The adapter holds the list returned by getItems() here.
		adapter = new EvaluateAdapter(WelfareEvaluateAllActivity.this, evaluateModel.getItems());
		actualListView.setAdapter(adapter);
	}
	
	/**
	 * Binds each EvaluateItem to a row of activity_evaluate_all_item, reusing rows through the
	 * ViewHolder kept in the view's tag.
	 */
	public class EvaluateAdapter extends ArrayAdapter<EvaluateItem> {
		
		private LayoutInflater inflater;
		
		public EvaluateAdapter(Activity activity, List<EvaluateItem> evaluateList) {
			super(activity, 0, evaluateList);
			inflater = activity.getLayoutInflater();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			// A new row is inflated and its child views looked up once; recycled rows take their
			// holder from the tag.
			if(convertView == null) {
				view = inflater.inflate(R.layout.activity_evaluate_all_item, null);

				holder = new ViewHolder();
				holder.avatarView = (ImageView) view.findViewById(R.id.evaluate_all_item_iv_user_avatar);
				holder.nameView = (TextView) view.findViewById(R.id.evaluate_all_item_tv_user_name);
				holder.ratingBar = (RatingBar) view.findViewById(R.id.evaluate_all_item_ratingbar);
				holder.contentView = (TextView) view.findViewById(R.id.evaluate_all_item_tv_content);
				holder.replyIcon = (ImageView) view.findViewById(R.id.evaluate_all_item_imageview_replycount);
				holder.replyCountView = (TextView) view.findViewById(R.id.evaluate_all_item_textview_reply_count);
				holder.timeView = (TextView) view.findViewById(R.id.evaluate_all_item_tv_time);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			
			EvaluateItem evaluateItem = getItem(position);
			
			// The avatar is loaded with imageOptions, which round its corners by 17 dp and cache
			// it in memory and on disk.
			imageLoader.displayImage(evaluateItem.getUser().getAvatarUrl(), holder.avatarView, imageOptions, null);
			holder.nameView.setText(evaluateItem.getUser().getName());
			holder.ratingBar.setRating(evaluateItem.getRating());
			holder.contentView.setText(evaluateItem.getContent());
			holder.timeView.setText(DateUtils.formatTime(evaluateItem.getTime()));
			int replyCount = evaluateItem.getReplyCount();
			// Both branches set the icon and the text, because a recycled row may still show the
			// previous item's reply count.
			if(replyCount > 0) {
				holder.replyIcon.setVisibility(View.VISIBLE);
				holder.replyCountView.setText(replyCount+"");
			} else {
				holder.replyIcon.setVisibility(View.GONE);
				holder.replyCountView.setText("");
			}
			
			return view;
		}
		
		class ViewHolder {
			ImageView avatarView;
			TextView nameView;
			RatingBar ratingBar;
			TextView contentView;
			ImageView replyIcon;
			TextView replyCountView;
			TextView timeView;
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		// Taps for which ClickFilter.isFastClick() is true are ignored.
		if(ClickFilter.isFastClick())return;
		
		switch(v.getId()) {
			case R.id.nav_title_imagebtn_back: {	// 返回
				finish();
				return;
			}
			default: {
				return;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_evaluate_all);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			welfareId = bundle.getInt("welfareId", 0);
		}
		
		imageOptions = new DisplayOptions.DisplayOptionsBuilder()
		.showImageOnLoading(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Config.RGB_565)
		.considerExifParams(true)
		.displayer(new DpRoundedDisplayer(DensityUtils.dp2px(17.0F)))
		.build();
		
		// initModel must precede initViews, which reads the model's item list.
		initModel();
		initViews();
		// The service is bound in onResume, not here.
		pendingLoad = true;
		
		// 如果模型上一次更新时间距离现在不足12分钟
		if(evaluateModel.getLastUpdateTime() != null && evaluateModel.getItems().size() > 0 && System.currentTimeMillis() - evaluateModel.getLastUpdateTime().getTime() < 12 * 60 * 1000) {
			listView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatLastUpdated(evaluateModel.getLastUpdateTime()));		
			listView.setMode(evaluateModel.hasMore() ? Mode.BOTH : Mode.PULL_FROM_START);
		} else {
			// 手动刷新
			listView.setRefreshing();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unbinds only while a connection object exists, then clears it so a later call does not
		// unbind twice.
		if(serviceConnection != null) {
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
		// pendingLoad is cleared after the first resume, so later resumes do not bind again.
		if(pendingLoad) {
			connectService();
		}
		pendingLoad = false;
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
}
