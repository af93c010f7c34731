package com.cysavik.cache;

import com.cysavik.app.CysavikApp;

import java.io.File;

/**
 * The DAO session is static while every Robolectric test gets a fresh data folder: dropping the
 * session a previous test left makes this test's app and the test use this test's file.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static void useThisTestsFile() {
        // the app's start opens the file too: let it end first, so the two don't lock each other
        com.cysavik.app.DelayedStartup.await();
        // a session the start opened on this test's file stays: a second one on it would lock it
        File thisTests = CysavikApp.getInstance().getDatabasePath("cache_dao_main");
        if (CacheDatabase2.session != null
                && !thisTests.equals(new File(CacheDatabase2.session.getDatabase().getPath()))) {
            CacheDatabase2.session = null;
        }
    }
}
