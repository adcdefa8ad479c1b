/*
 * Keeps one serialized shop object per shop id in the common cache directory. Saves start a new
 * background thread and return at once, reads turn any failure into null, and deletes log whether
 * the file was removed. All three build the same file name from the id.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;

public class WCShopLocalCache implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Any exception, such as an absent file or a failed cast, is swallowed and gives null.
	 */
	public static WCShopItem readFromLocalWithShopId(int shopId){
		WCShopItem result = null;
		try {
			result = (WCShopItem)FileHandler.readObjectFromPath(pathForSaveWithShopId(shopId));
		} catch (Exception e) {
		}
		return result;
	}
	
	public static void deleteFromLocalWithShopId(int shopId){
		boolean success = FileHandler.removeFileAtPath(pathForSaveWithShopId(shopId));
		GLog.d("清除店铺: " + success);
	}

	public static void saveToLocalWithShopItem(final WCShopItem shopItem){
		if(shopItem != null){
			new Thread(new Runnable(){
	            @Override
	            public void run(){
	            	FileHandler.writeObjectToFilePath(shopItem, pathForSaveWithShopId(shopItem.getIdd()));
	            }
	        }).start();
		}
	}

	private static String pathForSaveWithShopId(int shopId){
		return FilePathUtil.getCachePathForCommon("shop3dot2_" + shopId + ".info");
	}
}
