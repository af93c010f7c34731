package com.cysavik.database2;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PHONE_CONTACT".
 */
public abstract class PhoneContactBase {

    protected Long id;
    protected String display_name;
    protected String phone_array;
    protected String local_id;
    protected boolean synced;
    protected Long user_rel_id;
    protected boolean already_on_server;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient PhoneContactDao myDao;

    protected User user;
    protected Long user__resolvedKey;


    public PhoneContactBase() {
    }

    public PhoneContactBase(Long id) {
        this.id = id;
    }

    public PhoneContactBase(Long id, String display_name, String phone_array, String local_id, boolean synced, Long user_rel_id, boolean already_on_server) {
        this.id = id;
        this.display_name = display_name;
        this.phone_array = phone_array;
        this.local_id = local_id;
        this.synced = synced;
        this.user_rel_id = user_rel_id;
        this.already_on_server = already_on_server;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getPhoneContactDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getPhone_array() {
        return phone_array;
    }

    public void setPhone_array(String phone_array) {
        this.phone_array = phone_array;
    }

    public String getLocal_id() {
        return local_id;
    }

    public void setLocal_id(String local_id) {
        this.local_id = local_id;
    }

    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public Long getUser_rel_id() {
        return user_rel_id;
    }

    public void setUser_rel_id(Long user_rel_id) {
        this.user_rel_id = user_rel_id;
    }

    public boolean getAlready_on_server() {
        return already_on_server;
    }

    public void setAlready_on_server(boolean already_on_server) {
        this.already_on_server = already_on_server;
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        Long __key = this.user_rel_id;
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            User userNew = daoSession.getUserDao().load(__key);
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            user_rel_id = user == null ? null : user.getId();
            user__resolvedKey = user_rel_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete((PhoneContact) this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update((PhoneContact) this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh((PhoneContact) this);
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
