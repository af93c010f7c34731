/*
 * Hooks the database open helper so that an old schema is migrated in place and the versions are
 * handed back to CacheDatabase2. On an upgrade, onUpgrade runs upgradeSchema, whose switch enters
 * at the stored old version and falls through every later case up to 43, with each case calling
 * one step. When that succeeds, both versions go into the shared holders, which tells execute to
 * run PostUpgradeTask. Downgrades are ignored instead of failing the open.
 */
package com.cysavik.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ChatVideoDao;
import com.cysavik.database2.DaoMaster;
import com.cysavik.database2.PhoneContactDao;
import com.cysavik.database2.UserDao;
import com.cysavik.database2.UserLocalNameDao;
import com.cysavik.util.CustomRuntimeException;

import java.util.concurrent.atomic.AtomicInteger;

final class UpgradeHelper extends DaoMaster.OpenHelper {

    final CacheDatabase2 cacheDatabase;

    final AtomicInteger oldVersionHolder;

    final AtomicInteger newVersionHolder;

    UpgradeHelper(CacheDatabase2 cacheDatabase, Context context, String name, AtomicInteger oldVersionHolder, AtomicInteger newVersionHolder) {
        // Passing null as the cursor factory selects the default one.
        super(context, name, null);
        this.cacheDatabase = cacheDatabase;
        this.oldVersionHolder = oldVersionHolder;
        this.newVersionHolder = newVersionHolder;
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        // A failure in upgradeSchema is reported and swallowed, so the open still succeeds. The
        // holders then stay at 0, so execute takes the repairSchema branch instead of
        // PostUpgradeTask. Because onUpgrade returns normally, the stored database version still
        // advances.
        try {
            new StringBuilder("before onUpgrade, old=").append(oldVersion).append(", new").append(newVersion);
            upgradeSchema(db, oldVersion, newVersion);
            oldVersionHolder.set(oldVersion);
            newVersionHolder.set(newVersion);
            new StringBuilder("onUpgrade, old=").append(oldVersion).append(", new").append(newVersion);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new CustomRuntimeException(e));
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // not supported
    }

    private static void upgradeSchema(final SQLiteDatabase _database, final int oldVersion, final int newVersion) throws Exception {
        // A target other than 43 is only reported; the switch still runs from oldVersion.
        if (newVersion != 43) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("Wrong new version of database: " + newVersion + " (43 expected)"));
        }
        new StringBuilder("upgrade oldVersion = ").append(oldVersion).append(", newVersion = ").append(newVersion);

        /*
        Notice that this we need upgrade scripts that work from any version to the last version.
        The case statement handles upgrading, step by step, to the newest version.
        Do not use "break;" in case statements.
         */
        switch (oldVersion) {
            // Trace: oldVersion 36 enters here at case 36 and runs the call, AR, pin and cluster,
            // client creation time, AR position, story, social and comment post id steps. A
            // version below 12 or above 43 matches only default and changes nothing.
            case 12: {
                try {
                    UserLocalNameDao.createTable(_database, true);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
            case 13:
            case 14:
            case 15: {
                try {
                    PhoneContactDao.createTable(_database, true);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
            case 16: {
                try {
                    _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Quickblox_id.columnName + "' INTEGER NOT NULL DEFAULT 0;");
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
            case 17: {
                try {
                    try {
                        try {
                            // The SELECT lists the USER columns expected at this version. If any
                            // of them is missing, SQLite throws and the column from case 16 is
                            // added now.
                            _database.execSQL("SELECT T.\"ID\",T.\"QUICKBLOX_ID\",T.\"TYPE\",T.\"CREATION_TIME\",T.\"USERNAME\",T.\"FIRST_NAME\",T.\"LAST_NAME\",T.\"CUSTOM_NAME\",T.\"FULL_NAME\",T.\"EMAIL\",T.\"AVATAR\",T.\"BLACKLISTED\",T.\"ABOUT\",T.\"PHONE\",T.\"ONLINE\",T.\"LAST_ONLINE\",T.\"LOCAL_ID\" FROM \"USER\" T");
                        } catch (SQLiteException ex) {
                            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Quickblox_id.columnName + "' INTEGER NOT NULL DEFAULT 0;");
                        }
                    } finally {
                        // The finally adds the five CHAT_VIDEO columns whether or not the USER
                        // check threw. They share one try, so the first ALTER that fails skips the
                        // ones after it.
                        _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Original_path.columnName + "' TEXT");
                        _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Decoded_path.columnName + "' TEXT");
                        _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Original_length.columnName + "' INTEGER");
                        _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Uid.columnName + "' TEXT");
                        _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Original_thumbnail.columnName + "' TEXT");
                    }
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }

            case 18:
            case 19: {
                // From here on, the steps catch and report their own errors, except the
                // counter-table creation in addStickerPredictionColumn, so a failed step usually
                // does not stop the later cases.
                CacheDatabase2.addClearHistoryDateColumn(_database);
            }
            case 20: {
                CacheDatabase2.recreateStickerTable(_database);
            }
            case 21: {
                CacheDatabase2.addPhoneContactOnServerColumn(_database);
            }
            case 22: {
                CacheDatabase2.addMessageSizeColumn(_database);
            }
            case 23:
            case 24: {
                CacheDatabase2.addChatAdminColumn(_database);
            }
            case 25: {
                CacheDatabase2.addUserChannelColumn(_database);
            }
            case 26: {
                CacheDatabase2.addMessageImageRelColumn(_database);
            }
            case 27:
            case 28: {
                // restore is false because no session has been built from this open yet, so the
                // rows wait in pendingMessages until PostUpgradeTask restores them.
                CacheDatabase2.rebuildMessageTable(false, _database);
            }
            case 29:
            case 30: {
                CacheDatabase2.addUserBotColumn(_database);
                CacheDatabase2.addChatTypeColumn(_database);
            }
            case 31: {
                CacheDatabase2.addChatInviterAndSuggestionColumns(_database);
            }
            case 32: {
                CacheDatabase2.addStickerPredictionColumn(_database);
            }
            case 33: {
                // Also uses restore false, for the same reason as cases 27 and 28.
                CacheDatabase2.upgradeFrom32to33(false, _database);
            }
            case 34: {
                CacheDatabase2.addStickerTagsColumn(_database);
            }
            case 35: {
                CacheDatabase2.addMessageActionRelColumn(_database);
            }
            case 36: {
                CacheDatabase2.upgradeCallSchema(_database);
            }
            case 37: {
                CacheDatabase2.addArSchema(_database);
            }
            case 38: {
                CacheDatabase2.addPinAndClusterTables(_database);
            }
            case 39: {
                CacheDatabase2.addMessageClientCreationTimeColumn(_database);
            }
            case 40: {
                CacheDatabase2.addArModelPositionColumn(_database);
            }
            case 41: {
                CacheDatabase2.createStoryModelTable(_database);
            }
            case 42: {
                CacheDatabase2.addSocialTables(_database);
            }
            case 43: {
                // Last step on every path through the switch before default.
                CacheDatabase2.addCommentPostIdColumn(_database);
            }
            default: {
            }
        }

    }
}
