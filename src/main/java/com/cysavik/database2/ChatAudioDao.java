/*
 * Maps ChatAudio to the CHAT_AUDIO SQLite table through greenDAO, with the columns ID, FILE_URL,
 * CREATION_TIME and DURATION. bindValues runs the entity's onBeforeSave hook and then turns the
 * entity into insert or update parameters. readEntity builds or refills an entity from a cursor
 * row, and updateKeyAfterInsert writes the assigned row id back. The primary key column here is
 * "ID", not "_id".
 */
package com.cysavik.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * DAO for table "CHAT_AUDIO".
*/
public class ChatAudioDao extends AbstractDao<ChatAudio, Long> {

    public static final String TABLENAME = "CHAT_AUDIO";

    /**
     * Properties of entity ChatAudio.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property File_url = new Property(1, String.class, "file_url", false, "FILE_URL");
        public final static Property Creation_time = new Property(2, String.class, "creation_time", false, "CREATION_TIME");
        /**
         * Uses the primitive double type to match the REAL NOT NULL column, so the duration is
         * never null.
         */
        public final static Property Duration = new Property(3, double.class, "duration", false, "DURATION");
    }


    public ChatAudioDao(DaoConfig config) {
        super(config);
    }

    public ChatAudioDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DURATION is REAL NOT NULL, so every row has a duration, and readEntity reads it without
        // a null check.
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_AUDIO' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'FILE_URL' TEXT," + // 1: file_url
                "'CREATION_TIME' TEXT," + // 2: creation_time
                "'DURATION' REAL NOT NULL );"); // 3: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_AUDIO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChatAudio entity) {
        // Clearing first lets a null id, URL or time stay NULL, instead of keeping the values
        // bound for the previous entity.
        stmt.clearBindings();

        entity.onBeforeSave();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String file_url = entity.getFile_url();
        if (file_url != null) {
            stmt.bindString(2, file_url);
        }
 
        String creation_time = entity.getCreation_time();
        if (creation_time != null) {
            stmt.bindString(3, creation_time);
        }
        // Always bound, since a primitive double cannot be null; a duration that was never set
        // saves as 0.0.
        stmt.bindDouble(4, entity.getDuration());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatAudio readEntity(Cursor cursor, int offset) {
        // Cursor columns are read at the offset plus the property ordinal; only the three nullable
        // columns are checked for NULL.
        ChatAudio entity = new ChatAudio( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // file_url
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // creation_time
            cursor.getDouble(offset + 3) // duration
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatAudio entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFile_url(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreation_time(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.getDouble(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatAudio entity, long rowId) {
        // Stores the SQLite row id on the entity, so an entity inserted with a null id gets one.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatAudio entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Reads the format that serializeStringList writes: "x;y" gives [x, y], null or "" gives [],
     * and split drops trailing empty parts.
     */
    protected List<String> deserializeStringList(String str) {
        List<String> emptyList = new ArrayList<String>();
        if(str == null || str.length() == 0) {
            return emptyList;
        }
        String[] sd = str.split(";");

        return new ArrayList<String>(Arrays.asList(sd));
    }

    /**
     * [x, y] builds "x;y;", and the final ';' is cut to give "x;y"; null and empty lists both give
     * "".
     */
    protected String serializeStringList(final List<String> data) {
        if(data == null) {
            return "";
        }
        if(data.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for(String s : data) {
            sb.append(s);
            sb.append(";");
        }
        String str = sb.toString();

        return str.substring(0, sb.length() -1);
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
