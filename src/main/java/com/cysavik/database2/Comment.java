package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "COMMENT".
 */
public class Comment {

    @SerializedName("id")
    protected Long id;
    protected Long photoId;
    @SerializedName("text")
    protected String text;
    @SerializedName("created")
    protected String created;
    protected Long owner_rel_id;
    protected Long postId;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient CommentDao myDao;

    protected User owner;
    protected Long owner__resolvedKey;


    public Comment() {
    }

    public Comment(Long id) {
        this.id = id;
    }

    public Comment(Long id, Long photoId, String text, String created, Long owner_rel_id, Long postId) {
        this.id = id;
        this.photoId = photoId;
        this.text = text;
        this.created = created;
        this.owner_rel_id = owner_rel_id;
        this.postId = postId;
    }

    /** A comment on a photo, as a push announces it; it belongs to no wall post. */
    public Comment(Long id, Long photoId, String text, String created, Long owner_rel_id) {
        this(id, photoId, text, created, owner_rel_id, null);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getCommentDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public Long getOwner_rel_id() {
        return owner_rel_id;
    }

    public void setOwner_rel_id(Long owner_rel_id) {
        this.owner_rel_id = owner_rel_id;
    }

    public Long getPostId() {
        return postId;
    }

    public void setPostId(Long postId) {
        this.postId = postId;
    }

    /** To-one relationship, resolved on first access. */
    public User getOwner() {
        Long __key = this.owner_rel_id;
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            User ownerNew = daoSession.getUserDao().load(__key);
            synchronized (this) {
                owner = ownerNew;
                owner__resolvedKey = __key;
            }
        }
        return owner;
    }

    public void setOwner(User owner) {
        synchronized (this) {
            this.owner = owner;
            owner_rel_id = owner == null ? null : owner.getId();
            owner__resolvedKey = owner_rel_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }


    /** The owner already attached, without a database load. */
    public User getNonSafeOwner() {
        return owner;
    }

}
