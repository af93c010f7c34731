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
 * DAO for table "CHAT".
*/
public class ChatDao extends AbstractDao<Chat, Long> {

    public static final String TABLENAME = "CHAT";

    /**
     * Properties of entity Chat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Avatar = new Property(2, String.class, "avatar", false, "AVATAR");
        public final static Property Is_group = new Property(3, boolean.class, "is_group", false, "IS_GROUP");
        public final static Property Creation_time = new Property(4, String.class, "creation_time", false, "CREATION_TIME");
        public final static Property Last_msg_id = new Property(5, long.class, "last_msg_id", false, "LAST_MSG_ID");
        public final static Property New_msg_count = new Property(6, int.class, "new_msg_count", false, "NEW_MSG_COUNT");
        public final static Property Clear_history_date = new Property(7, long.class, "clear_history_date", false, "CLEAR_HISTORY_DATE");
        public final static Property Admin = new Property(8, Long.class, "admin", false, "ADMIN");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property Inviter = new Property(10, long.class, "inviter", false, "INVITER");
        public final static Property Wallpaper_uri = new Property(11, String.class, "wallpaper_uri", false, "WALLPAPER_URI");
        public final static Property Deleted = new Property(12, boolean.class, "deleted", false, "DELETED");
    }

    private DaoSession daoSession;


    public ChatDao(DaoConfig config) {
        super(config);
    }
    
    public ChatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CHAT' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'AVATAR' TEXT," + // 2: avatar
                "'IS_GROUP' INTEGER NOT NULL ," + // 3: is_group
                "'CREATION_TIME' TEXT," + // 4: creation_time
                "'LAST_MSG_ID' INTEGER NOT NULL ," + // 5: last_msg_id
                "'NEW_MSG_COUNT' INTEGER NOT NULL ," + // 6: new_msg_count
                "'CLEAR_HISTORY_DATE' INTEGER NOT NULL ," + // 7: clear_history_date
                "'ADMIN' INTEGER," + // 8: admin
                "'TYPE' TEXT," + // 9: type
                "'INVITER' INTEGER NOT NULL ," + // 10: inviter
                "'WALLPAPER_URI' TEXT," + // 11: wallpaper_uri
                "'DELETED' INTEGER NOT NULL );"); // 12: deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Chat entity) {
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
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(3, avatar);
        }
        stmt.bindLong(4, entity.getIs_group() ? 1L: 0L);
 
        String creation_time = entity.getCreation_time();
        if (creation_time != null) {
            stmt.bindString(5, creation_time);
        }
        stmt.bindLong(6, entity.getLast_msg_id());
        stmt.bindLong(7, entity.getNew_msg_count());
        stmt.bindLong(8, entity.getClear_history_date());
 
        Long admin = entity.getAdmin();
        if (admin != null) {
            stmt.bindLong(9, admin);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }
        stmt.bindLong(11, entity.getInviter());
 
        String wallpaper_uri = entity.getWallpaper_uri();
        if (wallpaper_uri != null) {
            stmt.bindString(12, wallpaper_uri);
        }
        stmt.bindLong(13, entity.getDeleted() ? 1L: 0L);
    }

    @Override
    protected void attachEntity(Chat entity) {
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
    public Chat readEntity(Cursor cursor, int offset) {
        Chat entity = new Chat( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // avatar
            cursor.getShort(offset + 3) != 0, // is_group
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // creation_time
            cursor.getLong(offset + 5), // last_msg_id
            cursor.getInt(offset + 6), // new_msg_count
            cursor.getLong(offset + 7), // clear_history_date
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // admin
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.getLong(offset + 10), // inviter
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // wallpaper_uri
            cursor.getShort(offset + 12) != 0 // deleted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Chat entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAvatar(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIs_group(cursor.getShort(offset + 3) != 0);
        entity.setCreation_time(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLast_msg_id(cursor.getLong(offset + 5));
        entity.setNew_msg_count(cursor.getInt(offset + 6));
        entity.setClear_history_date(cursor.getLong(offset + 7));
        entity.setAdmin(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setInviter(cursor.getLong(offset + 10));
        entity.setWallpaper_uri(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDeleted(cursor.getShort(offset + 12) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Chat entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Chat entity) {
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
