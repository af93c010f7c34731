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
 * DAO for table "ARMEDIA_ATTACH".
*/
public class ARMediaAttachDao extends AbstractDao<ARMediaAttach, Long> {

    public static final String TABLENAME = "ARMEDIA_ATTACH";

    /**
     * Properties of entity ARMediaAttach.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Ar_obj_id = new Property(1, Long.class, "ar_obj_id", false, "AR_OBJ_ID");
        public final static Property Position = new Property(2, int.class, "position", false, "POSITION");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property UploadId = new Property(4, Long.class, "uploadId", false, "UPLOAD_ID");
        public final static Property Image_rel_id = new Property(5, Long.class, "image_rel_id", false, "IMAGE_REL_ID");
        public final static Property Video_rel_id = new Property(6, Long.class, "video_rel_id", false, "VIDEO_REL_ID");
    }

    private DaoSession daoSession;

    private Query<ARMediaAttach> queryChatARObject_MediaQuery;

    public ARMediaAttachDao(DaoConfig config) {
        super(config);
    }
    
    public ARMediaAttachDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARMEDIA_ATTACH' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'AR_OBJ_ID' INTEGER," + // 1: ar_obj_id
                "'POSITION' INTEGER NOT NULL ," + // 2: position
                "'TYPE' TEXT," + // 3: type
                "'UPLOAD_ID' INTEGER," + // 4: uploadId
                "'IMAGE_REL_ID' INTEGER," + // 5: image_rel_id
                "'VIDEO_REL_ID' INTEGER);"); // 6: video_rel_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARMEDIA_ATTACH'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ARMediaAttach entity) {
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
        stmt.bindLong(3, entity.getPosition());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        Long uploadId = entity.getUploadId();
        if (uploadId != null) {
            stmt.bindLong(5, uploadId);
        }
 
        Long image_rel_id = entity.getImage_rel_id();
        if (image_rel_id != null) {
            stmt.bindLong(6, image_rel_id);
        }
 
        Long video_rel_id = entity.getVideo_rel_id();
        if (video_rel_id != null) {
            stmt.bindLong(7, video_rel_id);
        }
    }

    @Override
    protected void attachEntity(ARMediaAttach entity) {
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
    public ARMediaAttach readEntity(Cursor cursor, int offset) {
        ARMediaAttach entity = new ARMediaAttach( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // ar_obj_id
            cursor.getInt(offset + 2), // position
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // uploadId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // image_rel_id
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // video_rel_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ARMediaAttach entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAr_obj_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setPosition(cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUploadId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setImage_rel_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setVideo_rel_id(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ARMediaAttach entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ARMediaAttach entity) {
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
    
    /** Internal query to resolve the "ChatARObject_Media" to-many relationship of ChatARObject. */
    public synchronized List<ARMediaAttach> _queryChatARObject_Media(Long ar_obj_id) {
        if (queryChatARObject_MediaQuery == null) {
            QueryBuilder<ARMediaAttach> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.Ar_obj_id.eq(ar_obj_id));
            queryChatARObject_MediaQuery = queryBuilder.build();
        } else {
            queryChatARObject_MediaQuery = queryChatARObject_MediaQuery.forCurrentThread();
            queryChatARObject_MediaQuery.setParameter(0, ar_obj_id);
        }
        return queryChatARObject_MediaQuery.list();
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
