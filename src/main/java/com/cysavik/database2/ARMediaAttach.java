package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import de.greenrobot.dao.DaoException;
import java.io.File;

/**
 * Entity mapped to table "ARMEDIA_ATTACH".
 */
public class ARMediaAttach implements Parcelable {

    protected Long id;
    protected Long ar_obj_id;
    protected int position;
    protected String type;
    protected Long uploadId;
    protected Long image_rel_id;
    protected Long video_rel_id;

    /** Used to resolve relations */
    protected transient DaoSession daoSession;

    /** Used for active entity operations. */
    protected transient ARMediaAttachDao myDao;

    protected ChatImage image;
    protected Long image__resolvedKey;

    protected ChatVideo video;
    protected Long video__resolvedKey;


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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(ar_obj_id);
        dest.writeInt(position);
        dest.writeString(type);
        dest.writeValue(uploadId);
        dest.writeValue(image_rel_id);
        dest.writeValue(video_rel_id);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(video, flags);
    }

    protected ARMediaAttach(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        ar_obj_id = (Long) in.readValue(Long.class.getClassLoader());
        position = in.readInt();
        type = in.readString();
        uploadId = (Long) in.readValue(Long.class.getClassLoader());
        image_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        video_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        image = in.readParcelable(ChatImage.class.getClassLoader());
        image__resolvedKey = image == null ? null : image_rel_id;
        video = in.readParcelable(ChatVideo.class.getClassLoader());
        video__resolvedKey = video == null ? null : video_rel_id;
    }

    public static final Creator<ARMediaAttach> CREATOR = new Creator<ARMediaAttach>() {
        @Override
        public ARMediaAttach createFromParcel(Parcel in) {
            return new ARMediaAttach(in);
        }

        @Override
        public ARMediaAttach[] newArray(int size) {
            return new ARMediaAttach[size];
        }
    };


    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";

    /** Set while the file of this attachment is being fetched; not stored. */
    protected transient boolean downloading;

    public ChatImage getNonSafeImage() {
        return image;
    }

    public ChatVideo getNonSafeVideo() {
        return video;
    }

    /** The picture shown for the attachment: the image's url, or the video's thumbnail. */
    public String getPreviewUrl() {
        if (isVideo()) {
            ChatVideo v = video != null ? video : (daoSession != null ? getVideo() : null);
            return v == null ? null : v.getThumbnail();
        }
        ChatImage i = image != null ? image : (daoSession != null ? getImage() : null);
        return i == null ? null : i.getUrl();
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    /** Position 0 is the left side of the AR scene, 1 the right. */
    public boolean isLeft() {
        return position == 0;
    }

    public void setLeftPosition() {
        position = 0;
    }

    public void setRightPosition() {
        position = 1;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** True when the attachment's file is on disk (the image's local path, or the video's). */
    public boolean isDownloaded() {
        String path;
        if (isVideo()) {
            ChatVideo v = video != null ? video : (daoSession != null ? getVideo() : null);
            path = v == null ? null : (v.getDecoded_path() != null ? v.getDecoded_path() : v.getOriginal_path());
        } else {
            ChatImage i = image != null ? image : (daoSession != null ? getImage() : null);
            path = i == null ? null : i.getLocal_path();
        }
        return path != null && !path.isEmpty() && new File(path).exists();
    }

}
