/*
 * Shows a contact list, or a pin-to-top notice when the "isSetToTop" extra is true; the title and
 * the header row text depend on that flag. Data comes from an AsyncTask that GETs
 * contactus/contactUsApi, replaces the WCContactUs items, saves them locally and redraws the list,
 * with a progress dialog shown while it runs. onResume starts a load when there is no data or the
 * data is over an hour old, and tapping the network-error panel retries. Tapping an item whose
 * kind is 1 opens the dialer with that item's phone number.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.adapter.ContactUsAdapter;
import com.lanlaren.wisecity.model.item.WCContactUs;
import com.lanlaren.wisecity.model.item.WCContactUsItem;
import com.lanlaren.wisecity.model.item.WCContactUsItemParser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.DialogUtils;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends Activity {

	public final String TAG = "ContactUsActivity";
	
	private WCContactUs mContactUs;
	
	private ListView mListView;
	private ContactUsAdapter mAdapter;
	private RelativeLayout netErrorRelativeLayout;
	
	/**
	 * The running load, if any; starting a new load or finishing the screen cancels it without
	 * interrupting the request thread.
	 */
	private ContactUsTask curNetTask;
	private ProgressDialog pd;
	/**
	 * Read from the "isSetToTop" extra; chooses the title, the header text and the page name
	 * passed to GlobalUtils.
	 */
	private boolean isSetToTop=false;

	private void getAllWidgets() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ContactUsActivity.this.finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
		tvTitle.setText(isSetToTop?"置  顶":"联系我们");

		Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
		btnRight.setVisibility(View.GONE);

		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
		});
		
		mListView = (ListView) findViewById(R.id.contact_us_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header view added below takes position 0, so position 1 is the first item at
				// index 0.
				int index=position-1;
				if (index>=0 && index < mContactUs.getItems().size()) {
					WCContactUsItem contactUsItem=mContactUs.getItems().get(index);
					// Only kind 1 items react. ACTION_DIAL fills the dialer with the number but
					// does not place the call.
					if (contactUsItem.getKind()==1) {
						Intent intent=new Intent();
						intent.setAction("android.intent.action.DIAL");
						intent.setData(Uri.parse("tel:"+contactUsItem.getPhone()));
						startActivity(intent);
					}
				}
			}
		});

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// add head view
		View headerView = mInflater.inflate(
				R.layout.listview_contact_us_header, mListView, false);
		TextView tvHeaderViewText=(TextView)headerView.findViewById(R.id.listview_contact_us_header_textview_text);
		tvHeaderViewText.setText(isSetToTop?"如需将您的信息置顶\n请联系工作人员":"一县天，生活必备的手机软件");
		mListView.addHeaderView(headerView);
		
		// The adapter is built over getItems(); onPostExecute refills getItems() and then calls
		// notifyDataSetChanged.
		mAdapter = new ContactUsAdapter(ContactUsActivity.this,mContactUs.getItems());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_contact_us);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		Intent intent=getIntent();
		if (intent!=null) {
			Bundle bundle=intent.getExtras();
			if (bundle!=null) {
				isSetToTop=bundle.getBoolean("isSetToTop",false);
			}
		}
		
		mContactUs=new WCContactUs();
		
		getAllWidgets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, isSetToTop?"置顶":"联系我们");
		// Reloads when there is no update date, no item list, no items, or data older than one
		// hour (60*60*1000 = 3,600,000 ms), so returning within the hour keeps what is shown.
		if (mContactUs.getLastUpdateDate()==null||mContactUs.getItems()==null||mContactUs.getItems().size()<=0 || (System.currentTimeMillis()-mContactUs.getLastUpdateDate().getTime()>60*60*1000)) {
			startLoadDataFromNet();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, isSetToTop?"置顶":"联系我们");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		// Cancels the load first; a cancelled AsyncTask skips onPostExecute, so a finished screen
		// is not updated afterwards.
		stopLoadDataFromNet();
		super.finish();
	}
	
	private void startLoadDataFromNet() {
		// Cancelling the earlier task means only the newest task reaches onPostExecute and updates
		// the list.
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
		curNetTask = new ContactUsTask();
		curNetTask
				.execute(new Integer[] { 0 });
	}

	private void stopLoadDataFromNet() {
		if (curNetTask != null) {
			curNetTask.cancel(false);
		}
	}
	
	private void showPd(boolean isShow) {
		// Dismisses any current dialog first, so at most one progress dialog exists; showPd(false)
		// only hides it.
		if (pd != null) {
			pd.dismiss();
			pd = null;
		}
		if (isShow) {
			pd = DialogUtils.getProgressDialogWithMessage(ContactUsActivity.this,
					"加载中...");
			pd.setCancelable(true);
			pd.show();
		}
	}

	private class ContactUsTask extends
			AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showPd(true);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// IO and timeout errors are swallowed and leave the empty string. Parsing that string
			// in onPostExecute throws JSONException, so the items stay as they were.
			String jsonStrResult = "";
			try {
				jsonStrResult=HttpConnectionUtils.doGet("contactus/contactUsApi", new Bundle());
			} catch (IOException e) {
			} catch (TimeoutException e) {
			}

			return jsonStrResult;
		}

		@Override
		protected void onPostExecute(String jsonStrResult) {
			showPd(false);

			if (jsonStrResult != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStrResult);
					// Only state 0 with data replaces the items; any other reply keeps the current
					// ones.
					if (jsonObj != null && jsonObj.getInt("state")==0 && !jsonObj.isNull("data")) {
						JSONArray jsonData = jsonObj.getJSONArray("data");
						int i = 0;
						int mCount = jsonData.length();

						// Old items are cleared and each entry of data is parsed and appended in
						// reply order; an empty array leaves the list empty.
						synchronized (mContactUs) {
							if (mContactUs.getItems() != null
									&& mContactUs.getItems().size() > 0) {
								mContactUs.getItems().clear();
							}

							for (i = 0; i < mCount; i++) {
								WCContactUsItem item = WCContactUsItemParser
										.parseItem(jsonData.getJSONObject(i));
								mContactUs.getItems().add(item);
							}
						}
									
						// save to local cache
						mContactUs.forceSaveToLocal();
					}
				} catch (JSONException e) {
				}
			}

			try {
				// The panel shown depends only on whether mContactUs has an update date, not on
				// whether this reply succeeded.
				if (mContactUs.getLastUpdateDate() == null) {
					WCApplication.showToast("加载失败");
					mListView.setVisibility(View.GONE);
					netErrorRelativeLayout.setVisibility(View.VISIBLE);
				} else {
					netErrorRelativeLayout.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
			}
		}
	}
}
