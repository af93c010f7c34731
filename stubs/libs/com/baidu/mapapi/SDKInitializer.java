// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; nothing to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
