/*
 * Stand-in for the RongCloud IM kit's conversation list screen (the RongCloud SDK and its cloud are
 * not to be had here). A support-v4 Fragment for a layout that declares it: lists the current
 * user's conversations kept by RongIMClient, latest first, each with its name (from the app's user-
 * or group-info provider, else the target id) and latest message. A tap goes to the
 * ConversationListBehaviorListener the app set and, unless it returns true, opens the conversation
 * as RongIM.startConversation does.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListFragment extends Fragment {
	private final Map<String, String> names = new HashMap<String, String>();
	private ArrayAdapter<Conversation> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		ListView list = new ListView(context);
		list.setBackgroundColor(Color.WHITE);
		adapter = new ArrayAdapter<Conversation>(context, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Conversation c = getItem(position);
				// Each row is a plain line of text, the name and then the latest message, with no
				// portrait or unread badge, unlike the RongCloud kit's conversation list, which
				// shows both.
				TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
				row.setPadding(16, 12, 16, 12);
				row.setTextColor(Color.BLACK);
				String name = names.get(key(c));
				UIConversation ui = new UIConversation(c);
				// The latest message is shown only when it is a TextMessage and is blank for any
				// other type, unlike the RongCloud kit, which shows a short summary for those
				// types.
				String last = ui.getMessageContent() instanceof TextMessage ? ((TextMessage) ui.getMessageContent()).getContent() : "";
				row.setText((name != null ? name : c.getTargetId()) + "\n" + last);
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation c = adapter.getItem(position);
				RongIM.ConversationListBehaviorListener l = RongIM.getConversationListBehaviorListener();
				if ((l == null || !l.onConversationClick(getActivity(), view, new UIConversation(c))) && RongIM.getInstance() != null) {
					RongIM.getInstance().startConversation(getActivity(), c.getConversationType(), c.getTargetId(), names.get(key(c)));
				}
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RongIM.ConversationListBehaviorListener l = RongIM.getConversationListBehaviorListener();
				return l != null && l.onConversationLongClick(getActivity(), view, new UIConversation(adapter.getItem(position)));
			}
		});
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		List<Conversation> conversations = RongIMClient.getInstance().getConversationList();
		adapter.clear();
		for (Conversation c : conversations) {
			adapter.add(c);
			fetchName(c);
		}
	}

	private static String key(Conversation c) {
		return c.getConversationType().getName() + "/" + c.getTargetId();
	}

	private void fetchName(Conversation c) {
		final String key = key(c);
		RongIM kit = RongIM.getInstance();
		if (kit == null || names.containsKey(key)) return;
		if (c.getConversationType() == Conversation.ConversationType.PRIVATE) {
			kit.fetchUserInfo(c.getTargetId(), new RongIMClient.ResultCallback<UserInfo>() {
				@Override
				public void onSuccess(UserInfo info) {
					names.put(key, info.getName());
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
				}
			});
		} else {
			kit.fetchGroupInfo(c.getTargetId(), new RongIMClient.ResultCallback<Group>() {
				@Override
				public void onSuccess(Group group) {
					names.put(key, group.getName());
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
				}
			});
		}
	}
}
