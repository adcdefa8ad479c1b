/*
 * Shows one evaluation as the first row of a pull-to-refresh list, followed by its replies, which
 * are fetched page by page from "welfareEvaluate/indexReplyApi" through a bound
 * HttpConnectionService. Pulling down calls refresh() and reaching the last row calls loadMore().
 * Both set the refresh flag on the shared EvaluateReplyList and send a request whose fromId is 0
 * or the last loaded id. ReplyCallback parses each answer into that list, notifies the adapter,
 * and updates the empty view and the list mode. Until the service is bound, a request only starts
 * the binding. The reply button opens WelfareEvaluateCreateActivity with request code 1000, and an
 * OK result starts a new refresh.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.net.utils.HttpConnectionService;
import com.lanlaren.wisecity.net.utils.HttpRequestType;
import com.lanlaren.wisecity.net.utils.ResponseCallback;
import com.lanlaren.wisecity.net.utils.ResponseParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import imageassist.ImageScaleType;
import imagedisplayer.DpRoundedDisplayer;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import listmodel.EvaluateReplyList;
import model.EvaluateItem;
import model.EvaluateReplyItem;
import model.UserManager;
import util.AppState;
import util.ClickFilter;
import util.DateUtils;
import util.DensityUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelfareEvaluateReplyListActivity extends Activity implements
		OnClickListener {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate and used by ReplyAdapter for every avatar, so onCreate must set it before
	 * the list draws any row.
	 */
	DisplayOptions imageOptions;

	EvaluateReplyList replyList;
	/**
	 * Read from the "welfareEvaluateItem" extra in onCreate; initData and the header row both
	 * dereference it, so the extra is a precondition of this screen.
	 */
	private EvaluateItem evaluate;

	private FrameLayout emptyLayout;
	private TextView emptyText;
	private PullToRefreshListView listView;
	private ReplyAdapter adapter;
	private RelativeLayout bottomLayout;

	// ! service
	private HttpConnectionService service;
	/**
	 * A non-null connection makes bindHttpService return early, and onDestroy unbinds it only
	 * while it is set.
	 */
	private ReplyServiceConnection connection;
	/**
	 * Set in onCreate so that the first onResume binds the service, then cleared so later resumes
	 * do not bind again.
	 */
	private boolean needBind = false;

	/**
	 * Takes the service from the binder; until this runs, service stays null and requestReplies
	 * sends nothing.
	 */
	public class ReplyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			HttpConnectionService.HttpServiceBinder binder = (HttpConnectionService.HttpServiceBinder) iBinder;

			service = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing connection lets a later bindHttpService call create a new binding.
			connection = null;
		}

	}

	// ! init
	private void initData() {
		// Must run before initViews, because the adapter is built over replyList.getItems().
		replyList = new EvaluateReplyList(evaluate.getId());
	}

	private void initViews() {
		// ! nav title
		RelativeLayout nav_title_rl = (RelativeLayout) findViewById(R.id.nav_title_rl);
		nav_title_rl
				.setBackgroundResource(R.color.theme_map_color);

		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);

		btnBack.setOnClickListener(this);

		TextView navTitleText = (TextView) findViewById(R.id.nav_title_title_text);
		navTitleText.setText("评价的回复");

		// ! list empty view
		emptyLayout = (FrameLayout) findViewById(R.id.listview_no_data_framelayout);
		emptyText = (TextView) findViewById(R.id.listview_no_data_textview_tip);

		// ! bottom layout
		bottomLayout = (RelativeLayout) findViewById(R.id.welfare_evaluate_reply_list_relativelayout_bottom);
		
		Button btnCreateReply = (Button) findViewById(R.id.welfare_evaluate_reply_list_btn_do_create_reply);
		
		btnCreateReply.setOnClickListener(this);

		// ! listview
		listView = (PullToRefreshListView) findViewById(R.id.welfare_evaluate_reply_list_pulltorefresh_listview);
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		});

		listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				loadMore();
			}
		});

		ListView actualListView = listView.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter also gets the evaluation, which it draws as row 0 above the replies.
		adapter = new ReplyAdapter(this, replyList.getItems(), evaluate);
		actualListView.setAdapter(adapter);

	}

	// ! get data
	final void refresh() {
		// requestReplies reads this flag to choose the fromId it sends.
		replyList.refresh = true;
		requestReplies();
	}

	final void loadMore() {
		replyList.refresh = false;
		requestReplies();
	}

	private void requestReplies() {
		Bundle bundle = new Bundle();

		bundle.putInt("welfareEvaluateId", evaluate.getId());
		// A refresh asks from id 0 to get the first page; a load-more passes getLastId() so the
		// server continues after the last reply already in the list.
		bundle.putInt("fromId", replyList.refresh ? 0 : replyList.getLastId());

		// With no bound service this call only starts binding and sends no request.
		if (service != null) {
			service.request(
					"welfareEvaluate/indexReplyApi", HttpRequestType.HttpMethod.POST,
					bundle, new ReplyCallback());
		} else {
			bindHttpService();
		}
	}

	class ReplyCallback extends ResponseCallback {

		@Override
		public void onResponse(String response) {
			// A null response is treated as a network error, so the empty view shows the network
			// tip when no replies are held.
			if (response == null) {
				// ! network error

				replyList.loaded = false;
				updateEmptyView();
				listView.onRefreshComplete();

			} else {
				try {
					JSONObject jo = ResponseParser
							.parse(WelfareEvaluateReplyListActivity.this,
									response);

					if (jo != null) {
						// Only state 0 with a non-null data object counts as success; any other
						// reply leaves the list unchanged, and the finally block still ends the
						// refresh.
						if (!jo.isNull("state")
								&& jo.getInt("state") == 0) {
							if (!jo.isNull("data")) {
								// ! success
								replyList.loaded = true;
								// The reply bar is shown as soon as one page loads, even when that
								// page holds no replies.
								bottomLayout.setVisibility(View.VISIBLE);
								
								replyList.parse(jo.getJSONObject("data"));

								adapter.notifyDataSetChanged();

								// The "last updated" label comes from the list's own update time,
								// not from the clock at display.
								listView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(
												DateUtils.formatUpdateLabel(replyList.getUpdateTime()));
							}
						}
					}

				} catch (JSONException e) {
					// A parse error marks the list as not loaded, so an empty list shows the
					// network tip instead of the no-replies text.
					replyList.loaded = false;
				} finally {
					// Runs after success, a non-zero state, or a JSON error alike. Mode BOTH keeps
					// pull-from-end enabled while hasMore() is true; otherwise only pull-down
					// refresh remains.
					updateEmptyView();
					listView.onRefreshComplete();
					listView.setMode(replyList.hasMore() ? Mode.BOTH
							: Mode.PULL_FROM_START);
				}
			}

		}
	}

	/**
	 * Runs at most one binding at a time. BIND_AUTO_CREATE starts the service if it is not
	 * running.
	 */
	private void bindHttpService() {
		if (connection != null) {
			return;
		}

		Intent intent = new Intent(WelfareEvaluateReplyListActivity.this, HttpConnectionService.class);

		connection = new ReplyServiceConnection();

		bindService(intent, connection, Service.BIND_AUTO_CREATE);

	}

	private void updateEmptyView() {
		// This tests the reply list, not the adapter count, which is always at least one because
		// of the evaluation row.
		if (replyList.getItems().size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			
			if (this.replyList.loaded) {
				emptyText.setText("暂无回复");
			} else {
				emptyText.setText(getResources().getString(
						R.string.network_error_no_data_tip_text));
			}
		} else {

			// Once replies exist, the bottom bar is shown even when the latest request failed.
			bottomLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}

	}

	// ! activity life cycle
	@Override
	public void startActivity(Intent intent) {
		// Only passes through to the base class.
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (needBind) {
			bindHttpService();
		}

		needBind = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Code 1000 matches the code onClick uses to open the create screen. On RESULT_OK the
			// list calls setRefreshing, whose refresh listener reloads from the first page.
			case 1000:

				// ! refresh
				listView.setRefreshing();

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

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Unbinds only a binding this activity made, and clears the field so it cannot be unbound
		// twice.
		if (connection != null) {
			unbindService(connection);
			connection = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, and setFeatureInt for the custom
		// title has to come after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.activity_welfare_evaluate_reply_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			evaluate = (EvaluateItem) extras.getSerializable("welfareEvaluateItem");
		}

		// Stub image 0, memory and disk caching, RGB_565 bitmaps and EXIF rotation, with corners
		// rounded by 17 dp converted to pixels.
		imageOptions = new DisplayOptions.DisplayOptionsBuilder().stubImage(0)
				.cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExif(true)
				.displayer(new DpRoundedDisplayer(DensityUtils.dipToPx(17.0F))) // 设置圆角
				.build();

		// initData must come first, because initViews builds the adapter over replyList's items.
		initData();
		initViews();

		needBind = true;

		// Opens the refresh header; the refresh listener then calls refresh(), which at this point
		// finds no service and starts binding.
		listView.setRefreshing();
	}

	@Override
	public void onClick(View v) {
		// ClickFilter drops clicks that follow too soon after the previous one, so a double tap
		// cannot open two create screens.
		if (!ClickFilter.isFastClick()) {
			switch (v.getId()) {

			case R.id.nav_title_imagebtn_back:

				finish();

				break;
			
			case R.id.welfare_evaluate_reply_list_btn_do_create_reply:
				
				// Only a logged-in user may reply; anyone else is sent to login through AppState.
				if (UserManager.getInstance().isLoggedIn()) {
					Intent intent = new Intent(WelfareEvaluateReplyListActivity.this,
							WelfareEvaluateCreateActivity.class);
					
					// Sends 0 as welfareReserveId and the evaluation's id as welfareEvaluateId.
					intent.putExtra("welfareReserveId", 0);
					intent.putExtra("welfareEvaluateId", evaluate.getId());
					
					startActivityForResult(intent, 1000);
					
				} else {
					// ! no user
					AppState.toLogin(this);
				}
				
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds one row at position 0 for the evaluation, so reply i is drawn at row i + 1.
	 */
	public class ReplyAdapter extends ArrayAdapter<EvaluateReplyItem> {

		private LayoutInflater inflater;
		private EvaluateItem evaluate;

		public ReplyAdapter(Activity context, List<EvaluateReplyItem> objects, EvaluateItem evaluate) {
			super(context, 0, objects);
			
			inflater = context.getLayoutInflater();
			this.evaluate = evaluate;
		}

		/**
		 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			ImageView avatar;
			TextView userName;
			RatingBar ratingBar;
			TextView content;
			ImageView replyIcon;
			TextView replyCountText;
			TextView timeText;
		}

		// the first row shows the evaluate itself, the replies follow
		@Override
		public int getCount()
		{
		    // So an empty reply list still yields one row, for example 0 replies give a count of
		    // 1.
		    return super.getCount() + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			// Only a new row is inflated and given a holder; a recycled convertView reuses the
			// holder stored in its tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.activity_evaluate_all_item,
						null);

				holder = new ViewHolder();

				holder.avatar = (ImageView) view
						.findViewById(R.id.evaluate_all_item_iv_user_avatar);

				holder.userName = (TextView) view
						.findViewById(R.id.evaluate_all_item_tv_user_name);

				holder.ratingBar = (RatingBar) view
						.findViewById(R.id.evaluate_all_item_ratingbar);

				holder.content = (TextView) view
						.findViewById(R.id.evaluate_all_item_tv_content);

				holder.replyIcon = (ImageView) view
						.findViewById(R.id.evaluate_all_item_imageview_replycount);

				holder.replyCountText = (TextView) view
						.findViewById(R.id.evaluate_all_item_textview_reply_count);

				holder.timeText = (TextView) view
						.findViewById(R.id.evaluate_all_item_tv_time);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				view = convertView;
			}

			// Rows are recycled between header and reply positions, so each branch sets the
			// visibility of the rating bar, reply icon and count itself.
			if (position == 0) {
				holder.ratingBar.setVisibility(View.VISIBLE);
					
				imageLoader.displayImage(evaluate.getUser().getAvatarUrl(),
						holder.avatar, imageOptions, null);

				holder.userName.setText(evaluate.getUser().getUserName());
				holder.ratingBar.setRating(evaluate.getRating());
				holder.content.setText(evaluate.getContent());
				holder.timeText.setText(DateUtils.formatTime(evaluate.getCreateTime()));
				
				// The icon and count appear only for a positive reply count; for example 3 shows
				// "3", and 0 hides both.
				if (evaluate.getReplyCount() > 0) {
					holder.replyIcon.setVisibility(View.VISIBLE);
					holder.replyCountText.setVisibility(View.VISIBLE);

					holder.replyCountText.setText(evaluate.getReplyCount() + "");
				} else {
					holder.replyIcon.setVisibility(View.GONE);
					holder.replyCountText.setVisibility(View.GONE);
				}

			} else {
				
				holder.ratingBar.setVisibility(View.GONE);
				holder.replyIcon.setVisibility(View.GONE);
				holder.replyCountText.setVisibility(View.GONE);
				
				// Shifts past the header row: position 1 shows reply 0 and position 5 shows reply
				// 4.
				EvaluateReplyItem reply = getItem(position - 1);
				imageLoader.displayImage(reply.getUser().getAvatarUrl(),
						holder.avatar, imageOptions, null);

				holder.userName.setText(reply.getUser().getUserName());
				holder.content.setText(reply.getContent());
				holder.timeText.setText(DateUtils.formatTime(reply.getCreateTime()));
			}

			return view;
		}

	}
}
