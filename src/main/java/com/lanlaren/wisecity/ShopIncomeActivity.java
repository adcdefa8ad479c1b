/*
 * Fetches and shows one shop's income totals for the shop id passed in the launching intent.
 * onCreate reads shopId, finds and wires the widgets, then starts a ShopIncomeLoadDataTask. The
 * task posts the id in the background and parses the JSON reply back on the UI thread. It switches
 * the screen between the progress bar, the content scroll view and a tap-to-reload error panel.
 * Only the task held in curNetTask is current: starting a new one cancels the old one, and finish
 * cancels it too. Two rows open ShopEarningListActivity for the same shop, told apart by
 * httpHandlerType.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlaren.wisecity.model.item.WCShopIncomeItem;
import com.lanlaren.wisecity.model.item.WCShopIncomeItemParser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.net.utils.JSONUtils;
import com.lanlaren.wisecity.utils.GlobalUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopIncomeActivity extends Activity{
    public final String TAG = "ShopIncomeActivity";
    
    //network
    private ShopIncomeLoadDataTask curNetTask;
    
    private int shopId;
    private ScrollView svMain;
    private RelativeLayout netErrorRelativeLayout;
    private ProgressBar mProgressBar;
    private WCShopIncomeItem shopIncomeItem; 
    
    private TextView tvRemainingPrice;
    private TextView tvExtractedPrice;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_shop_income);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
        
        Intent intent = getIntent();
        if (intent != null) {
			// shopId is read once here and reused by every request and by both list screens opened
			// from this one.
			shopId = intent.getExtras().getInt("shopId");
		}

        // Widgets must be found before loading starts, because onPreExecute changes the visibility
        // of netErrorRelativeLayout, svMain and mProgressBar right away.
        getAllWidgets();
        
        startLoadDataFromNet();
    }
    
    
    @Override
	protected void onResume() {
    	super.onResume();
	}


	@Override
	public void onBackPressed() {
		// Goes through finish so that back also cancels any running load task.
		finish();
	}
	
	@Override
    public void finish() {
        // cancel(false) does not interrupt a post already under way, but AsyncTask then skips
        // onPostExecute, so the views of a closing activity are not updated.
        stopLoadDataFromNet();
        super.finish();
    }
	
	 private void getAllWidgets() {
	        //初始化“导航条”
	        ImageButton btnBack  = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
	        btnBack.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                finish();
	            }
	        });
	        TextView tvNavTitle = (TextView)findViewById(R.id.nav_title_title_text);
	        tvNavTitle.setText("店铺收入");
	        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
	        btnRight.setVisibility(View.GONE);
	        
	        netErrorRelativeLayout = (RelativeLayout)findViewById(R.id.no_net_click_to_reload_relativelayout_main);
	        netErrorRelativeLayout.setVisibility(View.GONE);
	        // The error panel doubles as the retry control; tapping it runs a fresh load that
	        // hides the panel again in onPreExecute.
	        netErrorRelativeLayout.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startLoadDataFromNet();
                }
            });
	        
	        mProgressBar = (ProgressBar)findViewById(R.id.shop_income_progressbar);
	        svMain = (ScrollView)findViewById(R.id.shop_income_scrollview_main); 
	        
	        tvRemainingPrice = (TextView)findViewById(R.id.shop_income_textview_remainingprice);
	        tvExtractedPrice = (TextView)findViewById(R.id.shop_income_textview_extractedgprice);
	        
	        RelativeLayout rlExtractedPrice = (RelativeLayout)findViewById(R.id.shop_income_relativelayout_extractedprice);
	        rlExtractedPrice.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(ShopIncomeActivity.this, ShopEarningListActivity.class);
                    intent.putExtra("naviTitle", "提现记录");
                    intent.putExtra("shopId", shopId);
                    // httpHandlerType 2 selects the withdrawal-record list, while the income row
                    // below passes 1; shopId goes with both.
                    intent.putExtra("httpHandlerType", 2);
                    intent.putExtra("noDataTipText", "尚未提现");
                    startActivity(intent);
                }
            });
	        
	        RelativeLayout rlListDetail = (RelativeLayout)findViewById(R.id.shop_income_relativelayout_listdetail);
	        rlListDetail.setOnClickListener(new OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent();
	                intent.setClass(ShopIncomeActivity.this, ShopEarningListActivity.class);
                    intent.putExtra("naviTitle", "收入流水");
                    intent.putExtra("shopId", shopId);
                    intent.putExtra("httpHandlerType", 1);
                    intent.putExtra("noDataTipText", "暂无收入");
                    startActivity(intent);
	            }
	        });
	    }
	 
	 private void startLoadDataFromNet(){
	        // Cancelling first makes sure that only the newest task's onPostExecute updates the
	        // screen, for example after repeated taps on the reload panel.
	        if (this.curNetTask != null) {
	            this.curNetTask.cancel(false);
	        }
	        curNetTask = new ShopIncomeLoadDataTask();
	        // The integer argument is not read by doInBackground; the request uses only shopId.
	        curNetTask.execute(0);
	    }

	    private void stopLoadDataFromNet(){
	        if (this.curNetTask != null) {
	            this.curNetTask.cancel(false);
	        }
	    }
	    
	    private class ShopIncomeLoadDataTask extends AsyncTask<Integer, Integer, String> {
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            netErrorRelativeLayout.setVisibility(View.GONE);
	            svMain.setVisibility(View.GONE);
	            mProgressBar.setVisibility(View.VISIBLE);
	        }

	        @Override
	        protected String doInBackground(Integer... params) {
	            // The path is relative; HttpConnectionUtils.doPost is left to resolve it against
	            // its own base.
	            String url = "order/shopIncomeApi";

	            // Starting from an empty string means an IO error or timeout reaches onPostExecute
	            // as an empty reply rather than as null.
	            String jsonStrResult = "";
	            try {
	                Bundle paramsUpload = new Bundle();
	                paramsUpload.putInt("shid", shopId);
	                jsonStrResult = HttpConnectionUtils.doPost(url, paramsUpload);
	            } catch (IOException | TimeoutException e) {
	            }
	            return jsonStrResult;
	        }

	        @Override
	        protected void onPostExecute(String jsonStrResult) {
	            // loadFailed stays true unless the state-0 branch completes. A null jsonObj, any
	            // other state, or a JSONException while parsing all end on the reload panel.
	            boolean loadFailed = true;
	            try {
	                JSONObject jsonObj = JSONUtils.isValidate(ShopIncomeActivity.this, jsonStrResult);
	                if (jsonObj != null) {
	                    int state = jsonObj.getInt("state");
	                    switch (state) {
	                        case 0: //请求成功
	                            shopIncomeItem = WCShopIncomeItemParser.parseItem(jsonObj.getJSONObject("data"));
	                            // Concatenating "" turns whatever the price helper returns into a
	                            // String for setText.
	                            tvRemainingPrice.setText(GlobalUtils.getShownTextWithOrderItemPrice(shopIncomeItem.getRemainingPrice()) + "");
	                            tvExtractedPrice.setText(GlobalUtils.getShownTextWithOrderItemPrice(shopIncomeItem.getExtractedPrice()) + "");
	                            loadFailed = false;
	                            break;
	                    }
	                }
	            } catch (JSONException e) {
	            }
	            if (loadFailed) {
	                netErrorRelativeLayout.setVisibility(View.VISIBLE);
	                svMain.setVisibility(View.GONE);
	            } else {
	                netErrorRelativeLayout.setVisibility(View.GONE);
	                svMain.setVisibility(View.VISIBLE);
	            }
	            // The spinner is hidden on both outcomes, so only one of the error panel or the
	            // scroll view stays visible.
	            mProgressBar.setVisibility(View.GONE);
	        }
	    }
	    
	 }
