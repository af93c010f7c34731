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
 * DAO for table "WALL_POST".
*/
public class WallPostDao extends AbstractDao<WallPost, Long> {

    public static final String TABLENAME = "WALL_POST";

    /**
     * Properties of entity WallPost.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Created = new Property(1, String.class, "created", false, "CREATED");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Is_deleted = new Property(3, boolean.class, "is_deleted", false, "IS_DELETED");
        public final static Property Owner_rel_id = new Property(4, Long.class, "owner_rel_id", false, "OWNER_REL_ID");
        public final static Property Comments_rel_id = new Property(5, Long.class, "comments_rel_id", false, "COMMENTS_REL_ID");
        public final static Property Likes_rel_id = new Property(6, Long.class, "likes_rel_id", false, "LIKES_REL_ID");
        public final static Property Ar_rel_id = new Property(7, Long.class, "ar_rel_id", false, "AR_REL_ID");
        public final static Property Video_rel_id = new Property(8, Long.class, "video_rel_id", false, "VIDEO_REL_ID");
        public final static Property Image_rel_id = new Property(9, Long.class, "image_rel_id", false, "IMAGE_REL_ID");
    }

    private DaoSession daoSession;


    public WallPostDao(DaoConfig config) {
        super(config);
    }
    
    public WallPostDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'WALL_POST' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'CREATED' TEXT," + // 1: created
                "'TYPE' TEXT," + // 2: type
                "'IS_DELETED' INTEGER NOT NULL ," + // 3: is_deleted
                "'OWNER_REL_ID' INTEGER," + // 4: owner_rel_id
                "'COMMENTS_REL_ID' INTEGER," + // 5: comments_rel_id
                "'LIKES_REL_ID' INTEGER," + // 6: likes_rel_id
                "'AR_REL_ID' INTEGER," + // 7: ar_rel_id
                "'VIDEO_REL_ID' INTEGER," + // 8: video_rel_id
                "'IMAGE_REL_ID' INTEGER);"); // 9: image_rel_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WALL_POST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WallPost entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String created = entity.getCreated();
        if (created != null) {
            stmt.bindString(2, created);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        stmt.bindLong(4, entity.getIs_deleted() ? 1L: 0L);
 
        Long owner_rel_id = entity.getOwner_rel_id();
        if (owner_rel_id != null) {
            stmt.bindLong(5, owner_rel_id);
        }
 
        Long comments_rel_id = entity.getComments_rel_id();
        if (comments_rel_id != null) {
            stmt.bindLong(6, comments_rel_id);
        }
 
        Long likes_rel_id = entity.getLikes_rel_id();
        if (likes_rel_id != null) {
            stmt.bindLong(7, likes_rel_id);
        }
 
        Long ar_rel_id = entity.getAr_rel_id();
        if (ar_rel_id != null) {
            stmt.bindLong(8, ar_rel_id);
        }
 
        Long video_rel_id = entity.getVideo_rel_id();
        if (video_rel_id != null) {
            stmt.bindLong(9, video_rel_id);
        }
 
        Long image_rel_id = entity.getImage_rel_id();
        if (image_rel_id != null) {
            stmt.bindLong(10, image_rel_id);
        }
    }

    @Override
    protected void attachEntity(WallPost entity) {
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
    public WallPost readEntity(Cursor cursor, int offset) {
        WallPost entity = new WallPost( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // created
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.getShort(offset + 3) != 0, // is_deleted
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // owner_rel_id
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // comments_rel_id
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // likes_rel_id
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // ar_rel_id
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // video_rel_id
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // image_rel_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WallPost entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCreated(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIs_deleted(cursor.getShort(offset + 3) != 0);
        entity.setOwner_rel_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setComments_rel_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setLikes_rel_id(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setAr_rel_id(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setVideo_rel_id(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setImage_rel_id(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WallPost entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WallPost entity) {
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
