/*
 * Shows the replies to a post as one styled line of text per row. getView joins the reply author,
 * an optional reply tip with the addressed user, the content and a formatted add time. It then
 * places TextAppearanceSpans over the name and time segments, at offsets summed from each piece's
 * length. The tip and target name appear only when the reply is addressed to a user other than the
 * main reply author given to the constructor.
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
import com.lanlaren.wisecity.model.item.WCForumItem;
import com.lanlaren.wisecity.utils.DateUtil;

import java.util.List;

public class ForumReplyAdapter extends ArrayAdapter<WCForumItem> {

    public static final String TAG = "ForumReplyAdapter";
    private LayoutInflater inflater;
    private Context context;
    /**
     * Id of the main reply author; replies addressed to this id are shown without the tip and
     * target name.
     */
    private int mainReplyUserId;

    public ForumReplyAdapter(Activity activity, List<WCForumItem> friendList, int replyUserId) {
        super(activity, 0, friendList);
        this.inflater = activity.getLayoutInflater();
        this.context = activity;
        this.mainReplyUserId = replyUserId;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final ViewHolderEvaluateAll viewHolder;

        // Only the single content TextView is cached, because each row is one text line.
        if (rowView == null) {
            rowView = this.inflater.inflate(R.layout.listview_comment_reply_item, null);
            viewHolder = new ViewHolderEvaluateAll();
            viewHolder.tvContent = (TextView) rowView.findViewById(R.id.comment_reply_item_textview_content);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderEvaluateAll) rowView.getTag();
        }

        final WCForumItem replyItem = getItem(position);

        boolean hasExtInfo = false;
        // The target is shown only for a non-null target user with a positive id that differs from
        // the main author. For example, with mainReplyUserId 7, a reply to user 7 takes the plain
        // form.
        if (replyItem.getReplyToUser() != null && replyItem.getReplyToUserId() > 0
                && replyItem.getReplyToUserId() != mainReplyUserId) {
            hasExtInfo = true;
        }

        if (hasExtInfo) {

            // Each piece carries its own separator, and null names or content become empty
            // strings, so the lengths below match the joined text exactly.
            String strReplyUsername = (replyItem.getUser().getUsername() != null ? replyItem.getUser().getUsername() : "") + " ";
            String strReplyReplyTip = "回复";
            String strReplyReplyToUsername = (replyItem.getReplyToUser().getUsername() != null ? replyItem.getReplyToUser().getUsername() : "") + ": ";
            String strReplyContent = (replyItem.getContent() != null ? replyItem.getContent() : "");
            String strReplyAddTime = "    " + DateUtil.getForumDateStr(replyItem.getAddTime());

            int lengthReplyUsername = strReplyUsername.length();
            int lengthReplyReplyTip = strReplyReplyTip.length();
            int lengthReplyReplyToUsername = strReplyReplyToUsername.length();
            int lengthReplyContent = strReplyContent.length();
            int lengthReplyAddTime = strReplyAddTime.length();

            String strReplyComment = strReplyUsername + strReplyReplyTip + strReplyReplyToUsername + strReplyContent + strReplyAddTime;

            viewHolder.tvContent.setText(strReplyComment);

            SpannableString styledText = new SpannableString(strReplyComment);
            // Offsets are running sums of the piece lengths. For example, "Ann " (4), the
            // two-character tip, "Bob: " (5) and "hi" (2) give an author span of 0 to 4 and a
            // target span of 6 to 11. The time span starts at 13 and runs to the end of the
            // string.
            styledText.setSpan(new TextAppearanceSpan(this.context, R.style.comment_reply_tip_username), 0, lengthReplyUsername, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(this.context, R.style.comment_reply_tip_username), lengthReplyUsername + lengthReplyReplyTip, lengthReplyUsername + lengthReplyReplyTip + lengthReplyReplyToUsername, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(this.context, R.style.comment_reply_tip_add_time), lengthReplyUsername + lengthReplyReplyTip + lengthReplyReplyToUsername + lengthReplyContent, lengthReplyUsername + lengthReplyReplyTip + lengthReplyReplyToUsername + lengthReplyContent + lengthReplyAddTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.tvContent.setText(styledText, TextView.BufferType.SPANNABLE);
        } else {
            // In the plain form the name carries ": " itself. For example, "Ann: " (5) plus "hi"
            // (2) gives a name span of 0 to 5, and the time span starts at 7.
            String strReplyUsername = (replyItem.getUser().getUsername() != null ? replyItem.getUser().getUsername() : "") + ": ";
            String strReplyContent = (replyItem.getContent() != null ? replyItem.getContent() : "");
            String strReplyAddTime = "    " + DateUtil.getForumDateStr(replyItem.getAddTime());

            int lengthReplyUsername = strReplyUsername.length();
            int lengthReplyContent = strReplyContent.length();
            int lengthReplyAddTime = strReplyAddTime.length();

            String strReplyComment = strReplyUsername + strReplyContent + strReplyAddTime;

            viewHolder.tvContent.setText(strReplyComment);

            SpannableString styledText = new SpannableString(strReplyComment);
            styledText.setSpan(new TextAppearanceSpan(context, R.style.comment_reply_tip_username), 0, lengthReplyUsername, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new TextAppearanceSpan(this.context, R.style.comment_reply_tip_add_time), lengthReplyUsername + lengthReplyContent, lengthReplyUsername + lengthReplyContent + lengthReplyAddTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.tvContent.setText(styledText, TextView.BufferType.SPANNABLE);
        }

        return rowView;
    }

    /**
     * Holder for the single text view, kept in each row's tag.
     */
    private class ViewHolderEvaluateAll {
        TextView tvContent;
    }

}
