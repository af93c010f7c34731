/*
 * Opens the on-device cache database through UpgradeHelper, builds the shared DAO session and
 * brings the schema in line with the DAO classes, then runs a subclass hook inside a session
 * transaction. execute opens the file under a class-level lock and retries the open; after
 * repeated failed launches it either exits the process or deletes the file. When UpgradeHelper
 * reports an upgrade, execute runs PostUpgradeTask, which ends in repairSchema; otherwise it calls
 * repairSchema directly. The static step methods are shared by the version switch in UpgradeHelper
 * and by repairSchema, which probes each DAO and reapplies a step when its table fails to load.
 * The static pendingMessages list carries message rows from a table rebuild to restoreMessages.
 */
package com.cysavik.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ARMediaAttachDao;
import com.cysavik.database2.ARModelAttachDao;
import com.cysavik.database2.ARModelDao;
import com.cysavik.database2.ActionDao;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObjectDao;
import com.cysavik.database2.ChatCallDao;
import com.cysavik.database2.ChatDao;
import com.cysavik.database2.ChatImageDao;
import com.cysavik.database2.ChatVideoDao;
import com.cysavik.database2.ClusterModelDao;
import com.cysavik.database2.CommentDao;
import com.cysavik.database2.CommentsDao;
import com.cysavik.database2.DaoMaster;
import com.cysavik.database2.DaoSession;
import com.cysavik.database2.DeliveredDao;
import com.cysavik.database2.GeoPointDao;
import com.cysavik.database2.LikeDao;
import com.cysavik.database2.LikesDao;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.PhoneContactDao;
import com.cysavik.database2.PinModelDao;
import com.cysavik.database2.PlayedDao;
import com.cysavik.database2.ReadDao;
import com.cysavik.database2.StickerDao;
import com.cysavik.database2.StickerPredictionCounterDao;
import com.cysavik.database2.StickerTagDao;
import com.cysavik.database2.StoryModelDao;
import com.cysavik.database2.User;
import com.cysavik.database2.UserDao;
import com.cysavik.database2.WallPostDao;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.chat.ChatMessages;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * execute and onError are final here, so a subclass can only change what clearWorkerThread does
 * after the database is ready.
 */
public abstract class CacheDatabase2 extends CallbackTask {

    /**
     * Shared by every instance and read by PostUpgradeTask. It stays null until an open succeeds,
     * and each successful execute replaces it.
     */
    static DaoSession session;

    /**
     * Set by execute on this instance. PostUpgradeTask reads it to run repairSchema on the
     * database that was just opened.
     */
    SQLiteDatabase database;

    /**
     * Holds message rows copied out before MESSAGE is dropped and recreated. restoreMessages
     * writes them back and resets this to null, so the backup can survive from onUpgrade until
     * PostUpgradeTask runs.
     */
    private static ArrayList<Message> pendingMessages;

    /**
     * Ends the whole process with status 0. It is used only when the open failed and the failure
     * counter has not yet reached the deletion threshold.
     */
    private static void exitApp() {
        System.exit(0);
    }

    /**
     * Runs inside a session transaction through InitTask once the schema has been checked.
     * Exceptions and Errors it throws propagate out of execute; any other Throwable is dropped by
     * InitTask.
     */
    public abstract void clearWorkerThread() throws Throwable;

    @Override
    protected final void execute() throws Throwable {
        // The class-level lock keeps two tasks from opening, upgrading or repairing the file at
        // the same time. The transaction at the end of execute runs after the lock has been
        // released.
        synchronized (CustomCacheLock.class) {
            // UpgradeHelper.onUpgrade fills both holders only when getWritableDatabase triggers a
            // successful upgrade. A new version still at 0 afterwards means no upgrade completed
            // during this open.
            AtomicInteger oldVersionHolder = new AtomicInteger(0);
            AtomicInteger newVersionHolder = new AtomicInteger(0);
            DaoMaster.OpenHelper helper = new UpgradeHelper(this, CysavikApp.getInstance(), "cache_dao_main", oldVersionHolder, newVersionHolder);
            database = null;
            Exception openError = null;
            // up to three attempts to open the database, one second apart
            int attempt = 0;
            while (attempt < 3) {
                try {
                    database = helper.getWritableDatabase();
                    break;
                } catch (Exception e) {
                    openError = e;
                    // The sleep also runs after the third failure, so a failed open takes about
                    // three seconds before execute gives up.
                    Thread.sleep(1000L);
                    CysavikApp.reportNonFatal(openError);
                    attempt++;
                }
            }
            if (database == null) {
                // count failed launches; after three of them the file is deleted
                int failedOpens = TinyDbWrap.TinyDbHolder.getInstance().getInt("hhgdjdhsdjhfl", 0);
                if (failedOpens >= 3) {
                    CysavikApp.getInstance().getDatabasePath("cache_dao_main").delete();
                    throw new IllegalStateException("Can't open database. File deleted", openError);
                }
                TinyDbWrap wrap = TinyDbWrap.TinyDbHolder.getInstance();
                failedOpens++;
                wrap.putInt("hhgdjdhsdjhfl", failedOpens);
                // The exit is handed to TaskRunner instead of being called inline. Returning here
                // skips session creation and the final transaction, and leaves session as it was.
                TaskRunner.post(() -> exitApp());
                return;
            } else {
                // A successful open resets the counter, so only consecutive failed launches count
                // toward deleting the file.
                TinyDbWrap.TinyDbHolder.getInstance().putInt("hhgdjdhsdjhfl", 0);
                // If the session cannot be built, the report records whether this thread holds the
                // database lock. The database is then closed before the error is rethrown, so the
                // handle is not left open.
                try {
                    session = new DaoMaster(database).newSession();
                } catch (Throwable e) {
                    CysavikApp.reportNonFatal(new CustomRuntimeException("error in creating dao database = " + database
                            + " database.isDbLockedByCurrentThread() " + database.isDbLockedByCurrentThread(), e));
                    database.close();
                    throw e;
                }
                // Both branches end in repairSchema, because PostUpgradeTask calls it after its
                // data cleanup. On the upgrade branch, that work runs inside a session
                // transaction.
                if (newVersionHolder.get() > 0) {
                    session.callInTxNoException(new PostUpgradeTask(this, oldVersionHolder, newVersionHolder));
                } else {
                    repairSchema(database);
                }
            }
        }
        // Reached only after session was built above. It runs the subclass hook in a transaction
        // outside the lock.
        session.callInTx(new InitTask(this));
    }

    @Override
    protected final void onError(Throwable e) {
        // Failures are only reported as non-fatal; nothing is retried here.
        CysavikApp.reportNonFatal(e);
    }

    /**
     * Returns the DAO session, opening the database first if it is not open yet.
     */
    public static DaoSession getCallbacks() {
        // Opens the database on demand with a hook that does nothing. The null check is made
        // without the lock, but execute takes the lock itself. Any failure is reported and
        // swallowed, so the result can still be null, for example after a failed open that posted
        // the exit.
        if (session == null) {
            CacheDatabase2 db = new CacheDatabase2() {
                @Override
                public void clearWorkerThread() throws Throwable {
                    // nothing to run after opening
                }
            };
            try {
                db.execute();
            } catch (Throwable ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }
        return session;
    }

    /**
     * Detects schema drift by loading id 0 from each DAO. A missing table or mapped column makes
     * the load throw, and the catch applies the step that adds it, in the same order as
     * UpgradeHelper's version switch. The flags remember a failed table so that it is probed again
     * before each later step for that table. For example, if CHAT fails first, the clear-history
     * column is added; a second failing probe adds admin; a third adds type plus inviter and
     * suggestion.
     */
    static void repairSchema(final SQLiteDatabase database) {
        boolean chatTableOk = true, stickerTableOk = true, messageTableOk = true, smthInUserTable = false;
        boolean needCheckMessages = false;
        try {
            session.getChatDao().load(0L);
        } catch (Exception e) {
            chatTableOk = false;
            CysavikApp.reportNonFatal(e);
            addClearHistoryDateColumn(database);
        }
        try {
            session.getStickerDao().load(0L);
        } catch (Exception e) {
            stickerTableOk = false;
            CysavikApp.reportNonFatal(e);
            recreateStickerTable(database);
        }
        try {
            session.getPhoneContactDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addPhoneContactOnServerColumn(database);
        }
        try {
            session.getMessageDao().load(0L);
        } catch (Exception e) {
            messageTableOk = false;
            CysavikApp.reportNonFatal(e);
            addMessageSizeColumn(database);
        }
        if (!chatTableOk) {
            try {
                session.getChatDao().load(0L);
                chatTableOk = true;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addChatAdminColumn(database);
            }
        }
        try {
            session.getUserDao().load(0L);
        } catch (Exception e) {
            // This flag has the opposite sense of the others: it is set when USER fails and
            // cleared once USER loads again.
            smthInUserTable = true;
            CysavikApp.reportNonFatal(e);
            addUserChannelColumn(database);
        }
        // MESSAGE is retried up to three more times, stopping at the first load that succeeds. The
        // retries apply, in turn, the image relation column, a rebuild that restores rows
        // immediately, and the action relation column.
        if (!messageTableOk) {
            try {
                session.getMessageDao().load(0L);
                messageTableOk = true;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addMessageImageRelColumn(database);
            }
        }
        if (!messageTableOk) {
            try {
                session.getMessageDao().load(0L);
                messageTableOk = true;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                // restore is true and session already exists here, so the rows read before the
                // drop are reinserted right away.
                rebuildMessageTable(true, database);
            }
        }
        if (!messageTableOk) {
            try {
                session.getMessageDao().load(0L);
                messageTableOk = true;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addMessageActionRelColumn(database);
            }
        }
        if (smthInUserTable) {
            try {
                session.getUserDao().load(0L);
                smthInUserTable = false;
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addUserBotColumn(database);
            }
        }
        if (!chatTableOk) {
            try {
                session.getChatDao().load(0L);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addChatTypeColumn(database);
                addChatInviterAndSuggestionColumns(database);
            }
        }
        // A sticker table recreated above is probed again first, so a failure in either load adds
        // the prediction column and the counter table.
        try {
            if (!stickerTableOk) {
                session.getStickerDao().load(0L);
            }
            session.getStickerPredictionCounterDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addStickerPredictionColumn(database);
        }
        // If any of the three receipt tables fails to load, the whole 32-to-33 step runs, which
        // also rebuilds MESSAGE and restores its rows.
        try {
            session.getDeliveredDao().load(0L);
            session.getReadDao().load(0L);
            session.getPlayedDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            upgradeFrom32to33(true, database);
        }
        try {
            session.getStickerTagDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addStickerTagsColumn(database);
        }
        // Setting messageTableOk before the load means it ends false only if this block throws. A
        // failing USER load lands in the same catch, and upgradeCallSchema also adds the USER
        // avatar thumbnail column.
        try {
            if (!messageTableOk) {
                messageTableOk = true;
                session.getMessageDao().load(0L);
            }
            if (smthInUserTable) {
                session.getUserDao().load(0L);
            }
        } catch (Exception e) {
            messageTableOk = false;
            needCheckMessages = true;
            CysavikApp.reportNonFatal(e);
            upgradeCallSchema(database);
        }
        // After this block, needCheckMessages is true exactly when the block completed. So the
        // client-creation-time probe below runs only after the AR repair.
        try {
            if (!messageTableOk) {
                session.getMessageDao().load(0L);
            } else {
                needCheckMessages = true;
            }
            session.getChatImageDao().load(0L);
            session.getChatVideoDao().load(0L);
        } catch (Exception e) {
            needCheckMessages = false;
            CysavikApp.reportNonFatal(e);
            addArSchema(database);
        }
        try {
            session.getPinModelDao().load(0L);
            session.getClusterModelDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addPinAndClusterTables(database);
        }
        if (!needCheckMessages) {
            try {
                session.getMessageDao().load(0L);
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
                addMessageClientCreationTimeColumn(database);
            }
        }
        try {
            session.getARModelDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addArModelPositionColumn(database);
        }
        try {
            session.getStoryModelDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            createStoryModelTable(database);
        }
        // If any of the six loads fails, all social tables are created and the comment post id
        // column is added. Each table creation has its own try, so existing tables do not stop the
        // rest.
        try {
            session.getWallPostDao().load(0L);
            session.getCommentDao().load(0L);
            session.getLikeDao().load(0L);
            session.getCommentsDao().load(0L);
            session.getLikesDao().load(0L);
            session.getUserDao().load(0L);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            addSocialTables(database);
            addCommentPostIdColumn(database);
        }
    }

    /**
     * Deletes the chat stored under a fixed id and the user under User.OLD_TUTOR_USER_ID when they
     * exist; a missing row loads as null and is skipped. With cleanupFiles set, as PostUpgradeTask
     * passes it, it also calls delete on whatever Chat.getTutorChatFromCache returns.
     */
    public static void deleteOldTutorData(final DaoSession session, boolean cleanupFiles) {
        Chat chat;
        User user;

        // remove tutor chat
        chat = session.getChatDao().load(-2147483646L);
        if (chat != null) {
            session.getChatDao().delete(chat);
        }

        // remove tutor user
        user = session.getUserDao().load(User.OLD_TUTOR_USER_ID);
        if (user != null) {
            session.getUserDao().delete(user);
        }

        if (cleanupFiles) {
            chat = Chat.getTutorChatFromCache();
            if (chat != null) {
                chat.delete();
            }
        }
    }

    /**
     * Column helpers like this one wrap their ALTER TABLE in a try. Running one again after the
     * column exists only reports SQLite's duplicate-column error, which lets repairSchema reapply
     * steps the version switch already ran.
     */
    static void addClearHistoryDateColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'CHAT' ADD COLUMN '" + ChatDao.Properties.Clear_history_date.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Drops and recreates STICKER, so every stored sticker row is discarded rather than migrated.
     */
    static void recreateStickerTable(final SQLiteDatabase _database) {
        try {
            StickerDao.dropTable(_database, false);
            StickerDao.createTable(_database, false);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    static void addPhoneContactOnServerColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'PHONE_CONTACT' ADD COLUMN '" + PhoneContactDao.Properties.Already_on_server.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given. That is why
     * this and the other NOT NULL additions use DEFAULT 0.
     */
    static void addMessageSizeColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Size.columnName + "' INTEGER NOT NULL DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    static void addChatAdminColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'CHAT' ADD COLUMN '" + ChatDao.Properties.Admin.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Not wrapped in a try, so callers catch its exceptions. Any MESSAGE rows are lost unless they
     * were backed up first.
     */
    private static void recreateMessageTable(final SQLiteDatabase _database) {
        MessageDao.dropTable(_database, false);
        MessageDao.createTable(_database, false);
    }

    static void addUserChannelColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Channel.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * The CHAT_IMAGE table and the MESSAGE column share one try. If the table creation throws, the
     * column is not added in this call.
     */
    static void addMessageImageRelColumn(final SQLiteDatabase _database) {
        try {
            ChatImageDao.createTable(_database, false);
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Image_rel_id.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Reads every MESSAGE row through ChatMessages.readMessage, with argument 28, before dropping
     * the table. If the read throws, the outer catch skips the drop, so rows are lost only after a
     * complete read. With restore false, as the version switch passes it, the rows wait in
     * pendingMessages for restoreMessages.
     */
    static void rebuildMessageTable(boolean restore, final SQLiteDatabase _database) {
        try {
            Cursor c1 = _database.rawQuery("SELECT * FROM MESSAGE", null);
            try {
                // Starts a new list, which replaces any earlier backup that was never restored.
                pendingMessages = new ArrayList<>();
                if (c1.moveToFirst()) {
                    while (!c1.isAfterLast()) {
                        Message message = ChatMessages.readMessage(_database, c1, 28);
                        pendingMessages.add(message);
                        c1.moveToNext();
                    }
                }
            } finally {
                c1.close();
            }
            recreateMessageTable(_database);
            if (restore && session != null) {
                restoreMessages(session);
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * insertOrReplaceInTx writes all rows in one transaction and replaces rows with the same key.
     * The list is reset even when it is null or empty, so a second call does nothing.
     */
    static void restoreMessages(DaoSession sDaoSession) {
        if (pendingMessages != null) {
            new StringBuilder("saveMessage mMessages.size() = ").append(pendingMessages.size());
            if (pendingMessages.size() > 0) {
                new StringBuilder("saveMessage sDaoSession.getMessageDao().count() = ").append(sDaoSession.getMessageDao().count());
                sDaoSession.getMessageDao().insertOrReplaceInTx(pendingMessages);
                new StringBuilder("saveMessage after sDaoSession.getMessageDao().count() after = ").append(sDaoSession.getMessageDao().count());
            }
        }
        pendingMessages = null;
    }

    static void addUserBotColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Bot.columnName + "' INTEGER DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    static void addChatTypeColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'CHAT' ADD COLUMN '" + ChatDao.Properties.Type.columnName + "' TEXT;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    static void addChatInviterAndSuggestionColumns(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'CHAT' ADD COLUMN '" + ChatDao.Properties.Inviter.columnName + "' INTEGER NOT NULL DEFAULT 0;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Suggestion.columnName + "' INTEGER DEFAULT 1;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Unlike the column step, the counter-table creation sits outside the try, so its failure
     * reaches the caller.
     */
    static void addStickerPredictionColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'STICKER' ADD COLUMN '" + StickerDao.Properties.Prediction_str.columnName + "' TEXT;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        StickerPredictionCounterDao.createTable(_database, false);
    }

    /**
     * Creates the three receipt tables, each in its own try. It then backs up MESSAGE rows, read
     * with argument 32, and recreates the table. With restore true and a session present the rows
     * go back at once; otherwise they stay in pendingMessages.
     */
    public static void upgradeFrom32to33(boolean restore, final SQLiteDatabase _database) {

        // create new tables
        try {
            DeliveredDao.createTable(_database, false);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            ReadDao.createTable(_database, false);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            PlayedDao.createTable(_database, false);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        // make backup of messages
        try {
            Cursor c1 = _database.rawQuery("SELECT * FROM MESSAGE", null);
            try {
                // Keeps the backup an earlier step of the same upgrade made (from 27 or 28 MESSAGE
                // was already rebuilt and is empty here), so those rows are still restored.
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                if (c1.moveToFirst()) {
                    while (!c1.isAfterLast()) {
                        Message message = ChatMessages.readMessage(_database, c1, 32);
                        pendingMessages.add(message);
                        c1.moveToNext();
                    }
                }
                new StringBuilder("upgradeFrom32to33 mMessages.size() = ").append(pendingMessages.size());
            } finally {
                c1.close();
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        // rebuild message table
        try {
            // Runs even when the backup read above threw, because the two steps have separate try
            // blocks.
            recreateMessageTable(_database);
            if (restore && session != null) {
                restoreMessages(session);
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    static void addStickerTagsColumn(final SQLiteDatabase _database) {
        try {
            StickerTagDao.createTable(_database, false);
            _database.execSQL("ALTER TABLE 'STICKER' ADD COLUMN '" + StickerDao.Properties.Tags_ids.columnName + "' TEXT;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Creates the ACTION table and adds MESSAGE's action relation column in one try, so a failed
     * creation skips the column.
     */
    static void addMessageActionRelColumn(final SQLiteDatabase _database) {
        try {
            ActionDao.createTable(_database, false);
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Action_rel_id.columnName + "' INTEGER;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Runs three independent steps: the ChatCallDao table with MESSAGE's call relation column,
     * USER's avatar thumbnail column, and dropping CALL_INFO. A failure in one is reported and the
     * others still run.
     */
    static void upgradeCallSchema(final SQLiteDatabase _database) {
        try {
            ChatCallDao.createTable(_database, false);
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Call_rel_id.columnName + "' INTEGER;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Avatar_thumbnail.columnName + "' TEXT;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            _database.execSQL("DROP TABLE 'CALL_INFO';");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Creates five AR and geo tables and adds columns to MESSAGE, CHAT_IMAGE and CHAT_VIDEO, each
     * in its own try, so pieces that already exist do not block the rest.
     */
    static void addArSchema(final SQLiteDatabase _database) {
        try {
            ARModelDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            ARMediaAttachDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            ARModelAttachDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            ChatARObjectDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            GeoPointDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }

        try {
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Geo_rel_id.columnName + "' INTEGER;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        try {
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.Ar_rel_id.columnName + "' INTEGER;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        try {
            _database.execSQL("ALTER TABLE 'CHAT_IMAGE' ADD COLUMN '" + ChatImageDao.Properties.Local_path.columnName + "' TEXT;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        try {
            _database.execSQL("ALTER TABLE 'CHAT_IMAGE' ADD COLUMN '" + ChatImageDao.Properties.Size.columnName + "' INTEGER;");
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }

        try {
            _database.execSQL("ALTER TABLE 'CHAT_VIDEO' ADD COLUMN '" + ChatVideoDao.Properties.Size.columnName + "' INTEGER;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }

    }

    /**
     * Each table has its own try, so one table that already exists does not stop the other.
     */
    static void addPinAndClusterTables(final SQLiteDatabase _database) {
        try {
            PinModelDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            ClusterModelDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    static void addMessageClientCreationTimeColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'MESSAGE' ADD COLUMN '" + MessageDao.Properties.ClientCreationTime.columnName + "' INTEGER NOT NULL DEFAULT 0;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    static void addArModelPositionColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'ARMODEL' ADD COLUMN '" + ARModelDao.Properties.Position.columnName + "' INTEGER NOT NULL DEFAULT 0;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    static void createStoryModelTable(final SQLiteDatabase _database) {
        try {
            StoryModelDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    /**
     * Besides the five social tables, adds the USER birthday and gender columns. repairSchema
     * reaches this when any of those tables, or USER itself, fails to load.
     */
    static void addSocialTables(final SQLiteDatabase _database) {
        try {
            WallPostDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            CommentsDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            LikesDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            CommentDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        try {
            LikeDao.createTable(_database, false);
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }

        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Birthday.columnName + "' INTEGER;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }

        try {
            _database.execSQL("ALTER TABLE 'USER' ADD COLUMN '" + UserDao.Properties.Gender.columnName + "' TEXT;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }

    /**
     * The final step both of the version switch and of repairSchema.
     */
    static void addCommentPostIdColumn(final SQLiteDatabase _database) {
        try {
            _database.execSQL("ALTER TABLE 'COMMENT' ADD COLUMN '" + CommentDao.Properties.PostId.columnName + "' INTEGER;");
        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
    }


}
