/*
 * Keeps a contact list and its update time, saved with Java serialization to a cache file named
 * after the current region's idd. The constructor reloads from that file. forceSaveToLocal stamps
 * the current time and writes the whole object on a background thread.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WCContactUs implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Date lastUpdateDate;
	private List<WCContactUsItem> items;

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public List<WCContactUsItem> getItems() {
		return items;
	}
	public void setItems(List<WCContactUsItem> items) {
		this.items = items;
	}

	public WCContactUs() {
		resetFromCache();
	}

	/**
	 * Ensures items is non-null and empty, then copies the cached entries into this instance's own
	 * list rather than adopting the cached list.
	 */
	private void resetFromCache() {
		
		if(items == null) {
			
			items = new ArrayList<WCContactUsItem>();
		}
		items.clear();
		WCContactUs tmp = readFromCache();
		// A cached copy lacking either its date or its items is ignored entirely, leaving
		// lastUpdateDate null.
		if(tmp != null && tmp.getLastUpdateDate() != null && tmp.getItems() != null) {
			
			setLastUpdateDate(tmp.getLastUpdateDate());
			items.addAll(tmp.getItems());
		}
	}

	public void forceSaveToLocal() {
		
		setLastUpdateDate(new Date());
		// The write runs on a new thread, and cachePath() is evaluated here. The region current
		// at this call therefore picks the file, and an immediate read may still see the old
		// contents.
		saveToCache(this);
	}
	
	private String cachePath() {
		
		// With no current region the id part is 0, giving contactUs_0.info; region idd 3 gives
		// contactUs_3.info.
		return FilePathUtil.getCachePathForCommon("contactUs_" +
				(WCRegion.instance().getCurrentRegionItem() == null ? 0 
				: WCRegion.instance().getCurrentRegionItem().getIdd())
				+".info");
	}
	
	private WCContactUs readFromCache() {
		
		WCContactUs result = null;
		
		// Any failure, including a missing file or a ClassCastException from the cast, yields
		// null, which resetFromCache treats as no cache.
		try {
			
			result = (WCContactUs)FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		
		return result;
	}
	
	private void saveToCache(final WCContactUs iObject) {

		if(iObject != null) {
			
			final String path = cachePath();
			new Thread(new Runnable() {

				@Override
				public void run() {
					
					// Locking on the saved object makes overlapping saves of the same instance
					// write one after the other.
					synchronized (iObject) {
						FileHandler.writeObjectToFilePath(iObject, path);
					}
				}
			}).start();
		}
	}
}
