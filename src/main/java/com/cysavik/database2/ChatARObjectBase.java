package com.cysavik.database2;

import de.greenrobot.dao.DaoException;
import java.util.List;

/**
 * Entity mapped to table "CHAT_AROBJECT".
 */
public abstract class ChatARObjectBase {

    protected Long id;
    protected String title_text;
    protected String title_color;
    protected String text;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient ChatARObjectDao myDao;

    protected List<ARModelAttach> ar_models;
    protected List<ARMediaAttach> media;

    public ChatARObjectBase() {
    }

    public ChatARObjectBase(Long id) {
        this.id = id;
    }

    public ChatARObjectBase(Long id, String title_text, String title_color, String text) {
        this.id = id;
        this.title_text = title_text;
        this.title_color = title_color;
        this.text = text;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getChatARObjectDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle_text() {
        return title_text;
    }

    public void setTitle_text(String title_text) {
        this.title_text = title_text;
    }

    public String getTitle_color() {
        return title_color;
    }

    public void setTitle_color(String title_color) {
        this.title_color = title_color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ARModelAttach> getAr_models() {
        if (ar_models == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ARModelAttach> ar_modelsNew = daoSession.getARModelAttachDao()._queryChatARObject_Ar_models(id);
            synchronized (this) {
                if(ar_models == null) {
                    ar_models = ar_modelsNew;
                }
            }
        }
        return ar_models;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAr_models() {
        ar_models = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ARMediaAttach> getMedia() {
        if (media == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<ARMediaAttach> mediaNew = daoSession.getARMediaAttachDao()._queryChatARObject_Media(id);
            synchronized (this) {
                if(media == null) {
                    media = mediaNew;
                }
            }
        }
        return media;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMedia() {
        media = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete((ChatARObject) this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update((ChatARObject) this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh((ChatARObject) this);
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
