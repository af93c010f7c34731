/*
 * Maps Delivered objects to rows of the DELIVERED table for greenDAO. It creates and drops the
 * table, binds an entity's fields into statements, rebuilds entities from cursor rows and writes
 * the generated row id back after an insert. A cached query lists the records for one message id,
 * backed by an index on MSG_ID. Two helpers join a string list with semicolons and split it back.
 */
package com.cysavik.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DAO for table DELIVERED.
 */
public class DeliveredDao extends AbstractDao<Delivered, Long> {

    public static final String TABLENAME = "DELIVERED";

    /**
     * Properties of entity Delivered.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column position: readEntity reads column offset plus
         * that number, and bindValues binds parameter that number plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property User_id = new Property(1, long.class, "user_id", false, "USER_ID");
        public final static Property Timestamp = new Property(2, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Msg_id = new Property(3, Long.class, "msg_id", false, "MSG_ID");
    };

    private Query<Delivered> message_DeliveredListQuery;

    public DeliveredDao(DaoConfig config) {
        super(config);
    }

    public DeliveredDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession); 
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the same prefix guards both the table and the index, so running this
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DELIVERED' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'USER_ID' INTEGER NOT NULL ," + // 1: user_id
                "'TIMESTAMP' INTEGER NOT NULL ," + // 2: timestamp
                "'MSG_ID' INTEGER);"); // 3: msg_id
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_DELIVERED_MSG_ID ON DELIVERED" +
                " (MSG_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DELIVERED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Delivered entity) {
        // Clearing matters because a null id or msg_id is skipped below rather than bound; without
        // it a reused statement would keep the previous entity's value in that slot instead of
        // NULL.
        stmt.clearBindings();
 
        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            // An unbound id stays NULL, so the AUTOINCREMENT key takes a new value on insert.
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getUser_id());
        stmt.bindLong(3, entity.getTimestamp());
 
        Long msg_id = entity.getMsg_id();
        if (msg_id != null) {
            stmt.bindLong(4, msg_id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code works when
        // they do not begin at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Delivered readEntity(Cursor cursor, int offset) {
        Delivered entity = new Delivered( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // user_id
            cursor.getLong(offset + 2), // timestamp
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // msg_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Delivered entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser_id(cursor.getLong(offset + 1));
        entity.setTimestamp(cursor.getLong(offset + 2));
        entity.setMsg_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Delivered entity, long rowId) {
        // Copies the database-assigned row id into the entity so it can later be updated or
        // deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Delivered entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "message_DeliveredList" to-many relationship of Message. */
    public synchronized List<Delivered> _queryMessage_DeliveredList(Long msg_id) {
        // The query is built once with the first msg_id; later calls take a copy for the calling
        // thread and replace parameter 0, so the where clause is never rebuilt, and synchronized
        // keeps two threads from building it at once.
        if (message_DeliveredListQuery == null) {
            QueryBuilder<Delivered> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Msg_id.eq(msg_id));
            message_DeliveredListQuery = queryBuilder.build();
        } else {
            message_DeliveredListQuery = message_DeliveredListQuery.forCurrentThread();
            message_DeliveredListQuery.setParameter(0, msg_id);
        }
        return message_DeliveredListQuery.list();
    }

    protected List<String> deserializeStringList(String str) {
        ArrayList<String> list = new ArrayList<String>();
        // Null and empty input both give an empty, mutable list; String.split drops trailing empty
        // strings, so "a;b;" gives [a, b] while "a;;b" gives [a, , b].
        if(str == null || str.length() == 0)
            return list;

        String[] items = str.split(";");
        list = new ArrayList<String>(Arrays.asList(items));
        return list;
    }

    protected String serializeStringList(List<String> list) {
        if(list == null)
            return "";
        if(list.size() == 0)
            return "";

        // Each item is followed by ';' and the last one is cut off, e.g. [a, b] gives "a;b". Items
        // are not escaped, so an item holding ';' reads back as two, and [""] reads back as an
        // empty list.
        StringBuilder result = new StringBuilder();
        for(String s : list) {
            result.append(s);
            result.append(";");
        }
        return result.toString().substring(0, result.length() - 1);
    }

}
