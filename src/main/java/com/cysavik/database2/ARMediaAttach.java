package com.cysavik.database2;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "ARMEDIA_ATTACH".
 */
public class ARMediaAttach {

    private Long id;
    private Long ar_obj_id;
    private int position;
    private String type;
    private Long uploadId;
    private Long image_rel_id;
    private Long video_rel_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ARMediaAttachDao myDao;

    private ChatImage image;
    private Long image__resolvedKey;

    private ChatVideo video;
    private Long video__resolvedKey;


    public ARMediaAttach() {
    }

    public ARMediaAttach(Long id) {
        this.id = id;
    }

    public ARMediaAttach(Long id, Long ar_obj_id, int position, String type, Long uploadId, Long image_rel_id, Long video_rel_id) {
        this.id = id;
        this.ar_obj_id = ar_obj_id;
        this.position = position;
        this.type = type;
        this.uploadId = uploadId;
        this.image_rel_id = image_rel_id;
        this.video_rel_id = video_rel_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getARMediaAttachDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAr_obj_id() {
        return ar_obj_id;
    }

    public void setAr_obj_id(Long ar_obj_id) {
        this.ar_obj_id = ar_obj_id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getUploadId() {
        return uploadId;
    }

    public void setUploadId(Long uploadId) {
        this.uploadId = uploadId;
    }

    public Long getImage_rel_id() {
        return image_rel_id;
    }

    public void setImage_rel_id(Long image_rel_id) {
        this.image_rel_id = image_rel_id;
    }

    public Long getVideo_rel_id() {
        return video_rel_id;
    }

    public void setVideo_rel_id(Long video_rel_id) {
        this.video_rel_id = video_rel_id;
    }

    /** To-one relationship, resolved on first access. */
    public ChatImage getImage() {
        Long __key = this.image_rel_id;
        if (image__resolvedKey == null || !image__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatImage imageNew = daoSession.getChatImageDao().load(__key);
            synchronized (this) {
                image = imageNew;
                image__resolvedKey = __key;
            }
        }
        return image;
    }

    public void setImage(ChatImage image) {
        synchronized (this) {
            this.image = image;
            image_rel_id = image == null ? null : image.getId();
            image__resolvedKey = image_rel_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ChatVideo getVideo() {
        Long __key = this.video_rel_id;
        if (video__resolvedKey == null || !video__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ChatVideo videoNew = daoSession.getChatVideoDao().load(__key);
            synchronized (this) {
                video = videoNew;
                video__resolvedKey = __key;
            }
        }
        return video;
    }

    public void setVideo(ChatVideo video) {
        synchronized (this) {
            this.video = video;
            video_rel_id = video == null ? null : video.getId();
            video__resolvedKey = video_rel_id;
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

}
