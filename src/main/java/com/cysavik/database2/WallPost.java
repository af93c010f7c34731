/*
 * Describes a wall post entity that Android can pass between components as a Parcelable, plus
 * helpers for mapping post types and comparing posts. writeToParcel and the Parcel constructor
 * form one byte format and must stay in the same field order. Each nullable Long is written as a
 * presence byte (0 for null, 1 otherwise) followed by the long. Each related object is written
 * with its resolved key, so a rebuilt post still answers the base class's lazy getters from its
 * cache. The NonSafe getters return those cached objects without loading anything.
 */
package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;

import com.telrorix.presentation.post_proc.FinalType;

public class WallPost extends WallPostBase implements Parcelable {

    /**
     * The lowercase wire string for each post kind is kept in type, and toString returns it, so
     * TYPES.AR.toString() gives "ar" for comparison with the stored type field.
     */
    public enum TYPES {
        IMAGE("image"),
        VIDEO("video"),
        VIDEO_AR("video_ar"),
        AR("ar");

        private final String type;
        TYPES(String type) {
            this.type = type;
        }

        @Override
        public final String toString() {
            return type;
        }

        /**
         * PHOTO maps to IMAGE and VIDEO to VIDEO; every other FinalType falls to VIDEO_AR, so this
         * mapping never returns AR.
         */
        public static TYPES getPostType(FinalType finalType){
            switch (finalType){
                case PHOTO:
                    return IMAGE;
                case VIDEO:
                    return VIDEO;
                default:
                    return VIDEO_AR;
            }
        }
    }
    public static final long DEFAULT = -1L;

    /**
     * Android calls this factory to rebuild posts and arrays of posts from a Parcel.
     */
    public static final Creator<WallPost> CREATOR = new Creator<WallPost>() {
        @Override
        public WallPost createFromParcel(Parcel in) {
            return new WallPost(in);
        }

        @Override
        public WallPost[] newArray(int size) {
            return new WallPost[size];
        }
    };

    public WallPost() {
    }

    public WallPost(Long id) {
        super(id);
    }

    public WallPost(Long id, String created, String type, boolean is_deleted, Long owner_rel_id, Long comments_rel_id, Long likes_rel_id, Long ar_rel_id, Long video_rel_id, Long image_rel_id) {
        super(id,created,type,is_deleted,owner_rel_id,comments_rel_id,likes_rel_id,ar_rel_id,video_rel_id,image_rel_id);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one method must
     * be mirrored in the other or later fields will be misread.
     */
    protected WallPost(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        created = in.readString();
        type = in.readString();
        // A single byte carries the flag, and any nonzero value reads back as true.
        is_deleted = in.readByte() != 0;
        if (in.readByte() == 0) {
            owner_rel_id = null;
        } else {
            owner_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            comments_rel_id = null;
        } else {
            comments_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            likes_rel_id = null;
        } else {
            likes_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            ar_rel_id = null;
        } else {
            ar_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            video_rel_id = null;
        } else {
            video_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            image_rel_id = null;
        } else {
            image_rel_id = in.readLong();
        }
        // readValue takes the class loader of the related type so that the nested Parcelable class
        // can be found when it is unpacked.
        owner = (com.cysavik.database2.User) in.readValue(com.cysavik.database2.User.class.getClassLoader());
        // Restoring the resolved key matters because daoSession is transient and is not parcelled.
        // If owner_rel_id is 5 and this key reads back as 5, getOwner returns the parcelled owner.
        // If the key reads back as null, getOwner throws DaoException.
        if (in.readByte() == 0) {
            owner__resolvedKey = null;
        } else {
            owner__resolvedKey = in.readLong();
        }
        comments = (com.cysavik.database2.Comments) in.readValue(com.cysavik.database2.Comments.class.getClassLoader());
        if (in.readByte() == 0) {
            comments__resolvedKey = null;
        } else {
            comments__resolvedKey = in.readLong();
        }
        likes = (com.cysavik.database2.Likes) in.readValue(com.cysavik.database2.Likes.class.getClassLoader());
        if (in.readByte() == 0) {
            likes__resolvedKey = null;
        } else {
            likes__resolvedKey = in.readLong();
        }
        ar_object = (com.cysavik.database2.ChatARObject) in.readValue(com.cysavik.database2.ChatARObject.class.getClassLoader());
        if (in.readByte() == 0) {
            ar_object__resolvedKey = null;
        } else {
            ar_object__resolvedKey = in.readLong();
        }
        video = (com.cysavik.database2.ChatVideo) in.readValue(com.cysavik.database2.ChatVideo.class.getClassLoader());
        if (in.readByte() == 0) {
            video__resolvedKey = null;
        } else {
            video__resolvedKey = in.readLong();
        }
        image = (com.cysavik.database2.ChatImage) in.readValue(com.cysavik.database2.ChatImage.class.getClassLoader());
        if (in.readByte() == 0) {
            image__resolvedKey = null;
        } else {
            image__resolvedKey = in.readLong();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each nullable Long is written as a presence byte, with the value following only when it is
     * present; the constructor above relies on this layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(created);
        dest.writeString(type);
        dest.writeByte((byte) (is_deleted ? 1 : 0));
        if (owner_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(owner_rel_id);
        }
        if (comments_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(comments_rel_id);
        }
        if (likes_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(likes_rel_id);
        }
        if (ar_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ar_rel_id);
        }
        if (video_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(video_rel_id);
        }
        if (image_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(image_rel_id);
        }
        // writeValue writes a type tag before the object, so a null owner is also accepted and
        // reads back as null.
        dest.writeValue(owner);
        if (owner__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(owner__resolvedKey);
        }
        dest.writeValue(comments);
        if (comments__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(comments__resolvedKey);
        }
        dest.writeValue(likes);
        if (likes__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(likes__resolvedKey);
        }
        dest.writeValue(ar_object);
        if (ar_object__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(ar_object__resolvedKey);
        }
        dest.writeValue(video);
        if (video__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(video__resolvedKey);
        }
        dest.writeValue(image);
        if (image__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(image__resolvedKey);
        }
    }

    /**
     * Returns whatever is cached, with no session check and no loading, so the result is null
     * until a getter, setter or parcel has filled it.
     */
    public ChatARObject getNotSafeArObj(){
        return ar_object;
    }

    public ChatVideo getNonSafeVideo() {
        return video;
    }

    public ChatImage getNonSafeImage() {
        return image;
    }

    public Comments getNonSafeComments() {
        return comments;
    }

    public Likes getNonSafeLikes() {
        return likes;
    }

    public User getNonSafeOwner() {
        return owner;
    }

    /**
     * Two posts are equal when they have the same runtime class and equal ids; all other fields
     * are ignored, so a post and its reloaded copy compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (getClass() == o.getClass()) {
            WallPost n = (WallPost) o;
            return id.equals(n.id);

        } else return false;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
    /**
     * "ar" gives "AR" and "image" gives "Photo"; every other value, including "video" and
     * "video_ar", gives "Video".
     */
    public String getSimpleType(){
        if (type.equals(TYPES.AR.toString())){
            return "AR";
        } else if (type.equals(TYPES.IMAGE.toString())){
            return "Photo";
        }
        return "Video";
    }
}
