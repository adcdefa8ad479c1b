/*
 * Renders each reply of a comment thread as one styled line of text in
 * listview_comment_reply_item. getView joins the author name, an optional reply target, the
 * content and a formatted time into one string. It then applies TextAppearanceSpans over the name
 * and time ranges, with offsets computed from the piece lengths. mainReplyUserId, fixed at
 * construction, decides whether the reply target is spelled out.
 */
package com.lanlaren.wisecity.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanlaren.wisecity.R;
import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.utils.DateUtil;

import java.util.List;

public class WCCommentReplyAdapter extends ArrayAdapter<WCCommentItem>{
	public static final String TAG = "WCCommentReplyAdapter";

	private LayoutInflater inflater;
	
	private Context context;

	/**
	 * User id of the thread's main replier. Replies addressed to this user leave out the target
	 * name, since it is implied.
	 */
	private int mainReplyUserId;
	
	public WCCommentReplyAdapter(Activity context, List<WCCommentItem> friendList, int mainReplyUserId) {
		super(context, 0, friendList);
		inflater = context.getLayoutInflater();
		this.context = context;
		this.mainReplyUserId = mainReplyUserId;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderEvaluateAll holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_comment_reply_item, null);
			holder = new ViewHolderEvaluateAll();
			holder.tvContent = (TextView) convertView.findViewById(R.id.comment_reply_item_textview_content);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolderEvaluateAll) convertView.getTag();
		}
		WCCommentItem comment = getItem(position);
		
		// The target is shown only if the reply has a target user, a positive target id, and an id
		// different from mainReplyUserId. Every other case falls to the shorter "name: content"
		// form.
		boolean shouldContainReplyToUser = (comment.getReplyToUser() != null && comment.getReplyToUserId() > 0 && comment.getReplyToUserId() != mainReplyUserId);
		if (shouldContainReplyToUser) {
			String replyUsernameString = comment.getUser().getUsername() != null ? comment.getUser().getUsername() : "";
			// replyMiddleString holds the author name plus a space, and replyUsernameString is
			// then reused for the fixed reply word. The concatenation order below depends on this
			// pairing.
			String replyMiddleString = replyUsernameString + " ";
			replyUsernameString = "回复"; 
			String replyReplyToUserString = comment.getReplyToUser().getUsername() != null ? comment.getReplyToUser().getUsername() : "";
			replyReplyToUserString = replyReplyToUserString + ": ";
			String replyContentString = comment.getContent() != null ? comment.getContent() : "";
			String replyAddTime = "    " + DateUtil.getForumDateStr(comment.getAddTime());
			// Span offsets are running sums of these lengths. For example, author "Ann", target
			// "Bob", content "hi": "Ann " is 4 long and the reply word is 2, so "Bob: " is styled
			// over 6..11, and the time starts at 4+2+5+2 = 13.
			int replyUserNameLength = replyMiddleString.length();
			int replyReplyUsernameLength = replyUsernameString.length();
			int replyReplyToUserLength = replyReplyToUserString.length();
			int replyContentLength = replyContentString.length();
			int replyAddTimeLength = replyAddTime.length();
			String content = replyMiddleString + replyUsernameString + replyReplyToUserString + replyContentString + replyAddTime;
			
			holder.tvContent.setText(content);
		    SpannableString msp = new SpannableString(content);
		    // The first span styles the author name with its trailing space. The second span skips
		    // the reply word and styles the target name with its colon.
		    msp.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), 0, replyUserNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    msp.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), replyUserNameLength+replyReplyUsernameLength, replyUserNameLength+replyReplyUsernameLength+replyReplyToUserLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    // The time span runs from the end of the content to the end of the string, which
		    // includes the four leading spaces.
		    msp.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_add_time), replyUserNameLength+replyReplyUsernameLength+replyReplyToUserLength+replyContentLength, replyUserNameLength+replyReplyUsernameLength+replyReplyToUserLength+replyContentLength+replyAddTimeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    // This spannable text replaces the plain text set just before it.
		    holder.tvContent.setText(msp, TextView.BufferType.SPANNABLE);
		}else {
			String replyUsernameString = comment.getUser().getUsername() != null ? comment.getUser().getUsername() : "";
			replyUsernameString = replyUsernameString + ": ";
			String replyContentString = comment.getContent() != null ? comment.getContent() : "";
			String replyAddTime = "    " + DateUtil.getForumDateStr(comment.getAddTime());
			// Here "Ann: " is 5 long, so "Ann: hi" styles the name over 0..5, and the time span
			// starts at 5+2 = 7.
			int replyUserNameLength = replyUsernameString.length();
			int replyContentLength = replyContentString.length();
			int replyAddTimeLength = replyAddTime.length();
			String content = replyUsernameString + replyContentString + replyAddTime;
			
			holder.tvContent.setText(content);
		    SpannableString msp = new SpannableString(content);
		    msp.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), 0, replyUserNameLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    msp.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_add_time), replyUserNameLength+replyContentLength, replyUserNameLength+replyContentLength+replyAddTimeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    holder.tvContent.setText(msp, TextView.BufferType.SPANNABLE);
		}
		
		return convertView;
	}

	private class ViewHolderEvaluateAll {
		TextView tvContent;
	}

}
