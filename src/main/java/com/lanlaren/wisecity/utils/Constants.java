package com.lanlaren.wisecity.utils;

import com.amap.api.maps.model.LatLng;

/**
 * App-wide constants and the helpers that go with them: string checks, joining, and the
 * mapping between app ids and chat (RongCloud) ids.
 */
public final class Constants {

	/** Default map centre (Tian'anmen, Beijing) when no region is selected. */
	public static final LatLng Map_Center_Beijing = new LatLng(39.908692, 116.397477);

	/**
	 * Forum boards offered when posting; index i is categoryId i + 1.
	 */
	public static final String[] kForumCategoryNames = new String[] {
		"本地新闻",
		"百姓杂谈",
		"法律咨询",
		"你问我答",
		"孕育心经",
		"青葱校园",
		"协会联盟",
		"养生之道",
		"农村风貌",
		"招商加盟"
	};

	/** Prefixes of the chat ids: private chat with a user, club group, event group. */
	private static final String CHAT_PREFIX_USER = "wcus";
	private static final String CHAT_PREFIX_CLUB = "wccl";
	private static final String CHAT_PREFIX_EVENT = "wcev";

	private Constants() {
	}

	/**
	 * True when s holds text: not null, not blank and not the literal "null".
	 */
	public static boolean CHECK_VALID_STRING(String s) {
		if (s == null) {
			return false;
		}
		String t = s.trim();
		return t.length() > 0 && !"null".equalsIgnoreCase(t);
	}

	/**
	 * The trimmed text of s, or "" when CHECK_VALID_STRING rejects it.
	 */
	public static String VALID_STRING(String s) {
		return CHECK_VALID_STRING(s) ? s.trim() : "";
	}

	/**
	 * Joins the parts with the separator; null parts are skipped and a null array gives "".
	 */
	public static String ComponentsJoinedByString(String[] parts, String separator) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (String part : parts) {
				if (part == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public static String kChatUserIdToTargetId(int userId) {
		return CHAT_PREFIX_USER + userId;
	}

	/**
	 * Inverse of kChatUserIdToTargetId; 0 when the id is not a user chat id.
	 */
	public static int kChatTargetIdToUserId(String targetId) {
		return idAfterPrefix(targetId, CHAT_PREFIX_USER);
	}

	public static String kChatClubIdToGroupId(int clubId) {
		return CHAT_PREFIX_CLUB + clubId;
	}

	/**
	 * Inverse of kChatClubIdToGroupId; 0 when the id is not a club group id.
	 */
	public static int kChatGroupIdToClubId(String groupId) {
		return idAfterPrefix(groupId, CHAT_PREFIX_CLUB);
	}

	public static String kChatEventIdToGroupId(int eventId) {
		return CHAT_PREFIX_EVENT + eventId;
	}

	/**
	 * Inverse of kChatEventIdToGroupId; 0 when the id is not an event group id.
	 */
	public static int kChatGroupIdToEventId(String groupId) {
		return idAfterPrefix(groupId, CHAT_PREFIX_EVENT);
	}

	private static int idAfterPrefix(String chatId, String prefix) {
		if (chatId == null || !chatId.startsWith(prefix)) {
			return 0;
		}
		try {
			return Integer.parseInt(chatId.substring(prefix.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
