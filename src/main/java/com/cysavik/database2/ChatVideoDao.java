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
 * DAO for table "CHAT_VIDEO".
*/
public class ChatVideoDao extends AbstractDao<ChatVideo, Long> {

    public static final String TABLENAME = "CHAT_VIDEO";

    /**
     * Properties of entity ChatVideo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Url = new Property(2, String.class, "url", false, "URL");
        public final static Property Thumbnail = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Duration = new Property(4, double.class, "duration", false, "DURATION");
        public final static Property Creation_time = new Property(5, String.class, "creation_time", false, "CREATION_TIME");
        public final static Property Original_path = new Property(6, String.class, "original_path", false, "ORIGINAL_PATH");
        public final static Property Decoded_path = new Property(7, String.class, "decoded_path", false, "DECODED_PATH");
        public final static Property Original_length = new Property(8, Long.class, "original_length", false, "ORIGINAL_LENGTH");
        public final static Property Uid = new Property(9, String.class, "uid", false, "UID");
        public final static Property Original_thumbnail = new Property(10, String.class, "original_thumbnail", false, "ORIGINAL_THUMBNAIL");
        public final static Property Size = new Property(11, Long.class, "size", false, "SIZE");
    }


    public ChatVideoDao(DaoConfig config) {
        super(config);
    }
    
    public ChatVideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_VIDEO' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'URL' TEXT," + // 2: url
                "'THUMBNAIL' TEXT," + // 3: thumbnail
                "'DURATION' REAL NOT NULL ," + // 4: duration
                "'CREATION_TIME' TEXT," + // 5: creation_time
                "'ORIGINAL_PATH' TEXT," + // 6: original_path
                "'DECODED_PATH' TEXT," + // 7: decoded_path
                "'ORIGINAL_LENGTH' INTEGER," + // 8: original_length
                "'UID' TEXT," + // 9: uid
                "'ORIGINAL_THUMBNAIL' TEXT," + // 10: original_thumbnail
                "'SIZE' INTEGER);"); // 11: size
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_VIDEO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatVideo entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(3, url);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(4, thumbnail);
        }
        stmt.bindDouble(5, entity.getDuration());
 
        String creation_time = entity.getCreation_time();
        if (creation_time != null) {
            stmt.bindString(6, creation_time);
        }
 
        String original_path = entity.getOriginal_path();
        if (original_path != null) {
            stmt.bindString(7, original_path);
        }
 
        String decoded_path = entity.getDecoded_path();
        if (decoded_path != null) {
            stmt.bindString(8, decoded_path);
        }
 
        Long original_length = entity.getOriginal_length();
        if (original_length != null) {
            stmt.bindLong(9, original_length);
        }
 
        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(10, uid);
        }
 
        String original_thumbnail = entity.getOriginal_thumbnail();
        if (original_thumbnail != null) {
            stmt.bindString(11, original_thumbnail);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(12, size);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatVideo readEntity(Cursor cursor, int offset) {
        ChatVideo entity = new ChatVideo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // thumbnail
            cursor.getDouble(offset + 4), // duration
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // creation_time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // original_path
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // decoded_path
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // original_length
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // uid
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // original_thumbnail
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // size
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatVideo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThumbnail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDuration(cursor.getDouble(offset + 4));
        entity.setCreation_time(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOriginal_path(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDecoded_path(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setOriginal_length(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setUid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setOriginal_thumbnail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setSize(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatVideo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatVideo entity) {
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
    
    protected List<String> deserializeStringList(String str) {
        ArrayList<String> list = new ArrayList<String>();
        if (str == null || str.length() == 0) {
            return list;
        }
        return new ArrayList<String>(Arrays.asList(str.split(";")));
    }

    protected String serializeStringList(List<String> list) {
        if (list == null || list.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            sb.append(s).append(";");
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

}
