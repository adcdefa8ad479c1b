/*
 * Keeps agreement text fetched from site/agreement3dot2Api, cached in one file that is not split
 * by region. Each new instance first loads that file. getData() fetches on the calling thread;
 * when state is 0 and data is not null, it stores the data string with a timestamp and rewrites
 * the cache on a new thread. Failures leave the earlier values in place.
 */
package com.lanlaren.wisecity.model.item;

import android.os.Bundle;

import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class WCAgreement implements Serializable {

	private static final long serialVersionUID = 1L;
	private Date lastUpdateDate;
	private String content;

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Returns nothing, so callers can tell success only by checking whether content or
	 * lastUpdateDate changed.
	 */
	public void getData() {
		parseJson(connServerForResult());
	}

	private String connServerForResult() {
		String jsonStrResult = "";
		try {
			jsonStrResult = HttpConnectionUtils.doGet("site/agreement3dot2Api", new Bundle());
		} catch (IOException e) {
		} catch (TimeoutException e) {
		}
		return jsonStrResult;
	}

	private void parseJson(String jsonStrResult) {
		if (jsonStrResult == null) {
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStrResult);
			if (jsonObj != null && jsonObj.getInt("state") == 0) {
				if (!jsonObj.isNull("data")) {
					setContent(jsonObj.getString("data"));
					setLastUpdateDate(new Date());
					saveToCache(this);
				}
			}
		} catch (JSONException e) {
		}
	}

	public WCAgreement() {
		resetFromCache();
	}

	private void resetFromCache() {
		WCAgreement tmp = readFromCache();
		if (tmp != null) {
			// Cached values are taken only if both date and content exist, so a partial file
			// leaves the instance empty.
			if (tmp.getLastUpdateDate() != null && tmp.getContent() != null) {
				setLastUpdateDate(tmp.getLastUpdateDate());
				setContent(tmp.getContent());
			}
		}
	}

	private String cachePath() {
		return FilePathUtil.getCachePathForCommon("agreement3dot2.info");
	}

	private WCAgreement readFromCache() {
		WCAgreement result = null;
		try {
			result = (WCAgreement) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The live instance, not a copy, is handed to the new thread, so the file gets whatever fields
	 * it holds when the write runs.
	 */
	private void saveToCache(final WCAgreement iObject) {
		if (iObject != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(iObject, cachePath());
				}
			}).start();
		}
	}

}
