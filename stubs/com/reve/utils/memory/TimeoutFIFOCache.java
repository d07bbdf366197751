// Stand-in for the maker's com.reve.utils.memory.TimeoutFIFOCache, which no registry serves: a
// map whose entries expire timeoutMillis after they were put, oldest first.
package com.reve.utils.memory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeoutFIFOCache<K, V> {
    private final long timeoutMillis;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>();

    private static class Entry<V> {
        final V value;
        final long putTime;

        Entry(V value, long putTime) {
            this.value = value;
            this.putTime = putTime;
        }
    }

    public TimeoutFIFOCache(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public synchronized void put(K key, V value) {
        removeExpired();
        // removed first, so a renewed key moves to the end of the insertion order
        entries.remove(key);
        entries.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    public synchronized V get(K key) {
        removeExpired();
        Entry<V> entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    public synchronized void clear() {
        entries.clear();
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<K, Entry<V>>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext() && now - iterator.next().getValue().putTime > timeoutMillis) {
            iterator.remove();
        }
    }
}
