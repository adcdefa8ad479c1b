/*
 * Keeps a paged list of replies to one comment, cached in a file named from replyToCommentId. The
 * constructor fills the list from that file. parseList appends each page of server JSON, or first
 * clears the list when isForceRefreshFirstPage is set, then stores the new cursor and the time and
 * saves. deleteAComment also saves after removing a reply. Saves start a new thread that
 * synchronizes on the instance, so a save requested from a synchronized method waits for that
 * method to finish.
 */
package com.lanlaren.wisecity.model.parser;

import com.lanlaren.wisecity.model.item.WCCommentItem;
import com.lanlaren.wisecity.model.item.WCCommentItemParser;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCCommentReplyIndex implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public boolean isFromNetSuccess = false;
	
	private Date lastUpdateDate;
	/**
	 * Used only to build the cache file name. For example, 57 gives commentreply_57.info.
	 */
	private int replyToCommentId;
	private List<WCCommentItem> items;
	/**
	 * Paging cursor from the server's "fromId". Any value above zero makes hasMoreData report more
	 * replies.
	 */
	private int fromId;
	
	public boolean isForceRefreshFirstPage;
	
	public WCCommentReplyIndex(int replyToCommentId_) {
		replyToCommentId = replyToCommentId_;
		
		resetFromCache();
	}
	
	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCCommentItem> getItems() {
		return items;
	}

	public void setItems(List<WCCommentItem> items) {
		this.items = items;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public boolean hasMoreData() {
		return (this.fromId > 0);
	}
	
	/**
	 * Only the first reply whose getIdd equals the id is removed. Breaking at once keeps the
	 * for-each loop from continuing over the changed list. If no reply matches, no save is made.
	 */
	public synchronized void deleteAComment(int toDeleteCommentId) {
		for (WCCommentItem commentItem : this.items) {
			if (commentItem.getIdd() == toDeleteCommentId) {
				this.items.remove(commentItem);
				saveToCache(this);
				
				break;
			}
		}
	}

	public synchronized boolean parseList(JSONObject jsonObject) {
		boolean isSuccess = false;
		if (jsonObject != null) {
			if (jsonObject.isNull("objs") || jsonObject.isNull("fromId")) {
				return isSuccess;
			}
			
			try {
				JSONArray objs = jsonObject.getJSONArray("objs");
				
				int mCount = objs.length();
				if (this.items == null) {
					this.items = new ArrayList<WCCommentItem>(mCount);
				}
				
				// The clear happens before parsing, so a forced refresh empties the list even if a
				// later element fails to parse.
				if (this.isForceRefreshFirstPage) {
					this.items.clear();
				}
				
				List<WCCommentItem> parsedItems = new ArrayList<WCCommentItem>(mCount);
				for (int i = 0; i < mCount; i++) {
					WCCommentItem commentItem = WCCommentItemParser.parseItem(objs.getJSONObject(i));
					parsedItems.add(commentItem);
				}
				this.items.addAll(parsedItems);

				// The new cursor replaces the old one. For example, a response carrying fromId 0
				// ends paging.
				this.setFromId(jsonObject.getInt("fromId"));
				this.setLastUpdateDate(new Date());
				saveToCache(this);

				isSuccess = true;
			} catch (JSONException e) {
			}
		}
		
		return isSuccess;
	}
	
	private void resetFromCache() {
		if (this.items == null) {
			this.items = new ArrayList<WCCommentItem>();
		}
		this.items.clear();
		
		WCCommentReplyIndex tmp = readFromCache();
		// Cached values are copied only if the file held both a date and a list. Otherwise the
		// cursor and date stay at 0 and null.
		if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			this.setLastUpdateDate(tmp.getLastUpdateDate());
			this.setFromId(tmp.getFromId());
			this.items.addAll(tmp.getItems());
		}
		
		this.isForceRefreshFirstPage = false;
	}
	
	private String cachePath() {
		return FilePathUtil.getCachePathForCommon("commentreply_" + replyToCommentId + ".info");
	}
	
	private WCCommentReplyIndex readFromCache() {
		WCCommentReplyIndex result = null;
		
		try {
			
			// Any exception here, including a wrong type in the file, becomes null and the list
			// stays empty.
			result = (WCCommentReplyIndex)FileHandler.readObjectFromPath(this.cachePath());
			
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private void saveToCache(final WCCommentReplyIndex iObject) {
		if (iObject != null) {
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, cachePath());
					}
				}
			}).start();
			
		}
	}

}
