package com.lanlaren.wisecity.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanlaren.wisecity.AppTestSupport;
import com.lanlaren.wisecity.model.item.WCShopItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paged shop list of ShopsListActivity: refresh, load more, and its disk cache. */
@RunWith(RobolectricTestRunner.class)
public class WCShopIndexTest {

	@Rule
	public final TestRule appWorkFinishes = AppTestSupport.appWorkFinishes();

	/** The "data" of a list reply: {"state":0,"data":{"objs":[...],"curPage":next page or 0}}. */
	private static JSONObject page(String reply) throws Exception {
		return new JSONObject(reply).getJSONObject("data");
	}

	private static List<Integer> idds(WCShopIndex index) {
		List<Integer> idds = new ArrayList<Integer>();
		for (WCShopItem item : index.getItems()) idds.add(item.getIdd());
		return idds;
	}

	/**
	 * Each parse writes the cache on a thread of its own, so the test lets one write land before the
	 * next parse; a new index of the same category reads the list and its date back.
	 */
	private static void waitForCache(WCShopIndex index) throws Exception {
		AppTestSupport.waitUntil(() -> {
			WCShopIndex read = new WCShopIndex(3);
			return idds(read).equals(idds(index)) && index.getLastUpdateDate().equals(read.getLastUpdateDate());
		});
	}

	@Test
	public void refreshReplacesLoadMoreAppendsAndTheCacheKeepsTheList() throws Exception {
		WCShopIndex index = new WCShopIndex(3);
		assertTrue(index.getItems().isEmpty());
		assertTrue(index.parseList(page("{\"state\":0,\"data\":{\"objs\":[{\"idd\":1},{\"idd\":2}],\"curPage\":1}}")));
		waitForCache(index);

		index.isForceRefreshFirstPage = true; // pull to refresh asks for page 0
		assertTrue(index.parseList(page("{\"state\":0,\"data\":{\"objs\":[{\"idd\":5,\"name\":\"A\"},{\"idd\":6}],\"curPage\":1}}")));
		assertEquals(Arrays.asList(5, 6), idds(index));
		assertEquals("A", index.getItems().get(0).getName());
		assertTrue(index.hasMoreData());
		waitForCache(index);

		index.isForceRefreshFirstPage = false; // load more asks for curPage; a repeated idd is skipped
		assertTrue(index.parseList(page("{\"state\":0,\"data\":{\"objs\":[{\"idd\":6},{\"idd\":7}],\"curPage\":0}}")));
		assertEquals(Arrays.asList(5, 6, 7), idds(index));
		assertFalse(index.hasMoreData());

		waitForCache(index);
		WCShopIndex cached = new WCShopIndex(3);
		assertFalse(cached.hasMoreData());
		assertTrue(new WCShopIndex(4).getItems().isEmpty());
	}
}
