/*
 * Sends chat messages to the server on a scheduler thread. Each intent carries a start type that
 * picks one of these actions: send one message, resend every pending or failed message, clear the
 * in-flight set, or forward a batch. A send uploads any attached audio, image, video or AR media
 * first, then posts the message through ApiService. applyUploadResult and replaceWithServerMessage
 * then swap the local database row for the server's copy. A failure marks the row not sent and
 * posts an error event, and for network or blacklist results it schedules a retry with a delay
 * that grows fourfold. A static set of message timestamps is shared by every instance and stops
 * one message from being posted twice at once. Videos that still need transcoding go to the
 * transcoder first and come back in through handleIntent.
 */
package com.cysavik.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.ChatVideoDao;
import com.cysavik.database2.DaoSession;
import com.cysavik.database2.DeliveredDao;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.chat.ImageInfo;
import com.cysavik.util.chat.ImagePath;
import com.cysavik.util.chat.ImagePathHashMap;
import com.cysavik.util.video.VideoTranscoder;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds the retry backoff state (resendTask, mResendDelay, mLastResendTime), and its
 * scheduler runs both intent work and delayed retries; handleIntent is the public way in.
 */
public class MessageSender {

    private static final String TAG = "c";

    /**
     * Timestamps of messages being sent right now, keyed by timestamp rather than id; static, so
     * it is shared across instances. A timestamp is removed only in onSendFailed or by start type
     * 1026, so after a successful send it stays in the set.
     */
    private static Set<Long> sSyncMsgIds = new HashSet<>();

    /**
     * Set only when a retry is scheduled and never cleared afterwards, so once any retry has been
     * scheduled, every later successful send resets the backoff in onMessageSent.
     */
    private ScheduledFuture resendTask;

    /**
     * Seconds to wait before the next scheduled retry. It starts at 2 and is multiplied by 4 after
     * each scheduling, giving 2, 8, 32, 128, 512, 2048, 8192; the next failure sees 32768 > 8192,
     * resets to 2 and schedules nothing.
     */
    private long mResendDelay = 2;
    /**
     * Wall-clock milliseconds when a retry was last scheduled; 0 means no throttling window is
     * active.
     */
    private long mLastResendTime;

    private ScheduledExecutorService scheduler;
    private ApiService apiClient;

    /**
     * Both collaborators are kept for the object's lifetime; the scheduler must stay alive for
     * queued sends and delayed retries to run.
     */
    public MessageSender(ApiService apiClient, ScheduledExecutorService scheduler) {
        this.apiClient = apiClient;
        this.scheduler = scheduler;
    }

    /**
     * Moves all work onto the scheduler, so the caller never blocks on network or database access;
     * onVideoDecoded also re-enters through here.
     */
    public final void handleIntent(Intent intent) {
        scheduler.execute(() -> processIntent(intent));
    }

    /**
     * Dispatches on the "start_type" extra. A null intent, missing extras or an unknown or absent
     * type (read as -1) do nothing.
     */
    private void processIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) return;

        Message current;
        boolean resend = false;

        // 1023 sends the "message" extra, 1024 resends pending messages when AppUtils allows it,
        // 1025 sends with the resend flag (a success then also runs tryToResend), 1026 empties the
        // in-flight set, and 1027 forwards a list.
        switch (intent.getIntExtra("start_type", -1)) {
            case 1023:
                break;
            case 1024:
                if (AppUtils.canResendMessages()) {
                    tryToResend();
                }
                return;
            case 1025:
                resend = true;
                break;
            case 1026:
                sSyncMsgIds.clear();
                return;
            case 1027:
                // Unparcelled greenDAO entities have no DaoSession; one is attached to each so
                // that lazy relations and delete/update calls work later.
                final List<Message> forwardedMessages = intent.getParcelableArrayListExtra("messages");
                DaoSession daoSession = CacheDatabase2.getCallbacks();
                for (Message m : forwardedMessages) {
                    m.__setDaoSession(daoSession);
                }
                new StringBuilder()
                        .append("send msg time = ")
                        .append(forwardedMessages.get(0).getTimestamp());
                // The list needs at least one message, because forwardedMessages.get(0) above
                // throws on an empty list.
                sendForwardedMessages(forwardedMessages);
                return;
            default:
                return;
        }

        // Only types 1023 and 1025 reach this point; the single message also needs a session
        // before relations such as getVideo can load.
        current = intent.getParcelableExtra("message");
        current.__setDaoSession(CacheDatabase2.getCallbacks());

        new StringBuilder()
                .append("send msg time = ")
                .append(current.getTimestamp())
                .append(" thread ")
                .append(Thread.currentThread().getName());

        // When a video must be transcoded first, sending waits for the transcoder callback, which
        // re-queues with type 1023, so a 1025 resend flag is not carried along that path.
        if (startVideoDecodingIfNeeded(current)) {
            return;
        }
        sendMessage(current, resend);
    }

    /**
     * Guards first (null, untranscoded video, already in flight), then one branch per message
     * type. Each branch ends in handleServerMessage or onMessageSent on success, or in
     * onSendFailed. A non-ApiException error is reported and passed on as a null ApiException,
     * which never schedules a retry.
     */
    private void sendMessage(@Nullable Message current, boolean resend) {
        if (current == null) {
            CysavikApp.reportNonFatal(new RuntimeException(TAG + " sendMessage msg = null"));
            return;
        }
        // A video with no decoded path returns before the timestamp is added and without changing
        // status, so the row keeps whatever state it had.
        if ((current.getType().equals("loaded_video") || current.getType().equals("video_ar"))
                && TextUtils.isEmpty(current.getVideo().getDecoded_path())) {
            new StringBuilder()
                    .append("decoding path upload video is empty, getTimestamp() = ")
                    .append(current.getTimestamp());
            return;
        }
        // A second request for the same timestamp while the first is still in flight is dropped
        // here.
        if (sSyncMsgIds.contains(current.getTimestamp())) {
            new StringBuilder()
                    .append("contains id ")
                    .append(current.getId())
                    .append(" size = ")
                    .append(sSyncMsgIds.size())
                    .append(" timestamp = ")
                    .append(current.getTimestamp());
            return;
        }
        new StringBuilder()
                .append("syncMsgIds.add(current.getTimestamp()) = ")
                .append(current.getTimestamp());
        // Added before any network call, so a concurrent resend pass that reaches the same message
        // stops at the check above.
        sSyncMsgIds.add(current.getTimestamp());

        // Any status other than STATE_DURING, such as STATE_NOT_SENT after a failed send, is
        // announced as a retry.
        if (current.getStatus() != Message.STATE_DURING) {
            // MessageRetryEvent is posted for every status except STATE_DURING, before any upload
            // starts.
            EventBus.getDefault().post(new Event.MessageRetryEvent(current));
        }

        Message fromServ;
        switch (current.getType()) {
            case "audio":
                try {
                    // An audio message without a local path has its row deleted, with no event
                    // posted and its timestamp left in the set.
                    if (current.getLocal_path() != null) {
                        // AppUtils.getVideoDuration returns milliseconds here; for example, 4500
                        // ms becomes 4.5f seconds for the upload.
                        float duration = (float) AppUtils.getVideoDuration(current.getLocal_path()) / 1000;
                        JsonObject response = apiClient.uploadAudio(current.getLocal_path(), duration);
                        // The inner try covers only the post after a successful upload, and it
                        // reports ApiException as well as other errors; upload failures fall to
                        // the outer catches.
                        try {
                            handleServerMessage(apiClient.postAudioToChat(current.getChat(), response.get("id").getAsLong(), current.getTimestamp()), current, resend);
                        } catch (ApiException e) {
                            onSendFailed(current, e);
                            CysavikApp.reportNonFatal(e);
                        } catch (Exception e) {
                            CysavikApp.reportNonFatal(e);
                            onSendFailed(current, (ApiException) null);
                        }
                    } else {
                        current.delete();
                    }
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "text":
                try {
                    handleServerMessage(apiClient.postTextToChat(current.getChat(), current.getText(), current.getTimestamp()), current, resend);
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "loaded_image":
                try {
                    // The first five characters of the stored local path are dropped before the
                    // File is built, so the path must be at least five characters long.
                    File localFile = new File(current.getLocal_path().substring(5));
                    new StringBuilder().append("sendImageMessage file ").append(localFile.getPath());
                    // The hash code of the full local path string becomes the media id passed to
                    // MediaStorage.getMediaPath.
                    UploadResult result = uploadImage(apiClient, localFile, Integer.toString(current.getLocal_path().hashCode()));
                    // A URL is used in preference to an upload id; when neither is set, nothing is
                    // posted and no failure is recorded.
                    if (result.url != null) {
                        String url = result.url;
                        handleServerMessage(apiClient.postImageToChat(current.getChat(), null, url, current.getTimestamp()), current, resend);
                    } else if (result.uploadId != null) {
                        Long uplId = result.uploadId;
                        handleServerMessage(apiClient.postImageToChat(current.getChat(), uplId, null, current.getTimestamp()), current, resend);
                    }
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "video_ar":
            case "loaded_video":
                try {
                    new StringBuilder().append("try upload video, msg.timestamp = ").append(current.getTimestamp());
                    ChatVideo vid = current.getVideo();
                    // A non-empty uid means the file was already uploaded on an earlier attempt,
                    // so only the post is repeated. The uid must parse as an int.
                    if (!TextUtils.isEmpty(vid.getUid())) {
                        handleServerMessage(apiClient.postVideoToChat(current.getChat(), Integer.parseInt(vid.getUid()), current.getTimestamp(), current.getType()), current, resend);
                        new StringBuilder()
                                .append("uid upload video is empty, msg.getTimestamp() = ")
                                .append(current.getTimestamp());
                    } else {
                        // A zero or negative duration is sent as 0.
                        float dur = vid.getDuration() > 0 ? (float) vid.getDuration() : 0;
                        JsonObject res = uploadVideo(apiClient, vid.getDecoded_path(), dur);
                        // The new url and uid are saved to the ChatVideo row before the post, so
                        // if the post fails, a later retry takes the uid branch and skips
                        // uploading again.
                        vid.setUrl(res.get("url").getAsString());
                        vid.setUid(String.valueOf(res.get("id").getAsInt()));
                        CacheDatabase2.getCallbacks().getChatVideoDao().update(vid);
                        handleServerMessage(apiClient.postVideoToChat(current.getChat(), res.get("id").getAsInt(), current.getTimestamp(), current.getType()), current, resend);
                    }
                } catch (ApiException e) {
                    new StringBuilder()
                            .append("upload video ApiException - ")
                            .append(e.getApiResultType())
                            .append(", msg.timestamp = ")
                            .append(current.getTimestamp());
                    onSendFailed(current, e);
                } catch (Exception e) {
                    new StringBuilder()
                            .append("upload video exception - ")
                            .append(e.getLocalizedMessage())
                            .append(", msg.timestamp = ")
                            .append(current.getTimestamp());

                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "ar":
            case "geo_ar":
                try {
                    ChatARObject chatARObject = current.getAr_object();
                    chatARObject.__setDaoSession(CacheDatabase2.getCallbacks());
                    List<ARMediaAttach> medias = chatARObject.getMedia();
                    if (medias != null) {
                        // With isSecure true, uploadArMedia reads attachments through
                        // getImage/getVideo and writes the upload results onto these same objects,
                        // which postArToChat then sends.
                        uploadArMedia(apiClient, medias, true, new CompressionOptions());
                    }
                    handleServerMessage(apiClient.postArToChat(current.getChat(), chatARObject, current.getLocation(), current.getTimestamp()), current, resend);
                    countStickerSend(current.getType());
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "sticker":
            case "text_sticker":
            case "audio_sticker":
                try {
                    new StringBuilder()
                            .append(" try send name = ")
                            .append(current.getSticker().getName())
                            .append(" sticker id = ")
                            .append(current.getSticker().getServer_id());

                    // Stays 0 when the sticker has no audio; otherwise the audio is uploaded first
                    // and its server id goes with the sticker.
                    long audioId = 0;
                    if (current.getAudio() != null) {
                        new StringBuilder().append("audio_duration sendAudioStickerMessage ").append(current.getAudio().getDuration());
                        JsonObject response = apiClient.uploadAudio(current.getAudio().getFile_url(),
                                (float) current.getAudio().getDuration());
                        audioId = response.get("id").getAsLong();
                    }

                    handleServerMessage(apiClient.postStickerToChat(current.getChat(), current.getSticker(), current.getTimestamp(),
                            current.getText(), audioId), current, resend);

                    countStickerSend(current.getType());
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "user":
                try {
                    handleServerMessage(apiClient.postUserToChat(current.getChat(), current.getTo().getId(), current.getTimestamp()), current, resend);
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            case "call":
                try {
                    // postCall already returns a Message rather than JSON, so this branch skips
                    // ChatMessages parsing and calls the two steps of handleServerMessage itself.
                    fromServ = apiClient.postCall(current.getChat(), current.getCall().getCallType(),
                            current.getCall().getCallStatus(), current.getCall().getDuration(),
                            current.getTimestamp());
                    new StringBuilder().append("sendCallMessage chatCall = ").append(fromServ.getCall());
                    applyUploadResult(fromServ, current);
                    onMessageSent(fromServ, current, resend);
                } catch (ApiException e) {
                    onSendFailed(current, e);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                    onSendFailed(current, (ApiException) null);
                }
                break;
            // An unknown type is only reported; its status is left as it was and its timestamp
            // stays in the in-flight set.
            default:
                new StringBuilder()
                        .append("RuntimeException send msg type = ")
                        .append(current.getType())
                        .append(" timestamp = ")
                        .append(current.getTimestamp());

                CysavikApp.reportNonFatal(new RuntimeException("send msg type = " + current.getType()));
                break;
        }

        // Incremented once for every message that gets past the guards above, whether it succeeded
        // or failed.
        int msgCount = TinyDbWrap.TinyDbHolder.getInstance().getInt("jfjjsksdr543", 0);
        TinyDbWrap.TinyDbHolder.getInstance().putInt("jfjjsksdr543", ++msgCount);
    }

    private void sendForwardedMessages(@NonNull List<Message> forwardedMessages) {
        try {
            // All messages go in one API call under the first message's chat, so every entry is
            // expected to belong to that chat. These messages never pass through sSyncMsgIds.
            List<Message> messages = apiClient.forwardMessages(forwardedMessages.get(0).getChat(), forwardedMessages);
            // Each local message is matched to a server reply by forwardId. For example, if A, B
            // and C are sent and A and C come back, A and C are replaced and B is marked failed.
            for (Message sentMsg : forwardedMessages) {
                Message answer = null;
                for (Message val : messages) {
                    if (sentMsg.getForwardId().equals(val.getForwardId())) {
                        answer = val;
                        break;
                    }
                }
                if (answer != null) {
                    applyUploadResult(answer, sentMsg);
                    // Forwarded replies are never treated as tutor messages, so they always take
                    // the server's timestamp.
                    replaceWithServerMessage(answer, sentMsg, false);
                } else {
                    onSendFailed(sentMsg, null);
                }
            }
            // Only the last returned message is passed to ChatRepository, once for the whole
            // batch.
            if (!messages.isEmpty()) {
                Message event = messages.get(messages.size() - 1);
                Chat chat = Chat.getChatNullExceptionWithUsers(event.getChat());
                ChatRepository.getInstance().onMessageSent(event, chat);
            }
        } catch (ApiException e) {
            // A failed batch call marks every message in the batch as not sent with the same
            // exception.
            for (Message m : forwardedMessages) {
                onSendFailed(m, e);
            }
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            for (Message m : forwardedMessages) {
                onSendFailed(m, (ApiException) null);
            }
        }
    }

    /**
     * Uses default CompressionOptions, whose enabled flag is false and quality 0.
     */
    public static UploadResult uploadImage(ApiService apiService, File file, String id) throws Exception {
        return uploadImage(apiService, file, id, new CompressionOptions());
    }

    /**
     * Throws FileNotFoundException for a missing file. A cache hit fills both fields from the
     * stored ImageInfo; a fresh upload fills only uploadId or only url, depending on which key the
     * server returns.
     */
    public static UploadResult uploadImage(ApiService apiService, File file, String id, @NonNull CompressionOptions options) throws Exception {
        if (!file.exists()) {
            throw new FileNotFoundException("file not found " + file.getPath());
        }

        UploadResult result = new UploadResult();
        // An image already uploaded is looked up by its file, so the same image is not uploaded
        // again across resends or messages.
        ImageInfo imageInfo = ImagePathHashMap.getInstance().get(file);
        if (imageInfo != null) {
            new StringBuilder().append("uploadImage info exist ").append(file.getPath());

            result.uploadId = imageInfo.getId();
            result.url = imageInfo.getUrl();
            return result;
        }

        // The file is compressed according to options before upload, and the id decides the remote
        // media path.
        JsonObject res = apiService.uploadImage(AppUtils.compressPhotoForUpload(file.getPath(), options), MediaStorage.getMediaPath(id));
        new StringBuilder().append("uploadImage ok ").append(res);

        // "id" is checked before "url", so a response with both yields only uploadId.
        if (res.has("id")) {
            result.uploadId = res.get("id").getAsLong();
            imageInfo = new ImageInfo(result.uploadId);
        } else if (res.has("url")) {
            result.url = res.get("url").getAsString();
            imageInfo = new ImageInfo(result.url);
        }

        // Cached under the path and current length only when the file is still present.
        if (file.exists()) {
            ImagePath imagePath = new ImagePath(file.getPath(), file.length());
            ImagePathHashMap.getInstance().put(imagePath, imageInfo);
        }

        return result;
    }

    /**
     * Uploads each AR attachment in place: an image if the chosen getter returns one, otherwise a
     * video. isSecure chooses the session-backed getters over the NonSafe ones. The fields are set
     * on the objects but are not written to the database here.
     */
    public static void uploadArMedia(ApiService apiClient, List<ARMediaAttach> arMediaAttaches, boolean isSecure, CompressionOptions options) throws Exception {
        for (ARMediaAttach value : arMediaAttaches) {
            value.__setDaoSession(CacheDatabase2.getCallbacks());
            ChatImage chatImage = isSecure ? value.getImage() : value.getNonSafeImage();
            if (chatImage != null) {
                File file = new File(chatImage.getLocal_path());
                String filename = Integer.toString(file.getPath().hashCode());
                UploadResult result = uploadImage(apiClient, file, filename, options);
                // url may be set to null when the server answered with an id; uploadId then
                // carries the reference.
                chatImage.setUrl(result.url);
                chatImage.setLocal_path(file.getPath());
                value.setUploadId(result.uploadId);
            } else {
                ChatVideo video = isSecure ? value.getVideo() : value.getNonSafeVideo();
                // Any cached ChatVideo row with the same original path and a uid gives its url and
                // uid, so the file is not uploaded again; if several match, the last one with a
                // uid wins.
                List<ChatVideo> list = CacheDatabase2.getCallbacks().getChatVideoDao()
                        .queryBuilder().where(ChatVideoDao.Properties.Original_path.eq(video.getOriginal_path())).list();
                if (!list.isEmpty()) {
                    for (ChatVideo v : list) {
                        if (v.getUid() != null) {
                            video.setUrl(v.getUrl());
                            video.setUid(v.getUid());
                        }
                    }
                }

                // Uploaded from the original file with duration 0 when no earlier uid was found.
                if (video.getUid() == null) {
                    JsonObject res = uploadVideo(apiClient, video.getOriginal_path(), 0);
                    video.setUrl(res.get("url").getAsString());
                    video.setUid(String.valueOf(res.get("id").getAsLong()));
                }

                // The original file stands in as the decoded path when none was set.
                if (video.getDecoded_path() == null) {
                    video.setDecoded_path(video.getOriginal_path());
                }
                // The uid must parse as a long; it becomes the attachment's upload id.
                value.setUploadId(Long.parseLong(video.getUid()));
            }
        }
    }

    private static void countStickerSend(String type) {
        switch (type) {
            case "text_sticker":
            case "audio_sticker":
                // Text and audio stickers only set a one-time flag, which stays true once written.
                boolean stickerSend = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdoijfdghuo23mcsxr19", false);
                if (!stickerSend) {
                    TinyDbWrap.TinyDbHolder.getInstance().putBoolean("asdoijfdghuo23mcsxr19", true);
                }
                break;
            case "sticker":
                // Plain stickers increase a stored count by one for each successful send; other
                // types passed in change nothing.
                int countSticker = TinyDbWrap.TinyDbHolder.getInstance().getInt("asdpioj4f3safgwnef020", 0);
                TinyDbWrap.TinyDbHolder.getInstance().putInt("asdpioj4f3safgwnef020", ++countSticker);
                break;
        }
    }

    public static JsonObject uploadVideo(ApiService apiService, String path, float duration) throws Exception {
        new StringBuilder().append("uploadVideo path ").append(path).append(" duration ").append(duration);

        // A poster frame is taken from the video; if none is available, the upload goes without a
        // preview.
        String poster = AppUtils.getVideoPoster(path);
        JsonObject res = TextUtils.isEmpty(poster) ? apiService.uploadVideo(path, duration)
                : apiService.uploadVideoWithPreview(path, duration, poster);
        return res;
    }

    /**
     * Parses the server JSON into a Message, copies local-only data into it, then commits it in
     * place of the local row.
     */
    private void handleServerMessage(@NonNull JsonObject response, @NonNull Message prev, boolean resend) {
        Message fromServ = ChatMessages.parseMessage(response.toString());
        applyUploadResult(fromServ, prev);
        onMessageSent(fromServ, prev, resend);
    }

    /**
     * The server copy lacks data that exists only on the device, such as local paths, sticker
     * objects and decoded video paths. These are copied from the local message "to" into "from",
     * and the child rows are saved. For AR and video types the local child rows are deleted so
     * that only the server versions remain.
     */
    private static void applyUploadResult(@NonNull Message from, @NonNull Message to) {
        switch (from.getType()) {
            case "text":
                break;
            case "text_sticker":
            case "sticker":
                from.setSticker(to.getSticker());
                break;
            case "user":
                from.setTo(to.getTo());
                break;
            case "audio":
                from.setSize(ChatMessages.getFileSizeKb(to.getLocal_path(), from.getAudio().getFile_url(), to.getSize()));
                // Adds 0.5 and then rounds, so 3.2 s becomes round(3.7) = 4 and a whole 3 becomes
                // round(3.5) = 4.
                int duration = Math.round((float) from.getNotSafeAudio().getDuration() + 0.5f);
                from.getNotSafeAudio().setDuration(duration);
                from.setLocal_path(to.getLocal_path());
                CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(from.getNotSafeAudio());
                break;
            case "audio_sticker":
                from.setLocal_path(to.getAudio().getFile_url());
                CacheDatabase2.getCallbacks().getChatAudioDao().insertOrReplace(from.getNotSafeAudio());
                from.setSticker(to.getSticker());
                break;
            case "loaded_image":
                from.setLocal_path(to.getLocal_path());
                CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(from.getImage());
                break;
            case "video_ar":
            case "loaded_video":
                from.setSize(ChatMessages.getFileSizeKb(to.getVideo().getDecoded_path(), from.getNotSafeVideo().getUrl(), to.getSize()));
                ChatVideo chatVideo = to.getVideo();
                ChatVideo resp = from.getVideo();
                from.setLocal_path(to.getLocal_path());
                resp.setDecoded_path(chatVideo.getDecoded_path());
                resp.setOriginal_path(chatVideo.getOriginal_path());
                resp.setOriginal_length(chatVideo.getOriginal_length());
                resp.setOriginal_thumbnail(chatVideo.getOriginal_thumbnail());
                resp.setUid(chatVideo.getUid());
                // The local ChatVideo row is removed, and the server row takes over its decoded
                // and original paths, thumbnail and uid.
                CacheDatabase2.getCallbacks().getChatVideoDao().delete(chatVideo);
                CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(resp);
                break;
            // No break: after the geo point is stored, geo_ar falls through and its AR object is
            // handled the same way as for "ar".
            case "geo_ar":
                CacheDatabase2.getCallbacks().getGeoPointDao().insertOrReplace(from.getNotSafeLocation());
            case "ar":
                List<ARMediaAttach> arMediaAttaches = from.getNotSafeArObj().getNonSafeMedia();
                new StringBuilder().append("ArMessage - arMediaAttaches exist ").append(arMediaAttaches != null);
                if (arMediaAttaches != null) {
                    // Server and local attachments are paired by index j, so both lists must have
                    // the same length and order.
                    for (int j = 0; j < arMediaAttaches.size(); j++) {
                        ARMediaAttach attach = arMediaAttaches.get(j);
                        if (attach.getType().equals(ArContent.Type.VIDEO.toString())) {
                            ChatVideo video = attach.getNonSafeVideo();
                            ChatVideo media = to.getAr_object().getNonSafeMedia().get(j).getNonSafeVideo();
                            new StringBuilder().append("ArMessage - getNonSafeVideo id ").append(video.getId());
                            video.setSize(ChatMessages.getFileSizeKb(media.getOriginal_path(), video.getUrl(), media.getSize()));
                            video.setOriginal_path(media.getOriginal_path());
                            CacheDatabase2.getCallbacks().getChatVideoDao().delete(media);
                            CacheDatabase2.getCallbacks().getChatVideoDao().insertOrReplace(video);
                        } else {
                            ChatImage chatImage = attach.getNonSafeImage();
                            ChatImage image = to.getAr_object().getNonSafeMedia().get(j).getNonSafeImage();
                            new StringBuilder().append("ArMessage - getNonSafeImage id ").append(image.getId());
                            chatImage.setSize(ChatMessages.getFileSizeKb(image.getLocal_path(), chatImage.getUrl(), image.getSize()));
                            chatImage.setLocal_path(image.getLocal_path());
                            CacheDatabase2.getCallbacks().getChatImageDao().delete(image);
                            CacheDatabase2.getCallbacks().getChatImageDao().insertOrReplace(chatImage);
                        }
                        // Each local attachment row is replaced by the server row at the same
                        // index.
                        CacheDatabase2.getCallbacks().getARMediaAttachDao().delete(to.getNotSafeArObj().getNonSafeMedia().get(j));
                        CacheDatabase2.getCallbacks().getARMediaAttachDao().insertOrReplace(attach);
                    }
                }
                List<ARModelAttach> arModelAttaches = from.getNotSafeArObj().getNonSafeModels();
                if (arModelAttaches != null) {
                    // Models are paired by index as well: the server model and its attachment are
                    // stored, and the local attachment is deleted.
                    for (int j = 0; j < arModelAttaches.size(); j++) {
                        CacheDatabase2.getCallbacks().getARModelDao().insertOrReplace(arModelAttaches.get(j).getNotSafeARModel());
                        CacheDatabase2.getCallbacks().getARModelAttachDao().insertOrReplace(arModelAttaches.get(j));
                        CacheDatabase2.getCallbacks().getARModelAttachDao().delete(to.getNotSafeArObj().getNonSafeModels().get(j));
                    }
                }
                // The server AR object is inserted before the local one is deleted.
                CacheDatabase2.getCallbacks().getChatARObjectDao().insertOrReplace(from.getNotSafeArObj());
                CacheDatabase2.getCallbacks().getChatARObjectDao().delete(to.getNotSafeArObj());
                break;
            case "call":
                CacheDatabase2.getCallbacks().getChatCallDao().insertOrReplace(from.getNotSafeCall());
                break;
        }
    }

    private void onMessageSent(Message fromServ, Message prev, boolean resend) {
        new StringBuilder().append("onMessageSent() fromServ.getId() = ").append(fromServ.getId());

        // getChatNullExceptionWithUsers may yield null; a null chat counts as not a tutor chat but
        // is still passed to ChatRepository.
        Chat chat = Chat.getChatNullExceptionWithUsers(fromServ.getChat());
        boolean isTutor = chat != null && chat.isTutorChat();
        replaceWithServerMessage(fromServ, prev, isTutor);
        ChatRepository.getInstance().onMessageSent(fromServ, chat);

        // Only a 1025 send sets resend; the pass it starts sends with resend false, so it does not
        // chain further.
        if (resend) {
            tryToResend();
        }

        // After any retry has ever been scheduled, a success restores the 2-second delay and
        // clears the throttling window.
        if (resendTask != null) {
            mResendDelay = 2;
            mLastResendTime = 0;
        }
    }

    private static void replaceWithServerMessage(Message fromServ, Message prev, boolean isTutor) {
        if (isTutor) {
            // Tutor chats keep the local timestamp
            new StringBuilder()
                    .append("TutorHandler - prev.getTimestamp() = ")
                    .append(prev.getTimestamp())
                    .append(" fromServ.getTimestamp() = ")
                    .append(fromServ.getTimestamp());

            fromServ.setTimestamp(prev.getTimestamp());
        }
        // The server copy becomes the device's own message in the sent state, whatever values it
        // was parsed with.
        fromServ.setIs_mine(true);
        fromServ.setStatus(Message.STATE_SENT);
        // delete() needs an attached DaoSession, which the old message may not have.
        prev.__setDaoSession(CacheDatabase2.getCallbacks());
        prev.delete();
        CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(fromServ);
        // The old internal id is sent with the new message so that listeners can match the
        // replaced row.
        EventBus.getDefault().post(new Event.MessageTimeEvent(fromServ, prev.getInternalId()));
    }

    private void onSendFailed(Message current, @Nullable ApiException e) {
        // Marks the message not sent and saves it. It frees the timestamp for another try and
        // posts MessageErrorEvent; only a non-null ApiException can lead to a scheduled retry.
        current.setStatus(Message.STATE_NOT_SENT);
        current.__setDaoSession(CacheDatabase2.getCallbacks());
        // tryToResend uses clientCreationTime to find duplicate rows in a chat.
        current.setClientCreationTime(current.getTimestamp());
        // update() throws DaoException when the entity cannot be updated; insertOrReplace then
        // writes the row instead.
        try {
            current.update();
        } catch (DaoException ex) {
            CysavikApp.reportNonFatal(ex);
            CacheDatabase2.getCallbacks().getMessageDao().insertOrReplace(current);
        }

        new StringBuilder().append("syncMsgIds.remove(localMsg.getTimestamp() = ").append(current.getTimestamp());
        // Once removed, a later resend pass or retry can take this message again.
        sSyncMsgIds.remove(current.getTimestamp());
        EventBus.getDefault().post(new Event.MessageErrorEvent(current, e));

        if (e == null) {
            return;
        }

        new StringBuilder().append("apiResultType = ").append(e.getApiResultType()).append("\n detailForUser = ").append(e.getDetailForUser());
        switch (e.getApiResultType()) {
            case BLACKLIST:
            case NETWORK_ERROR:
                if (CysavikApp.getInstance().isNetworkConnected()) {
                    long delta = System.currentTimeMillis() - mLastResendTime;
                    // Skips scheduling while the previous retry's window is open. mResendDelay has
                    // already been multiplied, so mResendDelay/4 equals the delay just scheduled.
                    // For example, after an 8 s retry is scheduled, mResendDelay is 32 and 32/4 =
                    // 8, so failures within 8 s add no second task.
                    if (mLastResendTime != 0 && delta < ((mResendDelay / 4) * 1000L)) {
                        break;
                    }

                    mLastResendTime = System.currentTimeMillis();
                    // Past 8192 s, the backoff starts over at 2 s without scheduling anything this
                    // time.
                    if (mResendDelay > (1 << 13)) {
                        mResendDelay = 2;
                        mLastResendTime = 0;
                        break;
                    }

                    // Only retries run with a network connection; without one, nothing is
                    // scheduled and the delay stays as it is.
                    resendTask = scheduler.schedule(this::retryResend, mResendDelay, TimeUnit.SECONDS);
                    mResendDelay *= 4;
                }
                break;
            default:
                CysavikApp.reportNonFatal(e);
                break;
        }
    }

    /**
     * Runs on the scheduler when a delayed retry fires.
     */
    private void retryResend() {
        new StringBuilder()
                .append("attempt to resend (resendDelay = ")
                .append(mResendDelay)
                .append(") \n + Thread ")
                .append(Thread.currentThread().getName());
        tryToResend();
    }

    /**
     * Synchronized on this instance, so retries and 1024/1025 passes never overlap. Each candidate
     * is sent one after another on the calling thread.
     */
    private synchronized void tryToResend() {
        try {
            new StringBuilder().append("tryToResend Thread ").append(Thread.currentThread().getName());

            // Failed messages, and pending ones older than a minute of server time
            long threshold = System.currentTimeMillis() - TimeFormatter.getInstance().getServerTimeDelta() - 60 * 1000L;
            // With no parentheses around the first group, AND binds before OR. The query matches
            // (not in DELIVERED, status 1, mine) or (status 0, mine, timestamp below the
            // threshold). GROUP BY collapses the duplicate rows the join can produce. For now =
            // 1,000,000 ms and a server delta of 5,000 ms, the threshold is 935,000.
            Query query = CacheDatabase2.getCallbacks().getMessageDao().queryRawCreate(" LEFT JOIN DELIVERED delivered ON T."
                            + MessageDao.Properties.InternalId.columnName + "=delivered."
                            + DeliveredDao.Properties.Msg_id.columnName + " WHERE delivered."
                            + DeliveredDao.Properties.Msg_id.columnName + " is NULL AND T."
                            + MessageDao.Properties.Status.columnName + "=1 AND T."
                            + MessageDao.Properties.Is_mine.columnName + "=1 " + " OR (T."
                            + MessageDao.Properties.Status.columnName + "=0 AND T."
                            + MessageDao.Properties.Is_mine.columnName + "=1 AND T."
                            + MessageDao.Properties.Timestamp.columnName + "<" + threshold + ")"
                            + " GROUP BY T." + MessageDao.Properties.InternalId.columnName + ";"
            );

            // The results are copied into a list before rows are deleted in the loop below.
            final List<Message> msgs = new ArrayList<>(query.list());
            for (Message val : msgs) {
                // Rows in this fixed chat id are deleted rather than sent.
                if (val.getChat().equals(-2147483646L)) {
                    CacheDatabase2.getCallbacks().getMessageDao().delete(val);
                    continue;
                }
                // The count is taken again for each row after earlier deletes. With two rows
                // sharing a creation time and chat, the first sees count 2 and is deleted, and the
                // second sees 1 and is sent.
                if (CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.ClientCreationTime.eq(val.getClientCreationTime()),
                                MessageDao.Properties.Chat.eq(val.getChat())).count() > 1) {
                    CacheDatabase2.getCallbacks().getMessageDao().delete(val);
                    continue;
                }
                new StringBuilder().append("tryToResend getTimestamp() = ").append(val.getTimestamp());
                // resend is false, so a success here does not start another pass.
                sendMessage(val, false);
            }
        } catch (Exception e) {
            new StringBuilder().append("tryToResend error - ").append(e.getMessage());
            CysavikApp.reportNonFatal(e);
        }
    }

    private boolean startVideoDecodingIfNeeded(Message current) {
        new StringBuilder()
                .append("handleVideo type() = ")
                .append(current.getType())
                .append("timestamp() = ")
                .append(current.getTimestamp());

        // Stays null when no video needs transcoding, which lets the message be sent at once.
        ChatVideo vid = null;
        switch (current.getType()) {
            case "loaded_video":
            case "video_ar":
                if (!current.getVideo().isDecoded()) {
                    vid = current.getVideo();
                }
                break;
            case "ar":
            case "geo_ar":
                List<ARMediaAttach> attachList = current.getAr_object().getNonSafeMedia();
                if (attachList != null) {
                    // Only one video is queued per call; if several AR attachments are undecoded,
                    // the last one in the list is chosen.
                    for (ARMediaAttach value : attachList) {
                        if (value.isVideo() && !value.getVideo().isDecoded()) {
                            vid = value.getVideo();
                        }
                    }
                }
                break;
        }
        if (vid != null) {
            // STATE_TRANSCODING is set only on the in-memory message here. Nothing is persisted.
            current.setStatus(Message.STATE_TRANSCODING);
            // After transcoding, the message comes back through handleIntent, so this check runs
            // on it again.
            VideoTranscoder.TranscoderHolder.getInstance()
                    .enqueue(new VideoTranscoder.TranscodeTask(vid, video -> {
                        onVideoDecoded(current, video);
                    }, video -> {
                        onVideoDecodeFailed(current, video);
                    }));
            return true;
        }
        return false;
    }

    /**
     * A callback that reports a missing decoded result as an error, without changing the message's
     * stored status.
     */
    private void onVideoDecoded(Message message, ChatVideo chatVideo) throws Exception {
        new StringBuilder().append("handleVideo; decoding complete callback thread ").append(Thread.currentThread().getName());

        if (!chatVideo.isDecoded()) {
            CysavikApp.reportNonFatal(new RuntimeException("Video has null path after decoding"));
            EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
            return;
        }

        // The message leaves STATE_TRANSCODING before it is reloaded and re-queued as a 1023 send.
        message.setStatus(Message.STATE_DURING);
        // A new message's row is written on the one-thread database pool (prepareNewMessage), and
        // a video used as it is comes back at once: the reload queues there behind that save.
        CysavikApp.getInstance().executeOnDatabasePool(() -> {
            try {
                // Any error while reloading or re-queuing is reported and posted as
                // MessageErrorEvent.
                message.refresh();
                Intent sendMessage = new Intent(CysavikApp.getInstance().getApplicationContext(), MessageSender.class);
                sendMessage.putExtra("start_type", 1023);
                sendMessage.putExtra("message", message);
                handleIntent(sendMessage);
            } catch (Exception ex) {
                new StringBuilder().append("handleVideo; exception - ").append(ex.getMessage());
                CysavikApp.reportNonFatal(ex);
                EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
            }
        });
    }

    /**
     * Posts only an error event; the message's status and row are left unchanged.
     */
    private static void onVideoDecodeFailed(Message message, ChatVideo chatVideo) throws Exception {
        EventBus.getDefault().post(new Event.MessageErrorEvent(message, null));
    }

    /**
     * Image compression settings passed to AppUtils.compressPhotoForUpload.
     */
    public static final class CompressionOptions {

        public boolean enabled;
        public int quality;

        /**
         * Leaves enabled false and quality 0.
         */
        public CompressionOptions() {
        }

        /**
         * Turns compression on with the given quality.
         */
        public CompressionOptions(int quality) {
            this.enabled = true;
            this.quality = quality;
        }
    }

    /**
     * Carries the result of an image upload to the caller; url or uploadId may each be null.
     */
    public static final class UploadResult {
        public String url;
        public Long uploadId;
    }
}
