/*
 * Maps StoryModel objects to rows of the STORY_MODEL SQLite table through the greenDAO AbstractDao
 * contract. The column order fixed by Properties is shared by createTable, bindValues and both
 * readEntity methods: property ordinal n is cursor column offset + n and statement parameter n +
 * 1. LOCAL_ID is the primary key, and a freshly inserted entity takes the row id as its key. Two
 * helpers convert between string lists and one ';'-joined string.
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

public class StoryModelDao extends AbstractDao<StoryModel, Long> {

    public static final String TABLENAME = "STORY_MODEL";

    /**
     * Properties of entity StoryModel.
     */
    public static class Properties {
        /**
         * Ordinals here must match the column order in createTable and the indices used when
         * binding and reading.
         */
        public final static Property LocalId = new Property(0, Long.class, "localId", true, "LOCAL_ID");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Id = new Property(2, String.class, "id", false, "ID");
        public final static Property ContentType = new Property(3, String.class, "contentType", false, "CONTENT_TYPE");
        public final static Property OwnerId = new Property(4, Long.class, "ownerId", false, "OWNER_ID");
        public final static Property Played = new Property(5, Boolean.class, "played", false, "PLAYED");
        public final static Property LongCreated = new Property(6, Long.class, "longCreated", false, "LONG_CREATED");
        public final static Property LongUpdated = new Property(7, Long.class, "longUpdated", false, "LONG_UPDATED");
    }


    public StoryModelDao(DaoConfig config) {
        super(config);
    }

    public StoryModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Booleans are stored as INTEGER 0 or 1. Because LOCAL_ID is declared INTEGER PRIMARY KEY,
        // SQLite uses it as the row id.
        db.execSQL("CREATE TABLE " + constraint + "'STORY_MODEL' (" +
                "'LOCAL_ID' INTEGER PRIMARY KEY ," + // 0: localId
                "'TYPE' TEXT," + // 1: type
                "'ID' TEXT," + // 2: id
                "'CONTENT_TYPE' TEXT," + // 3: contentType
                "'OWNER_ID' INTEGER," + // 4: ownerId
                "'PLAYED' INTEGER," + // 5: played
                "'LONG_CREATED' INTEGER," + // 6: longCreated
                "'LONG_UPDATED' INTEGER);"); // 7: longUpdated
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STORY_MODEL'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, StoryModel entity) {
        // Clearing first means a null field leaves its parameter unbound, which SQLite treats as
        // NULL, instead of keeping a value from the previous entity.
        stmt.clearBindings();

        // Runs before any getter is read, so whatever the hook changes is what gets saved.
        entity.onBeforeSave();

        Long localId = entity.getLocalId();
        if (localId != null) {
            // Statement parameters are 1-based, one above each property ordinal.
            stmt.bindLong(1, localId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(3, id);
        }

        String contentType = entity.getContentType();
        if (contentType != null) {
            stmt.bindString(4, contentType);
        }

        Long ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindLong(5, ownerId);
        }

        Boolean played = entity.getPlayed();
        if (played != null) {
            // true becomes 1 and false 0; reading turns any non-zero value back into true.
            stmt.bindLong(6, played ? 1L : 0L);
        }

        Long longCreated = entity.getLongCreated();
        if (longCreated != null) {
            stmt.bindLong(7, longCreated);
        }

        Long longUpdated = entity.getLongUpdated();
        if (longUpdated != null) {
            stmt.bindLong(8, longUpdated);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's slice of the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public StoryModel readEntity(Cursor cursor, int offset) {
        // Each column is checked for SQL NULL first, so absent values come back as null wrappers
        // rather than 0 or false.
        StoryModel entity = new StoryModel(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // localId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // id
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // contentType
                cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // ownerId
                cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // played
                cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // longCreated
                cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // longUpdated
        );
        return entity;
    }

    /**
     * Refills an existing entity in place with the same column mapping as the constructor path.
     */
    @Override
    public void readEntity(Cursor cursor, StoryModel entity, int offset) {
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContentType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setOwnerId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setPlayed(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setLongCreated(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setLongUpdated(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    /**
     * Stores the new row id on the entity; with LOCAL_ID acting as the row id, this is the same
     * value as the key.
     */
    @Override
    protected Long updateKeyAfterInsert(StoryModel entity, long rowId) {
        entity.setLocalId(rowId);
        return rowId;
    }

    /**
     * Returns null for a null entity or for one not yet given a localId.
     */
    @Override
    public Long getKey(StoryModel entity) {
        if (entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Splits a ';'-separated string into a list. */
    protected List<String> deserializeStringList(String stringList) {
        // Null and empty input both give an empty, mutable list; "a;b" gives [a, b], and trailing
        // separators add no empty entries because String.split drops them.
        if (stringList == null || stringList.length() == 0) {
            return new ArrayList<>();
        }
        String[] array = stringList.split(";");
        return new ArrayList<>(Arrays.asList(array));
    }

    /** Joins the list into a ';'-separated string. */
    protected String serializeStringList(List<String> stringList) {
        // Null and empty lists both give an empty string, which deserializes back to an empty
        // list.
        if (stringList == null) {
            return "";
        }
        if (stringList.size() == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        for (String s : stringList) {
            sb.append(s).append(";");
        }
        // Every element is followed by ';', so the last character is cut: [a, b] builds "a;b;" and
        // returns "a;b". Round trips hold only for elements without ';'.
        return sb.toString().substring(0, sb.length() - 1);
    }
}
