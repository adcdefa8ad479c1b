/*
 * Holds the full tag list and the subset the user has checked, replaced wholesale on each
 * parseList instead of paged. After rebuilding allTags from JSON, it indexes the tags by idd and
 * turns each checked entry into a reference to the matching allTags instance, marked with
 * setChecked(1), so both lists share objects. maxCount is read from the same response, and
 * hasMoreData is always false.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCTagItem;
import com.lanlaren.wisecity.model.item.WCTagItemParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCPersonTagIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean isForceRefreshFirstPage;
	private Date lastUpdateDate;
	private int fromId;
	/**
	 * Read from the response's maxCount on each successful parse.
	 */
	private int maxCount;
	private List<WCTagItem> allTags;
	private List<WCTagItem> checkedTags;
	
	public boolean isFromNetSuccess = false;
	
	public WCPersonTagIndex() {
		allTags = new ArrayList<WCTagItem>();
		checkedTags = new ArrayList<WCTagItem>();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public List<WCTagItem> getAllTags() {
		return allTags;
	}

	public void setAllTags(List<WCTagItem> allTags) {
		this.allTags = allTags;
	}

	public List<WCTagItem> getCheckedTags() {
		return checkedTags;
	}

	public void setCheckedTags(List<WCTagItem> checkedTags) {
		this.checkedTags = checkedTags;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public boolean hasMoreData() {
		return false;
	}
	
	public boolean parseList(JSONObject jsonObject) {
		// Starts true and becomes false when the object or either array is missing, or when
		// parsing throws.
		boolean success = true;
		if (jsonObject != null
				&& !jsonObject.isNull("allTags")
				&& !jsonObject.isNull("checkedTags")) {
			try {
				JSONArray allTagsArr = jsonObject.getJSONArray("allTags");
				int mCountAllTags = allTagsArr.length();
				if (allTags == null) {
					allTags = new ArrayList<WCTagItem>(mCountAllTags);
				}
				
				JSONArray checkedTagsArr = jsonObject.getJSONArray("checkedTags");
				int mCountCheckedTags = checkedTagsArr.length();
				if (checkedTags == null) {
					checkedTags = new ArrayList<WCTagItem>(mCountCheckedTags);
				}
				
				// Both lists are cleared before any element is parsed, so an exception partway
				// through leaves them partly rebuilt.
				allTags.clear();
				checkedTags.clear();
				
				for (int i = 0; i < mCountAllTags; i++) {
					allTags.add(WCTagItemParser.parseItem(allTagsArr.getJSONObject(i)));
				}
				
				// Keyed by the string idd; if two tags share an idd, the later one wins and
				// checked lookups resolve to it.
				HashMap<String, WCTagItem> allTagsDic = new HashMap<String, WCTagItem>();
				for (WCTagItem tag : allTags) {
					allTagsDic.put(tag.getIdd(), tag);
				}
				
				// checked tags reference the matching instances from allTags
				for (int i = 0; i < mCountCheckedTags; i++) {
					WCTagItem tagItemTmp = WCTagItemParser.parseItem(checkedTagsArr.getJSONObject(i));
					
					WCTagItem tagItem = allTagsDic.get(tagItemTmp.getIdd());
					// A checked tag with no match in allTags is dropped. Example: allTags a, b, c
					// with checkedTags b, x gives checkedTags containing only b.
					if (tagItem != null) {
						tagItem.setChecked(1);
						checkedTags.add(tagItem);
					}
				}
				
				// maxCount must be present as a number; otherwise getInt throws after both lists
				// are rebuilt, and false is returned with the date unchanged.
				maxCount = jsonObject.getInt("maxCount");
				
				setLastUpdateDate(new Date());
				
			} catch (JSONException e) {
				success = false;
			}
		} else {
			success = false;
		}
		return success;
	}
}
