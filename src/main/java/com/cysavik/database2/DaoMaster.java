package com.cysavik.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 43) of the "cache_dao_main" database: knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 43;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        StickerDao.createTable(db, ifNotExists);
        ChatToUsersDao.createTable(db, ifNotExists);
        UserFollowedDao.createTable(db, ifNotExists);
        UserLocalNameDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        PhoneContactDao.createTable(db, ifNotExists);
        ChatAudioDao.createTable(db, ifNotExists);
        ChatVideoDao.createTable(db, ifNotExists);
        ChatImageDao.createTable(db, ifNotExists);
        ChatCallDao.createTable(db, ifNotExists);
        StickerPredictionCounterDao.createTable(db, ifNotExists);
        ARModelDao.createTable(db, ifNotExists);
        ARModelAttachDao.createTable(db, ifNotExists);
        ARMediaAttachDao.createTable(db, ifNotExists);
        ChatDao.createTable(db, ifNotExists);
        ReadDao.createTable(db, ifNotExists);
        DeliveredDao.createTable(db, ifNotExists);
        PlayedDao.createTable(db, ifNotExists);
        ActionDao.createTable(db, ifNotExists);
        GeoPointDao.createTable(db, ifNotExists);
        ChatARObjectDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        StickerTagDao.createTable(db, ifNotExists);
        PinModelDao.createTable(db, ifNotExists);
        ClusterModelDao.createTable(db, ifNotExists);
        StoryModelDao.createTable(db, ifNotExists);
        LikeDao.createTable(db, ifNotExists);
        CommentDao.createTable(db, ifNotExists);
        LikesDao.createTable(db, ifNotExists);
        CommentsDao.createTable(db, ifNotExists);
        WallPostDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        StickerDao.dropTable(db, ifExists);
        ChatToUsersDao.dropTable(db, ifExists);
        UserFollowedDao.dropTable(db, ifExists);
        UserLocalNameDao.dropTable(db, ifExists);
        UserDao.dropTable(db, ifExists);
        PhoneContactDao.dropTable(db, ifExists);
        ChatAudioDao.dropTable(db, ifExists);
        ChatVideoDao.dropTable(db, ifExists);
        ChatImageDao.dropTable(db, ifExists);
        ChatCallDao.dropTable(db, ifExists);
        StickerPredictionCounterDao.dropTable(db, ifExists);
        ARModelDao.dropTable(db, ifExists);
        ARModelAttachDao.dropTable(db, ifExists);
        ARMediaAttachDao.dropTable(db, ifExists);
        ChatDao.dropTable(db, ifExists);
        ReadDao.dropTable(db, ifExists);
        DeliveredDao.dropTable(db, ifExists);
        PlayedDao.dropTable(db, ifExists);
        ActionDao.dropTable(db, ifExists);
        GeoPointDao.dropTable(db, ifExists);
        ChatARObjectDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        StickerTagDao.dropTable(db, ifExists);
        PinModelDao.dropTable(db, ifExists);
        ClusterModelDao.dropTable(db, ifExists);
        StoryModelDao.dropTable(db, ifExists);
        LikeDao.dropTable(db, ifExists);
        CommentDao.dropTable(db, ifExists);
        LikesDao.dropTable(db, ifExists);
        CommentsDao.dropTable(db, ifExists);
        WallPostDao.dropTable(db, ifExists);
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
        registerDaoClass(StickerDao.class);
        registerDaoClass(ChatToUsersDao.class);
        registerDaoClass(UserFollowedDao.class);
        registerDaoClass(UserLocalNameDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(PhoneContactDao.class);
        registerDaoClass(ChatAudioDao.class);
        registerDaoClass(ChatVideoDao.class);
        registerDaoClass(ChatImageDao.class);
        registerDaoClass(ChatCallDao.class);
        registerDaoClass(StickerPredictionCounterDao.class);
        registerDaoClass(ARModelDao.class);
        registerDaoClass(ARModelAttachDao.class);
        registerDaoClass(ARMediaAttachDao.class);
        registerDaoClass(ChatDao.class);
        registerDaoClass(ReadDao.class);
        registerDaoClass(DeliveredDao.class);
        registerDaoClass(PlayedDao.class);
        registerDaoClass(ActionDao.class);
        registerDaoClass(GeoPointDao.class);
        registerDaoClass(ChatARObjectDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(StickerTagDao.class);
        registerDaoClass(PinModelDao.class);
        registerDaoClass(ClusterModelDao.class);
        registerDaoClass(StoryModelDao.class);
        registerDaoClass(LikeDao.class);
        registerDaoClass(CommentDao.class);
        registerDaoClass(LikesDao.class);
        registerDaoClass(CommentsDao.class);
        registerDaoClass(WallPostDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
