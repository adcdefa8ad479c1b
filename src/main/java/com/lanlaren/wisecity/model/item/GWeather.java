/*
 * Holds the current weather and a multi-day forecast, fetched from weather/weather3dot2Api and
 * cached on disk per region. weather() lazily builds one shared instance that starts from the
 * cache file. getData() then does a blocking GET and parses the JSON into info, futures and the
 * parallel temperature and icon lists. It saves a snapshot on a background executor and sends a
 * refresh broadcast, while purgeWeather() makes the next weather() call reread the cache for
 * whatever region is current then.
 */
package com.lanlaren.wisecity.model.item;

import android.content.Intent;
import android.os.Bundle;

import com.lanlaren.wisecity.WCApplication;
import com.lanlaren.wisecity.net.utils.HttpConnectionUtils;
import com.lanlaren.wisecity.utils.FileHandler;
import com.lanlaren.wisecity.utils.FilePathUtil;
import com.lanlaren.wisecity.utils.GLog;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GWeather implements Serializable {

	/**
	 * Cache files are restored by Java deserialization, so changing this value makes old files
	 * fail to load and readFromCache then returns null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * One worker thread runs the cache writes in submission order, so an older snapshot is never
	 * written after a newer one.
	 */
	private static final ExecutorService CACHE_WRITER = Executors.newSingleThreadExecutor();
	private Date lastUpdateDate;
	private GWeatherInfo info;
	private List<GWeatherFutureItem> futures;

	/**
	 * Highest and lowest of all temp1 and temp2 values across the forecast; both stay 0 when the
	 * future array is empty.
	 */
	private int maxTemperature;
	private int minTemperature;
	/**
	 * These four lists run parallel to futures: index i holds temp1, temp2, img1 and img2 of
	 * futures.get(i).
	 */
	private List<Integer> topTemperatures;
	private List<Integer> lowTemperatures;
	private List<Integer> topImgs;
	private List<Integer> lowImgs;

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public GWeatherInfo getInfo() {
		return info;
	}

	public void setInfo(GWeatherInfo info) {
		this.info = info;
	}

	public List<GWeatherFutureItem> getFutures() {
		return futures;
	}

	public void setFutures(List<GWeatherFutureItem> futures) {
		this.futures = futures;
	}

	public int getMaxTemperature() {
		return maxTemperature;
	}

	public void setMaxTemperature(int maxTemperature) {
		this.maxTemperature = maxTemperature;
	}

	public int getMinTemperature() {
		return minTemperature;
	}

	public void setMinTemperature(int minTemperature) {
		this.minTemperature = minTemperature;
	}

	public List<Integer> getTopTemperatures() {
		return topTemperatures;
	}

	public void setTopTemperatures(List<Integer> topTemperatures) {
		this.topTemperatures = topTemperatures;
	}

	public List<Integer> getLowTemperatures() {
		return lowTemperatures;
	}

	public void setLowTemperatures(List<Integer> lowTemperatures) {
		this.lowTemperatures = lowTemperatures;
	}

	public List<Integer> getTopImgs() {
		return topImgs;
	}

	public void setTopImgs(List<Integer> topImgs) {
		this.topImgs = topImgs;
	}

	public List<Integer> getLowImgs() {
		return lowImgs;
	}

	public void setLowImgs(List<Integer> lowImgs) {
		this.lowImgs = lowImgs;
	}

	private static GWeather mWeatherInstance;

	/**
	 * Synchronized lazy singleton; the first call reads the cache file on the calling thread
	 * through GWeather(true).
	 */
	public static synchronized GWeather weather() {
		if (mWeatherInstance == null) {
			mWeatherInstance = new GWeather(true);
		}
		return mWeatherInstance;
	}

	public static synchronized void purgeWeather() {
		if (mWeatherInstance != null) {
			mWeatherInstance = null;
		}
	}

	/**
	 * Blocking: runs the network request and parsing on the calling thread, returning 1 on success
	 * and -1 otherwise.
	 */
	public int getData() {
		return parseJson(connServerForResult());
	}

	/**
	 * IO errors and timeouts are swallowed and leave the empty string, which makes new JSONObject
	 * throw in parseJson and so yields -1.
	 */
	private String connServerForResult() {
		String jsonStrResult = "";
		try {
			jsonStrResult = HttpConnectionUtils.doGet("weather/weather3dot2Api", new Bundle());
		} catch (IOException e) {
		} catch (TimeoutException e) {
		}
		return jsonStrResult;
	}

	/**
	 * Only a body whose state is 0 and whose data holds weather and future leads to 1; anything
	 * else leaves result at -1.
	 */
	private int parseJson(String jsonStrResult) {
		int result = -1;
		if (jsonStrResult == null) {
			return result;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonStrResult);
			if (jsonObj != null && jsonObj.getInt("state") == 0) {
				if (!jsonObj.isNull("data")) {
					JSONObject jsonData = jsonObj.getJSONObject("data");
					if (jsonData != null) {
						JSONObject weather = jsonData.getJSONObject("weather");
						// info is replaced before the future array is read, so a JSONException
						// after this point returns -1 with the new info already set.
						setInfo(GWeatherInfoParser.parseItem(weather));
						JSONArray jsonArrFuture = jsonData.getJSONArray("future");
						if (jsonArrFuture != null) {
							int mCount = jsonArrFuture.length();
							// This empties the old list in place, also for any caller still
							// holding it from getFutures; the cache snapshot is unaffected because
							// saveToCache copies the lists.
							if (futures != null && futures.size() > 0) {
								futures.clear();
							}
							futures = new ArrayList<GWeatherFutureItem>(mCount);
							topTemperatures = new ArrayList<Integer>(mCount);
							lowTemperatures = new ArrayList<Integer>(mCount);
							topImgs = new ArrayList<Integer>(mCount);
							lowImgs = new ArrayList<Integer>(mCount);
							maxTemperature = 0;
							minTemperature = 0;
							for (int i = 0; i < mCount; i++) {
								JSONObject jsonObjTmp = jsonArrFuture.getJSONObject(i);
								GWeatherFutureItem weatherFutureItemTmp = GWeatherFutureItemParser.parseItem(jsonObjTmp);
								futures.add(weatherFutureItemTmp);
								topTemperatures.add(weatherFutureItemTmp.getTemp1());
								lowTemperatures.add(weatherFutureItemTmp.getTemp2());
								topImgs.add(weatherFutureItemTmp.getImg1());
								lowImgs.add(weatherFutureItemTmp.getImg2());
								// The i == 0 test seeds max and min from the first temp1 so the
								// starting 0 is ignored. Example: items (30, 20) and (28, 18) end
								// with max 30 and min 18.
								maxTemperature = Math.max(i == 0 ? weatherFutureItemTmp.getTemp1() : maxTemperature, weatherFutureItemTmp.getTemp1());
								maxTemperature = Math.max(maxTemperature, weatherFutureItemTmp.getTemp2());
								minTemperature = Math.min(i == 0 ? weatherFutureItemTmp.getTemp1() : minTemperature, weatherFutureItemTmp.getTemp1());
								minTemperature = Math.min(minTemperature, weatherFutureItemTmp.getTemp2());
							}
							setLastUpdateDate(new Date());
							// The broadcast goes out right after the write is queued, so the file
							// may not be written yet when listeners react.
							saveToCache(this);
							Intent intent = new Intent();
							intent.setAction("kBroadcast_WeatherRefresh");
							WCApplication.getApplication().sendBroadcast(intent);
							result = 1;
						}
					}
				}
			}
		} catch (JSONException e) {
		}
		return result;
	}

	public GWeather() {
		
	}

	/**
	 * Fields are copied from the cache only when date, info and futures are all present; otherwise
	 * lists stay null and temperatures 0.
	 */
	public GWeather(boolean fromLocal) {
		if (fromLocal) {
			GWeather tmp = readFromCache();
			if (tmp != null && tmp.getLastUpdateDate() != null && tmp.getInfo() != null && tmp.getFutures() != null) {
				setLastUpdateDate(tmp.getLastUpdateDate());
				setInfo(tmp.getInfo());
				setFutures(tmp.getFutures());
				setMaxTemperature(tmp.getMaxTemperature());
				setMinTemperature(tmp.getMinTemperature());
				setTopTemperatures(tmp.getTopTemperatures());
				setLowTemperatures(tmp.getLowTemperatures());
				setTopImgs(tmp.getTopImgs());
				setLowImgs(tmp.getLowImgs());
			}
		}
	}

	/**
	 * Removes the cache file for the current region and logs whether removal succeeded.
	 */
	public static void deleteFromLocalAndClearInMemory() {
		boolean success = FileHandler.removeFileAtPath(cachePath());
		GLog.d("清除Banner: " + success);
	}

	/**
	 * Any exception, including a failed cast to GWeather, yields null instead of propagating.
	 */
	private static GWeather readFromCache() {
		GWeather result = null;
		try {
			result = (GWeather) FileHandler.readObjectFromPath(cachePath());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The snapshot gets its own list copies, so a later parseJson that clears and replaces the
	 * live lists can't change what the worker serializes; info is shared, not copied.
	 */
	private static void saveToCache(final GWeather iObject) {
		if (iObject != null) {
			final GWeather snapshot = new GWeather();
			snapshot.setLastUpdateDate(iObject.getLastUpdateDate());
			snapshot.setInfo(iObject.getInfo());
			snapshot.setFutures(copyOf(iObject.getFutures()));
			snapshot.setMaxTemperature(iObject.getMaxTemperature());
			snapshot.setMinTemperature(iObject.getMinTemperature());
			snapshot.setTopTemperatures(copyOf(iObject.getTopTemperatures()));
			snapshot.setLowTemperatures(copyOf(iObject.getLowTemperatures()));
			snapshot.setTopImgs(copyOf(iObject.getTopImgs()));
			snapshot.setLowImgs(copyOf(iObject.getLowImgs()));
			// The path is taken on the caller's thread, so the file is named for the region
			// current at save time even if the region changes before the write runs.
			final String path = cachePath();
			CACHE_WRITER.execute(new Runnable() {
				@Override
				public void run() {
					FileHandler.writeObjectToFilePath(snapshot, path);
				}
			});
		}
	}

	private static <T> List<T> copyOf(List<T> list) {
		return list == null ? null : new ArrayList<T>(list);
	}

	// Cache file is kept per region
	private static String cachePath() {
		// With no current region the name uses 0 in place of the region's idd.
		return FilePathUtil.getCachePathForCommon("wc_gweather3_2_" + (WCRegion.instance().getCurrentRegionItem() == null ? 0 : WCRegion.instance().getCurrentRegionItem().getIdd()) + ".info");
	}

}
