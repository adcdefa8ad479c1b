/*
 * Keeps one in-memory map from group id to a WCLocalUserItemForRCItem and saves the whole object
 * to a file so entries outlast the process. sharedInstance lazily creates the single instance,
 * whose constructor loads the saved map or starts empty. setLocalClubGroupRC stores an entry and
 * then rewrites the file on a new thread, while getLocalUserRCWithGroupId reads memory only.
 * purgeSharedInstance drops the reference, so the next sharedInstance call reloads from the file.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;
import java.util.HashMap;

public class WCLocalClubGroupItemForRC implements Serializable{
    private HashMap<String, WCLocalUserItemForRCItem> localClubGroupItems;
    /**
     * Static, so it is left out when the instance is serialized; the map is the only instance
     * field written.
     */
    private static WCLocalClubGroupItemForRC mInstance = null;
    private static final String cacheDirName = "wclocalclubgroupitemforrc.info";
    /************* 单态 *************/
    public synchronized static WCLocalClubGroupItemForRC sharedInstance(){
        if (mInstance == null) {
            mInstance = new WCLocalClubGroupItemForRC(true);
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
    private HashMap<String, WCLocalUserItemForRCItem> getLocalClubGroupItems() {
        return localClubGroupItems;
    }
    private void setLocalClubGroupItems( HashMap<String, WCLocalUserItemForRCItem> localClubGroupItems) {
        this.localClubGroupItems = localClubGroupItems;
    }
    
    /***************** 供调用的方法 *****************/
    public void setLocalClubGroupRC(String groupId, WCLocalUserItemForRCItem item)
    {
        // Blank ids and null items are ignored silently, so neither the map nor the file changes.
        if (groupId == null || groupId.length() <= 0) {
            return;
        }
        if (item == null) {
            return;
        }
        GLog.i("【保存Club: " + groupId + ", " + item.getUsername() + "】");
        // Puts and the background file write lock the same class object, so a write never
        // serializes the map while a put is changing it.
        synchronized (WCLocalClubGroupItemForRC.class) {
            localClubGroupItems.put(groupId, item);
        }
        saveToCache(WCLocalClubGroupItemForRC.this);
    }
    public WCLocalUserItemForRCItem getLocalUserRCWithGroupId(String groupId){
        if (groupId == null) {
            return null;
        }
        return localClubGroupItems.get(groupId);
    }
    /***************** 本地读写操作 *****************/
    private WCLocalClubGroupItemForRC(boolean fromLocal) {
        try {
            WCLocalClubGroupItemForRC tmp = readFromCache();
            if (tmp != null && tmp.getLocalClubGroupItems() != null) {
                setLocalClubGroupItems(tmp.getLocalClubGroupItems());
            }
        } catch (Exception e) {
        }
        if (localClubGroupItems == null) {
            localClubGroupItems = new HashMap<String, WCLocalUserItemForRCItem>();
        }
    }
    private static WCLocalClubGroupItemForRC readFromCache(){
        WCLocalClubGroupItemForRC result = null;
        try {
            result = (WCLocalClubGroupItemForRC) FileHandler.readObjectFromPath(cachePath());
        } catch (Exception e) {
        }
        return result;
    }

    private static void saveToCache(final WCLocalClubGroupItemForRC target) {
        if (target != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (WCLocalClubGroupItemForRC.class) {
                        FileHandler.writeObjectToFilePath(target, cachePath());
                    }
                }
            }).start();
        }
    }
    
    private static String cachePath() {
        String pathDir = FilePathUtil.getFullPath(cacheDirName,
                5371162, true);
        return pathDir;
    }
}
