/*
 * Holds the logged-in user as a lazily created process-wide instance whose item and update time
 * are restored from a serialized file on first access. Login parsing replaces the item, stamps the
 * time, keeps the password and writes the whole object back on a new thread, while parseItem only
 * updates memory. The status checks build on the item's id and phone. Clearing drops the instance
 * and deletes the file.
 */
package com.lanlaren.wisecity.model.item;

import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WCUser implements Serializable {
	private static final long serialVersionUID = -2183367948256214414L;

	private static WCUser mUserInstance = null;

	private static final String cacheDirName = "gd_magi_caoo.info";

	private Date lastUpdateDate;

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	private WCUserItem item;

	public WCUserItem getItem() {
		return item;
	}

	public void setItem(WCUserItem item) {
		this.item = item;
	}

	public static synchronized WCUser user() {
		if (mUserInstance == null) {
			mUserInstance = new WCUser(true);
		}
		return mUserInstance;
	}

	public static synchronized void purgeUser() {
		if (mUserInstance != null) {
			mUserInstance = null;
		}
	}

	public boolean isCurrentLogonUserWithUserId(int userId_) {
		return isLogon() && item.getIdd() == userId_;
	}

	public boolean isLogon() {
		// A user counts as logged in only with an item whose id is positive and whose phone is
		// non-null; every other status check except hasPassedIdentity requires this first.
		return item != null && item.getIdd() > 0 && item.getPhone() != null;
	}

	public boolean isWeixinVerify() {
		return isLogon() && Constants.CHECK_VALID_STRING(item.getWxunionid());
	}

	public boolean isPhoneVerify() {
		return isLogon() && Constants.CHECK_VALID_STRING(item.getPhone())
				&& item.getPhone().startsWith("1");
	}

	public boolean isVerify() {
		return isLogon() && item.getVerify() > 0;
	}

	public boolean hasPassedIdentity()// 身份验证
	{
		return item != null && item.getIdentityCode() != null
				&& item.getIdentityCode().length() > 0;
	}

	public int currentUserIdOrNoUser() {
		return isLogon() ? item.getIdd() : 0;
	}

	public WCUser() {
	}

	public WCUser(boolean fromLocal) {
		// The cached copy is used only when both its update time and its item are present;
		// otherwise the user stays empty and isLogon is false.
		if (fromLocal) {
			WCUser tmp = readFromCache();
			if (tmp != null && tmp.getLastUpdateDate() != null
					&& tmp.getItem() != null) {
				setLastUpdateDate(tmp.getLastUpdateDate());
				setItem(tmp.getItem());
			}
		}
	}

	public WCUserItem parseItem(JSONObject jsonObj) throws JSONException {
		if (jsonObj == null) {
			return null;
		}
		this.setLastUpdateDate(new Date());
		this.setItem(WCUserParser.parseItem(jsonObj));
		return this.item;
	}

	public void parseAfterDoLogin(JSONObject jsonObj, String pwd) {
		if (jsonObj != null) {
			try {
				this.setItem(WCUserParser.parseItem(jsonObj));
				this.setLastUpdateDate(new Date());
				// The item's password field is transient, so Java serialization skips it when this
				// object is written.
				this.getItem().setPassword(pwd);
				WCUser.saveToCache(this);
			} catch (JSONException e) {
				GLog.d("parseAfterDoLogin failed: " + e);
			}
		}
	}
	
	public void saveToLocalForce(){
		saveToCache(this);
	}

	public static void clearCacheUser() {
		// The instance is dropped before the file is removed, so the next user() call builds a
		// fresh instance from whatever the cache path then holds.
		WCUser.purgeUser();
		boolean success =  FileHandler.removeFileAtPath(cachePath());
		GLog.d("清除用户: " + success);
	}

	private static WCUser readFromCache() {
		WCUser result = null;
		try {
			result = (WCUser) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {

		}
		return result;
	}

	private static void saveToCache(final WCUser iObject) {
		if (iObject != null) {
            new Thread(new Runnable(){
                @Override
                public void run(){
                	FileHandler.writeObjectToFilePath(iObject, WCUser.cachePath());
                }
            }).start();
		}
	}

	private static String cachePath() {
		String pathDir = FilePathUtil.getFullPath(cacheDirName, 5371162, true);
		return pathDir;
		
	}
}
