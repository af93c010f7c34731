package com.cysavik.asynctask.signin;

import android.text.TextUtils;

import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.pref.TinyDbWrap;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Tells the server the device language and UTC offset (in seconds), off the main thread, when
 * they differ from what was last sent in this process and a user is signed in.
 */
public final class LocaleSyncTask implements Runnable {

    private static volatile String lastSent;

    private final String language;
    private final int utcOffsetSeconds;

    private LocaleSyncTask(String language, int utcOffsetSeconds) {
        this.language = language;
        this.utcOffsetSeconds = utcOffsetSeconds;
    }

    public static void syncLocale() {
        String language = Locale.getDefault().getLanguage();
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        String state = language + "|" + offset;
        if (state.equals(lastSent)) {
            return;
        }
        if (TextUtils.isEmpty(TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false))) {
            return;
        }
        CysavikApp.getInstance().executeOnCommonPool(new LocaleSyncTask(language, offset));
    }

    @Override
    public void run() {
        try {
            ApiService.getInstance().changeLocaleAndUtcOffset(language, utcOffsetSeconds);
            lastSent = language + "|" + utcOffsetSeconds;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }
}
