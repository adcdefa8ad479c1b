/*
 * Keeps one shared connection to the RongIM chat service for the logged-in user.
 * doLogin_RC_WithCompletion connects with the token stored on the user, or first fetches a new one
 * through RefreshRCTokenTask. That task saves the fetched token on the user and passes it to
 * doConnectRCWithToken. The connect callbacks set the static success flag and the reconnect flag,
 * and an incorrect token leads back to a fetch. doLogout_RC disconnects and resets the flags and
 * the remembered token.
 */
package com.lanlaren.wisecity.utils;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lanlaren.wisecity.model.item.WCBanner;
import com.lanlaren.wisecity.model.item.WCUser;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class WCRCManager {
	
	/**
	 * Static, so it is read without the singleton; only init, doLogout_RC and the connect
	 * callbacks write it.
	 */
	public static boolean hasConnectRCloudSuccess;
	public boolean shouldReconnect_UseNewToken_ToRCloud;
	public boolean hasUnReadRCloudMessage;
	
	// 当前使用的token
	private static String hasUsedRCToken;
	
	private static WCRCManager mThis;
	/**
	 * Non-null only while a token request runs; onPostExecute sets it back to null, so
	 * startLoadDataFromNet never starts a second request alongside it.
	 */
	private RefreshRCTokenTask curNetTask;
	
	public void doLogin_RC_WithCompletion() {
		// Without a logged-in user there is no token to use or fetch, so the call does nothing.
		if (!WCUser.user().isLogon()) return;
		
		String token = WCUser.user().getItem().getRct();
		if (!Constants.CHECK_VALID_STRING(token)) {
			// 去网络获取token
			this.startLoadDataFromNet();
		} else {
			// token有效，登陆到融云
			this.doConnectRCWithToken(token);
		}
	}
	
	public void doLogout_RC() {
		// 登出时断开融云连接，后续使用的token重新从服务端获取
        RongIM.getInstance().disconnect();
        
        // 标记下次连接融云服务应该先从服务端获取新token再连接
        shouldReconnect_UseNewToken_ToRCloud = true;
        hasConnectRCloudSuccess = false;
        hasUnReadRCloudMessage = false;
        hasUsedRCToken = null;
        
        WCBanner.banner().refreshChatModuleHasNew(false);
	}
	
	private void init() {
		this.shouldReconnect_UseNewToken_ToRCloud = true;
		hasConnectRCloudSuccess = false;
		this.hasUnReadRCloudMessage = false;
	}
	
	/**
	 * Synchronized lazy creation gives one shared manager; init runs once, right after
	 * construction, so it starts unconnected and wanting a fresh token.
	 */
	public static synchronized WCRCManager getInstance() {
		if (mThis == null) {
			mThis = new WCRCManager();
			mThis.init();
		}
		return mThis;
	}
	
	/**
	 * 开始去网络获取融云token
	 */
	private void startLoadDataFromNet() {
		// 避免重复加载数据
		if (curNetTask == null) {
			curNetTask = new RefreshRCTokenTask();
			curNetTask.execute(0);
		}
	}
	
	/**
	 * 使用token连接融云服务
	 */
	private void doConnectRCWithToken(String token) {
		
		this.shouldReconnect_UseNewToken_ToRCloud = false;
		
		// 避免重复执行connect到融云
		if (!token.equalsIgnoreCase(hasUsedRCToken)) {
		
			// The token is recorded before connect is called, so a repeat call with the same
			// token, even differing only in letter case, skips connect. equalsIgnoreCase against a
			// null value is false, so after logout or onError the next token always connects.
			hasUsedRCToken = token;
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				
				@Override
				public void onTokenIncorrect() {
					// token不正确，需要重新获取服务端的token
					GLog.d("token 不正确，需要重新去融云获取token");
					WCRCManager.hasConnectRCloudSuccess = false;
					shouldReconnect_UseNewToken_ToRCloud = true;
					// The fetched token comes back through onPostExecute into
					// doConnectRCWithToken.
					startLoadDataFromNet();
				}
				
				@Override
				public void onSuccess(String userId) {
					GLog.d("Connect 成功");
					WCRCManager.hasConnectRCloudSuccess = true;
					shouldReconnect_UseNewToken_ToRCloud = false;
				}
				
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					GLog.d("Connect 失败");
					WCRCManager.hasConnectRCloudSuccess = false;
					shouldReconnect_UseNewToken_ToRCloud = false;
					// Cleared so that a later call with this same token tries to connect again
					// instead of being skipped.
					hasUsedRCToken = null;
				}
			});
		}
	}
	
	
	
	/**
	 * 执行去网络获取token的异步任务
	 */
	private class RefreshRCTokenTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}	
		
		@Override
		protected String doInBackground(Integer... params) {
			String jsonStrResult = "";
			try {
    			// Network failures are caught here, so no usable JSON reaches onPostExecute; its
    			// parse error is caught in turn and no connect happens.
    			jsonStrResult = HttpConnectionUtils.doPost("user/refreshRct", new Bundle());
			} catch (IOException e) {
			} catch (TimeoutException e) {
			}
    		return jsonStrResult;	        		
		}
		@Override
		protected void onPostExecute(String jsonStrResult) {
			// Cleared first, so a new fetch can start even when this response is rejected below.
			curNetTask = null;
			if (jsonStrResult != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStrResult);
					// Only state 0 with a non-null data value that passes CHECK_VALID_STRING is
					// used. The token is stored on the user and saved before connecting, so the
					// next login can connect without a fetch.
					if (jsonObj != null && jsonObj.getInt("state") == 0) {
						if (!jsonObj.isNull("data")) {
							String rcToken = jsonObj.getString("data");
							if (Constants.CHECK_VALID_STRING(rcToken)) {
								WCUser.user().getItem().setRct(rcToken);
								WCUser.user().saveToLocalForce();
								doConnectRCWithToken(rcToken);
							}
						}
					}		        					
				} catch (JSONException e) {
				}
			}
		}
	}
}
