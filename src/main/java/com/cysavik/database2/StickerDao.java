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
 * DAO for table "STICKER".
*/
public class StickerDao extends AbstractDao<Sticker, Long> {

    public static final String TABLENAME = "STICKER";

    /**
     * Properties of entity Sticker.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Server_id = new Property(0, Long.class, "server_id", true, "SERVER_ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Group = new Property(2, Long.class, "group", false, "GROUP");
        public final static Property File_url = new Property(3, String.class, "file_url", false, "FILE_URL");
        public final static Property Preview = new Property(4, String.class, "preview", false, "PREVIEW");
        public final static Property Visible = new Property(5, boolean.class, "visible", false, "VISIBLE");
        public final static Property Position = new Property(6, int.class, "position", false, "POSITION");
        public final static Property Prediction_str = new Property(7, String.class, "prediction_str", false, "PREDICTION_STR");
        public final static Property Tags_ids = new Property(8, String.class, "tags_ids", false, "TAGS_IDS");
    }


    public StickerDao(DaoConfig config) {
        super(config);
    }
    
    public StickerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER' (" + //
                "'SERVER_ID' INTEGER PRIMARY KEY ," + // 0: server_id
                "'NAME' TEXT," + // 1: name
                "'GROUP' INTEGER," + // 2: group
                "'FILE_URL' TEXT," + // 3: file_url
                "'PREVIEW' TEXT," + // 4: preview
                "'VISIBLE' INTEGER NOT NULL ," + // 5: visible
                "'POSITION' INTEGER NOT NULL ," + // 6: position
                "'PREDICTION_STR' TEXT," + // 7: prediction_str
                "'TAGS_IDS' TEXT);"); // 8: tags_ids
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Sticker entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long server_id = entity.getServer_id();
        if (server_id != null) {
            stmt.bindLong(1, server_id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Long group = entity.getGroup();
        if (group != null) {
            stmt.bindLong(3, group);
        }
 
        String file_url = entity.getFile_url();
        if (file_url != null) {
            stmt.bindString(4, file_url);
        }
 
        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(5, preview);
        }
        stmt.bindLong(6, entity.getVisible() ? 1L: 0L);
        stmt.bindLong(7, entity.getPosition());
 
        String prediction_str = entity.getPrediction_str();
        if (prediction_str != null) {
            stmt.bindString(8, prediction_str);
        }
 
        String tags_ids = entity.getTags_ids();
        if (tags_ids != null) {
            stmt.bindString(9, tags_ids);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Sticker readEntity(Cursor cursor, int offset) {
        Sticker entity = new Sticker( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // server_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // group
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // file_url
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // preview
            cursor.getShort(offset + 5) != 0, // visible
            cursor.getInt(offset + 6), // position
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // prediction_str
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // tags_ids
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Sticker entity, int offset) {
        entity.setServer_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroup(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setFile_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPreview(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setVisible(cursor.getShort(offset + 5) != 0);
        entity.setPosition(cursor.getInt(offset + 6));
        entity.setPrediction_str(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTags_ids(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Sticker entity, long rowId) {
        entity.setServer_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Sticker entity) {
        if(entity != null) {
            return entity.getServer_id();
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
