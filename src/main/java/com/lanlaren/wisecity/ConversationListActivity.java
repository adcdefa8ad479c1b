/*
 * Shows a screen whose layout holds the conversation list, under the shared custom title bar whose
 * back button closes it. onResume and onPause report the page to GlobalUtils under one fixed page
 * name.
 */
package com.lanlaren.wisecity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanlaren.wisecity.utils.GlobalUtils;

/**
 * My chats: the chat kit's conversation list, opened by RongIM with rong://<package>/conversationlist.
 */
public class ConversationListActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, and the title layout set
		// with setFeatureInt after it. In any other order the custom bar is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conversation_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);

		((TextView) findViewById(R.id.nav_title_title_text)).setText("我的消息");
		findViewById(R.id.nav_title_imagebtn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlobalUtils.onResumeAndPageStart(this, "我的消息");
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlobalUtils.onPauseAndPageEnd(this, "我的消息");
	}
}
