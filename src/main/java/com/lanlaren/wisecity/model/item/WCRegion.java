/*
 * Keeps one process-wide region state, made of parsed region data plus the currently chosen
 * region, and mirrors it to a serialized file. The first instance() call restores both fields from
 * that file, and each setter rewrites the whole object on a background thread. Server JSON enters
 * through parseList, which replaces the region data and triggers a save. purgeInstance drops only
 * the in-memory copy, so the next instance() reloads from the file.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WCRegion implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private WCRegionData regionData;
	
	private WCRegionItem currentRegionItem;//区域
	
	// Global data
	private static WCRegion mRegionInstance = null;

	/**
	 * Uses the restoring constructor, so the shared object starts with whatever the cache file
	 * held, or with null fields if it held nothing readable.
	 */
	public static synchronized WCRegion instance() {
		if (mRegionInstance == null) {
			mRegionInstance = new WCRegion(true);
		}
		return mRegionInstance;
	}
	
	/**
	 * Clears only the static reference; the cache file is kept.
	 */
	public static synchronized void purgeInstance() {
		if( mRegionInstance != null ) {
			mRegionInstance = null;
		}
	}
	
	public WCRegionData getRegionData() {
		return regionData;
	}

	/**
	 * Each change writes the entire object, including currentRegionItem, not just the new data.
	 */
	private void setRegionData(WCRegionData regionData) {
		this.regionData = regionData;
		saveToCache(WCRegion.this);
	}

	public WCRegionItem getCurrentRegionItem() {
		return currentRegionItem;
	}

	public void setCurrentRegionItem(WCRegionItem currentRegionItem) {
		this.currentRegionItem = currentRegionItem;
		saveToCache(WCRegion.this);
	}

	public WCRegion() {
		
	}
	
	/**
	 * Copies only the non-null fields of the cached object, so a cache holding a region choice but
	 * no region data still restores the choice.
	 */
	public WCRegion(boolean fromLocal){
		if(fromLocal){
			WCRegion tmp = readFromCache();
			if(tmp != null){
				if(tmp.getRegionData() != null){
					regionData = tmp.getRegionData();
				}
				if(tmp.getCurrentRegionItem() != null){
					currentRegionItem = tmp.getCurrentRegionItem();
				}
			}
		}
	}
	
	/**
	 * A JSONException is swallowed, leaving the previous region data and the cache unchanged.
	 */
	public void parseList(JSONObject jsonObj){
		if(jsonObj != null){
			try {
				setRegionData(WCRegionDataParser.parseItem(jsonObj));
			} catch (JSONException e) {
				;
			}
		}
	}
	
	/**
	 * Any failure, such as a missing file or an unreadable or incompatible object, yields null
	 * instead of an exception.
	 */
	private static WCRegion readFromCache(){
		WCRegion result = null;
		try {
			result = (WCRegion)FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
			;
		}
		return result;
	}
	
	/**
	 * Starts one new thread per call, so the caller never waits for the file write.
	 */
	private static void saveToCache(final WCRegion iObject) {
		if( iObject != null ) {
			new Thread( new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath( iObject, cachePath() );
				}
			}).start();
		}
	}
	
	private static final String cacheDirName = "wuxiangregions";
	
	private static String cachePath() {
		String pathDir = FilePathUtil.getFullPath(cacheDirName, 5371162, true);
		return pathDir;
	}
}
