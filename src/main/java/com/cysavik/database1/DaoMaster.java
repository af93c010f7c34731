package com.cysavik.database1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 29) of the "cache_dao_additional" database: knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 29;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        StickerPackDao.createTable(db, ifNotExists);
        StickerStructDao.createTable(db, ifNotExists);
        StickerCategoryDao.createTable(db, ifNotExists);
        SuggestUserDao.createTable(db, ifNotExists);
        PushInfoDao.createTable(db, ifNotExists);
        IceServerDao.createTable(db, ifNotExists);
        AnimationDao.createTable(db, ifNotExists);
        AnimationGroupDao.createTable(db, ifNotExists);
        PostInfoDao.createTable(db, ifNotExists);
        SocketInfoDao.createTable(db, ifNotExists);
        CountryDao.createTable(db, ifNotExists);
        PhotoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        StickerPackDao.dropTable(db, ifExists);
        StickerStructDao.dropTable(db, ifExists);
        StickerCategoryDao.dropTable(db, ifExists);
        SuggestUserDao.dropTable(db, ifExists);
        PushInfoDao.dropTable(db, ifExists);
        IceServerDao.dropTable(db, ifExists);
        AnimationDao.dropTable(db, ifExists);
        AnimationGroupDao.dropTable(db, ifExists);
        PostInfoDao.dropTable(db, ifExists);
        SocketInfoDao.dropTable(db, ifExists);
        CountryDao.dropTable(db, ifExists);
        PhotoDao.dropTable(db, ifExists);
    }

    /**
     * Creates every table on a new database file. Upgrades are left to the subclass, since the
     * data must survive them.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(StickerPackDao.class);
        registerDaoClass(StickerStructDao.class);
        registerDaoClass(StickerCategoryDao.class);
        registerDaoClass(SuggestUserDao.class);
        registerDaoClass(PushInfoDao.class);
        registerDaoClass(IceServerDao.class);
        registerDaoClass(AnimationDao.class);
        registerDaoClass(AnimationGroupDao.class);
        registerDaoClass(PostInfoDao.class);
        registerDaoClass(SocketInfoDao.class);
        registerDaoClass(CountryDao.class);
        registerDaoClass(PhotoDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
