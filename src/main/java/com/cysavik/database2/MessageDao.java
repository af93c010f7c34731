/*
 * Maps Message objects to rows of the SQLite MESSAGE table and back, through the greenDAO
 * AbstractDao base class. createTable and dropTable manage the schema. bindValues writes an entity
 * into an insert or update statement, and readKey and both readEntity methods turn a cursor row
 * into a key or an entity. The deep-loading methods build one SELECT that LEFT JOINs a message to
 * its related user, media, sticker, action, call, geo point and AR object rows, then read the
 * combined cursor one column block at a time to fill those relations. The Properties ordinals, the
 * CREATE TABLE column list, the bind indexes and the cursor offsets all share one column order, so
 * they must change together.
 */
package com.cysavik.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, Long> {

    /**
     * The same name is also written as the literal 'MESSAGE' in createTable, dropTable and the
     * deep SELECT, so renaming the table means editing those strings as well.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, which is both its position in the CREATE
         * TABLE list and its cursor offset in readEntity; bindValues uses ordinal plus one because
         * SQLiteStatement parameters start at 1. InternalId is the only property whose primary-key
         * flag is true.
         */
        public final static Property InternalId = new Property(0, Long.class, "internalId", true, "INTERNAL_ID");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        /**
         * Timestamp, ClientCreationTime, Is_mine, Is_status, Responded and Size use primitive
         * types and map to NOT NULL columns, so they are always bound and are read without a null
         * check; the boxed properties may be NULL.
         */
        public final static Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property ClientCreationTime = new Property(4, long.class, "clientCreationTime", false, "CLIENT_CREATION_TIME");
        public final static Property Owner_rel_id = new Property(5, Long.class, "owner_rel_id", false, "OWNER_REL_ID");
        public final static Property System_mess_to_users_rel_id = new Property(6, Long.class, "system_mess_to_users_rel_id", false, "SYSTEM_MESS_TO_USERS_REL_ID");
        public final static Property Receiver_rel_id = new Property(7, Long.class, "receiver_rel_id", false, "RECEIVER_REL_ID");
        public final static Property Chat = new Property(8, Long.class, "chat", false, "CHAT");
        public final static Property Text = new Property(9, String.class, "text", false, "TEXT");
        public final static Property Is_mine = new Property(10, boolean.class, "is_mine", false, "IS_MINE");
        public final static Property Is_status = new Property(11, boolean.class, "is_status", false, "IS_STATUS");
        public final static Property Local_path = new Property(12, String.class, "local_path", false, "LOCAL_PATH");
        /**
         * Status is the only Integer-typed property: it is read with getInt rather than getLong
         * and bound through bindLong after widening.
         */
        public final static Property Status = new Property(13, Integer.class, "status", false, "STATUS");
        public final static Property ForwardId = new Property(14, String.class, "forwardId", false, "FORWARD_ID");
        public final static Property Audio_rel_id = new Property(15, Long.class, "audio_rel_id", false, "AUDIO_REL_ID");
        public final static Property Video_rel_id = new Property(16, Long.class, "video_rel_id", false, "VIDEO_REL_ID");
        public final static Property Image_rel_id = new Property(17, Long.class, "image_rel_id", false, "IMAGE_REL_ID");
        public final static Property Sticker_rel_id = new Property(18, Long.class, "sticker_rel_id", false, "STICKER_REL_ID");
        public final static Property Url = new Property(19, String.class, "url", false, "URL");
        public final static Property Responded = new Property(20, boolean.class, "responded", false, "RESPONDED");
        public final static Property Response = new Property(21, Long.class, "response", false, "RESPONSE");
        public final static Property Size = new Property(22, long.class, "size", false, "SIZE");
        public final static Property Action_rel_id = new Property(23, Long.class, "action_rel_id", false, "ACTION_REL_ID");
        public final static Property Call_rel_id = new Property(24, Long.class, "call_rel_id", false, "CALL_REL_ID");
        public final static Property Geo_rel_id = new Property(25, Long.class, "geo_rel_id", false, "GEO_REL_ID");
        public final static Property Ar_rel_id = new Property(26, Long.class, "ar_rel_id", false, "AR_REL_ID");
    }

    /**
     * The session is handed to each attached entity and supplies the related DAOs for the deep
     * query; it stays null with the single-argument constructor, so deep loading needs the
     * two-argument one.
     */
    private DaoSession daoSession;

    /**
     * Holds the deep SELECT text once getSelectDeep has built it, so later calls skip rebuilding
     * it.
     */
    private String selectDeep;

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on an existing table does nothing instead of failing
        // with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTERNAL_ID is INTEGER PRIMARY KEY, which in SQLite makes it an alias of the rowid, so
        // inserting with a null key gets a fresh id; the trailing ordinals must agree with
        // Properties.
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'INTERNAL_ID' INTEGER PRIMARY KEY ," + // 0: internalId
                "'ID' TEXT," + // 1: id
                "'TYPE' TEXT," + // 2: type
                "'TIMESTAMP' INTEGER NOT NULL ," + // 3: timestamp
                "'CLIENT_CREATION_TIME' INTEGER NOT NULL ," + // 4: clientCreationTime
                "'OWNER_REL_ID' INTEGER," + // 5: owner_rel_id
                "'SYSTEM_MESS_TO_USERS_REL_ID' INTEGER," + // 6: system_mess_to_users_rel_id
                "'RECEIVER_REL_ID' INTEGER," + // 7: receiver_rel_id
                "'CHAT' INTEGER," + // 8: chat
                "'TEXT' TEXT," + // 9: text
                "'IS_MINE' INTEGER NOT NULL ," + // 10: is_mine
                "'IS_STATUS' INTEGER NOT NULL ," + // 11: is_status
                "'LOCAL_PATH' TEXT," + // 12: local_path
                "'STATUS' INTEGER," + // 13: status
                "'FORWARD_ID' TEXT," + // 14: forwardId
                "'AUDIO_REL_ID' INTEGER," + // 15: audio_rel_id
                "'VIDEO_REL_ID' INTEGER," + // 16: video_rel_id
                "'IMAGE_REL_ID' INTEGER," + // 17: image_rel_id
                "'STICKER_REL_ID' INTEGER," + // 18: sticker_rel_id
                "'URL' TEXT," + // 19: url
                "'RESPONDED' INTEGER NOT NULL ," + // 20: responded
                "'RESPONSE' INTEGER," + // 21: response
                "'SIZE' INTEGER NOT NULL ," + // 22: size
                "'ACTION_REL_ID' INTEGER," + // 23: action_rel_id
                "'CALL_REL_ID' INTEGER," + // 24: call_rel_id
                "'GEO_REL_ID' INTEGER," + // 25: geo_rel_id
                "'AR_REL_ID' INTEGER);"); // 26: ar_rel_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error instead of
        // being skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing resets every parameter to NULL, so the null checks below can simply skip
        // binding; without it a statement used for an earlier entity would keep that entity's
        // values in the skipped columns.
        stmt.clearBindings();
 
        // onBeforeSave runs before any getter is read, so whatever it changes on the entity is
        // what gets written.
        entity.onBeforeSave();

        // A null internalId leaves parameter 1 NULL, so on insert SQLite assigns the next rowid,
        // which updateKeyAfterInsert then copies back onto the entity.
        Long internalId = entity.getInternalId();
        if (internalId != null) {
            stmt.bindLong(1, internalId);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        // Primitive getters cannot return null, so timestamp and creation time are bound
        // unconditionally at positions 4 and 5, which are ordinals 3 and 4.
        stmt.bindLong(4, entity.getTimestamp());
        stmt.bindLong(5, entity.getClientCreationTime());
 
        Long owner_rel_id = entity.getOwner_rel_id();
        if (owner_rel_id != null) {
            stmt.bindLong(6, owner_rel_id);
        }
 
        Long system_mess_to_users_rel_id = entity.getSystem_mess_to_users_rel_id();
        if (system_mess_to_users_rel_id != null) {
            stmt.bindLong(7, system_mess_to_users_rel_id);
        }
 
        Long receiver_rel_id = entity.getReceiver_rel_id();
        if (receiver_rel_id != null) {
            stmt.bindLong(8, receiver_rel_id);
        }
 
        Long chat = entity.getChat();
        if (chat != null) {
            stmt.bindLong(9, chat);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(10, text);
        }
        // Booleans are stored as 1 or 0 in INTEGER columns; readEntity turns any non-zero value
        // back into true.
        stmt.bindLong(11, entity.getIs_mine() ? 1L: 0L);
        stmt.bindLong(12, entity.getIs_status() ? 1L: 0L);
 
        String local_path = entity.getLocal_path();
        if (local_path != null) {
            stmt.bindString(13, local_path);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer status is widened to long for binding; readEntity reads it back with
            // getInt.
            stmt.bindLong(14, status);
        }
 
        String forwardId = entity.getForwardId();
        if (forwardId != null) {
            stmt.bindString(15, forwardId);
        }
 
        Long audio_rel_id = entity.getAudio_rel_id();
        if (audio_rel_id != null) {
            stmt.bindLong(16, audio_rel_id);
        }
 
        Long video_rel_id = entity.getVideo_rel_id();
        if (video_rel_id != null) {
            stmt.bindLong(17, video_rel_id);
        }
 
        Long image_rel_id = entity.getImage_rel_id();
        if (image_rel_id != null) {
            stmt.bindLong(18, image_rel_id);
        }
 
        Long sticker_rel_id = entity.getSticker_rel_id();
        if (sticker_rel_id != null) {
            stmt.bindLong(19, sticker_rel_id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(20, url);
        }
        stmt.bindLong(21, entity.getResponded() ? 1L: 0L);
 
        Long response = entity.getResponse();
        if (response != null) {
            stmt.bindLong(22, response);
        }
        // Size is primitive and its column is NOT NULL, so it is bound even when it is zero.
        stmt.bindLong(23, entity.getSize());
 
        Long action_rel_id = entity.getAction_rel_id();
        if (action_rel_id != null) {
            stmt.bindLong(24, action_rel_id);
        }
 
        Long call_rel_id = entity.getCall_rel_id();
        if (call_rel_id != null) {
            stmt.bindLong(25, call_rel_id);
        }
 
        Long geo_rel_id = entity.getGeo_rel_id();
        if (geo_rel_id != null) {
            stmt.bindLong(26, geo_rel_id);
        }
 
        Long ar_rel_id = entity.getAr_rel_id();
        if (ar_rel_id != null) {
            // Position 27 is the last parameter, matching the 27 columns from INTERNAL_ID to
            // AR_REL_ID.
            stmt.bindLong(27, ar_rel_id);
        }
    }

    @Override
    protected void attachEntity(Message entity) {
        // After the base class registers the entity, it receives this DAO's session, which is null
        // if the single-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the block that starts at offset; a NULL there yields null instead
        // of a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the 27 columns starting at offset, in ordinal order; the offset
        // lets the same code read the message block at 0 or a block further right in a joined
        // cursor. Nullable columns are checked with isNull so they come back as null, while NOT
        // NULL columns are read directly.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // internalId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.getLong(offset + 3), // timestamp
            cursor.getLong(offset + 4), // clientCreationTime
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // owner_rel_id
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // system_mess_to_users_rel_id
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // receiver_rel_id
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // chat
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // text
            cursor.getShort(offset + 10) != 0, // is_mine
            cursor.getShort(offset + 11) != 0, // is_status
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // local_path
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // status
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // forwardId
            cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15), // audio_rel_id
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // video_rel_id
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // image_rel_id
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18), // sticker_rel_id
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // url
            cursor.getShort(offset + 20) != 0, // responded
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // response
            cursor.getLong(offset + 22), // size
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // action_rel_id
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24), // call_rel_id
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // geo_rel_id
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26) // ar_rel_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Uses the same column mapping as the constructor-based readEntity but overwrites an
        // existing entity's fields in place, so both methods must be updated when a column is
        // added or moved.
        entity.setInternalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimestamp(cursor.getLong(offset + 3));
        entity.setClientCreationTime(cursor.getLong(offset + 4));
        entity.setOwner_rel_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSystem_mess_to_users_rel_id(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setReceiver_rel_id(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setChat(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setText(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIs_mine(cursor.getShort(offset + 10) != 0);
        entity.setIs_status(cursor.getShort(offset + 11) != 0);
        entity.setLocal_path(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setStatus(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setForwardId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAudio_rel_id(cursor.isNull(offset + 15) ? null : cursor.getLong(offset + 15));
        entity.setVideo_rel_id(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setImage_rel_id(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setSticker_rel_id(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
        entity.setUrl(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setResponded(cursor.getShort(offset + 20) != 0);
        entity.setResponse(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setSize(cursor.getLong(offset + 22));
        entity.setAction_rel_id(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setCall_rel_id(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setGeo_rel_id(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setAr_rel_id(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // Because INTERNAL_ID aliases the rowid, the rowId returned by the insert is the new
        // primary key; storing it on the entity makes getKey return it from then on.
        entity.setInternalId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getInternalId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Builds (once) the SELECT with LEFT JOINs over all related tables. */
    protected String getSelectDeep() {
        // The text is built on first use because it depends on the related DAOs' column lists,
        // which come from daoSession.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Alias T is the message, T0 to T2 are three User joins, and T3 to T10 are the other
            // related tables; this block order fixes the offsets loadCurrentDeep reads, so adding
            // or moving a join needs the same change there.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getUserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T3", daoSession.getChatAudioDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T4", daoSession.getChatVideoDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T5", daoSession.getChatImageDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T6", daoSession.getStickerDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T7", daoSession.getActionDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T8", daoSession.getChatCallDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T9", daoSession.getGeoPointDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T10", daoSession.getChatARObjectDao().getAllColumns());
            // Every join is LEFT, so a message with a NULL or unmatched relation id still comes
            // back, with that block's columns NULL. Join targets differ: STICKER matches on
            // SERVER_ID, ACTION on _ID, GEO_POINT and CHAT_AROBJECT on _id, and the rest on ID.
            builder.append(" FROM MESSAGE T");
            builder.append(" LEFT JOIN USER T0 ON T.'OWNER_REL_ID'=T0.'ID'");
            builder.append(" LEFT JOIN USER T1 ON T.'SYSTEM_MESS_TO_USERS_REL_ID'=T1.'ID'");
            builder.append(" LEFT JOIN USER T2 ON T.'RECEIVER_REL_ID'=T2.'ID'");
            builder.append(" LEFT JOIN CHAT_AUDIO T3 ON T.'AUDIO_REL_ID'=T3.'ID'");
            builder.append(" LEFT JOIN CHAT_VIDEO T4 ON T.'VIDEO_REL_ID'=T4.'ID'");
            builder.append(" LEFT JOIN CHAT_IMAGE T5 ON T.'IMAGE_REL_ID'=T5.'ID'");
            builder.append(" LEFT JOIN STICKER T6 ON T.'STICKER_REL_ID'=T6.'SERVER_ID'");
            builder.append(" LEFT JOIN ACTION T7 ON T.'ACTION_REL_ID'=T7.'_ID'");
            builder.append(" LEFT JOIN CHAT_CALL T8 ON T.'CALL_REL_ID'=T8.'ID'");
            builder.append(" LEFT JOIN GEO_POINT T9 ON T.'GEO_REL_ID'=T9.'_id'");
            builder.append(" LEFT JOIN CHAT_AROBJECT T10 ON T.'AR_REL_ID'=T10.'_id'");
            // The trailing space lets callers append WHERE or other clauses directly, as loadDeep
            // and queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads the message from offset 0, then each related entity from the next column block,
     * advancing offset by that DAO's column count. For example, MESSAGE has 27 columns, so the
     * owner User block starts at 27 and the second User block at 27 plus the User column count.
     * lock is passed only to loadCurrent; the list loop passes false because it already holds the
     * identity-scope lock.
     */
    protected Message loadCurrentDeep(Cursor cursor, boolean lock) {
        Message entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        User owner = loadCurrentOther(daoSession.getUserDao(), cursor, offset);
        entity.setOwner(owner);
        offset += daoSession.getUserDao().getAllColumns().length;

        // The second User block comes from the SYSTEM_MESS_TO_USERS_REL_ID join, alias T1, and is
        // stored as the message's "to" user.
        User to = loadCurrentOther(daoSession.getUserDao(), cursor, offset);
        entity.setTo(to);
        offset += daoSession.getUserDao().getAllColumns().length;

        User receiver = loadCurrentOther(daoSession.getUserDao(), cursor, offset);
        entity.setReceiver(receiver);
        offset += daoSession.getUserDao().getAllColumns().length;

        ChatAudio audio = loadCurrentOther(daoSession.getChatAudioDao(), cursor, offset);
        entity.setAudio(audio);
        offset += daoSession.getChatAudioDao().getAllColumns().length;

        ChatVideo video = loadCurrentOther(daoSession.getChatVideoDao(), cursor, offset);
        entity.setVideo(video);
        offset += daoSession.getChatVideoDao().getAllColumns().length;

        ChatImage image = loadCurrentOther(daoSession.getChatImageDao(), cursor, offset);
        entity.setImage(image);
        offset += daoSession.getChatImageDao().getAllColumns().length;

        Sticker sticker = loadCurrentOther(daoSession.getStickerDao(), cursor, offset);
        entity.setSticker(sticker);
        offset += daoSession.getStickerDao().getAllColumns().length;

        Action action = loadCurrentOther(daoSession.getActionDao(), cursor, offset);
        entity.setAction(action);
        offset += daoSession.getActionDao().getAllColumns().length;

        ChatCall call = loadCurrentOther(daoSession.getChatCallDao(), cursor, offset);
        entity.setCall(call);
        offset += daoSession.getChatCallDao().getAllColumns().length;

        GeoPoint location = loadCurrentOther(daoSession.getGeoPointDao(), cursor, offset);
        entity.setLocation(location);
        offset += daoSession.getGeoPointDao().getAllColumns().length;

        // This is the last block, so the offset is not advanced again.
        ChatARObject ar_object = loadCurrentOther(daoSession.getChatARObjectDao(), cursor, offset);
        entity.setAr_object(ar_object);

        return entity;    
    }

    public Message loadDeep(Long key) {
        // Checks that the table has a single primary-key column; a null key then returns null
        // without running a query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test on alias T's primary-key column with a ? placeholder, which is
        // bound to the key's decimal string below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. More than one row, for instance when a joined table holds two
            // rows with the same id, raises IllegalStateException with the row count. The finally
            // closes the cursor on every path, including the throw.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because, unlike the list loop, no identity-scope lock is held.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Message objects. */
    public List<Message> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front; an empty cursor skips locking entirely and
        // yields an empty list.
        int count = cursor.getCount();
        List<Message> list = new ArrayList<Message>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope, if there is one, is locked once for the whole loop and has room
            // reserved for count entries, which is why loadCurrentDeep gets lock false. The
            // finally unlocks even if reading a row throws. The cursor is left open for the
            // caller.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Message> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed whatever loadAllDeepFromCursor does, including when it throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Message> queryDeep(String where, String... selectionArg) {
        // where is appended right after the deep SELECT's trailing space, so it must begin with a
        // clause keyword such as WHERE or ORDER BY. Columns that also exist in joined tables, such
        // as ID, need the T alias. selectionArg values bind to its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    /**
     * Null or empty input gives an empty list; otherwise the text is split on semicolons.
     * String.split drops trailing empty pieces, so "a;b;" gives [a, b], while "a;;b" keeps the
     * empty middle item. The result is copied into an ArrayList so callers can add or remove
     * items.
     */
    protected List<String> deserializeStringList(String data){
        ArrayList<String> result = new ArrayList<String>();
        if (data == null || data.length() == 0) return result;

        String[] array = data.split(";");
        return new ArrayList<String>(Arrays.asList(array));
    }


    /**
     * Joins the items by appending ';' after each one and then cutting off the last separator; for
     * [a, b] the builder holds "a;b;" and "a;b" is returned. A null or empty list gives "", which
     * deserializeStringList maps back to an empty list. An item that contains ';' comes back as
     * several items.
     */
    protected String serializeStringList(List<String> stringList){
        if (stringList == null) return "";
        if (stringList.size() == 0) return "";

        StringBuilder sb = new StringBuilder();
        for (String str:stringList) {
            sb.append(str).append(";");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }
    
}
