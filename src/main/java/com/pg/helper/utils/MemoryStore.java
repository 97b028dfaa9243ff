package com.pg.helper.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-process store whose entries expire after the time given when they were added.
 */
public final class MemoryStore {

	private static final Map<String, Entry> STORE = new ConcurrentHashMap<String, Entry>();

	private MemoryStore() {
	}

	public static Object get(String key) {
		if (key == null) {
			return null;
		}
		Entry entry = STORE.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired(System.currentTimeMillis())) {
			STORE.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void add(String key, Object value, long ttlMillis) {
		if (key == null) {
			return;
		}
		long now = System.currentTimeMillis();
		purgeExpired(now);
		if (value == null) {
			STORE.remove(key);
			return;
		}
		long expiresAt = ttlMillis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ttlMillis;
		STORE.put(key, new Entry(value, expiresAt));
	}

	public static void delete(String key) {
		if (key != null) {
			STORE.remove(key);
		}
	}

	private static void purgeExpired(long now) {
		Iterator<Map.Entry<String, Entry>> iterator = STORE.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue().isExpired(now)) {
				iterator.remove();
			}
		}
	}

	private static final class Entry {
		private final Object value;
		private final long expiresAt;

		private Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}

		private boolean isExpired(long now) {
			return now >= expiresAt;
		}
	}
}
