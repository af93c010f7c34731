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
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Quickblox_id = new Property(1, long.class, "quickblox_id", false, "QUICKBLOX_ID");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Creation_time = new Property(3, String.class, "creation_time", false, "CREATION_TIME");
        public final static Property Username = new Property(4, String.class, "username", false, "USERNAME");
        public final static Property First_name = new Property(5, String.class, "first_name", false, "FIRST_NAME");
        public final static Property Last_name = new Property(6, String.class, "last_name", false, "LAST_NAME");
        public final static Property Custom_name = new Property(7, String.class, "custom_name", false, "CUSTOM_NAME");
        public final static Property Full_name = new Property(8, String.class, "full_name", false, "FULL_NAME");
        public final static Property Email = new Property(9, String.class, "email", false, "EMAIL");
        public final static Property Avatar = new Property(10, String.class, "avatar", false, "AVATAR");
        public final static Property Avatar_thumbnail = new Property(11, String.class, "avatar_thumbnail", false, "AVATAR_THUMBNAIL");
        public final static Property Blacklisted = new Property(12, boolean.class, "blacklisted", false, "BLACKLISTED");
        public final static Property About = new Property(13, String.class, "about", false, "ABOUT");
        public final static Property Phone = new Property(14, String.class, "phone", false, "PHONE");
        public final static Property Online = new Property(15, boolean.class, "online", false, "ONLINE");
        public final static Property Last_online = new Property(16, long.class, "last_online", false, "LAST_ONLINE");
        public final static Property Local_id = new Property(17, String.class, "local_id", false, "LOCAL_ID");
        public final static Property Channel = new Property(18, boolean.class, "channel", false, "CHANNEL");
        public final static Property Bot = new Property(19, boolean.class, "bot", false, "BOT");
        public final static Property Suggestion = new Property(20, boolean.class, "suggestion", false, "SUGGESTION");
        public final static Property Birthday = new Property(21, Long.class, "birthday", false, "BIRTHDAY");
        public final static Property Gender = new Property(22, String.class, "gender", false, "GENDER");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'ID' INTEGER PRIMARY KEY ," + // 0: id
                "'QUICKBLOX_ID' INTEGER NOT NULL ," + // 1: quickblox_id
                "'TYPE' TEXT," + // 2: type
                "'CREATION_TIME' TEXT," + // 3: creation_time
                "'USERNAME' TEXT," + // 4: username
                "'FIRST_NAME' TEXT," + // 5: first_name
                "'LAST_NAME' TEXT," + // 6: last_name
                "'CUSTOM_NAME' TEXT," + // 7: custom_name
                "'FULL_NAME' TEXT," + // 8: full_name
                "'EMAIL' TEXT," + // 9: email
                "'AVATAR' TEXT," + // 10: avatar
                "'AVATAR_THUMBNAIL' TEXT," + // 11: avatar_thumbnail
                "'BLACKLISTED' INTEGER NOT NULL ," + // 12: blacklisted
                "'ABOUT' TEXT," + // 13: about
                "'PHONE' TEXT," + // 14: phone
                "'ONLINE' INTEGER NOT NULL ," + // 15: online
                "'LAST_ONLINE' INTEGER NOT NULL ," + // 16: last_online
                "'LOCAL_ID' TEXT," + // 17: local_id
                "'CHANNEL' INTEGER NOT NULL ," + // 18: channel
                "'BOT' INTEGER NOT NULL ," + // 19: bot
                "'SUGGESTION' INTEGER NOT NULL ," + // 20: suggestion
                "'BIRTHDAY' INTEGER," + // 21: birthday
                "'GENDER' TEXT);"); // 22: gender
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        entity.onBeforeSave();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getQuickblox_id());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String creation_time = entity.getCreation_time();
        if (creation_time != null) {
            stmt.bindString(4, creation_time);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(5, username);
        }
 
        String first_name = entity.getFirst_name();
        if (first_name != null) {
            stmt.bindString(6, first_name);
        }
 
        String last_name = entity.getLast_name();
        if (last_name != null) {
            stmt.bindString(7, last_name);
        }
 
        String custom_name = entity.getCustom_name();
        if (custom_name != null) {
            stmt.bindString(8, custom_name);
        }
 
        String full_name = entity.getFull_name();
        if (full_name != null) {
            stmt.bindString(9, full_name);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }
 
        String avatar = entity.getAvatar();
        if (avatar != null) {
            stmt.bindString(11, avatar);
        }
 
        String avatar_thumbnail = entity.getAvatar_thumbnail();
        if (avatar_thumbnail != null) {
            stmt.bindString(12, avatar_thumbnail);
        }
        stmt.bindLong(13, entity.getBlacklisted() ? 1L: 0L);
 
        String about = entity.getAbout();
        if (about != null) {
            stmt.bindString(14, about);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(15, phone);
        }
        stmt.bindLong(16, entity.getOnline() ? 1L: 0L);
        stmt.bindLong(17, entity.getLast_online());
 
        String local_id = entity.getLocal_id();
        if (local_id != null) {
            stmt.bindString(18, local_id);
        }
        stmt.bindLong(19, entity.getChannel() ? 1L: 0L);
        stmt.bindLong(20, entity.getBot() ? 1L: 0L);
        stmt.bindLong(21, entity.getSuggestion() ? 1L: 0L);
 
        Long birthday = entity.getBirthday();
        if (birthday != null) {
            stmt.bindLong(22, birthday);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(23, gender);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // quickblox_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // creation_time
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // first_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // last_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // custom_name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // full_name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // email
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // avatar
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // avatar_thumbnail
            cursor.getShort(offset + 12) != 0, // blacklisted
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // about
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // phone
            cursor.getShort(offset + 15) != 0, // online
            cursor.getLong(offset + 16), // last_online
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // local_id
            cursor.getShort(offset + 18) != 0, // channel
            cursor.getShort(offset + 19) != 0, // bot
            cursor.getShort(offset + 20) != 0, // suggestion
            cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21), // birthday
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22) // gender
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setQuickblox_id(cursor.getLong(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCreation_time(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUsername(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirst_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLast_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCustom_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFull_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAvatar(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setAvatar_thumbnail(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setBlacklisted(cursor.getShort(offset + 12) != 0);
        entity.setAbout(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setPhone(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setOnline(cursor.getShort(offset + 15) != 0);
        entity.setLast_online(cursor.getLong(offset + 16));
        entity.setLocal_id(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setChannel(cursor.getShort(offset + 18) != 0);
        entity.setBot(cursor.getShort(offset + 19) != 0);
        entity.setSuggestion(cursor.getShort(offset + 20) != 0);
        entity.setBirthday(cursor.isNull(offset + 21) ? null : cursor.getLong(offset + 21));
        entity.setGender(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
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
