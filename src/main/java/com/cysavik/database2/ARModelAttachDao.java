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
 * DAO for table "ARMODEL_ATTACH".
*/
public class ARModelAttachDao extends AbstractDao<ARModelAttach, Long> {

    public static final String TABLENAME = "ARMODEL_ATTACH";

    /**
     * Properties of entity ARModelAttach.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ar_obj_id = new Property(1, Long.class, "ar_obj_id", false, "AR_OBJ_ID");
        public final static Property Ar_model_id = new Property(2, Long.class, "ar_model_id", false, "AR_MODEL_ID");
        public final static Property Animations = new Property(3, String.class, "animations", false, "ANIMATIONS");
    }

    private DaoSession daoSession;

    private Query<ARModelAttach> queryChatARObject_Ar_modelsQuery;

    public ARModelAttachDao(DaoConfig config) {
        super(config);
    }
    
    public ARModelAttachDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARMODEL_ATTACH' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AR_OBJ_ID' INTEGER," + // 1: ar_obj_id
                "'AR_MODEL_ID' INTEGER," + // 2: ar_model_id
                "'ANIMATIONS' TEXT);"); // 3: animations
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARMODEL_ATTACH'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ARModelAttach entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long ar_obj_id = entity.getAr_obj_id();
        if (ar_obj_id != null) {
            stmt.bindLong(2, ar_obj_id);
        }
 
        Long ar_model_id = entity.getAr_model_id();
        if (ar_model_id != null) {
            stmt.bindLong(3, ar_model_id);
        }
 
        List<String> animations = entity.getAnimations();
        if (animations != null) {
            stmt.bindString(4, serializeStringList(animations));
        }
    }

    @Override
    protected void attachEntity(ARModelAttach entity) {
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
    public ARModelAttach readEntity(Cursor cursor, int offset) {
        ARModelAttach entity = new ARModelAttach( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // ar_obj_id
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // ar_model_id
            cursor.isNull(offset + 3) ? null : deserializeStringList(cursor.getString(offset + 3)) // animations
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ARModelAttach entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAr_obj_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAr_model_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAnimations(cursor.isNull(offset + 3) ? null : deserializeStringList(cursor.getString(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ARModelAttach entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ARModelAttach entity) {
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
    
    /** Internal query to resolve the "ChatARObject_Ar_models" to-many relationship of ChatARObject. */
    public synchronized List<ARModelAttach> _queryChatARObject_Ar_models(Long ar_obj_id) {
        if (queryChatARObject_Ar_modelsQuery == null) {
            QueryBuilder<ARModelAttach> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Ar_obj_id.eq(ar_obj_id));
            queryChatARObject_Ar_modelsQuery = queryBuilder.build();
        } else {
            queryChatARObject_Ar_modelsQuery = queryChatARObject_Ar_modelsQuery.forCurrentThread();
            queryChatARObject_Ar_modelsQuery.setParameter(0, ar_obj_id);
        }
        return queryChatARObject_Ar_modelsQuery.list();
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
