/*
 * Stand-in for the RongCloud IM kit's conversation screen (the RongCloud SDK and its cloud are not
 * to be had here). A support-v4 Fragment, declared in the app's layout, that shows the conversation
 * set by setUri(rong://<package>/conversation/<type name>?targetId=<id>): a title, the messages kept
 * by RongIMClient (sender name and text) and a box to send a text message. The title is the "title"
 * the chat was started with (read from the URI or from the activity's intent data), else the name
 * the app's user- or group-info provider gives for the target. Taps on a sender name or a message
 * go to the ConversationBehaviorListener the app set.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConversationFragment extends Fragment {
	private Conversation.ConversationType conversationType;
	private String targetId;
	private String title;
	private TextView titleView;
	private EditText input;
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, UserInfo> users = new HashMap<String, UserInfo>();
	private final MessageAdapter adapter = new MessageAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		titleView = new TextView(context);
		titleView.setPadding(16, 12, 16, 12);
		titleView.setTextColor(Color.DKGRAY);
		root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		// The chat shows text rows only, with no sender portrait next to each message, unlike the
		// RongCloud kit, which draws the sender's avatar beside each message; here
		// onUserPortraitClick fires on a tap of the sender's name instead.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// The input bar holds only a text box and a send button, unlike the RongCloud kit, whose
		// input panel also offers emoji, voice and extension buttons.
		LinearLayout bar = new LinearLayout(context);
		input = new EditText(context);
		input.setTextColor(Color.BLACK);
		bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(context);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		bar.addView(send);
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (conversationType != null) {
			load();
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (conversationType != null) {
			reloadMessages();
		}
	}

	public void setUri(Uri uri) {
		conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
		targetId = uri.getQueryParameter("targetId");
		title = uri.getQueryParameter("title");
		if (title == null && getActivity() != null && getActivity().getIntent().getData() != null) {
			title = getActivity().getIntent().getData().getQueryParameter("title");
		}
		if (titleView != null) {
			load();
		}
	}

	private void load() {
		titleView.setText(title == null ? "" : title);
		RongIM kit = RongIM.getInstance();
		if (kit != null) {
			if (conversationType == Conversation.ConversationType.PRIVATE) {
				fetchUser(targetId);
			} else {
				kit.fetchGroupInfo(targetId, new RongIMClient.ResultCallback<Group>() {
					@Override
					public void onSuccess(Group group) {
						if (TextUtils.isEmpty(title) && titleView != null) titleView.setText(group.getName());
					}

					@Override
					public void onError(RongIMClient.ErrorCode errorCode) {
					}
				});
			}
			fetchUser(RongIMClient.getInstance().getCurrentUserId());
		}
		reloadMessages();
	}

	private void fetchUser(final String userId) {
		RongIM kit = RongIM.getInstance();
		if (kit == null || userId == null || users.containsKey(userId)) return;
		users.put(userId, null);
		kit.fetchUserInfo(userId, new RongIMClient.ResultCallback<UserInfo>() {
			@Override
			public void onSuccess(UserInfo info) {
				users.put(userId, info);
				if (conversationType == Conversation.ConversationType.PRIVATE && userId.equals(targetId)
						&& TextUtils.isEmpty(title) && titleView != null) {
					titleView.setText(info.getName());
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
	}

	private void reloadMessages() {
		RongIMClient client = RongIMClient.getInstance();
		messages.clear();
		messages.addAll(client.getHistoryMessages(conversationType, targetId));
		client.clearMessagesUnreadStatus(conversationType, targetId);
		for (Message m : messages) {
			if (m.getContent().getUserInfo() == null) fetchUser(m.getSenderUserId());
		}
		adapter.notifyDataSetChanged();
	}

	private void send() {
		String text = input.getText().toString().trim();
		if (text.length() == 0) return;
		TextMessage content = new TextMessage(text);
		RongIMClient client = RongIMClient.getInstance();
		String me = client.getCurrentUserId();
		if (me != null && RongIM.getInstance() != null && RongIM.getInstance().isMessageAttachedUserInfo()) {
			content.setUserInfo(users.get(me));
		}
		if (client.sendMessage(conversationType, targetId, content) == null) {
			Toast.makeText(getActivity(), "未连接到聊天服务", Toast.LENGTH_SHORT).show();
			return;
		}
		input.setText("");
		reloadMessages();
	}

	private UserInfo sender(Message message) {
		UserInfo info = message.getContent().getUserInfo();
		if (info == null) info = users.get(message.getSenderUserId());
		return info != null ? info : new UserInfo(message.getSenderUserId(), message.getSenderUserId(), null);
	}

	/**
	 * Only a TextMessage is shown as its text; any other content, such as an image or voice
	 * message, shows as its class name in brackets, unlike the RongCloud kit, which draws those
	 * messages with their own views.
	 */
	private static String describe(MessageContent content) {
		if (content instanceof TextMessage) return ((TextMessage) content).getContent();
		return "[" + content.getClass().getSimpleName() + "]";
	}

	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Message message = messages.get(position);
			final UserInfo user = sender(message);
			Context context = parent.getContext();
			LinearLayout row = new LinearLayout(context);
			row.setPadding(16, 8, 16, 8);
			TextView name = new TextView(context);
			name.setTextColor(Color.rgb(0x1e, 0x6f, 0xc8));
			name.setText(user.getName() + ": ");
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					if (l != null) l.onUserPortraitClick(getActivity(), conversationType, user);
				}
			});
			name.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					return l != null && l.onUserPortraitLongClick(getActivity(), conversationType, user);
				}
			});
			TextView text = new TextView(context);
			text.setTextColor(Color.BLACK);
			text.setText(describe(message.getContent()));
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					if (l != null) l.onMessageClick(getActivity(), v, message);
				}
			});
			text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					RongIM.ConversationBehaviorListener l = RongIM.getConversationBehaviorListener();
					return l != null && l.onMessageLongClick(getActivity(), v, message);
				}
			});
			row.addView(name);
			row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			return row;
		}
	}
}
