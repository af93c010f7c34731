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
 * DAO for table "CHAT_CALL".
*/
public class ChatCallDao extends AbstractDao<ChatCall, Long> {

    public static final String TABLENAME = "CHAT_CALL";

    /**
     * Properties of entity ChatCall.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property CallType = new Property(1, String.class, "callType", false, "CALL_TYPE");
        public final static Property CallStatus = new Property(2, String.class, "callStatus", false, "CALL_STATUS");
        public final static Property Duration = new Property(3, long.class, "duration", false, "DURATION");
    }


    public ChatCallDao(DaoConfig config) {
        super(config);
    }
    
    public ChatCallDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CHAT_CALL' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'CALL_TYPE' TEXT," + // 1: callType
                "'CALL_STATUS' TEXT," + // 2: callStatus
                "'DURATION' INTEGER NOT NULL );"); // 3: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CHAT_CALL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ChatCall entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String callType = entity.getCallType();
        if (callType != null) {
            stmt.bindString(2, callType);
        }
 
        String callStatus = entity.getCallStatus();
        if (callStatus != null) {
            stmt.bindString(3, callStatus);
        }
        stmt.bindLong(4, entity.getDuration());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ChatCall readEntity(Cursor cursor, int offset) {
        ChatCall entity = new ChatCall( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // callType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // callStatus
            cursor.getLong(offset + 3) // duration
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChatCall entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCallType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCallStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDuration(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChatCall entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ChatCall entity) {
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
