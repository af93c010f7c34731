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
 * DAO for table "ARMODEL".
*/
public class ARModelDao extends AbstractDao<ARModel, Long> {

    public static final String TABLENAME = "ARMODEL";

    /**
     * Properties of entity ARModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property File_url = new Property(2, String.class, "file_url", false, "FILE_URL");
        public final static Property Preview = new Property(3, String.class, "preview", false, "PREVIEW");
        public final static Property Created = new Property(4, String.class, "created", false, "CREATED");
        public final static Property Updated = new Property(5, String.class, "updated", false, "UPDATED");
        public final static Property Position = new Property(6, int.class, "position", false, "POSITION");
    }


    public ARModelDao(DaoConfig config) {
        super(config);
    }
    
    public ARModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARMODEL' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'FILE_URL' TEXT," + // 2: file_url
                "'PREVIEW' TEXT," + // 3: preview
                "'CREATED' TEXT," + // 4: created
                "'UPDATED' TEXT," + // 5: updated
                "'POSITION' INTEGER NOT NULL );"); // 6: position
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARMODEL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ARModel entity) {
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
 
        String file_url = entity.getFile_url();
        if (file_url != null) {
            stmt.bindString(3, file_url);
        }
 
        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(4, preview);
        }
 
        String created = entity.getCreated();
        if (created != null) {
            stmt.bindString(5, created);
        }
 
        String updated = entity.getUpdated();
        if (updated != null) {
            stmt.bindString(6, updated);
        }
        stmt.bindLong(7, entity.getPosition());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ARModel readEntity(Cursor cursor, int offset) {
        ARModel entity = new ARModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // file_url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // preview
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // created
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // updated
            cursor.getInt(offset + 6) // position
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ARModel entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFile_url(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPreview(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreated(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUpdated(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPosition(cursor.getInt(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ARModel entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ARModel entity) {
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
