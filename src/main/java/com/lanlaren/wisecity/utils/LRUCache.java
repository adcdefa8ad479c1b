package com.lanlaren.wisecity.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most maxEntries entries that drops the least recently used one when a new key
 * would go past the limit. put and get count as uses, containsKey does not. All methods are
 * synchronized.
 */
public class LRUCache<K, V> {

	private final LinkedHashMap<K, V> map;

	public LRUCache(final int maxEntries) {
		// accessOrder = true keeps the least recently used entry first.
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxEntries;
			}
		};
	}

	public synchronized boolean containsKey(K key) {
		return map.containsKey(key);
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized void clear() {
		map.clear();
	}

	/**
	 * Number of entries held now.
	 */
	public synchronized int usedEntries() {
		return map.size();
	}
}
