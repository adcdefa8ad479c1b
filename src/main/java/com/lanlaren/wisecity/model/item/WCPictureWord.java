/*
 * Fetches the picture-word entries for one pwId from the server and keeps them with the time of
 * the last successful load. getData posts the id, parses the reply and replaces the item list, all
 * on the calling thread. Failed requests and malformed replies are swallowed and leave the
 * previous state untouched.
 */
package com.lanlaren.wisecity.model.item;

import android.os.Bundle;

import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WCPictureWord {
	/**
	 * Sent as the "pwId" request parameter; set it before calling getData.
	 */
	public int pwId = 0;
	
	private List<WCPictureWordItem> items;
	
	private Date lastUpdateDate;

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	
	public List<WCPictureWordItem> getItems() {
		return items;
	}

	public void setItems(List<WCPictureWordItem> items) {
		this.items = items;
	}

	/**
	 * Guarantees a non-null list so parseJson can add to it without a null check.
	 */
	public WCPictureWord(){
		if(items == null){
			items = new ArrayList<WCPictureWordItem>();
		}
	}
	
	public void getData(){
		parseJson(connServerForResult());
	}
	
	/**
	 * Returns an empty string when doPost throws an IOException or a TimeoutException.
	 */
	private String connServerForResult(){
		String jsonStrResult = "";
		try{
			Bundle params = new Bundle();
			params.putInt("pwId", pwId);
			jsonStrResult = HttpConnectionUtils.doPost("pictureWord/viewApi", params);
		}catch(IOException e){
			;
		}catch (TimeoutException e) {
			;
		}
		return jsonStrResult;
	}
	
	/**
	 * An empty string from a failed request makes the JSONObject constructor throw, and that
	 * exception is swallowed here. Items and lastUpdateDate therefore stay as they were.
	 */
	private void parseJson(String jsonStrResult){
		if(jsonStrResult != null){
			try{
				JSONObject jsonObj = new JSONObject(jsonStrResult);
				if(jsonObj != null && jsonObj.getInt("state") == 0 && !jsonObj.isNull("data")){
					JSONArray jsonData = jsonObj.getJSONArray("data");
					int mCount = jsonData.length();
					// Old entries are cleared only after the state and data checks pass, so a
					// rejected response keeps the previous list.
					if(items != null && items.size() > 0){
						items.clear();
					}
					for(int i = 0 ; i < mCount ; i++){
						WCPictureWordItem pictureWordItem = WCPictureWordItemParser.parseItem(jsonData.getJSONObject(i));
						items.add(pictureWordItem);
					}
					// The timestamp advances only after the loop completes.
					setLastUpdateDate(new Date());
				}
			}catch(JSONException e){
				;
			}
		}
	}
}
