/*
 * Keeps one process-wide map from long keys to long values behind a holder singleton, created when
 * the holder class loads.
 */
package com.cysavik.util;

import java.util.HashMap;
import java.util.Map;

public final class LongPairStore {
    public Map<Long, Long> mapping = new HashMap<>();

    private LongPairStore() {
    }

    public static LongPairStore getInstance() {
        return LongPairStore.InstanceHolder.getInstance();
    }

    public final void put(Long key, Long value) {
        mapping.put(key, value);
    }

    public final Long get(Long key) {
        final Long result = mapping.get(key);
        // A missing key, or one mapped to null, reads as 0L rather than null.
        return result == null ? 0 : result;
    }

    public static final class InstanceHolder {
        private static LongPairStore INSTANCE = new LongPairStore();

        private InstanceHolder() {
        }

        public static LongPairStore getInstance() {
            return INSTANCE;
        }
    }
}
