/*
 * Wraps the stored user record from UserBase with display and chat-list behaviour: it picks a
 * display name and avatar, answers the Chatter and Choosable queries, and writes itself to and
 * from a Parcel. The local name and the followed flag are not fields of the record; they are read
 * from and written to separate DAOs reached through CacheDatabase2.getCallbacks(), and cached in
 * mLocalName and mFollowed. getLocalName and isFollowed reload from the database on every call, so
 * getName, toString and isFollowedUser each hit the DAOs too. A User also acts as a chat-list
 * entry with no chat, no messages and a chatter id equal to the negated user id.
 */
package com.cysavik.database2;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database1.SuggestUser;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.model.chat.ChatMuteStatus;
import com.cysavik.ui.adapter.chat.Choosable;

import java.io.Serializable;

public class User extends UserBase implements Parcelable, Chatter, Choosable, Serializable, Cloneable {

    public static final String TAG = User.class.getName();
    public static final String MALE_GENDER = "m";

    /**
     *  -2147483646 - for old tutorial
     */
    public static final Long OLD_TUTOR_USER_ID = -2147483646L;
    /**
     * Id that isTutor, initTutorUser and the avatar getters treat as the built-in tutorial user.
     */
    public static final Long TUTOR_USER_ID = 1L;
    /**
     * isDefaultUser compares the id against this value.
     */
    public static final Long DEFAULT_ID = -1L;
    /**
     * isStub compares the id against this value.
     */
    public static final Long STUB_USER = -2147483645L;

    /**
     * Cache of the local name; getLocalName overwrites it from the database on every call, so a
     * value set by setLocalName lasts only until the next getLocalName, getName or toString.
     */
    private String mLocalName;

    /**
     * Last followed flag loaded or set; isFollowed recomputes it from the DAO each time rather
     * than returning it.
     */
    private Boolean mFollowed;

    public User() {
        super();
    }

    public User(final Long id) {
        super(id);
    }

    public User(final Long id,
                final long quickblox_id,
                final String type,
                final String creation_time,
                final String username,
                final String first_name,
                final String last_name,
                final String custom_name,
                final String full_name,
                final String email,
                final String avatar,
                final String avatar_thumbnail,
                final boolean blacklisted,
                final String about,
                final String phone,
                final boolean online,
                final long last_online,
                final String local_id,
                final boolean channel,
                final boolean bot,
                final boolean suggestion,
                final Long birthday,
                final String gender) {
        super(id,
                quickblox_id,
                type,
                creation_time,
                username,
                first_name,
                last_name,
                custom_name,
                full_name,
                email,
                avatar,
                avatar_thumbnail,
                blacklisted,
                about,
                phone,
                online,
                last_online,
                local_id,
                channel,
                bot,
                suggestion,
                birthday,
                gender);
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same String and Long references
     * as this object.
     */
    @Override
    public User clone() throws CloneNotSupportedException {
        return (User) super.clone();
    }

    /**
     * For the tutor it returns a drawable URI string built from the resource id. Otherwise it
     * returns the thumbnail, or the full avatar when the thumbnail is null or ""; the result is
     * null if both are null.
     */
    @Nullable
    public String getPreparedAvatarThumbnail() {
        if (isTutor()) {
            return "drawable://" + R.drawable.img_bot_avatar170;
        }
        return TextUtils.isEmpty(avatar_thumbnail) ? avatar : avatar_thumbnail;
    }

    @Nullable
    public String getPreparedAvatar() {
        if (isTutor()) {
            return "drawable://" + R.drawable.img_bot_avatar170;
        }
        return avatar;
    }

    /**
     * Turns this object into the tutor user in place: it sets the tutor id and type "0", and fills
     * the three name fields from a string resource, or from a literal when no Context is given.
     */
    public void initTutorUser(Context context) {
        id = TUTOR_USER_ID;
        type = "0";
        if (context != null) {
            username = context.getResources().getString(R.string.tutorial_username);
            first_name = context.getResources().getString(R.string.tutorial_username);
            full_name = context.getResources().getString(R.string.tutorial_username);
        } else {
            username = "Cysavik";
            first_name = "Cysavik";
            full_name = "Cysavik";
        }
        about = "";

    }

    /**
     * Matches on id alone against another User or a SuggestUser; for example, a User and a
     * SuggestUser with id 7 compare equal.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() == o.getClass()) {
            User another = (User) o;
            return id.equals(another.id);
        } else if (o.getClass() == SuggestUser.class) {
            SuggestUser another = (SuggestUser) o;
            return id.equals(another.getId());
        }
        return false;
    }

    /**
     * Derived from id only, to agree with equals; for example, id 10 gives 310. The cast keeps the
     * low 32 bits of the long product.
     */
    public int hashCode() {
        return (int) (31L * id);
    }

    @Nullable
    public String getFull_name() {
        return super.getFull_name();
    }

    /**
     * Same as getFull_name but returns "" instead of null.
     */
    @NonNull
    public String getServerName() {
        return super.getFull_name() == null ? "" : super.getFull_name();
    }

    @Nullable
    public String getAbout() {
        return super.getAbout();
    }

    @NonNull
    public String getNotNullAbout() {
        return super.getAbout() == null ? "" : super.getAbout();
    }

    /**
     * Queries the DAO each time: a missing row counts as not followed.
     */
    public boolean isFollowed() {
        UserFollowed followed = getFollowed();
        mFollowed = followed != null && followed.getIs_followed();
        return mFollowed;
    }

    public UserFollowed getFollowed() {
        return CacheDatabase2.getCallbacks().getUserFollowedDao().load(getId());
    }
    
    /**
     * Only updates the in-memory flag; the database row is left unchanged.
     */
    public void setOnlyBooleanSaveAfterFollow(final boolean follow) {
        mFollowed = follow;
    }

    /**
     * Updates the cached flag and then inserts or replaces the UserFollowed row keyed by this
     * user's id.
     */
    public void setFollow(final boolean isFollowed) {
        setOnlyBooleanSaveAfterFollow(isFollowed);
        CacheDatabase2.getCallbacks().getUserFollowedDao().insertOrReplace(new UserFollowed(getId(), isFollowed));
    }

    /**
     * If the database cannot be opened, the exception is reported as non-fatal and the result
     * falls back to "". A missing row also gives "", so callers never get null from this method.
     */
    public String getLocalName() {
        UserLocalName localName = null;
        try {
            localName = CacheDatabase2.getCallbacks().getUserLocalNameDao().load(getId());
        } catch (SQLiteCantOpenDatabaseException exception) {
            CysavikApp.reportNonFatal(exception);
        }

        if (localName != null) {
            mLocalName = localName.getLocal_name();
        } else {
            mLocalName = "";
        }
        return mLocalName;
    }

    public void setLocalName(String localName) {
        mLocalName = localName;
    }

    /**
     * Call this after setLocalName and before any getLocalName, getName or toString, or the new
     * value is replaced by the stored one. If mLocalName is null, the stored value (or "") is
     * loaded and written back unchanged.
     */
    public void saveLocalName() {
        final String localName = mLocalName != null ? mLocalName : getLocalName();
        CacheDatabase2.getCallbacks().getUserLocalNameDao().insertOrReplace(new UserLocalName(getId(), localName));
    }

    public boolean isDefaultUser() {
        return DEFAULT_ID.equals(id);
    }

    @Override
    public String toString() {
        return "id = " + getId() +
                " name = " + getName() +
                " isFollowed = " + isFollowed();
    }

    /**
     * Null-tolerant helper; a null user gives "".
     */
    @NonNull
    public static String getName(final User user) {
        return user == null ? "" : user.getName();
    }

    @NonNull
    public static String getServerName(final User user) {
        return user == null ? "" : user.getServerName();
    }

    /**
     * Returns the first candidate that is non-empty after trimming, in this order: local name,
     * full name, custom name, last name, first name, phone, otherwise "". For example, a local
     * name of "  " with a full name of " Ann " returns "Ann".
     */
    @NonNull
    @Override
    public String getName() {
        final String localName = getLocalName();
        if (! TextUtils.isEmpty(localName) && ! TextUtils.isEmpty(localName.trim())) {
            return localName.trim();
        }

        final String fullName = getFull_name();
        if ((fullName != null) && (! TextUtils.isEmpty(fullName.trim()))) {
            return fullName.trim();
        }

        final String customName = getCustom_name();
        if ((customName != null) && (! TextUtils.isEmpty(customName.trim()))) {
            return customName.trim();
        }

        final String lastName = getLast_name();
        if ((lastName != null) && (! TextUtils.isEmpty(lastName.trim()))) {
            return lastName.trim();
        }

        final String firstName = getFirst_name();
        if ((firstName != null) && (! TextUtils.isEmpty(firstName.trim()))) {
            return firstName.trim();
        }

        final String phoneNumber = getPhone();
        if ((phoneNumber != null) && (! TextUtils.isEmpty(phoneNumber.trim()))) {
            return phoneNumber.trim();
        }

        return "";
    }

    /**
     * The methods from here down to isClearHistory answer the Chatter interface for a user who has
     * no chat yet. They report no chat, no last message, zero unread, zero dates, and a fake,
     * non-group chat with zero messages. The setters ignore their input.
     */
    @Override
    public CharSequence getPreparedLastMessage() {
        return null;
    }

    @Override
    public void updatePreparedLastMessage() {
        // do nothing
    }

    /**
     * Builds a new status object keyed by the chatter id (the negated user id) on every call.
     */
    @Override
    public ChatMuteStatus getDisturbState() {
        return new ChatMuteStatus(getChatterId());
    }

    @Override
    public String getAvatarThumbnail() {
        return getPreparedAvatarThumbnail();
    }

    @Override
    public Chat getChat() {
        return null;
    }

    @Override
    public Message getLastMessage() {
        return null;
    }

    @Override
    public int getSavedCountUnread() {
        return 0;
    }

    @Override
    public void setSavedCountUnread(int unreadedCount) {
        // do nothing
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public boolean isFollowedUser() {
        return isFollowed();
    }

    @Override
    public boolean isFakeChat() {
        return true;
    }

    @Override
    public long getLastMessageDate() {
        return 0;
    }

    @Override
    public boolean isUser() {
        return true;
    }

    @Override
    public boolean isZeroMessages() {
        return true;
    }

    /**
     * A user entry stands for itself as the other party.
     */
    @Override
    public User getOtherUserThrowNonFatalCrash() {
        return this;
    }

    @Override
    public boolean isSuggestion() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * The bot answer ignores the bot field and is true only for the tutor id.
     */
    @Override
    public boolean isBot() {
        return isTutor();
    }

    @Override
    public boolean isTutorChat() {
        return isTutor();
    }

    public String getNameForAutoAvatar() {
        return getName();
    }

    public boolean isTutor() {
        return isTutor(getId());
    }

    public static boolean isTutor(final Long id) {
        return TUTOR_USER_ID.equals(id);
    }

    /**
     * Negates the user id, e.g. id 5 gives -5, and getChoosableId reuses it. A null id makes the
     * unboxing throw.
     */
    @Override
    public Long getChatterId() {
        return - getId();
    }

    @Override
    public Long getChoosableId() {
        return getChatterId();
    }

    @Override
    public boolean isYouLeft() {
        return false;
    }

    /**
     * True only when the id equals STUB_USER.
     */
    @Override
    public boolean isStub() {
        return STUB_USER.equals(id);
    }

    @Override
    public long getClearHistoryDate() {
        return 0;
    }

    @Override
    public boolean isClearHistory() {
        return false;
    }

    @Override
    public boolean chooseNewAdmin() {
        return false;
    }









    // Parcelable

    @SuppressWarnings("WeakerAccess")
    protected User(Parcel in) {
        // Reads in exactly the order writeToParcel writes: the two cached values first, then the
        // base fields. Any field added to one side must be added at the same position on the
        // other.
        mLocalName = in.readString();
        mFollowed = (Boolean) in.readValue(Boolean.class.getClassLoader());

        id = (Long) in.readValue(Long.class.getClassLoader());
        quickblox_id = in.readLong();
        type = in.readString();
        creation_time = in.readString();
        username = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        custom_name = in.readString();
        full_name = in.readString();
        email = in.readString();
        avatar = in.readString();
        avatar_thumbnail = in.readString();
        blacklisted = in.readByte() != 0;
        about = in.readString();
        phone = in.readString();
        online = in.readByte() != 0;
        last_online = in.readLong();
        local_id = in.readString();
        channel = in.readByte() != 0;
        bot = in.readByte() != 0;
        suggestion = in.readByte() != 0;
        birthday = (Long) in.readValue(Long.class.getClassLoader());
        gender = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable Longs and the Boolean go through writeValue so that null survives; primitive
     * booleans are packed as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mLocalName);
        dest.writeValue(mFollowed);

        dest.writeValue(id);
        dest.writeLong(quickblox_id);
        dest.writeString(type);
        dest.writeString(creation_time);
        dest.writeString(username);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(custom_name);
        dest.writeString(full_name);
        dest.writeString(email);
        dest.writeString(avatar);
        dest.writeString(avatar_thumbnail);
        dest.writeByte(blacklisted ? (byte) 1 : (byte) 0);
        dest.writeString(about);
        dest.writeString(phone);
        dest.writeByte(online ? (byte) 1 : (byte) 0);
        dest.writeLong(last_online);
        dest.writeString(local_id);
        dest.writeByte(channel ? (byte) 1 : (byte) 0);
        dest.writeByte(bot ? (byte) 1 : (byte) 0);
        dest.writeByte(suggestion ? (byte) 1 : (byte) 0);
        dest.writeValue(birthday);
        dest.writeString(gender);
    }

    /**
     * The Parcelable factory that Android uses to rebuild User objects and arrays from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {

        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
