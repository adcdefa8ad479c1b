/*
 * Stand-in for com.zxing.activity.CaptureActivity, the camera QR scan screen of the ZXing demo
 * code the app carried (not served anywhere). There is no camera here: the screen finishes at once.
 * When the starting intent has a String extra "result", or else the system property
 * "wisecity.zxing.scan" is set, that text is the scan and the screen finishes with RESULT_OK and
 * an intent whose "result" extra holds it; otherwise it finishes with RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String scanned = getIntent() != null ? getIntent().getStringExtra("result") : null;
		if (scanned == null) {
			scanned = System.getProperty("wisecity.zxing.scan");
		}
		if (scanned != null) {
			setResult(RESULT_OK, new Intent().putExtra("result", scanned));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
