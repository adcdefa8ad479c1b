/*
 * Stand-in for the AMap search SDK's POI search (the AMap SDK and its search server are not to be
 * had here). The places the "server" knows come from a setting, read at each search:
 *   system property wisecity.poi = entries separated by ';', each "title|snippet|latitude|longitude"
 *   e.g. -Dwisecity.poi="People's Square|Huangpu, Shanghai|31.2317|121.4726;Bund|Zhongshan Rd|31.2400|121.4900"
 * Unset, the server knows no places and every search answers an empty result. A search keeps the
 * places whose title or snippet holds the keyword (all for an empty keyword) and, with a bound,
 * those within its radius (nearest first when it asks for distance order), then answers the page
 * asked for (pageNum counts from 0) with code 0 on the main thread. The category and city are not
 * filtered on (the setting's places carry none), and the setting's places carry no discount or
 * group-buy offers, so a query limited to those finds none. Malformed entries are skipped.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
	public static final String PROPERTY_POIS = "wisecity.poi";

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);
	}

	public static class Query {
		private final String query;
		private final String category;
		private final String city;
		private int pageSize = 20;
		private int pageNum;
		private boolean limitDiscount;
		private boolean limitGroupbuy;

		public Query(String query, String category, String city) {
			this.query = query;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public void setLimitDiscount(boolean limitDiscount) {
			this.limitDiscount = limitDiscount;
		}

		public void setLimitGroupbuy(boolean limitGroupbuy) {
			this.limitGroupbuy = limitGroupbuy;
		}
	}

	public static class SearchBound {
		private final LatLonPoint center;
		private final int radiusInMeters;
		private final boolean isDistanceSort;

		public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
			this.center = center;
			this.radiusInMeters = radiusInMeters;
			this.isDistanceSort = isDistanceSort;
		}
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void searchPOIAsyn() {
		final PoiResult result = new PoiResult(query, search());
		final OnPoiSearchListener l = listener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (l != null) l.onPoiSearched(result, 0);
			}
		});
	}

	private ArrayList<PoiItem> search() {
		List<PoiItem> found = new ArrayList<PoiItem>();
		String setting = System.getProperty(PROPERTY_POIS, "");
		String keyword = query.query == null ? "" : query.query.trim().toLowerCase(Locale.ROOT);
		if (!query.limitDiscount && !query.limitGroupbuy) {
			for (String entry : setting.split(";")) {
				String[] f = entry.split("\\|", -1);
				if (f.length != 4) continue;
				PoiItem item;
				try {
					item = new PoiItem(new LatLonPoint(Double.parseDouble(f[2].trim()), Double.parseDouble(f[3].trim())), f[0].trim(), f[1].trim());
				} catch (NumberFormatException e) {
					continue;
				}
				if (keyword.length() > 0 && !item.getTitle().toLowerCase(Locale.ROOT).contains(keyword)
						&& !item.getSnippet().toLowerCase(Locale.ROOT).contains(keyword)) continue;
				if (bound != null && distance(bound.center, item.getLatLonPoint()) > bound.radiusInMeters) continue;
				found.add(item);
			}
		}
		if (bound != null && bound.isDistanceSort) {
			Collections.sort(found, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(distance(bound.center, a.getLatLonPoint()), distance(bound.center, b.getLatLonPoint()));
				}
			});
		}
		int size = Math.max(1, query.pageSize);
		int from = Math.min(found.size(), Math.max(0, query.pageNum) * size);
		return new ArrayList<PoiItem>(found.subList(from, Math.min(found.size(), from + size)));
	}

	/** Great-circle distance in metres. */
	private static double distance(LatLonPoint a, LatLonPoint b) {
		double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
