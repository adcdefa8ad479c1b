/*
 * Builds a forum favorite from JSON, parsing the nested forum post through the forum parser when
 * present and then marking that post as favorited; null input gives null.
 */
package com.lanlaren.wisecity.model.item;

import org.json.JSONException;
import org.json.JSONObject;

public class WCForumFavoriteItemParser {

	public static WCForumFavoriteItem parseItem(JSONObject jsonObj) throws JSONException{
		
		WCForumFavoriteItem item = null;
		
		if (jsonObj == null) {
			
			item = null;
		}else {
			
			item = new WCForumFavoriteItem();
			
			item.setIdd(WCBaseParser.getIntWithDefault(jsonObj, "idd"));
			item.setForumId(WCBaseParser.getIntWithDefault(jsonObj, "forumId"));
			
			if (!jsonObj.isNull("forum")) {
				
				item.setForum(WCForumItemParser.parseItem(jsonObj.getJSONObject("forum")));
			}
			
			item.setAddTime(WCBaseParser.getStringWithDefault(jsonObj, "addTime"));
			
			// Needed because forum stays unset when the key is missing or null; when set, this
			// replaces the favorited value the forum parser read.
			if (item.getForum() != null) {
				item.getForum().setFavorited(1);
			}
		}
		
		return item;
	}
}
