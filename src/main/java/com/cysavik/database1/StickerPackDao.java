package com.cysavik.database1;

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
 * DAO for table "STICKER_PACK".
*/
public class StickerPackDao extends AbstractDao<StickerPack, Long> {

    public static final String TABLENAME = "STICKER_PACK";

    /**
     * Properties of entity StickerPack.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Short_description = new Property(2, String.class, "short_description", false, "SHORT_DESCRIPTION");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Available = new Property(4, boolean.class, "available", false, "AVAILABLE");
        public final static Property Default_pack = new Property(5, boolean.class, "default_pack", false, "DEFAULT_PACK");
        public final static Property Stickers_count = new Property(6, int.class, "stickers_count", false, "STICKERS_COUNT");
        public final static Property Preview = new Property(7, String.class, "preview", false, "PREVIEW");
        public final static Property Position = new Property(8, int.class, "position", false, "POSITION");
        public final static Property Updated = new Property(9, long.class, "updated", false, "UPDATED");
    }


    public StickerPackDao(DaoConfig config) {
        super(config);
    }
    
    public StickerPackDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STICKER_PACK' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'SHORT_DESCRIPTION' TEXT," + // 2: short_description
                "'DESCRIPTION' TEXT," + // 3: description
                "'AVAILABLE' INTEGER NOT NULL ," + // 4: available
                "'DEFAULT_PACK' INTEGER NOT NULL ," + // 5: default_pack
                "'STICKERS_COUNT' INTEGER NOT NULL ," + // 6: stickers_count
                "'PREVIEW' TEXT," + // 7: preview
                "'POSITION' INTEGER NOT NULL ," + // 8: position
                "'UPDATED' INTEGER NOT NULL );"); // 9: updated
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STICKER_PACK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StickerPack entity) {
        stmt.clearBindings();

 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String short_description = entity.getShort_description();
        if (short_description != null) {
            stmt.bindString(3, short_description);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
        stmt.bindLong(5, entity.getAvailable() ? 1L: 0L);
        stmt.bindLong(6, entity.getDefault_pack() ? 1L: 0L);
        stmt.bindLong(7, entity.getStickers_count());
 
        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(8, preview);
        }
        stmt.bindLong(9, entity.getPosition());
        stmt.bindLong(10, entity.getUpdated());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StickerPack readEntity(Cursor cursor, int offset) {
        StickerPack entity = new StickerPack( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // short_description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.getShort(offset + 4) != 0, // available
            cursor.getShort(offset + 5) != 0, // default_pack
            cursor.getInt(offset + 6), // stickers_count
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // preview
            cursor.getInt(offset + 8), // position
            cursor.getLong(offset + 9) // updated
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StickerPack entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShort_description(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAvailable(cursor.getShort(offset + 4) != 0);
        entity.setDefault_pack(cursor.getShort(offset + 5) != 0);
        entity.setStickers_count(cursor.getInt(offset + 6));
        entity.setPreview(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPosition(cursor.getInt(offset + 8));
        entity.setUpdated(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StickerPack entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StickerPack entity) {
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
