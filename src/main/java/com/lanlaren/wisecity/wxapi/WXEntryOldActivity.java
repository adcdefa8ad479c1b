/*
 * Declares an empty Activity subclass that overrides nothing.
 */
package com.lanlaren.wisecity.wxapi;

import android.app.Activity;

public class WXEntryOldActivity extends Activity {
	
}
