package com.cysavik.cache;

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
        CacheDatabase2.session = null;
    }
}
