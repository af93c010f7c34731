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
 * DAO for table "PIN_MODEL".
*/
public class PinModelDao extends AbstractDao<PinModelBase, Long> {

    public static final String TABLENAME = "PIN_MODEL";

    /**
     * Properties of entity PinModelBase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Lat = new Property(1, double.class, "lat", false, "LAT");
        public final static Property Lng = new Property(2, double.class, "lng", false, "LNG");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Viewed = new Property(5, boolean.class, "viewed", false, "VIEWED");
        public final static Property Ar_obj_id = new Property(6, Long.class, "ar_obj_id", false, "AR_OBJ_ID");
        public final static Property Geo_rel_id = new Property(7, Long.class, "geo_rel_id", false, "GEO_REL_ID");
    }

    private DaoSession daoSession;


    public PinModelDao(DaoConfig config) {
        super(config);
    }
    
    public PinModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PIN_MODEL' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'LAT' REAL NOT NULL ," + // 1: lat
                "'LNG' REAL NOT NULL ," + // 2: lng
                "'TITLE' TEXT," + // 3: title
                "'TYPE' TEXT," + // 4: type
                "'VIEWED' INTEGER NOT NULL ," + // 5: viewed
                "'AR_OBJ_ID' INTEGER," + // 6: ar_obj_id
                "'GEO_REL_ID' INTEGER);"); // 7: geo_rel_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PIN_MODEL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PinModelBase entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindDouble(2, entity.getLat());
        stmt.bindDouble(3, entity.getLng());
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
        stmt.bindLong(6, entity.getViewed() ? 1L: 0L);
 
        Long ar_obj_id = entity.getAr_obj_id();
        if (ar_obj_id != null) {
            stmt.bindLong(7, ar_obj_id);
        }
 
        Long geo_rel_id = entity.getGeo_rel_id();
        if (geo_rel_id != null) {
            stmt.bindLong(8, geo_rel_id);
        }
    }

    @Override
    protected void attachEntity(PinModelBase entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PinModelBase readEntity(Cursor cursor, int offset) {
        PinModelBase entity = new PinModelBase( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getDouble(offset + 1), // lat
            cursor.getDouble(offset + 2), // lng
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.getShort(offset + 5) != 0, // viewed
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // ar_obj_id
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // geo_rel_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PinModelBase entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLat(cursor.getDouble(offset + 1));
        entity.setLng(cursor.getDouble(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setViewed(cursor.getShort(offset + 5) != 0);
        entity.setAr_obj_id(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGeo_rel_id(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PinModelBase entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PinModelBase entity) {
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
