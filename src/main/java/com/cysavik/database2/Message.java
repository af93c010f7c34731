/*
 * Holds one chat message as a database entity built on MessageBase, adding behaviour on top of the
 * stored columns. It builds tutor messages locally and tracks read, played and delivered receipts
 * as lists of entries keyed by user id, with pseudo ids for the local and special marks. It also
 * works out whether the message's media is already on disk or in the streaming cache, and resolves
 * the owner from the cache or, failing that, the network. Parcelling copies the stored fields, the
 * resolved relations and the extra in-memory flags in a fixed order that the reading constructor
 * mirrors. Writes go through the DAOs from CacheDatabase2, some on the database pool and some on
 * the calling thread.
 */
package com.cysavik.database2;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alsavio.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheSpan;
import com.google.android.exoplayer2.upstream.cache.CacheKeyFactory;
import com.google.android.exoplayer2.upstream.cache.ContentMetadata;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.enums.MessageStatus;
import com.cysavik.exception.FatalException;
import com.cysavik.exception.MessageIdFatalException;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ReceiptsHolder;
import com.cysavik.util.ChatItem;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Message extends MessageBase implements Parcelable, ReceiptsHolder, ChatItem, Cloneable {

    public static final String TYPE_STICKER = "sticker";
    public static final String TYPE_AUDIO_STICKER = "audio_sticker";
    public static final String TYPE_TEXT_STICKER = "text_sticker";
    public static final String TYPE_LOADED_IMAGE = "loaded_image";
    public static final String TYPE_LOADED_VIDEO = "loaded_video";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_CALL = "call";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ACTION = "action";
    public static final String TYPE_PROFILE_INCENTIVE = "profile_incentive";
    public static final String TYPE_ACTIVE_STICKER_ANSWER = "interactive_sticker_response";
    public static final String TYPE_AR = "ar";
    public static final String TYPE_GEO_AR = "geo_ar";
    public static final String TYPE_VIDEO_AR = "video_ar";
    public static final String TYPE_ACTIVE_STICKER_QUERY = "interactive_sticker";
    public static final String TYPE_USER = "user";
    public static final int THUMBNAIL_SIZE = 200;

    public static final long NOT_PLAYED = 0;
    /**
     * LOCAL_STATUS and SPECIAL_STATUS are put into the user id slot of Read and Played entries.
     * This keeps local and special marks in the same receipt lists as real users' receipts, where
     * the same contains lookups find them.
     */
    public static final long LOCAL_STATUS = -100500;
    public static final long SPECIAL_STATUS = 3;
    /**
     * Templates for the read, played and delivered lookups. Only their user id is copied into
     * stored entries; their timestamp and message id stay 0. The self lookups use templates
     * built from the current user id at each call.
     */
    private static final Read localRead = new Read(Message.LOCAL_STATUS, 0, 0L);
    private static final Read selfRead = new Read(CurrentUser.getCurrentUserId(), 0, 0L);
    private static final Read specialRead = new Read(Message.SPECIAL_STATUS, 0, 0L);
    private static final Played localPlayed = new Played(Message.LOCAL_STATUS, 0, 0L);
    private static final Played selfPlayed = new Played(CurrentUser.getCurrentUserId(), 0, 0L);
    private static final Played specialPlayed = new Played(Message.SPECIAL_STATUS, 0, 0L);
    private static final Delivered selfDelivered = new Delivered(CurrentUser.getCurrentUserId(), 0, 0L);

    /**
     * Built fresh on each call, so the lookup uses whoever is the current user now rather than an
     * id captured when the class was loaded.
     */
    private static Read selfReadTemplate() {
        return new Read(CurrentUser.getCurrentUserId(), 0, 0L);
    }

    private static Played selfPlayedTemplate() {
        return new Played(CurrentUser.getCurrentUserId(), 0, 0L);
    }

    private static Delivered selfDeliveredTemplate() {
        return new Delivered(CurrentUser.getCurrentUserId(), 0, 0L);
    }
    /**
     * Values held in status for outgoing messages; isSended treats only STATE_SENT as sent.
     */
    public static final int STATE_DURING = 0;
    public static final int STATE_NOT_SENT = 1;
    public static final int STATE_SENT = 2;
    public static final int STATE_TRANSCODING = 3;
    /**
     * Rebuilds a message through Message(Parcel), which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * The flags below are in-memory only and are not passed to the full-row constructor. All of
     * them except downloading are carried through writeToParcel.
     */
    private boolean mIsPredictionDisabled;
    private String notifTitle;
    private boolean mPlayNow;
    /**
     * Pending status change recorded by changeStatus; null when none is pending.
     */
    private MessageStatus mStatusToChange;
    private boolean downloading;

    public Message() {
    }

    public Message(Long internalId) {
        super(internalId);
    }


    /**
     * Full-row constructor; every argument is passed on to MessageBase in the same order.
     */
    public Message(Long internalId, String id, String type, long timestamp,
            long serverTimestamp, Long owner_rel_id, Long system_mess_to_users_rel_id,
            Long receiver_rel_id, Long chat, String text, boolean is_mine,
            boolean is_status, String local_path, Integer status, String forwardId,
            Long audio_rel_id, Long video_rel_id, Long image_rel_id,
            Long sticker_rel_id, String url, boolean responded, Long response,
            long size, Long action_rel_id, Long call_rel_id, Long geo_rel_id,
            Long ar_rel_id) {
        super(internalId, id, type, timestamp, serverTimestamp, owner_rel_id,
                system_mess_to_users_rel_id, receiver_rel_id, chat, text, is_mine,
                is_status, local_path, status, forwardId, audio_rel_id, video_rel_id,
                image_rel_id, sticker_rel_id, url, responded, response, size,
                action_rel_id, call_rel_id, geo_rel_id, ar_rel_id);
    }

    /**
     * internalId is AppUtils.hashString of the server id, so the local key is derived from the id;
     * reloadCheck reports when a stored row with this key carries a different server id.
     */
    public Message(String id) {
        super(Long.valueOf(AppUtils.hashString(id)));
        setId(id);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o.getClass() != this.getClass())
            return false;
        Message msg = (Message) o;
        if (id != null && msg.id != null)
            return id.equals(msg.id);
        return internalId.equals(msg.internalId);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Reports only whether owner and url are set, not their contents.
        return "internalId = " + internalId + " id = " + id + " chat_id = " + chat + " type = " + type
                + " owner exist = " + (owner != null) + " is_mine = " + is_mine + " is_status = " + is_status + " status = " + status + " image exist = " + (url != null);
    }

    @Override
    public Message clone() {
        Message msg = null;
        try {
            msg = (Message) super.clone();

            // obtainOwnerFromDb may also store the loaded owner back on this message before the
            // copy receives a clone of it.
            User ownerObj = this.obtainOwnerFromDb();
            if (ownerObj != null)
                msg.owner = ownerObj.clone();
            if (receiver != null)
                msg.receiver = receiver.clone();
            if (getVideo() != null)
                msg.video = this.video.clone();
            if (getSticker() != null)
                msg.sticker = this.sticker.clone();
            if (getAudio() != null)
                msg.audio = this.audio.clone();
            if (getLocation() != null)
                msg.location = this.location.clone();
            if (getAr_object() != null) {
                // touch the lazy relations so they are resolved before the AR object is cloned
                List<ARModelAttach> ar_models = ar_object.getAr_models();
                if (ar_models != null && !ar_models.isEmpty()) {
                    // Only the first model attachment is touched.
                    ARModelAttach attach = ar_models.get(0);
                    attach.getAr_model();
                }
                List<ARMediaAttach> media = ar_object.getMedia();
                if (media != null && !media.isEmpty()) {
                    for (ARMediaAttach mediaAttach : media) {
                        // Image attachments resolve their image; any other attachment type
                        // resolves its video.
                        if (mediaAttach.getType().equals(ArContent.Type.IMAGE.toString())) {
                            mediaAttach.getImage();
                        } else {
                            mediaAttach.getVideo();
                        }
                    }
                }
                msg.ar_object = this.ar_object.clone();
            }

        } catch (Exception ex) {
            CysavikApp.reportNonFatal(ex);
        }
        return msg;
    }


    /**
     * Fills a local tutor message, and the given id serves as both the server id string and
     * internalId. The counterpart is the chat's other user, or else the tutor user from the cache;
     * with neither, it reports and returns with the message untouched. For is_my, it returns after
     * id, chat and type are set but before text, status and timestamp when no current user exists.
     */
    public void initTutorMessage(String text, long id, Chat chat, String type, boolean is_my, boolean is_status) {
        User toUser = chat.getOtherUserThrowNonFatalCrash();
        if (toUser == null) {
            toUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(User.TUTOR_USER_ID)).unique();

            if (toUser == null) {
                CysavikApp.reportNonFatal(new FatalException("bot user is null"));
                return;
            }
        }
        this.id = String.valueOf(id);
        this.internalId = id;
        this.chat = chat.getId();
        this.type = type;
        this.is_mine = is_my;
        this.is_status = is_status;
        if (is_my) {
            User currentUser = CurrentUser.getCurrentUserOrLogout();
            if (currentUser == null)
                return;
            setOwner(currentUser);
        } else {
            setOwner(toUser);
        }
        this.text = text;
        // 0 is STATE_DURING.
        this.status = 0;
        setCurrentTimestamp();
    }

    /**
     * Same flow as initTutorMessage, but the type is fixed to TYPE_LOADED_VIDEO and a video is
     * attached. localPath replaces local_path only when non-null.
     */
    public void initTutorMessageWithVideo(ChatVideo video, long id, Chat chat, boolean is_my, boolean is_status, String localPath) {
        User toUser = chat.getOtherUserThrowNonFatalCrash();
        if (toUser == null) {
            toUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(User.TUTOR_USER_ID)).unique();

            if (toUser == null) {
                CysavikApp.reportNonFatal(new FatalException("bot user is null"));
                return;
            }
        }
        this.id = String.valueOf(id);
        this.internalId = id;
        this.chat = chat.getId();
        this.type = TYPE_LOADED_VIDEO;
        this.is_mine = is_my;
        this.is_status = is_status;
        this.video = video;
        if (localPath != null)
            this.local_path = localPath;
        if (is_my) {
            User currentUser = CurrentUser.getCurrentUserOrLogout();
            if (currentUser == null)
                return;
            setOwner(currentUser);
        } else {
            setOwner(toUser);
        }
        this.status = 0;
        setCurrentTimestamp();
        // The field is already assigned above; setVideo is still called last with the same object,
        // so the base setter runs as well.
        setVideo(this.video);
    }

    /**
     * Unlike the text and video variants, the owner is the tutor user whatever is_my says, and a
     * missing tutor user is created with initTutorUser and stored. When server_id is given it
     * picks the sticker by primary key; otherwise the sticker is looked up by name. Returns false
     * when no sticker matches, though id, owner and timestamp are already set by then.
     */
    public boolean initTutorMessageWithSticker(Context context, long id, Chat chat, boolean is_my, boolean is_status, String name, Long server_id) {
        User toUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(User.TUTOR_USER_ID)).unique();
        if (toUser == null) {
            toUser = new User();
            toUser.initTutorUser(context);
            CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(toUser);
        }
        this.id = String.valueOf(id);
        this.internalId = id;
        this.chat = chat.getId();
        this.type = TYPE_STICKER;
        this.is_mine = is_my;
        this.is_status = is_status;
        setOwner(toUser);

        this.status = 0;
        setCurrentTimestamp();
        Sticker sticker;
        if (server_id != null) {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().load(server_id);
        } else {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().queryBuilder().where(StickerDao.Properties.Name.eq(name)).unique();
        }

        if (sticker == null)
            return false;
        setSticker(sticker);
        return true;
    }

    /**
     * Same flow as initTutorMessageWithSticker, with commentSticker as the text and
     * TYPE_TEXT_STICKER as the type.
     */
    public boolean initTutorMessageWithCommentSticker(String commentSticker, Context context, long id, Chat chat, boolean is_my, boolean is_status, String name, Long server_id) {
        User toUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(User.TUTOR_USER_ID)).unique();
        if (toUser == null) {
            toUser = new User();
            toUser.initTutorUser(context);
            CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(toUser);
        }
        this.id = String.valueOf(id);
        this.internalId = id;
        this.chat = chat.getId();
        this.type = TYPE_TEXT_STICKER;
        this.is_mine = is_my;
        this.is_status = is_status;
        setOwner(toUser);

        this.text = commentSticker;
        this.status = 0;
        setCurrentTimestamp();
        Sticker sticker;
        new StringBuilder("initTutorMessageWithCommentSticker server_id ").append(server_id);
        if (server_id != null) {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().load(server_id);
        } else {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().queryBuilder().where(StickerDao.Properties.Name.eq(name)).unique();
        }

        if (sticker == null)
            return false;
        new StringBuilder("initTutorMessageWithCommentSticker server_id ").append(server_id);
        setSticker(sticker);
        return true;
    }

    /**
     * Same flow again, also attaching audio and an optional local path. On a missing sticker it
     * returns false before setAudio runs, so only the raw audio field has been set.
     */
    public boolean initTutorMessageWithAudioSticker(ChatAudio audio, Context context, long id, Chat chat, boolean is_my, boolean is_status, String name, Long server_id, String localPath) {
        User toUser = CacheDatabase2.getCallbacks().getUserDao().queryBuilder().where(UserDao.Properties.Id.eq(User.TUTOR_USER_ID)).unique();
        if (toUser == null) {
            toUser = new User();
            toUser.initTutorUser(context);
            CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(toUser);
        }
        this.id = String.valueOf(id);
        this.internalId = id;
        this.chat = chat.getId();
        this.type = TYPE_AUDIO_STICKER;
        this.is_mine = is_my;
        this.is_status = is_status;
        setOwner(toUser);
        this.audio = audio;
        if (localPath != null)
            this.local_path = localPath;
        this.status = 0;
        setCurrentTimestamp();
        Sticker sticker;
        if (server_id != null) {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().load(server_id);
        } else {
            sticker = CacheDatabase2.getCallbacks().getStickerDao().queryBuilder().where(StickerDao.Properties.Name.eq(name)).unique();
        }

        if (sticker == null)
            return false;
        setSticker(sticker);
        setAudio(this.audio);
        return true;
    }


    /**
     * The getNotSafe accessors return the field as it stands instead of going through the base
     * getters; null means not resolved yet or absent.
     */
    @Nullable
    public Sticker getNotSafeSticker() {
        return sticker;
    }

    @Nullable
    public Action getNotSafeAction() {
        return action;
    }

    @Nullable
    public ChatARObject getNotSafeArObj() {
        return ar_object;
    }

    @Nullable
    public User getNotSafeReceiver() {
        return receiver;
    }

    @Nullable
    public User getNotSafeTo() {
        return to;
    }

    /**
     * Passes the held to user back through setTo, then stores it in the user table only if no row
     * with its id exists yet; an existing row is left as is.
     */
    public void setupTo() {
        if (getNotSafeTo() != null) {
            setTo(getNotSafeTo());

            User userFrom = CacheDatabase2.getCallbacks().getUserDao().load(getNotSafeTo().getId());
            if (userFrom == null)
                CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(getNotSafeTo());
        }
    }

    @Nullable
    public ChatAudio getNotSafeAudio() {
        return audio;
    }

    @Nullable
    public ChatImage getNotSafeImage() {
        return image;
    }

    @Nullable
    public ChatVideo getNotSafeVideo() {
        return video;
    }

    @Nullable
    public GeoPoint getNotSafeLocation() {
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.notifTitle);
        dest.writeByte(this.mIsPredictionDisabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mPlayNow ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mStatusToChange == null ? -1 : this.mStatusToChange.ordinal());
        dest.writeValue(this.internalId);
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.clientCreationTime);
        dest.writeValue(this.owner_rel_id);
        dest.writeValue(this.system_mess_to_users_rel_id);
        dest.writeValue(this.receiver_rel_id);
        dest.writeValue(this.chat);
        dest.writeString(this.text);
        dest.writeByte(this.is_mine ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_status ? (byte) 1 : (byte) 0);
        dest.writeString(this.local_path);
        dest.writeValue(this.status);
        dest.writeString(this.forwardId);
        dest.writeValue(this.audio_rel_id);
        dest.writeValue(this.video_rel_id);
        dest.writeValue(this.image_rel_id);
        dest.writeValue(this.sticker_rel_id);
        dest.writeString(this.url);
        dest.writeByte(this.responded ? (byte) 1 : (byte) 0);
        dest.writeValue(this.response);
        dest.writeLong(this.size);
        dest.writeValue(this.action_rel_id);
        dest.writeValue(this.call_rel_id);
        dest.writeParcelable(this.owner, flags);
        dest.writeValue(this.owner__resolvedKey);
        dest.writeParcelable(this.to, flags);
        dest.writeValue(this.to__resolvedKey);
        dest.writeParcelable(this.receiver, flags);
        dest.writeValue(this.receiver__resolvedKey);
        dest.writeParcelable(this.audio, flags);
        dest.writeValue(this.audio__resolvedKey);
        dest.writeParcelable(this.video, flags);
        dest.writeValue(this.video__resolvedKey);
        dest.writeParcelable(this.image, flags);
        dest.writeValue(this.image__resolvedKey);
        dest.writeParcelable(this.sticker, flags);
        dest.writeValue(this.sticker__resolvedKey);
        dest.writeParcelable(this.action, flags);
        dest.writeValue(this.action__resolvedKey);
        dest.writeParcelable(this.call, flags);
        dest.writeValue(this.call__resolvedKey);
        dest.writeValue(this.location);
        // A flag byte marks whether a long follows, because writeLong can't carry null; the reader
        // checks the same flag before reading the value.
        if (this.location__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.location__resolvedKey);
        }
        if (this.geo_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.geo_rel_id);
        }
        if (this.ar_rel_id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.ar_rel_id);
        }
        // Written with writeValue; the reader casts the value back to ChatARObject.
        dest.writeValue(this.ar_object);
        if (this.ar_object__resolvedKey == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.ar_object__resolvedKey);
        }
    }

    protected Message(Parcel in) {
        this.notifTitle = in.readString();
        this.mIsPredictionDisabled = in.readByte() != 0;
        this.mPlayNow = in.readByte() != 0;
        int tmpMStatusToChange = in.readInt();
        // -1 maps back to null; any other value indexes MessageStatus.values(), so 0 becomes the
        // first constant.
        this.mStatusToChange = tmpMStatusToChange == -1 ? null : MessageStatus.values()[tmpMStatusToChange];
        // Relations below are read with each type's class loader, matching the writeParcelable
        // calls.
        this.internalId = (Long) in.readValue(Long.class.getClassLoader());
        this.id = in.readString();
        this.type = in.readString();
        this.timestamp = in.readLong();
        this.clientCreationTime = in.readLong();
        this.owner_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.system_mess_to_users_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.receiver_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.chat = (Long) in.readValue(Long.class.getClassLoader());
        this.text = in.readString();
        this.is_mine = in.readByte() != 0;
        this.is_status = in.readByte() != 0;
        this.local_path = in.readString();
        this.status = (Integer) in.readValue(Integer.class.getClassLoader());
        this.forwardId = in.readString();
        this.audio_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.video_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.image_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.sticker_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.url = in.readString();
        this.responded = in.readByte() != 0;
        this.response = (Long) in.readValue(Long.class.getClassLoader());
        this.size = in.readLong();
        this.action_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.call_rel_id = (Long) in.readValue(Long.class.getClassLoader());
        this.owner = in.readParcelable(User.class.getClassLoader());
        this.owner__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.to = in.readParcelable(User.class.getClassLoader());
        this.to__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.receiver = in.readParcelable(User.class.getClassLoader());
        this.receiver__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.audio = in.readParcelable(ChatAudio.class.getClassLoader());
        this.audio__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.video = in.readParcelable(ChatVideo.class.getClassLoader());
        this.video__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.image = in.readParcelable(ChatImage.class.getClassLoader());
        this.image__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.sticker = in.readParcelable(Sticker.class.getClassLoader());
        this.sticker__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.action = in.readParcelable(Action.class.getClassLoader());
        this.action__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.call = in.readParcelable(ChatCall.class.getClassLoader());
        this.call__resolvedKey = (Long) in.readValue(Long.class.getClassLoader());
        this.location = (GeoPoint) in.readValue(GeoPoint.class.getClassLoader());
        if (in.readByte() == 0) {
            this.location__resolvedKey = null;
        } else {
            this.location__resolvedKey = in.readLong();
        }
        if (in.readByte() == 0) {
            this.geo_rel_id = null;
        } else {
            this.geo_rel_id = in.readLong();
        }
        if (in.readByte() == 0) {
            this.ar_rel_id = null;
        } else {
            this.ar_rel_id = in.readLong();
        }
        this.ar_object = (ChatARObject) in.readValue(ChatARObject.class.getClassLoader());
        if (in.readByte() == 0) {
            this.ar_object__resolvedKey = null;
        } else {
            this.ar_object__resolvedKey = in.readLong();
        }
    }

    /**
     * Shifts the stored timestamp by the server delta through TimeFormatter; a 0 timestamp is
     * reported first by getNotNullTimestamp.
     */
    public long getCurrentTimezoneTimestamp() {
        return TimeFormatter.getInstance().getMessageTimestampWithServerDelta(getNotNullTimestamp());
    }

    public String getCurrentTimezoneTime() {
        return TimeFormatter.getInstance().getMessageTimeFormatWithDelta(getNotNullTimestamp());
    }

    public void setCurrentTimestamp() {
        // Stores device time converted to server time: with the clock at 1,000,500 ms and a server
        // delta of 500, the timestamp becomes 1,000,000.
        setTimestamp(System.currentTimeMillis() - TimeFormatter.getInstance().getServerTimeDelta());
    }

    /**
     * A missing timestamp still comes back as 0; the method only reports a non-fatal carrying the
     * ids needed to trace it.
     */
    public Long getNotNullTimestamp() {
        long newTimestamp = getTimestamp();
        if (newTimestamp == 0L)
            CysavikApp.reportNonFatal(new NullPointerException("msg.getTimestamp()==null, msgId = " + getId() + ", chatId = " + getChat() + ", newTimestamp = " + newTimestamp + ", my userId = " + CurrentUser.getCurrentUserId()));
        return newTimestamp;
    }

    @Override
    public void setLocal_path(String local_path) {
        super.setLocal_path(local_path);
    }

    @Override
    public void update() {
        CysavikApp.getInstance().executeOnDatabasePool(() -> {
            try {
                CacheDatabase2.getCallbacks().getMessageDao().update(Message.this);
                CacheDatabase2.getCallbacks().getMessageDao().refresh(Message.this);
            } catch (DaoException e) {
                e.printStackTrace();
            }
        });
    }

    public String getNotifTitle() {
        return notifTitle;
    }

    public void setNotifTitle(String notifTitle) {
        this.notifTitle = notifTitle;
    }

    /**
     * True once any delivered entry exists, from any user.
     */
    public boolean isDelivered() {
        return !getDeliveredList().isEmpty();
    }

    public boolean isReadAnyUser() {
        return !getReadList().isEmpty();
    }

    /**
     * True only when the current user has a read entry; isRead also accepts the local and special
     * marks.
     */
    public boolean isServerRead() {
        return getReadList().contains(selfReadTemplate());
    }

    public boolean isLocalRead() {
        return getReadList().contains(localRead);
    }

    public boolean isSpecialRead() {
        return getReadList().contains(specialRead);
    }

    public boolean isRead() {
        return isServerRead() || isLocalRead() || isSpecialRead();
    }

    /**
     * System messages never take delivery receipts.
     */
    private boolean isDeliverable() {
        return !TYPE_SYSTEM.equals(getType());
    }

    /**
     * Needs a playable type, a non-tutor sender other than the current user, and no played entry
     * from the current user yet.
     */
    public boolean isPlayableToServer() {
        return isPlayable() && !isTutor() && !getIs_mine() && !isServerPlayed();
    }

    public boolean isPlayable() {
        // Video, both AR kinds, plain audio and audio stickers count; text, images and the other
        // sticker kinds do not.
        return TYPE_LOADED_VIDEO.equals(getType()) || TYPE_VIDEO_AR.equals(getType()) || TYPE_AUDIO.equals(getType())
                || TYPE_AUDIO_STICKER.equals(getType()) || TYPE_AR.equals(getType()) || TYPE_GEO_AR.equals(getType());
    }

    public boolean isPlayedAnyUser() {
        return !getPlayedList().isEmpty();
    }

    public boolean isServerPlayed() {
        return isPlayedAnyUser() && getPlayedList().contains(selfPlayedTemplate());
    }

    public boolean isLocalPlayed() {
        return isPlayedAnyUser() && getPlayedList().contains(localPlayed);
    }

    /**
     * Counts the local and self marks but not the special mark, unlike isRead, which accepts all
     * three.
     */
    public boolean isPlayed() {
        return isPlayedAnyUser() && (getPlayedList().contains(localPlayed) || getPlayedList().contains(selfPlayedTemplate()));
    }

    /**
     * One message goes through the asynchronous update(). Two or more are written in one
     * transaction on the calling thread and then refreshed one by one, and each refresh failure is
     * reported without stopping the rest. An empty list does nothing.
     */
    public static void updateInTx(List<Message> messages) {
        if (messages.size() == 1)
            messages.get(0).update();
        if (messages.size() > 1) {
            CacheDatabase2.getCallbacks().getMessageDao().updateInTx(messages);

            for (Message msg : messages) {
                try {
                    CacheDatabase2.getCallbacks().getMessageDao().refresh(msg);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        }
    }

    /**
     * Returns local_path when it is set. Otherwise, for the two video types only, it asks the
     * player cache for spans under the default key of the video URL and returns the first span's
     * file; it returns null when there is no span or for any other type.
     */
    public String getPath() {
        String path = getLocal_path();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        switch (type) {

            case Message.TYPE_LOADED_VIDEO:
            case Message.TYPE_VIDEO_AR:

                Uri uri = Uri.parse(getVideo().url);
                String cacheKey = CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(uri));
                Iterator<CacheSpan> iter = CacheDataSourceFactory.getCache().getCachedSpans(cacheKey).iterator();
                if (!iter.hasNext()) return null;
                // A cached span covers a byte range, so this file can hold part of the content
                // rather than all of it.
                File f = iter.next().file;
                if (f == null) return null;
                return f.getAbsolutePath();
        }
        return null;
    }


    /**
     * Full content in the streaming cache counts as downloaded, too.
     */
    public boolean isMediaDownloaded() {
        DownloadedState state = getDownloadedState();
        return state == DownloadedState.DOWNLOADED || state == DownloadedState.DOWNLOADED_BY_STREAMING;
    }

    /**
     * Checks in order: the recorded local_path, then the expected file location for the type,
     * then, for video, the streaming cache. Finding the expected file rewrites local_path and
     * queues update() even when the size check then fails, so the next call starts from that path.
     */
    public DownloadedState getDownloadedState() {
        if (local_path != null) {
            File f = new File(local_path);
            if (f.exists()) {
                new StringBuilder("isMediaDownloaded f.len = ").append(f.length() / 1024).append(" size = ").append(size);
                if (isFileIntegrity(f))
                    return DownloadedState.DOWNLOADED;
            }
        }

        switch (type) {
            case Message.TYPE_LOADED_VIDEO:
            case Message.TYPE_VIDEO_AR: {
                File f = new File(Uri.parse(AppUtils.getMessageFile(this).getPath()).toString());
                if (f.exists()) {
                    local_path = f.getPath();
                    update();
                    if (isFileIntegrity(f))
                        return DownloadedState.DOWNLOADED;
                }

                String url = getVideo().getUrl();
                if (!TextUtils.isEmpty(url)) {
                    final Uri uri = Uri.parse(url);
                    String cacheKey = CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(uri));
                    // Full streaming means the bytes cached from offset 0 equal the content length
                    // held in the cache metadata, such as 5,000,000 of 5,000,000.
                    long contentLength = ContentMetadata.getContentLength(CacheDataSourceFactory.getCache().getContentMetadata(cacheKey));
                    if (contentLength == CacheDataSourceFactory.getCache().getCachedBytes(cacheKey, 0, contentLength))
                        return DownloadedState.DOWNLOADED_BY_STREAMING;
                }

                break;
            }
            case Message.TYPE_AUDIO_STICKER:
            case Message.TYPE_AUDIO: {
                // The audio file location is built from the audio id and the message type.
                final File f = new File(Uri.parse(AppUtils.getMediaFile(getAudio().getId().toString(), getType()).getPath()).toString());
                if (f.exists()) {
                    local_path = f.getPath();
                    update();
                    if (isFileIntegrity(f))
                        return DownloadedState.DOWNLOADED;
                }
                break;
            }
        }

        return DownloadedState.NOT_DOWNLOADED;
    }

    /**
     * size is treated as KiB, since the file length is divided by 1024. A message of size 500
     * passes with 499 KiB on disk (difference 1) but fails with 497 KiB (difference 3). A size of
     * 0, or one of the user's own messages, skips the check.
     */
    private boolean isFileIntegrity(File f) {
        long curSize = f.length() / 1024;
        return size == 0 || getIs_mine() || curSize >= size || Math.abs(size - curSize) < 2;

    }

    /**
     * Needs a resolved call relation as well as the call type.
     */
    public boolean isCall() {
        return getType().equals(TYPE_CALL) && getCall() != null;
    }

    /**
     * Incoming messages always count as sent. Own messages count only once status equals
     * STATE_SENT, so a null status counts as not sent.
     */
    public boolean isSended() {
        return !is_mine || (status != null && status == STATE_SENT);
    }

    /**
     * Decided by the to user's channel flag; no to user means not a channel.
     */
    public boolean isChannel() {
        User user = getTo();
        return user != null && user.getChannel();
    }

    /**
     * The resolved image's URL wins over the url column.
     */
    public String getSupportUrl() {
        ChatImage image = getImage();
        return image != null ? image.getUrl() : url;
    }

    public String getSupportUrl(ChatImage image) {
        return image != null ? image.getUrl() : url;
    }

    /**
     * For AR messages the passed URL is returned as given; other types ignore it and use
     * getSupportUrl().
     */
    public String getSupportUrl(String url) {
        return isAR() ? url : getSupportUrl();
    }


    /**
     * For AR messages, returns the first image attachment not yet downloaded, falling back to the
     * message image once all are downloaded; other types always return the message image.
     */
    public ChatImage getImageForDownload() {
        if (isAR()) {
            List<ARMediaAttach> attaches = getAr_object().getMedia();
            for (ARMediaAttach attach : attaches) {
                if (attach.getType().equals(ArContent.Type.IMAGE.toString()) && !attach.isDownloaded()) {
                    return attach.getImage();
                }
            }
            return getImage();
        } else {
            return getImage();
        }

    }

    @Override public
    @Nullable
    User getOwner() {
        return super.getOwner();
    }

    /**
     * Try to obtain owner user from Cache.
     *
     * @return null if owner isn't set in message or in the cache.
     */
    @Nullable
    public User obtainOwnerFromDb() {
        User owner = getOwner();
        if (owner == null) {
            UserDao ownerUserDao = CacheDatabase2.getCallbacks().getUserDao();
            owner = ownerUserDao.load(getOwner_rel_id());
            // A cache hit is kept on the message through setOwner, so later calls skip the query.
            if (owner != null)
                this.setOwner(owner);
        }

        return owner;
    }

    /**
     * Try to obtain owner user from Cache or from Network
     *
     * @return null if net is absent
     */
    @Nullable
    public User obtainOwnerFromDbOrNetwork() {
        User user = obtainOwnerFromDb();
        if (user == null) {
            try {
                // Blocking call on the calling thread. If the fetch succeeds but storing fails,
                // the fetched user is still returned but is not set as owner.
                user = ApiService.getInstance().getUser(getOwner_rel_id());
                CacheDatabase2.getCallbacks().getUserDao().getSession().insertOrReplace(user);
                setOwner(user);
            } catch (Exception ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }
        return user;
    }

    @Nullable
    public User obtainUserToFromDbOrNetwork(long id) {
        User user = CacheDatabase2.getCallbacks().getUserDao().load(id);
        if (user == null) {
            try {
                user = ApiService.getInstance().getUser(id);
                CacheDatabase2.getCallbacks().getUserDao().getSession().insertOrReplace(user);
            } catch (Exception ex) {
                CysavikApp.reportNonFatal(ex);
            }
        }
        return user;
    }


    public boolean isSticker() {
        // All three sticker kinds count, including audio and text stickers.
        return type.equals(TYPE_STICKER) || type.equals(TYPE_TEXT_STICKER) || type.equals(TYPE_AUDIO_STICKER);
    }

    public boolean isDeliverableToServer() {
        // Asks for a delivery receipt only for non-system, non-tutor incoming messages that have
        // no delivered entry from anyone yet.
        return isDeliverable() && !isTutor() && !getIs_mine() && getDeliveredList().isEmpty();
    }

    @Nullable
    public Message reloadMessage() {
        final Message reloadMsg = CacheDatabase2.getCallbacks().getMessageDao().load(getInternalId());
        reloadCheck(reloadMsg);
        return reloadMsg;
    }

    public void reloadCheck(@Nullable Message anotherMsg) {
        // When internalId comes from hashing the server id, equal internal ids with different
        // server ids mean two server ids share one local key; this is only reported, not resolved.
        if (anotherMsg == null)
            return;
        if (this.getId() != null && !this.getId().equals(anotherMsg.getId()))
            CysavikApp.reportNonFatal(new MessageIdFatalException("InternalIdCache (" + anotherMsg.getInternalId() + ") == InternalId (" + this.getInternalId() + ")" +
                    " but MessageIdCache (" + anotherMsg.getId() + ") != MessageId (" + this.getId() + ")"));
    }

    public boolean isTutor() {
        // Tutor status comes from the owner id alone.
        return User.isTutor(getOwner_rel_id());
    }

    @NonNull
    public String getUserName() {
        User owner = obtainOwnerFromDb();
        return owner != null ? owner.getName() : "";
    }

    public void setPlayNow(boolean playNow) {
        mPlayNow = playNow;
    }

    public boolean isPlayNow() {
        return mPlayNow;
    }

    public boolean isLoadedImage() {
        // Checks the image loader's disk cache for a file under the support URL.
        final String supportUrl = getSupportUrl();
        return supportUrl != null && ImageLoader.getInstance().getDiskCache().get(supportUrl).exists();
    }

    /**
     * Call messages show only when missed. System messages are chosen by their text key: a
     * chat-created notice shows when someone else made it, an invite shows when the current user
     * was invited, a join notice always shows, and unknown keys are hidden. Everything else,
     * including system messages with empty text, shows unless it carries the special read mark.
     */
    public boolean isShow() {
        switch (getType()) {
            case Message.TYPE_CALL:
                return (getCall() != null && getCall().isMissedCall());
            case Message.TYPE_SYSTEM:
                String text = getText();
                if (!TextUtils.isEmpty(text)) {
                    switch (text) {
                        case "system_chat_created":
                            User owner = getOwner();
                            return owner != null && owner.getId().longValue() != CurrentUser.getCurrentUserId();
                        case "system_users_invited":
                            User to = getTo();
                            return ((to != null) && (to.getId().longValue() == CurrentUser.getCurrentUserId()));
                        case "joins_cysavik":
                            return true;
                        default:
                            return false;
                    }
                }
                break;
        }
        return !isSpecialRead();
    }

    /**
     * Local marks carry timestamp 0.
     */
    public void setLocalRead() {
        addCustomRead(localRead, 0L);
    }

    public void setLocalPlayed() {
        addCustomPlayed(localPlayed, 0L);
    }

    /**
     * Stores the given read time under the current user's id.
     */
    public void setSelfRead(long timestamp) {
        addCustomRead(selfReadTemplate(), timestamp);
    }

    public void setSpecialRead(long timestamp) {
        addCustomRead(specialRead, timestamp);
    }

    public void setSpecialPlayed(long timestamp) {
        addCustomPlayed(specialPlayed, timestamp);
    }

    /**
     * Skips when the list already contains an entry equal to the template, so repeated calls
     * insert no duplicates. getReadList() runs before readList is touched so the list is loaded
     * first, and an empty list is then replaced by a fresh ArrayList before adding. The entry is
     * inserted into the Read table at once, on the calling thread.
     */
    private void addCustomRead(Read readTemplate, long timestamp) {
        if (getReadList().contains(readTemplate)) return;
        if (readList.isEmpty()) readList = new ArrayList<>();
        Read read = new Read(readTemplate.getUser_id(), timestamp, internalId);
        readList.add(read);
        CacheDatabase2.getCallbacks().getReadDao().insert(read);
    }

    public long getSelfRead() {
        // Returns the timestamp of the current user's read entry, or 0 when there is none.
        if (!getReadList().isEmpty()) {
            final int index = readList.indexOf(selfReadTemplate());
            if (index != -1) {
                return readList.get(index).getTimestamp();
            }
            return 0;

        }
        return 0;
    }

    public long getSpecialRead() {
        if (!getReadList().isEmpty()) {
            final int index = readList.indexOf(specialRead);
            if (index != -1) {
                return readList.get(index).getTimestamp();
            }
            return 0;

        }
        return 0;
    }


    public void setSelfDelivered() {
        // Uses the device clock as is, unlike setCurrentTimestamp, which shifts by the server
        // delta; otherwise it follows the same skip, replace and insert steps as addCustomRead.
        if (getDeliveredList().contains(selfDeliveredTemplate())) return;
        if (deliveredList.isEmpty()) deliveredList = new ArrayList<>();
        Delivered delivered = new Delivered(CurrentUser.getCurrentUserId(), System.currentTimeMillis(), internalId);
        deliveredList.add(delivered);
        CacheDatabase2.getCallbacks().getDeliveredDao().insert(delivered);
    }

    @Override
    public void addDelivered(Delivered delivered) {
        if (getDeliveredList().isEmpty()) deliveredList = new ArrayList<>();
        deliveredList.add(delivered);
    }

    @Override
    public void addRead(Read read) {
        if (getReadList().isEmpty()) readList = new ArrayList<>();
        readList.add(read);
    }

    @Override
    public void addPlayed(Played played) {
        if (getPlayedList().isEmpty()) playedList = new ArrayList<>();
        playedList.add(played);
    }

    /**
     * Played counterpart of addCustomRead; it is public so callers can pass their own template.
     */
    public void addCustomPlayed(Played playedTemplate, long timestamp) {
        if (getPlayedList().contains(playedTemplate)) return;
        if (playedList.isEmpty()) playedList = new ArrayList<>();
        Played played = new Played(playedTemplate.getUser_id(), timestamp, internalId);
        playedList.add(played);
        CacheDatabase2.getCallbacks().getPlayedDao().insert(played);
    }

    public long getSelfPlayed() {
        if (!getPlayedList().isEmpty()) {
            final int index = playedList.indexOf(selfPlayedTemplate());
            if (index != -1) {
                return playedList.get(index).getTimestamp();
            }
            return 0;

        }
        return 0;
    }

    /**
     * The list setters replace the reference as given and write no entries to the database.
     */
    public void setReadList(List<Read> list) {
        this.readList = list;
    }

    public void setDeliveredList(List<Delivered> list) {
        this.deliveredList = list;
    }

    public void setPlayedList(List<Played> list) {
        this.playedList = list;
    }

    @Override
    public boolean changeStatus(@NonNull MessageStatus status) {
        if (mStatusToChange != null && mStatusToChange.isActual(status)) return false;
        mStatusToChange = status;
        return true;
    }

    @Override
    public MessageStatus getStatusToChange() {
        return mStatusToChange;
    }

    public boolean isPredictionDisabled() {
        return mIsPredictionDisabled;
    }

    public void setPredictionDisabled(boolean predictionDisabled) {
        mIsPredictionDisabled = predictionDisabled;
    }

    public ChatCall getNotSafeCall() {
        return call;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isAR() {
        // Only the AR and geo AR types; TYPE_VIDEO_AR is not counted here, although isPlayable
        // includes it.
        return getType().equals(TYPE_GEO_AR) || getType().equals(TYPE_AR);
    }

    @Nullable
    public static Message getMessageByServerId(String id) {
        // Looks up by server id; unique() expects at most one matching row and yields null when
        // there is none.
        return CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().where(MessageDao.Properties.Id.eq(id)).unique();
    }

    public static Message getMessage(Long id) {
        // Looks up by internalId, the primary key.
        return CacheDatabase2.getCallbacks().getMessageDao().load(id);
    }

    /**
     * DOWNLOADED_BY_STREAMING means the whole file sits in the player cache rather than at a local
     * path.
     */
    public enum DownloadedState {
        DOWNLOADED,
        DOWNLOADED_BY_STREAMING,
        NOT_DOWNLOADED
    }
}
