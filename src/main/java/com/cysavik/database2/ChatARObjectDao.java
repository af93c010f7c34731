/*
 * Maps ChatARObject to the CHAT_AROBJECT SQLite table through greenDAO, using four columns (id,
 * title text, title color and text), with the id as the INTEGER primary key "_id". bindValues
 * turns an entity into statement parameters for an insert or update. readEntity turns a cursor row
 * back into an entity. updateKeyAfterInsert writes the new row id back onto the entity. The model
 * and media lists are not columns of this table and are not read or written here.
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
 * DAO for table "CHAT_AROBJECT".
*/
public class ChatARObjectDao extends AbstractDao<ChatARObject, Long> {

    public static final String TABLENAME = "CHAT_AROBJECT";

    /**
     * Properties of entity ChatARObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position in a row; readKey and readEntity add it to the
         * cursor offset.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title_text = new Property(1, String.class, "title_text", false, "TITLE_TEXT");
        public final static Property Title_color = new Property(2, String.class, "title_color", false, "TITLE_COLOR");
        public final static Property Text = new Property(3, String.class, "text", false, "TEXT");
    }

    private DaoSession daoSession;


    public ChatARObjectDao(DaoConfig config) {
        super(config);
    }
    
    public ChatARObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept so attachEntity can hand it to each attached entity; with the one-argument
        // constructor it stays null.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL reads CREATE TABLE IF NOT EXISTS 'CHAT_AROBJECT' (...), so
        // a second call leaves an existing table in place.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_AROBJECT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TITLE_TEXT' TEXT," + // 1: title_text
                "'TITLE_COLOR' TEXT," + // 2: title_color
                "'TEXT' TEXT);"); // 3: text
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_AROBJECT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChatARObject entity) {
        // Clearing first means that any null field below stays bound as SQL NULL, instead of
        // keeping the value from the previous entity bound to the same statement.
        stmt.clearBindings();

        // The hook runs before any getter is read, so any changes it makes to fields are the ones
        // that get saved.
        entity.onBeforeSave();

        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, while the cursor reads in readEntity are 0-based
            // from the offset; parameter 1 is the _id column.
            stmt.bindLong(1, id);
        }
 
        String title_text = entity.getTitle_text();
        if (title_text != null) {
            stmt.bindString(2, title_text);
        }
 
        String title_color = entity.getTitle_color();
        if (title_color != null) {
            stmt.bindString(3, title_color);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
    }

    @Override
    protected void attachEntity(ChatARObject entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session right after greenDAO attaches it.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatARObject readEntity(Cursor cursor, int offset) {
        ChatARObject entity = new ChatARObject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title_text
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title_color
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // text
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatARObject entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle_text(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle_color(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setText(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatARObject entity, long rowId) {
        // Stores the row id that SQLite assigned, so an entity inserted with a null id carries
        // that id afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatARObject entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Splits on ';', so "a;b" gives [a, b], and null or "" gives an empty list; String.split drops
     * trailing empty strings, so "a;;" gives [a].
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
     * Joins with ';' and cuts the final separator, so [a, b] builds "a;b;" and returns "a;b". Null
     * and empty lists both give "", which deserializeStringList reads back as an empty list; an
     * element that holds ';' reads back as several elements.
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
