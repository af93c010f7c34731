// Stand-in for the AppsFlyer SDK (com.appsflyer): attribution/analytics; tracked events stay in memory, nothing is sent.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    /** Names of the events tracked so far. */
    public final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());
    private volatile String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(eventName);
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    /**
     * The no-argument static call made when the main screen is destroyed (its real name could
     * not be resolved); nothing to end here.
     */
    public static void endSession() {
    }
}
