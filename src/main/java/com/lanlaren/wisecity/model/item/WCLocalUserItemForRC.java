/*
 * Mirrors the group cache but keys entries by user id. A lazily created singleton holds a map from
 * user id to WCLocalUserItemForRCItem and loads it from its own cache file on construction. After
 * every accepted setLocalUserRC call it rewrites that file on a background thread. getLocalUserRC
 * answers from memory, and purgeSharedInstance only clears the static reference, so the next
 * access rebuilds the map from disk.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;
import java.util.HashMap;

public class WCLocalUserItemForRC implements Serializable{
    private HashMap<String, WCLocalUserItemForRCItem> localUserItems;
    private static WCLocalUserItemForRC mInstance = null;
    private static final String cacheDirName = "wclocaluseritemforrc.info";
    /************* 单态 *************/
    public synchronized static WCLocalUserItemForRC sharedInstance(){
        if (mInstance == null) {
            mInstance = new WCLocalUserItemForRC(true);
        }
        return mInstance;
    }
    public synchronized static void purgeSharedInstance(){
        if (mInstance != null) {
            mInstance = null;
        }
    }
    /************* get&set *************/
    private static final long serialVersionUID = 1L;
    private HashMap<String, WCLocalUserItemForRCItem> getLocalUserItems() {
        return localUserItems;
    }
    private void setLocalUserItems( HashMap<String, WCLocalUserItemForRCItem> localUserItems) {
        this.localUserItems = localUserItems;
    }
    
    /***************** 供调用的方法 *****************/
    public void setLocalUserRC(String userId, WCLocalUserItemForRCItem item)
    {
        // Empty or null user ids and null items return early, with no put and no write.
        if (userId == null || userId.length() <= 0) {
            return;
        }
        if (item == null) {
            return;
        }
        GLog.i("【保存RC用户: " + userId + ", " + item.getUsername() + "】");
        synchronized (WCLocalUserItemForRC.class) {
            localUserItems.put(userId, item);
        }
        // The caller does not wait for the write; each accepted call starts a separate thread that
        // serializes the whole object.
        saveToCache(WCLocalUserItemForRC.this);
    }
    public WCLocalUserItemForRCItem getLocalUserRC(String userId){
        if (userId == null) {
            return null;
        }
        return localUserItems.get(userId);
    }
    /***************** 本地读写操作 *****************/
    private WCLocalUserItemForRC(boolean fromLocal) {
        try {
            WCLocalUserItemForRC tmp = readFromCache();
            if (tmp != null && tmp.getLocalUserItems() != null) {
                setLocalUserItems(tmp.getLocalUserItems());
            }
        } catch (Exception e) {
        }
        if (localUserItems == null) {
            localUserItems = new HashMap<String, WCLocalUserItemForRCItem>();
        }
    }
    private static WCLocalUserItemForRC readFromCache(){
        WCLocalUserItemForRC result = null;
        try {
            // A file holding another type fails the cast and, like a missing file, ends in the
            // catch, giving null.
            result = (WCLocalUserItemForRC) FileHandler.readObjectFromPath(cachePath());
        } catch (Exception e) {
        }
        return result;
    }

    private static void saveToCache(final WCLocalUserItemForRC target) {
        if (target != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WCLocalUserItemForRC.class) {
                        FileHandler.writeObjectToFilePath(target, cachePath());
                    }
                }
            }).start();
        }
    }
    
    /**
     * readFromCache and saveToCache both resolve the location through this method, so they address
     * the same file. The arguments after the name are passed through unchanged.
     */
    private static String cachePath() {
        String pathDir = FilePathUtil.getFullPath(cacheDirName,
                5371162, true);
        return pathDir;
    }
}
