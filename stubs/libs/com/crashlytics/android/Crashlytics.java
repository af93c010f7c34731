// Stand-in for Crashlytics (com.crashlytics.android): keys and logged exceptions stay in memory; nothing is sent.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final Map<String, Object> KEYS = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private static final List<Throwable> LOGGED = Collections.synchronizedList(new ArrayList<Throwable>());
    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setString(String key, String value) {
        KEYS.put(key, value);
    }

    public static void setLong(String key, long value) {
        KEYS.put(key, value);
    }

    public static void logException(Throwable throwable) {
        LOGGED.add(throwable);
    }
}
