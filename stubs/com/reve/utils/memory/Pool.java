// Stand-in for the maker's com.reve.utils.memory.Pool, which no registry serves: a bounded,
// thread-safe pool of reusable objects.
package com.reve.utils.memory;

import java.util.ArrayDeque;

public class Pool<T> {
    private final int maxSize;
    private final ArrayDeque<T> objects = new ArrayDeque<>();

    public Pool(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Returns null when the pool is empty.
     */
    public synchronized T getNewObject() {
        return objects.pollLast();
    }

    public synchronized void returnToPool(T object) {
        if (object != null && objects.size() < maxSize) {
            objects.addLast(object);
        }
    }
}
