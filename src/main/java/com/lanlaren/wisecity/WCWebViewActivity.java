/*
 * Loads the URL from the intent into a WebView with JavaScript on, and a progress bar follows the
 * load. The back key steps through the WebView's history before it leaves the screen. finish
 * reopens the main tab screen when the notification flag is set.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanlaren.wisecity.utils.GlobalUtils;

/**
 * In-app browser for the page given by the extras "webUrlString" and "webTitle". Opened from a push
 * notification ("fromNotificationClicked"), closing it brings up MainTabActivity, as on the other pages.
 */
public class WCWebViewActivity extends Activity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		((TextView) findViewById(R.id.nav_title_title_text)).setText(getIntent().getStringExtra("webTitle"));
		findViewById(R.id.nav_title_imagebtn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
		webView = (WebView) findViewById(R.id.webview_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a WebViewClient, a tapped link would be handed to another app instead of loading
		// in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar shows while progress is below 100 and hides at 100. At 40 it shows 40;
				// at 100 it is gone.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webView.loadUrl(getIntent().getStringExtra("webUrlString"));
	}

	@Override
	public void onBackPressed() {
		// Back pops one history entry at a time. Only when no history is left does the activity
		// close, through finish below.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Both the title back button and the default onBackPressed end in finish, so this one
		// override covers both exits. With CLEAR_TOP, activities above an existing MainTabActivity
		// in the task are closed.
		if (getIntent().getBooleanExtra("fromNotificationClicked", false)) {
			startActivity(new Intent(this, MainTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "网页");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "网页");
	}

	@Override
	protected void onDestroy() {
		// webView is assigned in onCreate, so it is non-null here. Destroying it releases the
		// WebView's resources along with the activity.
		webView.destroy();
		super.onDestroy();
	}
}
