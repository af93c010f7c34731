/*
 * Creates, restores and sends chat messages on the device. A new outgoing message gets an id, for
 * example a negative one from nextLocalId, and is filled in by prepareNewMessage. That method
 * queues saveMessageEntities on the database pool, which writes the attached audio, video, call,
 * location and AR rows before the message row. startSendService then hands the message to the
 * MessageSender service, as SendCallMessageTask does for calls. readMessage rebuilds a Message
 * from a raw cursor row and, for schema version 32, moves delivery, read and played markers into
 * their own tables.
 */
package com.cysavik.util.chat;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatCall;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.MessageSender;
import com.cysavik.util.AppUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

final public class ChatMessages {

    /**
     * Last local id handed out. The value 0 means it has not yet been seeded from the database;
     * after seeding it only decreases within the process.
     */
    private static long lastLocalId;

    public static Message parseMessage(final String messageString) {
        return ApiService.getInstance().gson.fromJson(messageString, Message.class);
    }

    // Local ids are negative and count down from the lowest pending message
    public static synchronized long nextLocalId() {
        // Synchronized, so concurrent callers get distinct ids. The first call seeds the value
        // from the stored message with the lowest InternalId among statuses 0 and 1. If that id is
        // -7, this call returns -8 and the next returns -9. With no such message, or a
        // non-negative lowest id, counting starts at -1.
        if (lastLocalId != 0) {
            return --lastLocalId;
        } else {
            final MessageDao messageDao = CacheDatabase2.getCallbacks().getMessageDao();
            final QueryBuilder<Message> builder = messageDao.queryBuilder();
            final WhereCondition condition = builder.or(MessageDao.Properties.Status.eq(0),
                    MessageDao.Properties.Status.eq(1));
            final Message message = builder.where(condition)
                    .orderAsc(MessageDao.Properties.InternalId).limit(1).unique();
            if (message != null) {
                if (message.getInternalId() < 0) {
                    lastLocalId = message.getInternalId() - 1;
                } else {
                    lastLocalId = -1;
                }
            } else {
                lastLocalId = -1;
            }
        }
        return lastLocalId;
    }

    /**
     * Opens a connection only to read the Content-Length header, so the call blocks on the
     * network. An unknown length of -1 becomes 0 through integer division, and any failure is
     * reported and also yields 0.
     */
    public static long getUrlSizeKb(final String fileUrl) {
        long size = 0;
        try {
            final URL url = new URL(fileUrl);
            URLConnection con = url.openConnection();
            con.connect();
            size = con.getContentLength() / 1024;
        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(e);
        }
        return size;
    }

    /**
     * Takes the first usable source. A positive fileSize is returned unchanged. Next comes the
     * length of an existing local file, where 5000 bytes gives 4. Only then does it fall back to
     * the network lookup in getUrlSizeKb.
     */
    public static long getFileSizeKb(final String localPath, final String url, final long fileSize) {
        if (fileSize > 0) {
            return fileSize;
        }

        if (!TextUtils.isEmpty(localPath)) {
            final File file = new File(localPath);
            if (file.exists()) {
                return file.length() / 1024;
            }
        }

        return getUrlSizeKb(url);
    }

    /**
     * Rebuilds a Message from a raw cursor row, reading every column by name so the source table's
     * column order does not matter. db receives the extra receipt rows for version 32.
     */
    public static Message readMessage(SQLiteDatabase db, final Cursor cursor, final int version) {
        final long oldId;
        final String id;
        // Rows without an InternalId hold a numeric Id. The number is read as a long and turned
        // into the string id, and the internal id is derived from that string by
        // AppUtils.toLongId.
        if (cursor.isNull(cursor.getColumnIndex(MessageDao.Properties.InternalId.columnName))) {
            final long nextId = (cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Id.columnName)));
            id = String.valueOf(nextId);
            oldId = AppUtils.toLongId(id);
        } else {
            id = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Id.columnName));
            oldId = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.InternalId.columnName));
        }
        final String type = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Type.columnName));
        final long timestamp = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Timestamp.columnName));
        final long owner = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Owner_rel_id.columnName));
        final long systemUserRel = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.System_mess_to_users_rel_id.columnName));
        final long receiverRelId = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Receiver_rel_id.columnName));
        final long chat = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Chat.columnName));
        final String text = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Text.columnName));
        final boolean isMine = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.Is_mine.columnName)) > 0;
        final boolean isStatus = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.Is_status.columnName)) > 0;
        final String localPath = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Local_path.columnName));
        final int status = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.Status.columnName));
        final long forwardId = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.ForwardId.columnName));
        final long audio = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Audio_rel_id.columnName));
        final long video = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Video_rel_id.columnName));
        final long image = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Image_rel_id.columnName));
        final long sticker = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Sticker_rel_id.columnName));
        final String url = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Url.columnName));
        final boolean responded = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.Responded.columnName)) > 0;
        final long response = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Response.columnName));
        final long size = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Size.columnName));
        // Nullable relations are read as Long, so an empty column stays null instead of becoming
        // 0. A missing client creation time becomes 0.
        final int actionIndex = cursor.getColumnIndex(MessageDao.Properties.Action_rel_id.columnName);
        final Long action = cursor.isNull(actionIndex) ? null : cursor.getLong(actionIndex);
        final int call_rel_id = cursor.getColumnIndex(MessageDao.Properties.Call_rel_id.columnName);
        final Long call_user_id = cursor.isNull(call_rel_id) ? null : cursor.getLong(call_rel_id);
        final int geoIndex = cursor.getColumnIndex(MessageDao.Properties.Geo_rel_id.columnName);
        final Long geo = cursor.isNull(geoIndex) ? null : cursor.getLong(geoIndex);
        final int arIndex = cursor.getColumnIndex(MessageDao.Properties.Ar_rel_id.columnName);
        final Long ar = cursor.isNull(arIndex) ? null : cursor.getLong(arIndex);
        final int clientCreationIndex = cursor.getColumnIndex(MessageDao.Properties.ClientCreationTime.columnName);
        final long clientCreation = cursor.isNull(clientCreationIndex) ? 0 : cursor.getLong(clientCreationIndex);
        final Message message = new Message(oldId, id, type, timestamp, clientCreation,
                owner, systemUserRel, receiverRelId, chat,
                text, isMine, isStatus,
                localPath, status, String.valueOf(forwardId),
                audio, video, image,
                sticker, url, responded,
                response, size, action,
                call_user_id,
                geo, ar
        );

        // Receipt columns of the old schema are copied into the receipt tables
        if (version == 32) {
            // These three columns are read by literal name because they are not MessageDao
            // properties.
            boolean delivered = cursor.getInt(cursor.getColumnIndex("DELIVERED")) > 0;
            long read = cursor.getLong(cursor.getColumnIndex("READ"));
            long played = cursor.getLong(cursor.getColumnIndex("PLAYED"));

            // A delivered flag becomes one DELIVERED row for the current user, stamped with the
            // time of this migration.
            if (delivered) {
                ContentValues dcv = new ContentValues();
                dcv.put("USER_ID", CurrentUser.getCurrentUserId());
                dcv.put("TIMESTAMP", System.currentTimeMillis());
                dcv.put("MSG_ID", message.getInternalId());
                db.insert("DELIVERED", null, dcv);
            }

            // A positive READ value is kept as the read time for the current user. The value
            // -100500 is written as the user id as well, with the migration time as timestamp.
            // Zero or any other negative value adds no row.
            if (read > 0 || read == -100500) {
                ContentValues rcv = new ContentValues();
                rcv.put("USER_ID", read == -100500 ? -100500 : CurrentUser.getCurrentUserId());
                rcv.put("TIMESTAMP", read == -100500 ? System.currentTimeMillis() : read);
                rcv.put("MSG_ID", message.getInternalId());
                db.insert("READ", null, rcv);
            }

            // Only a positive PLAYED value adds a row, with that value as its timestamp.
            if (played > 0) {
                ContentValues pcv = new ContentValues();
                pcv.put("USER_ID", CurrentUser.getCurrentUserId());
                pcv.put("TIMESTAMP", played);
                pcv.put("MSG_ID", message.getInternalId());
                db.insert("PLAYED", null, pcv);
            }
        }

        return message;
    }

    /**
     * Fills the newThumb file from the image loader's disk cache, but only when that file does not
     * exist yet. The image is looked up by local path, or else by support URL. Copy errors are
     * reported, not thrown, and nothing happens when the cache has no entry.
     */
    public static void copyCachedThumbnail(String newThumb, Message message) {
        final File file = new File(newThumb);
        if (!file.exists()) {
            final String imageUrl = message.getLocal_path() != null ? message.getLocal_path() : message.getSupportUrl();
            final File cached = ImageLoader.getInstance().getDiskCache().get(imageUrl);
            if (cached != null && cached.exists()) {
                try {
                    AppUtils.copyFile(cached, file);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }
        }
    }

    /**
     * Turns a composed message into an outgoing one: messageId becomes both the string id and the
     * internal id, the status becomes STATE_DURING and the current user becomes the owner. It
     * returns false, before any save is queued, when the type needs audio, video or a call that is
     * missing. Otherwise it returns true, and the database write happens later on the database
     * pool, so the row may not exist yet when this returns.
     */
    public static boolean prepareNewMessage(final Message message, final long messageId, final Long nextChat) {
        boolean prepared = true;

        message.setId(String.valueOf(messageId));
        message.setInternalId(messageId);
        message.setCurrentTimestamp();
        message.setStatus(Message.STATE_DURING);

        final User currentUser = CurrentUser.getCurrentUser();
        message.setOwner(currentUser);
        message.setChat(nextChat);
        message.setIs_mine(true);

        switch (message.getType()) {
            case "audio":
                if (message.getNotSafeAudio() == null) {
                    return false;
                }
                break;
            case "video_ar":
            case "loaded_video":
                if (message.getNotSafeVideo() == null) {
                    return false;
                }
                // A copy of the video takes the message's id, as the location does below, so the sender
                // can load it back through video_rel_id; a copy, as one video goes to several chats.
                final ChatVideo copy = message.getNotSafeVideo().clone();
                copy.setId(messageId);
                message.setVideo(copy);
                break;
            case "audio_sticker":
                if (message.getNotSafeAudio() == null) {
                    return false;
                }
                break;
            case "loaded_image":
                if (message.getLocal_path() != null) {
                    // The thumbnail file is named after the hash code of the local path. It is
                    // generated from that path only when it is not on disk yet.
                    final File file = MediaStorage.getMediaFile(Integer.toString(message.getLocal_path().hashCode()));
                    new StringBuilder("HolderImageMessage TYPE_LOADED_IMAGE thumb exist = ").append(file.exists());
                    if (!file.exists()) {
                        AppUtils.generateThumbnailFromPath(message.getLocal_path());
                    }
                }
                break;
            case "call":
                if (message.getNotSafeCall() == null) {
                    return false;
                }
                break;
            // A geo AR message gives its location the message's internal id. It then falls through
            // to the AR steps below, since it also carries an AR object.
            case "geo_ar":
                GeoPoint point = message.getNotSafeLocation();
                point.setId(message.getInternalId());
                message.setLocation(point);
            case "ar":
                final ChatARObject arObject = message.getNotSafeArObj();

                if (arObject.getNonSafeMedia() != null) {
                    // Each media attach is linked to the AR object and gets a fresh id from the
                    // shared counter. The attach's type string decides whether that id goes to its
                    // image or to its video.
                    for (final ARMediaAttach attach : arObject.getNonSafeMedia()) {
                        attach.setAr_obj_id(arObject.getId());

                        final long mediaId = TinyDbWrap.TinyDbHolder.getInstance().decrementCounter();

                        if (attach.getType().equals(ArContent.Type.IMAGE.toString())) {
                            final ChatImage image = attach.getNonSafeImage();
                            image.setId(mediaId);
                            attach.setImage(image);
                        } else {
                            final ChatVideo video = attach.getNonSafeVideo();
                            video.setId(mediaId);
                            attach.setVideo(video);
                        }
                    }
                }

                // Models are only linked to the AR object here; unlike media, they get no new ids.
                for (final ARModelAttach attach : arObject.getNonSafeModels()) {
                    attach.setAr_obj_id(arObject.getId());
                }
                break;
        }

        // The save runs on the database pool through a lambda that captures the message, so the
        // inserts do not block the calling thread.
        final Message finalMessage = message;
        final Runnable r = () -> saveMessageEntities(finalMessage);

        CysavikApp.getInstance().executeOnDatabasePool(r);

        return prepared;
    }

    /**
     * Writes the message's child rows before the message row, following the same type cases as
     * prepareNewMessage. insertOrReplace makes a save under the same ids overwrite the rows
     * instead of duplicating them.
     */
    private static void saveMessageEntities(Message message) {
        switch (message.getType()) {
            case "audio":
                CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(message.getNotSafeAudio());
                break;
            case "video_ar":
            case "loaded_video":
                CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(message.getNotSafeVideo());
                break;
            case "call":
                CacheDatabase2.getCallbacks().getChatCallDao().insertOrReplace(message.getNotSafeCall());
                break;
            // geo_ar stores its location and then falls through to store the AR object as well.
            case "geo_ar":
                CacheDatabase2.getCallbacks().insertOrReplace(message.getNotSafeLocation());
            case "ar":
                final ChatARObject arObject = message.getNotSafeArObj();

                // Each media attach row is written after its image or video. The model attaches
                // come next, and the AR object is written last.
                if (arObject.getNonSafeMedia() != null) {
                    for (final ARMediaAttach attach : arObject.getNonSafeMedia()) {
                        if (attach.getType().equals(ArContent.Type.IMAGE.toString())) {
                            CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(attach.getNonSafeImage());
                        } else {
                            CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(attach.getNonSafeVideo());
                        }
                        CacheDatabase2.getCallbacks().getARMediaAttachDao().insertOrReplace(attach);
                    }
                }

                for (final ARModelAttach attach : arObject.getNonSafeModels()) {
                    CacheDatabase2.getCallbacks().insertOrReplace(attach);
                }

                CacheDatabase2.getCallbacks().getChatARObjectDao().insertOrReplace(arObject);
                break;
            case "audio_sticker":
                CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(message.getNotSafeAudio());
                break;
        }

        try {
            CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(message);
            new StringBuilder("saveMessage id ").append(message.getInternalId());
        } catch (SQLiteConstraintException e) {
            CacheDatabase2.upgradeFrom32to33(true, CacheDatabase2.getCallbacks().getDatabase());
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Puts the whole message and the start type into the intent extras, so Message must be
     * Parcelable or Serializable for putExtra to accept it.
     */
    public static void startSendService(@NonNull final Message message, final int startType) {
        final Intent service = new Intent(CysavikApp.getInstance().getApplicationContext(), MessageSender.class);
        service.putExtra("start_type", startType);
        service.putExtra("message", message);
        CysavikApp.getInstance().startServiceWith(service);
    }

    /**
     * Returns the path's hash code followed by .jpeg, so a path whose hash is -123 gives
     * -123.jpeg. A null path gives null.
     */
    public static String thumbnailFileName(final String originalPath) {
        if (originalPath == null) {
            return null;
        }
        return originalPath.hashCode() + ".jpeg";
    }

    /**
     * Uses the original thumbnail only when it is non-empty and the image loader's disk cache
     * holds a file under the name thumbnailFileName builds from the video's original path.
     * Otherwise the video's regular thumbnail is returned.
     */
    public static String getVideoThumbnail(final Message videoMessage) {
        final String originalThumbnail = videoMessage.getVideo().getOriginal_thumbnail();
        if (TextUtils.isEmpty(originalThumbnail) ||
                !ImageLoader.getInstance().getDiskCache().get(thumbnailFileName(videoMessage.getVideo().getOriginal_path())).exists()) {
            return videoMessage.getVideo().getThumbnail();
        }

        return originalThumbnail;
    }

    /**
     * Builds and sends one call message, using the same id for the call and for the message.
     */
    public static final class SendCallMessageTask implements Runnable {
        final String callType;
        final Double duration;
        final Long id;
        final Long chatId;
        final String callStatus;

        public SendCallMessageTask(Long id, String callType, String callStatus, Double duration, Long chatId) {
            this.id = id;
            this.callType = callType;
            this.callStatus = callStatus;
            this.duration = duration;
            this.chatId = chatId;
        }

        @Override
        public final void run() {
            final Message message = new Message();
            message.setType("call");

            final ChatCall call = new ChatCall();
            call.setId(this.id);
            call.setCallType(this.callType);
            call.setCallStatus(this.callStatus);
            // longValue cuts the duration to a whole number, so 12.9 becomes 12.
            call.setDuration(this.duration.longValue());
            message.setCall(call);

            // prepareNewMessage queues the save on the database pool, then the message goes to the
            // send service with start type 1023.
            ChatMessages.prepareNewMessage(message, this.id, this.chatId);
            ChatMessages.startSendService(message, 1023);
        }
    }
}
