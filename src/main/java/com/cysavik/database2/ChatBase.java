package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;
import com.cysavik.cache.CacheDatabase2;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity mapped to table "CHAT".
 */
public abstract class ChatBase {

    @SerializedName("id")
    protected Long id;
    @SerializedName("name")
    protected String name;
    @SerializedName("avatar")
    protected String avatar;
    @SerializedName("is_group")
    protected boolean is_group;
    @SerializedName("creation_time")
    protected String creation_time;
    protected long last_msg_id;
    protected int new_msg_count;
    @SerializedName("clear_history_date")
    protected long clear_history_date;
    @SerializedName("admin")
    protected Long admin;
    @SerializedName("type")
    protected String type;
    @SerializedName("inviter")
    protected long inviter;
    protected String wallpaper_uri;
    protected boolean deleted;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient ChatDao myDao;


    public ChatBase() {
    }

    public ChatBase(Long id) {
        this.id = id;
    }

    public ChatBase(Long id, String name, String avatar, boolean is_group, String creation_time, long last_msg_id, int new_msg_count, long clear_history_date, Long admin, String type, long inviter, String wallpaper_uri, boolean deleted) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.is_group = is_group;
        this.creation_time = creation_time;
        this.last_msg_id = last_msg_id;
        this.new_msg_count = new_msg_count;
        this.clear_history_date = clear_history_date;
        this.admin = admin;
        this.type = type;
        this.inviter = inviter;
        this.wallpaper_uri = wallpaper_uri;
        this.deleted = deleted;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChatDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean getIs_group() {
        return is_group;
    }

    public void setIs_group(boolean is_group) {
        this.is_group = is_group;
    }

    public String getCreation_time() {
        return creation_time;
    }

    public void setCreation_time(String creation_time) {
        this.creation_time = creation_time;
    }

    public long getLast_msg_id() {
        return last_msg_id;
    }

    public void setLast_msg_id(long last_msg_id) {
        this.last_msg_id = last_msg_id;
    }

    public int getNew_msg_count() {
        return new_msg_count;
    }

    public void setNew_msg_count(int new_msg_count) {
        this.new_msg_count = new_msg_count;
    }

    public long getClear_history_date() {
        return clear_history_date;
    }

    public void setClear_history_date(long clear_history_date) {
        this.clear_history_date = clear_history_date;
    }

    public Long getAdmin() {
        return admin;
    }

    public void setAdmin(Long admin) {
        this.admin = admin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getInviter() {
        return inviter;
    }

    public void setInviter(long inviter) {
        this.inviter = inviter;
    }

    public String getWallpaper_uri() {
        return wallpaper_uri;
    }

    public void setWallpaper_uri(String wallpaper_uri) {
        this.wallpaper_uri = wallpaper_uri;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete((Chat) this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update((Chat) this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh((Chat) this);
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

    /**
     * Incoming messages of all chats that the user has not read, oldest first. Without
     * withSystem, system messages are left out.
     */
    public static List<Message> getUnreadMessages(boolean withSystem) {
        List<Message> result = new ArrayList<>();
        List<Message> messages = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Is_mine.eq(false))
                .orderAsc(MessageDao.Properties.Timestamp).list();
        for (Message message : messages) {
            if (!withSystem && Message.TYPE_SYSTEM.equals(message.getType())) {
                continue;
            }
            if (!message.isTutor() && !message.isRead()) {
                result.add(message);
            }
        }
        return result;
    }

    /** Incoming messages whose delivery has not yet been reported to the server. */
    public static List<Message> getLocalDeliveredMessages() {
        List<Message> result = new ArrayList<>();
        for (Message message : loadIncoming()) {
            if (message.isDeliverableToServer()) {
                result.add(message);
            }
        }
        return result;
    }

    /** Incoming messages read on this device whose reading has not yet reached the server. */
    public static List<Message> getLocalReadMessages() {
        List<Message> result = new ArrayList<>();
        for (Message message : loadIncoming()) {
            if (message.isLocalRead() && !message.isServerRead() && !message.isTutor()) {
                result.add(message);
            }
        }
        return result;
    }

    /** Incoming messages played on this device whose playing has not yet reached the server. */
    public static List<Message> getLocalPlayedMessages() {
        List<Message> result = new ArrayList<>();
        for (Message message : loadIncoming()) {
            if (message.isLocalPlayed() && message.isPlayableToServer()) {
                result.add(message);
            }
        }
        return result;
    }

    private static List<Message> loadIncoming() {
        return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Is_mine.eq(false))
                .orderAsc(MessageDao.Properties.Timestamp).list();
    }
}
