/*
 * Shows one article in a WebView under a custom title bar with refresh, reply and share controls.
 * onCreate takes the ArticleItem from the intent, builds the views from it, loads its URL and
 * starts a background task that reports the view to the server by article id. The WebView client
 * drives the progress bar and reveals a reload panel on load errors, and back navigation walks the
 * WebView history before closing. finish cancels the task before the activity goes away.
 */
package com.lanlaren.wisecity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import com.lanlaren.wisecity.net.utils.HttpRequestType;

import model.ArticleItem;
import util.AppState;
import util.ClickFilter;

public class WCArticleDetailActivity extends Activity implements View.OnClickListener {
	
	public final String tag = "WCArticleDetailActivity";
 
	private  ArticleItem article;
	
	private ProgressBar loadingProgress;
	private ArticleLoadTask loadTask;	
	RelativeLayout noNetLayout;
	
 // LIFE CYCLE> >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
    	super.onCreate(savedInstanceState);
    
    	// A custom title feature has to be requested before setContentView; setFeatureInt then
    	// fills that title area with the webview title layout.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.activity_article_detail);
    	
    	Window window = getWindow();
    	window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_webview); 
    	    	
    	Intent intent = getIntent();
		if(intent!=null){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				// initViews and the URL load both read article, so the launching intent has to
				// carry an articleItem extra.
				article = (ArticleItem)bundle.getSerializable("articleItem");
			}
		}
		
		initViews();
		// The page load and the view report start together; neither waits for the other.
		webView.loadUrl(article.getUrl()); 
		startLoadTask();
    }    
        
    @Override
    protected void onPause() {
    
    	super.onPause();
    	
    	AppState.onPageEnd(this,"文章详情");
    	
    	// Pausing the WebView with the activity lets it suspend its extra processing while the
    	// screen is not in front; onResume undoes this.
    	webView.onPause();   
    }
    
    @Override
    protected void onResume() {
    
    	super.onResume();
    	
    	AppState.onPageStart(this,"文章详情");
    
    	webView.onResume();
    }
    
    @Override
    protected void onStop() {
    
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    
    	// The WebView is destroyed before super.onDestroy; the null check covers an activity torn
    	// down before initViews assigned it.
    	if (webView != null) {
    		webView.destroy();
    	}
    	
    	super.onDestroy();
    }
    
 // OVERRIDDEN METHODS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    
    @Override
    public void onBackPressed() {
    	
    	finish();
    }
    
    @Override
    public void finish() { 

    	// cancel(false) only flags the task: a request already running in doInBackground still
    	// completes, and onPostExecute is then skipped.
    	cancelLoadTask();
        
        if(webView != null)
        	webView.reload();
        
        super.finish();
        
        if(webView != null)
        	webView.stopLoading();
    }
    
    @Override
    public void startActivity(Intent intent) {
    
        super.startActivity(intent);
    }

 // PRIVATE METHODS >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    
	WebView webView;
    @SuppressLint("SetJavaScriptEnabled")	
    private void initViews() {
    	
        //标题栏部分
    	RelativeLayout title = (RelativeLayout)findViewById(R.id.nav_title_rl);
    	title.setBackgroundResource(R.color.theme_article_color);
        ImageButton imgBtn = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        imgBtn.setOnClickListener(new BackClickListener(this));
        TextView textView = (TextView)findViewById(R.id.nav_title_title_text);
        textView.setText(article.getTitle());
        Button btn = (Button) findViewById(R.id.nav_title_btn_right);
        btn.setVisibility(View.VISIBLE);
        btn.setText("刷新");
        btn.setOnClickListener(new RefreshClickListener(this));
        
        loadingProgress = (ProgressBar) findViewById(R.id.article_detail_progressbar);
        
        noNetLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
        noNetLayout.setVisibility(View.GONE);
        // The no-network panel starts hidden; onReceivedError shows it and a back navigation
        // inside the WebView hides it again.
        noNetLayout.setOnClickListener(new ReloadClickListener(this));
        
        //底部回复框部分
        RelativeLayout replyCount = (RelativeLayout) findViewById(R.id.article_detail_bottom_relativelayout_reply);
        replyCount.setOnClickListener(this);
        
        ImageButton imgBtnShare = (ImageButton) findViewById(R.id.article_detail_bottom_ib_share);
        imgBtnShare.setOnClickListener(this);
        
        TextView replyCountTextView = (TextView) findViewById(R.id.article_detail_bottom_textview_reply_count);
        // The count is shown in parentheses, so 12 replies reads (12).
        replyCountTextView.setText("("+article.getReplyCount()+")");
        
        webView = (WebView) findViewById(R.id.article_detail_webview);
        WebSettings webSettings = webView.getSettings();
        //设置支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        // 缩放至屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        //自动保存页面上的<form>表单数据
        webSettings.setSaveFormData(true);
        // JavaScript must be on for the javascript: URL that onReceivedError loads to rewrite the
        // page body.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.requestFocus();
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        ArticleWebViewClient webViewClient = new ArticleWebViewClient();
        webView.setWebViewClient(webViewClient);
    }
    
 // PRIVATE CLASSES >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>    
    
    private class ArticleLoadTask extends AsyncTask<Integer, Void, Integer>{

    	@Override
    	protected void onPreExecute() {
    
    		super.onPreExecute();
    	}

    	protected Integer sendViewRequest(Integer... params) {
        
            try {
            	
            	// Only the article id is sent; the response is ignored and network or timeout
            	// failures are swallowed, so the task yields 0 in every case.
            	Bundle map = new Bundle();
            	// articleId
            	map.putInt("id", article.getId());
            	
                //不需要处理返回数据
                HttpRequestType.request("article/viewApi", map);
            } catch (IOException | TimeoutException e) {
            }
        
            return 0;
    	}
    
    	protected void onViewResult(Integer resultCode) {
    	}
    
		@Override
		protected Integer doInBackground(Integer... params) {
		    return sendViewRequest(params);
		}
    
    	@Override
    	protected void onPostExecute(Integer resultCode) {
    		onViewResult(resultCode);
    	}
    }
    
    private void startLoadTask() {

    	// Any earlier task is flagged for cancellation before the field is replaced, so at most
    	// one view report is tracked at a time.
    	if (loadTask != null) {
    		loadTask.cancel(false);
    	}
    
    	loadTask = new ArticleLoadTask();
    	loadTask.execute(0);
    }
    
    private void cancelLoadTask() {
        if (loadTask != null) {
        	loadTask.cancel(false);
        }
    }
    
    @Override
	public void onClick(View v) {
    	
    	// Taps that ClickFilter reports as a fast double click are dropped, so a quick double tap
    	// cannot open two comment lists or two share dialogs.
    	if(ClickFilter.isFastDoubleClick()){
    		return;
    	}
    	
		switch (v.getId()) {
		case R.id.article_detail_bottom_relativelayout_reply:
			Intent intent = new Intent(this, WCCommentListActivity.class);
			intent.putExtra("moduleId", 10);
			intent.putExtra("objectId", article.getId());
			intent.putExtra("authorUserId", article.getAuthorUserId());
			startActivity(intent);
			break;
		case R.id.article_detail_bottom_ib_share:
			AppState.share(this, article.getShareContent());
			break;
		default:
			break;
		}
	}
    
    public class ArticleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links are not loaded in the WebView
            if (url.indexOf("tel:") < 0) {
                view.loadUrl(url);
            }
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	loadingProgress.setVisibility(View.GONE); 
        	
            super.onPageFinished(view, url);
        }
        
        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadingProgress.setVisibility(View.VISIBLE);
		}
        
        @Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			loadingProgress.setVisibility(View.GONE);
			Toast.makeText(WCArticleDetailActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
			String errorHtml = "";
            view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml + "\"");
			noNetLayout.setVisibility(View.VISIBLE);
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, hiding the no-network panel since the previous
        // page may load; with no history it blanks the WebView and closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	noNetLayout.setVisibility(View.GONE);
            webView.goBack(); 
            return true;
        }
        if((keyCode == KeyEvent.KEYCODE_BACK)&&(!webView.canGoBack())){
        	webView.loadData("", "text/html; charset=UTF-8", null);
        	finish();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
