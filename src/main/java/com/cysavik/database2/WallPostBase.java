/*
 * Holds the stored fields of a wall post and its six to-one relations, which are loaded lazily
 * through an attached DAO session. Each relation keeps three fields: a foreign-key rel id, a
 * cached object, and a resolved key that records which rel id the cache was loaded for. A getter
 * reloads whenever the resolved key is null or differs from the rel id. A setter writes all three
 * fields at once, so the next get is served from the cache. __setDaoSession must run before any
 * lazy get or any delete, update or refresh, or those calls throw DaoException.
 */
package com.cysavik.database2;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;

public abstract class WallPostBase implements Parcelable {
    /**
     * Gson maps the JSON key "id" to this field; the other fields are matched by their own names.
     */
    @SerializedName(value = "id")
    protected Long id;
    protected String created;
    protected String type;
    protected boolean is_deleted;
    protected Long owner_rel_id;
    protected Long comments_rel_id;
    protected Long likes_rel_id;
    protected Long ar_rel_id;
    protected Long video_rel_id;
    protected Long image_rel_id;
    protected User owner;
    /**
     * Holds the owner_rel_id value that the cached owner was loaded for; a mismatch with
     * owner_rel_id marks the cache as stale.
     */
    protected Long owner__resolvedKey;

    protected Comments comments;
    protected Long comments__resolvedKey;

    protected Likes likes;
    protected Long likes__resolvedKey;

    protected ChatARObject ar_object;
    protected Long ar_object__resolvedKey;

    protected ChatVideo video;
    protected Long video__resolvedKey;

    protected ChatImage image;
    protected Long image__resolvedKey;

    /** Used for active entity operations. */
    protected transient WallPostDao myDao;

    /**
     * Marked transient together with myDao, so Java serialization skips both; a deserialized or
     * newly built post stays detached until __setDaoSession is called.
     */
    protected transient DaoSession daoSession;

    public WallPostBase() {
    }

    public WallPostBase(Long id) {
        this.id = id;
    }

    /**
     * Sets only the columns; the relation caches and resolved keys stay null, so the first call to
     * each relation getter goes to the session.
     */
    public WallPostBase(Long id, String created, String type, boolean is_deleted, Long owner_rel_id, Long comments_rel_id, Long likes_rel_id, Long ar_rel_id, Long video_rel_id, Long image_rel_id) {
        this.id = id;
        this.created = created;
        this.type = type;
        this.is_deleted = is_deleted;
        this.owner_rel_id = owner_rel_id;
        this.comments_rel_id = comments_rel_id;
        this.likes_rel_id = likes_rel_id;
        this.ar_rel_id = ar_rel_id;
        this.video_rel_id = video_rel_id;
        this.image_rel_id = image_rel_id;
    }

    /**
     * Passing null clears both the session and myDao, which detaches the post; later lazy loads
     * and DAO calls then throw.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getWallPostDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public Long getOwner_rel_id() {
        return owner_rel_id;
    }

    public void setOwner_rel_id(Long owner_rel_id) {
        this.owner_rel_id = owner_rel_id;
    }

    public Long getComments_rel_id() {
        return comments_rel_id;
    }

    public void setComments_rel_id(Long comments_rel_id) {
        this.comments_rel_id = comments_rel_id;
    }

    public Long getLikes_rel_id() {
        return likes_rel_id;
    }

    public void setLikes_rel_id(Long likes_rel_id) {
        this.likes_rel_id = likes_rel_id;
    }

    public Long getAr_rel_id() {
        return ar_rel_id;
    }

    public void setAr_rel_id(Long ar_rel_id) {
        this.ar_rel_id = ar_rel_id;
    }

    public Long getVideo_rel_id() {
        return video_rel_id;
    }

    public void setVideo_rel_id(Long video_rel_id) {
        this.video_rel_id = video_rel_id;
    }

    public Long getImage_rel_id() {
        return image_rel_id;
    }

    public void setImage_rel_id(Long image_rel_id) {
        this.image_rel_id = image_rel_id;
    }

    /**
     * Example: if owner_rel_id is 7 and the resolved key is 7, the cached owner is returned. After
     * setOwner_rel_id(8), the keys differ, so the user with id 8 is loaded and the key becomes 8.
     * A null resolved key never counts as loaded, so a null rel id sends every call to the
     * session.
     */
    public User getOwner() {
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(owner_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            owner = daoSession.getUserDao().load(owner_rel_id);
            owner__resolvedKey = owner_rel_id;
        }
        return owner;
    }

    /**
     * Takes the foreign key from the given object, so a user whose id is still null, or a null
     * user, leaves owner_rel_id null.
     */
    public void setOwner(User owner) {
        this.owner = owner;
        owner_rel_id = owner == null ? null : owner.getId();
        owner__resolvedKey = owner_rel_id;
    }

    /**
     * Follows the same lazy-load check as getOwner, using comments_rel_id and the comments DAO.
     */
    public Comments getComments() {
        if (comments__resolvedKey == null || !comments__resolvedKey.equals(comments_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            comments = daoSession.getCommentsDao().load(comments_rel_id);
            comments__resolvedKey = comments_rel_id;
        }
        return comments;
    }

    public void setComments(Comments comments) {
        this.comments = comments;
        comments_rel_id = comments == null ? null : comments.getId();
        comments__resolvedKey = comments_rel_id;
    }

    /**
     * Follows the same lazy-load check as getOwner, using likes_rel_id and the likes DAO.
     */
    public Likes getLikes() {
        if (likes__resolvedKey == null || !likes__resolvedKey.equals(likes_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            likes = daoSession.getLikesDao().load(likes_rel_id);
            likes__resolvedKey = likes_rel_id;
        }
        return likes;
    }

    public void setLikes(Likes likes) {
        this.likes = likes;
        likes_rel_id = likes == null ? null : likes.getId();
        likes__resolvedKey = likes_rel_id;
    }

    /**
     * The foreign key for this relation is ar_rel_id, not a field named after ar_object; it is
     * loaded through the ChatARObject DAO.
     */
    public ChatARObject getAr_object() {
        if (ar_object__resolvedKey == null || !ar_object__resolvedKey.equals(ar_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ar_object = daoSession.getChatARObjectDao().load(ar_rel_id);
            ar_object__resolvedKey = ar_rel_id;
        }
        return ar_object;
    }

    public void setAr_object(ChatARObject ar_object) {
        this.ar_object = ar_object;
        ar_rel_id = ar_object == null ? null : ar_object.getId();
        ar_object__resolvedKey = ar_rel_id;
    }

    /**
     * Follows the same lazy-load check as getOwner, using video_rel_id and the video DAO.
     */
    public ChatVideo getVideo() {
        if (video__resolvedKey == null || !video__resolvedKey.equals(video_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            video = daoSession.getChatVideoDao().load(video_rel_id);
            video__resolvedKey = video_rel_id;
        }
        return video;
    }

    public void setVideo(ChatVideo video) {
        this.video = video;
        video_rel_id = video == null ? null : video.getId();
        video__resolvedKey = video_rel_id;
    }

    /**
     * Follows the same lazy-load check as getOwner, using image_rel_id and the image DAO.
     */
    public ChatImage getImage() {
        if (image__resolvedKey == null || !image__resolvedKey.equals(image_rel_id)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            image = daoSession.getChatImageDao().load(image_rel_id);
            image__resolvedKey = image_rel_id;
        }
        return image;
    }

    /**
     * Rel id and resolved key are set to the same value here, so a later getImage skips the
     * session even on a detached post.
     */
    public void setImage(ChatImage image) {
        this.image = image;
        image_rel_id = image == null ? null : image.getId();
        image__resolvedKey = image_rel_id;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // The cast is needed because the DAO works with WallPost, the concrete entity type.
        myDao.delete((WallPost) this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes the current column values, including any rel ids changed by the setters, back
        // through myDao.
        myDao.update((WallPost) this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Reloads this post's columns from storage through myDao, so any unsaved field changes are
        // overwritten.
        myDao.refresh((WallPost) this);
    }

    public void onBeforeSave() {
    }
}
