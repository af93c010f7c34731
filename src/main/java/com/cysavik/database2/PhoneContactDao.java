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
 * DAO for table "PHONE_CONTACT".
*/
public class PhoneContactDao extends AbstractDao<PhoneContact, Long> {

    public static final String TABLENAME = "PHONE_CONTACT";

    /**
     * Properties of entity PhoneContact.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Display_name = new Property(1, String.class, "display_name", false, "DISPLAY_NAME");
        public final static Property Phone_array = new Property(2, String.class, "phone_array", false, "PHONE_ARRAY");
        public final static Property Local_id = new Property(3, String.class, "local_id", false, "LOCAL_ID");
        public final static Property Synced = new Property(4, boolean.class, "synced", false, "SYNCED");
        public final static Property User_rel_id = new Property(5, Long.class, "user_rel_id", false, "USER_REL_ID");
        public final static Property Already_on_server = new Property(6, boolean.class, "already_on_server", false, "ALREADY_ON_SERVER");
    }

    private DaoSession daoSession;


    public PhoneContactDao(DaoConfig config) {
        super(config);
    }
    
    public PhoneContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PHONE_CONTACT' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'DISPLAY_NAME' TEXT," + // 1: display_name
                "'PHONE_ARRAY' TEXT," + // 2: phone_array
                "'LOCAL_ID' TEXT," + // 3: local_id
                "'SYNCED' INTEGER NOT NULL ," + // 4: synced
                "'USER_REL_ID' INTEGER," + // 5: user_rel_id
                "'ALREADY_ON_SERVER' INTEGER NOT NULL );"); // 6: already_on_server
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PHONE_CONTACT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PhoneContact entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String display_name = entity.getDisplay_name();
        if (display_name != null) {
            stmt.bindString(2, display_name);
        }
 
        String phone_array = entity.getPhone_array();
        if (phone_array != null) {
            stmt.bindString(3, phone_array);
        }
 
        String local_id = entity.getLocal_id();
        if (local_id != null) {
            stmt.bindString(4, local_id);
        }
        stmt.bindLong(5, entity.getSynced() ? 1L: 0L);
 
        Long user_rel_id = entity.getUser_rel_id();
        if (user_rel_id != null) {
            stmt.bindLong(6, user_rel_id);
        }
        stmt.bindLong(7, entity.getAlready_on_server() ? 1L: 0L);
    }

    @Override
    protected void attachEntity(PhoneContact entity) {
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
    public PhoneContact readEntity(Cursor cursor, int offset) {
        PhoneContact entity = new PhoneContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // display_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phone_array
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // local_id
            cursor.getShort(offset + 4) != 0, // synced
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // user_rel_id
            cursor.getShort(offset + 6) != 0 // already_on_server
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PhoneContact entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplay_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhone_array(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLocal_id(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSynced(cursor.getShort(offset + 4) != 0);
        entity.setUser_rel_id(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setAlready_on_server(cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PhoneContact entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PhoneContact entity) {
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
