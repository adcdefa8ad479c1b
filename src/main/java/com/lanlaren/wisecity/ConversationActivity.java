package com.lanlaren.wisecity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

/**
 * 会话页面。
 */
public class ConversationActivity extends FragmentActivity implements View.OnClickListener {
	
	/**
	 * Public and static, so it can be set from outside before this screen starts: 1 makes the
	 * home-page button finish, 2 the club button, 3 the event button, and 0 makes each button open
	 * its page.
	 */
	public static int fromType = 0;
	private Conversation.ConversationType mConversationType;
    private String mTargetId;
    private String mTargetIds;
    private String initialTitle;
    
	@Override
	public void finish() {
		// Reset so a conversation opened later does not keep the close-instead-of-open behaviour.
		fromType = 0;
		super.finish();
	}
    
	private void getAllWidgets(){
		
		// 标题栏
        ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_imagebtn_back);
        btnBack.setOnClickListener(this);
        TextView tvTitle = (TextView) findViewById(R.id.nav_title_title_text);
        // Falls back to "微聊" when the title query parameter fails Constants.CHECK_VALID_STRING,
        // for example when it is absent.
        tvTitle.setText(Constants.CHECK_VALID_STRING(initialTitle)?initialTitle:"微聊");
        Button btnRight = (Button) findViewById(R.id.nav_title_btn_right);
        // Shown for every conversation type, but it only gets text and a listener in the branches
        // below, so otherwise it stays an empty button.
        btnRight.setVisibility(View.VISIBLE);
        
        if (mConversationType.equals(Conversation.ConversationType.PRIVATE)) {
        	// The button is wired only when the target id maps to a positive user id.
        	final int realUserId = Constants.kChatTargetIdToUserId(mTargetId);
        	if (realUserId > 0) {
        		
        		btnRight.setText("TA的主页");
        		btnRight.setOnClickListener(new View.OnClickListener() {
        			@Override
					public void onClick(final View v) {
        				
        				if (fromType == 1) {
        					finish();
        				} else {
            				Intent intent = new Intent(ConversationActivity.this,MyHomePageActivity.class);
            				intent.putExtra("userId", realUserId);
            				intent.putExtra("username", Constants.VALID_STRING(initialTitle));
            				// MyHomePageActivity receives fromType 3; what that value means is
            				// decided by that screen.
            				intent.putExtra("fromType", 3);
            				startActivity(intent);
        				}
					}
				});
        	}
		} else if (mConversationType.equals(Conversation.ConversationType.DISCUSSION) 
        		|| mConversationType.equals(Conversation.ConversationType.GROUP)
        		|| mConversationType.equals(Conversation.ConversationType.CHATROOM)) {
			if (Constants.CHECK_VALID_STRING(mTargetId)) {
	        	// Both ids are derived, but the club check runs first, so a target id that yields
	        	// both opens only the club page.
	        	final int clubId = Constants.kChatGroupIdToClubId(mTargetId);
	        	final int eventId = Constants.kChatGroupIdToEventId(mTargetId);
	        	if (clubId > 0) {
	        		
	        		btnRight.setText("俱乐部");
	        		btnRight.setOnClickListener(new View.OnClickListener() {
	        			@Override
						public void onClick(final View v) {
	        				
	        				if (fromType == 2) {
	        					finish();
	        				} else {
	            				Intent intent = new Intent(ConversationActivity.this,ClubDetailActivity.class);
	            				intent.putExtra("clubId", clubId);
	            				intent.putExtra("fromType", 1);
	            				startActivity(intent);
	        				}
						}
					});
	        	} else if (eventId > 0) {
	        		
	        		btnRight.setText("活动");
	        		btnRight.setOnClickListener(new View.OnClickListener() {
	        			@Override
						public void onClick(final View v) {
	        				
	        				if (fromType == 3) {
	        					finish();
	        				} else {
	            				Intent intent = new Intent(ConversationActivity.this,EventDetailActivity.class);
	            				intent.putExtra("eventId", eventId);
	            				intent.putExtra("fromType", 1);
	            				startActivity(intent);
	        				}
						}
					});
	        	}
	        }
		}
	}
	
	@Override
	public void onClick(View v) {
		if (!FastClickUtil.isFastDoubleClick()) {
			
			switch(v.getId()) {
				case R.id.nav_title_imagebtn_back:
					finish();
					break;
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conversation);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_common);
        Intent intent = getIntent();
        getIntentDate(intent);
        getAllWidgets();
        
        
    }

    
    /**
     * 从 Intent 的 Uri 中取得融云会话页面传递的参数
     */
    private void getIntentDate(Intent intent) {
    	// The intent must carry a data Uri; a missing query parameter leaves the matching field
    	// null.
    	initialTitle = intent.getData().getQueryParameter("title");
        mTargetId = intent.getData().getQueryParameter("targetId");
        mTargetIds = intent.getData().getQueryParameter("targetIds");

        // The last path segment is uppercased with Locale.US to match enum constant names, for
        // example "private" becomes PRIVATE, without locale-specific case rules; an unknown
        // segment makes valueOf throw IllegalArgumentException.
        mConversationType=
                Conversation.ConversationType.valueOf(intent.getData().getLastPathSegment().toUpperCase(Locale.US));

        enterFragment(mConversationType, mTargetId);

    }

    /**
     * 加载会话页面 ConversationFragment
     *
     * @param mConversationType 会话类型
     * @param mTargetId         会话 Id
     */
    private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId) {

        // The fragment is declared in R.layout.conversation, so setContentView must have run
        // before this lookup.
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);

        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(mConversationType.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();

        fragment.setUri(uri);
    }
}
