/*
 * Runs inside a session transaction after UpgradeHelper reports an upgrade. It writes back the
 * message rows backed up during the upgrade, deletes data left by older versions according to the
 * old version number, then calls repairSchema on the database from this open. The version holders
 * are the same objects that onUpgrade filled, so they reflect this open.
 */
package com.cysavik.cache;

import com.cysavik.database2.Chat;
import com.cysavik.database2.DaoSession;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

final class PostUpgradeTask implements Callable {

    final CacheDatabase2 cacheDatabase;

    final AtomicInteger oldVersionHolder;

    final AtomicInteger newVersionHolder;

    PostUpgradeTask(CacheDatabase2 cacheDatabase, AtomicInteger oldVersionHolder, AtomicInteger newVersionHolder) {
        this.cacheDatabase = cacheDatabase;
        this.oldVersionHolder = oldVersionHolder;
        this.newVersionHolder = newVersionHolder;
    }

    @Override
    public final Object call() throws Exception {
        // Reads the static session, which execute set just before submitting this task.
        DaoSession session = CacheDatabase2.session;
        int oldVers = oldVersionHolder.get();
        newVersionHolder.get();
        cleanUpOldData(session, oldVers);
        CacheDatabase2.repairSchema(cacheDatabase.database);
        return null;
    }

    private static void cleanUpOldData(DaoSession session, int oldVersion) {
        // The restore comes first so that rows rebuilt into MESSAGE during onUpgrade are back
        // before the message deletions below run on them. It runs for every old version, including
        // those that reach default.
        CacheDatabase2.restoreMessages(session);
        // Falls through like the schema switch: 12–28 run everything below, 29–30 start at tutor
        // removal, 31–36 delete call and AR messages, 37 only AR. Versions 38 or above hit
        // default and change nothing.
        switch (oldVersion) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28: {
                // replace last message ids with their hashed form
                List<Chat> loadAll;
                ArrayList<Chat> hashIds = new ArrayList<Chat>();

                loadAll = session.getChatDao().loadAll();

                // Chats whose last_msg_id is 0 are left as they are; the others get
                // AppUtils.hashString of the id's decimal text.
                for (Chat chat : loadAll) {
                    long msgId = chat.getLast_msg_id();
                    if (msgId != 0L) {
                        long hashId = AppUtils.hashString(String.valueOf(msgId));
                        chat.setLast_msg_id(hashId);
                        hashIds.add(chat);
                    }
                    if (!hashIds.isEmpty()) {
                        session.getChatDao().updateInTx(hashIds);
                    }
                }
            }
            // deleteOldTutorData also removes the tutor user, and its true argument additionally
            // deletes the tutor chat taken from the cache.
            case 29:
            case 30: {
                // remove tutor chat
                CacheDatabase2.deleteOldTutorData(session, true);
            }
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36: {
                List<Message> callMessages;
                // Deletes every message whose type is "call" in one transaction; an empty result
                // skips the delete.
                callMessages = session.getMessageDao().queryBuilder().where(MessageDao.Properties.Type.eq("call")).list();
                if (!callMessages.isEmpty()) {
                    session.getMessageDao().deleteInTx(callMessages);
                }
            }
            case 37: {
                List<Message> arMessages;
                // Deletes "ar" and "geo_ar" messages the same way.
                arMessages = session.getMessageDao().queryBuilder().whereOr(MessageDao.Properties.Type.eq("ar"), MessageDao.Properties.Type.eq("geo_ar")).list();
                if (!arMessages.isEmpty()) {
                    session.getMessageDao().deleteInTx(arMessages);
                }
            }
            default: {
            }
        }
    }

}
