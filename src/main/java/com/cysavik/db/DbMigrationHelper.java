package com.cysavik.db;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.DaoSession;

/** Access to the session of the additional cache database (countries, stickers, ICE servers). */
public final class DbMigrationHelper {

    private DbMigrationHelper() {
    }

    public static DaoSession getDaoSession() {
        return CacheDatabase.getCallbacks();
    }
}
