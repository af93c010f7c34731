/*
 * Hands out one shared DesCipher whose eight key bytes are kept in TinyDb preferences, so later
 * runs rebuild the same key. On first use the bytes come from the lengths of eight Build strings
 * and are stored before they are used.
 */
package com.cysavik.util.crypt;

import android.os.Build;
import android.util.SparseArray;

import com.cysavik.pref.TinyDbWrap;

import java.util.ArrayList;

public final class CipherCache {

    private static final String DEFAULT = "default";

    /**
     * Caches ciphers by key hash; only the hash of DEFAULT is used.
     */
    public SparseArray<DesCipher> ciphers;

    private CipherCache() {
        ciphers = new SparseArray<>();
    }

    public static final class InstanceHolder {

        private static final CipherCache instance;

        static {
            instance = new CipherCache();
        }

        private InstanceHolder() {
        }

        public static CipherCache getInstance() {
            return instance;
        }
    }

    public final DesCipher getCipher() throws IllegalArgumentException {
        // Builds the cipher once, then returns the cached one on later calls.
        DesCipher cipher = ciphers.get(DEFAULT.hashCode());
        if (cipher == null) {
            byte[] bytes;
            ArrayList<Integer> intBytes = TinyDbWrap.TinyDbHolder.getInstance().tinyDb.getIntList("acb764hx23n49rfv7sg6dfc2833x4");
            // An empty stored list means no key has been saved yet.
            if (intBytes.isEmpty()) {
                // key bytes are derived from the lengths of device build properties
                intBytes = new ArrayList<>(8);
                intBytes.add(Build.BOARD.length());
                intBytes.add(Build.BRAND.length());
                intBytes.add(Build.MODEL.length());
                intBytes.add(Build.DEVICE.length());
                intBytes.add(Build.DISPLAY.length());
                intBytes.add(Build.HOST.length());
                intBytes.add(Build.ID.length());
                intBytes.add(Build.MANUFACTURER.length());
                TinyDbWrap.TinyDbHolder.getInstance().tinyDb.putIntList("acb764hx23n49rfv7sg6dfc2833x4", intBytes);
            }
            bytes = new byte[8];
            for (int i = 0; i < bytes.length; i++) {
                // Keeps only the last decimal digit, so each key byte is 0 to 9; a stored length
                // of 12 gives 2. The stored list needs at least eight entries, or get throws.
                bytes[i] = (byte) (intBytes.get(i) % 10);
            }
            cipher = new DesCipher(bytes);
            ciphers.put(DEFAULT.hashCode(), cipher);
        }

        return ciphers.get(DEFAULT.hashCode());
    }


}
