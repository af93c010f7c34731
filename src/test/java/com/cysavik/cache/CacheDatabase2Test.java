package com.cysavik.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysavik.database2.Chat;
import com.cysavik.database2.DaoSession;
import com.cysavik.database2.Message;
import com.cysavik.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening the cache database through CacheDatabase2.getCallbacks upgrades a file left by an older
 * schema (UpgradeHelper) and then cleans its data (PostUpgradeTask), keeping the rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDatabase2Test {

    /** The session is static: drop the one a previous test's app left, so this test's file is used. */
    @Before
    public void useThisTestsDatabaseFile() {
        TestDatabase.useThisTestsFile();
    }

    private static Message message(long internalId, String type, String text) {
        Message m = new Message();
        m.setInternalId(internalId);
        m.setId(String.valueOf(internalId));
        m.setType(type);
        m.setText(text);
        m.setChat(77L);
        m.setStatus(2);
        return m;
    }

    /** Leaves the app's database file as a file of the given version would be, then reopens it. */
    private static DaoSession reopenAs(int version, String sqlOfOldSchema) {
        SQLiteDatabase db = (SQLiteDatabase) CacheDatabase2.getCallbacks().getDatabase();
        if (sqlOfOldSchema != null) db.execSQL(sqlOfOldSchema);
        db.setVersion(version);
        db.close();
        CacheDatabase2.session = null;
        DaoSession reopened = CacheDatabase2.getCallbacks();
        assertEquals(43, ((SQLiteDatabase) reopened.getDatabase()).getVersion());
        return reopened;
    }

    @Test
    public void upgradeFrom36AddsMissingColumnKeepsRowsAndDropsOldCallMessages() {
        DaoSession old = CacheDatabase2.getCallbacks();
        old.getMessageDao().insertOrReplace(message(-501L, "text", "kept"));
        old.getMessageDao().insertOrReplace(message(-502L, "call", null));

        DaoSession session = reopenAs(36, "ALTER TABLE MESSAGE DROP COLUMN CLIENT_CREATION_TIME");

        assertNotSame(old, session);
        Message kept = session.getMessageDao().load(-501L);
        assertNotNull(kept);
        assertEquals("kept", kept.getText());
        assertEquals(0L, kept.getClientCreationTime());
        // calls stored before the call schema are dropped by PostUpgradeTask
        assertNull(session.getMessageDao().load(-502L));
        try (Cursor c = ((SQLiteDatabase) session.getDatabase()).rawQuery("SELECT CLIENT_CREATION_TIME FROM MESSAGE", null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void upgradeFrom34DropsOldCallAndArMessages() {
        DaoSession old = CacheDatabase2.getCallbacks();
        old.getMessageDao().insertOrReplace(message(-511L, "text", "kept"));
        old.getMessageDao().insertOrReplace(message(-512L, "call", null));
        old.getMessageDao().insertOrReplace(message(-513L, "ar", null));

        // a version 34 file has no call table and column yet: the call schema step (36) adds them
        ((SQLiteDatabase) old.getDatabase()).execSQL("DROP TABLE CHAT_CALL");
        DaoSession session = reopenAs(34, "ALTER TABLE MESSAGE DROP COLUMN CALL_REL_ID");

        assertNotNull(session.getMessageDao().load(-511L));
        // the file passed the call and AR schema steps, so PostUpgradeTask drops what they replace
        assertNull(session.getMessageDao().load(-512L));
        assertNull(session.getMessageDao().load(-513L));
    }

    @Test
    public void upgradeFrom27RebuildsMessageTableRestoresRowsAndHashesLastMessageIds() {
        DaoSession old = CacheDatabase2.getCallbacks();
        old.getMessageDao().insertOrReplace(message(-601L, "text", "restored"));
        Chat chat = new Chat();
        chat.setId(77L);
        chat.setLast_msg_id(12345L);
        old.getChatDao().insertOrReplace(chat);

        // a version 27 file has no table of the later sticker prediction step
        DaoSession session = reopenAs(27, "DROP TABLE STICKER_PREDICTION_COUNTER");

        Message restored = session.getMessageDao().load(-601L);
        assertNotNull("message survives the table rebuild", restored);
        assertEquals("restored", restored.getText());
        assertEquals(AppUtils.hashString("12345"), session.getChatDao().load(77L).getLast_msg_id());
    }

    @Test
    public void upgradeFrom27KeepsTheActionOfAMessage() {
        Message action = message(-602L, "action", null);
        action.setAction_rel_id(5L);
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(action);
        DaoSession session = reopenAs(27, "DROP TABLE STICKER_PREDICTION_COUNTER");
        assertEquals(Long.valueOf(5L), session.getMessageDao().load(-602L).getAction_rel_id());
    }

    @Test
    public void sameVersionOpensWithoutUpgradeSteps() {
        DaoSession old = CacheDatabase2.getCallbacks();
        old.getMessageDao().insertOrReplace(message(-701L, "call", null));
        DaoSession session = reopenAs(43, null);
        // no PostUpgradeTask: a call message of the current schema stays
        assertNotNull(session.getMessageDao().load(-701L));
    }
}
