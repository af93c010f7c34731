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
 * DAO for table "POST_INFO".
*/
public class PostInfoDao extends AbstractDao<PostInfo, Long> {

    public static final String TABLENAME = "POST_INFO";

    /**
     * Properties of entity PostInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property LikesCount = new Property(1, int.class, "likesCount", false, "LIKES_COUNT");
        public final static Property CommentsCount = new Property(2, int.class, "commentsCount", false, "COMMENTS_COUNT");
        public final static Property NewLikesCount = new Property(3, int.class, "newLikesCount", false, "NEW_LIKES_COUNT");
        public final static Property NewCommentsCount = new Property(4, int.class, "newCommentsCount", false, "NEW_COMMENTS_COUNT");
    }


    public PostInfoDao(DaoConfig config) {
        super(config);
    }
    
    public PostInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'POST_INFO' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'LIKES_COUNT' INTEGER NOT NULL ," + // 1: likesCount
                "'COMMENTS_COUNT' INTEGER NOT NULL ," + // 2: commentsCount
                "'NEW_LIKES_COUNT' INTEGER NOT NULL ," + // 3: newLikesCount
                "'NEW_COMMENTS_COUNT' INTEGER NOT NULL );"); // 4: newCommentsCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'POST_INFO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PostInfo entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getLikesCount());
        stmt.bindLong(3, entity.getCommentsCount());
        stmt.bindLong(4, entity.getNewLikesCount());
        stmt.bindLong(5, entity.getNewCommentsCount());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PostInfo readEntity(Cursor cursor, int offset) {
        PostInfo entity = new PostInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // likesCount
            cursor.getInt(offset + 2), // commentsCount
            cursor.getInt(offset + 3), // newLikesCount
            cursor.getInt(offset + 4) // newCommentsCount
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PostInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLikesCount(cursor.getInt(offset + 1));
        entity.setCommentsCount(cursor.getInt(offset + 2));
        entity.setNewLikesCount(cursor.getInt(offset + 3));
        entity.setNewCommentsCount(cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PostInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PostInfo entity) {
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
