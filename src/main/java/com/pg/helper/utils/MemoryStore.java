/*
 * Entries live in one static concurrent map, and expiry is checked only when get reads a key. A
 * stale entry is dropped at that read, while expired entries that are never read stay in memory
 * until deleted or overwritten.
 */
package com.pg.helper.utils;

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
		Entry entry = STORE.get(key);
		if (entry == null) {
			return null;
		}
		if (System.currentTimeMillis() >= entry.expiresAt) {
			// The two-argument remove deletes only if the key still maps to this entry, so a value
			// added concurrently under the same key survives.
			STORE.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void add(String key, Object value, long ttlMillis) {
		// Expiry is the current time plus ttl: ttl 5000 at time T expires at T+5000, and a ttl of
		// zero or less expires at once.
		STORE.put(key, new Entry(value, System.currentTimeMillis() + ttlMillis));
	}

	public static void delete(String key) {
		STORE.remove(key);
	}

	private static final class Entry {
		private final Object value;
		private final long expiresAt;

		private Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}
}
