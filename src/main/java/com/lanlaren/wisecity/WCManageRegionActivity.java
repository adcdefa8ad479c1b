/*
 * Lets the user pick a region from a grid loaded from "region/indexApi" and saved in the WCRegion
 * singleton. The first onResume after onCreate runs ContactUsTask, which sends the cached version.
 * Its onPostExecute either fills the grid with StickyGridAdapter or shows a reload layout that
 * starts a new task when tapped. Picking an item clears the common cache, stores the region and
 * broadcasts a change. finish refuses to close the screen until a region is set.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.model.item.WCRegionItem;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.view.StickyGridAdapter;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class WCManageRegionActivity extends Activity {
	public final String TAG = "WCManageRegionActivity";
	
	/**
	 * Set in onCreate and cleared on the first onResume, so the list loads once per creation and
	 * not on every resume.
	 */
	private boolean isInitial = false;
	
	private GridView mGridView;
	private RelativeLayout netErrorRelativeLayout=null;
	/**
	 * Holds the latest task, so a restart or finish can cancel it.
	 */
	private ContactUsTask curNetTask = null;
	private ProgressBar mProgressBar;
	
	private void getAllWidgets() {
		// 初始化
		{
			ImageButton btnBack = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
			btnBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			
			TextView textViewTitle = (TextView)findViewById(R.id.nav_title_title_text);
			textViewTitle.setText("选择地域");
			
			Button btnRight = (Button)findViewById(R.id.nav_title_btn_right);
			btnRight.setVisibility(View.GONE);
		}

        // 以下为控件填充
        netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
        netErrorRelativeLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startLoadDataFromNet();
			}
        });
        
        mProgressBar = (ProgressBar)findViewById(R.id.manage_region_progressbar);
        
        mGridView = (GridView)findViewById(R.id.manage_region_gridview);
		mGridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (!FastClickUtil.isFastDoubleClick()) {
					try {
						// Position 0 only tries to close; finish still blocks if no region has
						// been chosen.
						if (position == 0) {
							finish();
						} else {
							// The grid's adapter is built from the same getItems() list, so the
							// position indexes it directly. The common cache is removed on every
							// tap past position 0, even when the same region is chosen again.
							WCRegionItem regionItem = WCRegion.instance().getRegionData().getItems().get(position);
							
							// 清除缓存
			    			boolean result = FileHandler.removeFileAtPath(FilePathUtil.rootPathForCommon());
			    			GLog.d(TAG, "清除公共缓存: " + result);
							
							// 更改地域
							if (WCRegion.instance().getCurrentRegionItem() == null || WCRegion.instance().getCurrentRegionItem().getIdd() != regionItem.getIdd()) {
								// 尚未选择地区或切换到其他地区时
								WCRegion.instance().setCurrentRegionItem(regionItem);
								// Broadcast only when no region was set or the tapped item's idd
								// differs from the current one.
								Intent intent = new Intent();
								intent.setAction("kBroadcast_Region_Changed");
								WCApplication.getApplication().sendBroadcast(intent);
							}
							
							finish();
						}
					} catch (Exception e) {
						// Any exception, such as region data that isn't loaded, is swallowed and
						// the activity stays open.
						;
					}
				}
			}
        });
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_manage_region);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
		
        getAllWidgets();
        isInitial = true;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (isInitial) {
    		isInitial = false;
    		
    		startLoadDataFromNet();
    	}
    }
    
	@Override
	public void onBackPressed() {
		finish();
	}
    
    @Override
    public void finish() {
    	// The back button and position 0 both end up here, so the screen can't be left until a
    	// region is set. Any running task is cancelled before closing.
    	if (WCRegion.instance().getCurrentRegionItem() == null) {
			new AlertDialog.Builder(this)
			.setTitle("请选择您所在地域")
			.setNegativeButton("确定", null)
			.show();
    	} else {
    		stopLoadDataFromNet();
    		super.finish();
    	}
    };
    
    // 联网加载数据
    private void startLoadDataFromNet() {
    	// cancel(false) doesn't interrupt a request in progress, but AsyncTask then skips
    	// onPostExecute for the old task, so only the newest task updates the views.
    	if (curNetTask != null) curNetTask.cancel(false);
    	curNetTask = new ContactUsTask();
    	curNetTask.execute(0);
    }
    
    // 停止联网加载数据
    private void stopLoadDataFromNet() {
    	if (curNetTask != null) curNetTask.cancel(false);
    }
    
    // 内部类：从服务器上更新
    private class ContactUsTask extends AsyncTask<Integer, Integer, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			netErrorRelativeLayout.setVisibility(View.GONE);
			mGridView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(Integer... i) {
			String jsonStrResult = "";
			try{
				Bundle params = new Bundle();
				// Sends the cached version only when region data exists and its version passes
				// CHECK_VALID_STRING; otherwise "v" is empty.
				if (WCRegion.instance().getRegionData() != null && Constants.CHECK_VALID_STRING(WCRegion.instance().getRegionData().getVersion())) {
					params.putString("v", Constants.VALID_STRING(WCRegion.instance().getRegionData().getVersion()));
				} else {
					params.putString("v", "");
				}
				
				jsonStrResult = HttpConnectionUtils.doPost("region/indexApi", params);
				
			} catch (IOException e) {
				// On an IO error or timeout the result stays "", and new JSONObject rejects that
				// with a JSONException, so onPostExecute shows the reload layout.
				;
			} catch (TimeoutException e) {
				;
			}
			
			return jsonStrResult;
		}

		
		protected void onPostExecute(String jsonStrResult) {
			boolean loadFromNetSuccess = false;
			
			if (jsonStrResult != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStrResult);
					
					if (jsonObj!=null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")) {
						JSONObject jsonDataObj = jsonObj.getJSONObject("data");
						if (jsonDataObj != null) {
							WCRegion.instance().parseList(jsonDataObj);
							loadFromNetSuccess = true;
						}
					} else if (jsonObj!=null && jsonObj.getInt("state") == 1001) {
						loadFromNetSuccess = true;
					}
					
				} catch (JSONException e1) {
					;
				}
			}
			
			try {
				if (loadFromNetSuccess) {
					netErrorRelativeLayout.setVisibility(View.GONE);
					// The adapter is rebuilt from the singleton's current items after each
					// successful load.
					mGridView.setAdapter(new StickyGridAdapter(WCManageRegionActivity.this, WCRegion.instance().getRegionData().getItems()));
					mGridView.setVisibility(View.VISIBLE);
				} else {
					WCApplication.showToast("加载失败");
					mGridView.setVisibility(View.GONE);
					netErrorRelativeLayout.setVisibility(View.VISIBLE);
				}
			} catch(Exception e) {
				;
			}
			
			// The progress bar is hidden whatever the outcome, including when the block above
			// threw.
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
