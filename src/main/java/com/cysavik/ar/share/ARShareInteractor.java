/*
 * Shares one AR object, image or video into the chats of several chatters and reports progress as
 * a percentage through a BehaviorSubject. buildObservable resolves each chatter to a Chat and
 * collects them. It then prepares and uploads the media once for the whole batch, and posts one
 * message into each chat. The ShareRequest is shared, mutable state: prepareLoadedImage rewrites
 * its path and uploadMedia fills its video, and posting reads both. The toList steps make every
 * chat resolve, and the upload finish, before any message is built.
 */
package com.cysavik.ar.share;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.ApiService;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatVideo;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.Message;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.gl.timing.ArFileNaming;
import com.cysavik.service.MessageSender;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.util.AppUtils;
import com.cysavik.util.chat.ChatMessages;
import com.cysavik.util.video.VideoUtils;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public final class ARShareInteractor extends BaseUseCase {

    private ApiService api;
    private ChatRepository repository;
    /**
     * Starts at 0, so a new subscriber gets the latest percentage at once; once finish completes
     * it, later subscribers receive only the completion.
     */
    private BehaviorSubject<Integer> progressSubject;

    @Inject
    public ARShareInteractor(Scheduler subscribeScheduler,
                             Scheduler observeScheduler,
                             ChatRepository repository,
                             ApiService api) {
        super(subscribeScheduler, observeScheduler);
        this.repository = repository;
        this.api = api;
        progressSubject = BehaviorSubject.createDefault(0);
    }

    /**
     * Adding the subscription to disposables means disposing the use case also stops progress
     * delivery.
     */
    public final void subscribeProgress(Consumer<Integer> consumer) {
        disposables.add(progressSubject
                .observeOn(observeScheduler)
                .subscribe(consumer));
    }

    @Override
    protected final Flowable buildObservable(Object object) {
        // The argument must be a ShareRequest; anything else fails here with a ClassCastException.
        final ShareRequest request = (ShareRequest) object;

        progressSubject.onNext(10);

        // With an empty chatters list, toList still emits an empty list, so the media is prepared
        // and uploaded, no message is posted, and finish still emits true.
        return Flowable.range(0, request.chatters.size())
                .flatMap((Function) ((Function<Integer, Publisher>) integer ->
                        ARShareInteractor.this
                                .chatterAtIndex(request, integer)))
                .flatMap((Function) ((Function<Chatter, Publisher>) chatter ->
                        ARShareInteractor.this
                                .resolveChatter(chatter)))
                .toList()
                .map((Function<List, List>) chats -> ARShareInteractor.this
                        .prepareLoadedImage(request, chats))
                .map((Function<List, List>) chats -> ARShareInteractor.this
                        .uploadMedia(request, chats))
                .toFlowable()
                .flatMapIterable((Function<List, Iterable>) ARShareInteractor::asIterable)
                .flatMap((Function) ((Function<Chat, Publisher>) chat -> ARShareInteractor.this
                        .postMessageToChat(request, chat)))
                .toList()
                .toFlowable()
                .flatMap((Function) ((Function<List, Publisher>) list -> ARShareInteractor.this
                        .finish(list)));
    }

    private static Publisher chatterAtIndex(ShareRequest request, Integer index) throws Exception {
        return Flowable.just(request.chatters.get(index));
    }

    /**
     * A user chatter is looked up as that user's chat in the repository; any other chatter must
     * itself be a Chat, since it is cast directly.
     */
    private Publisher resolveChatter(Chatter chatter) throws Exception {
        if (chatter.isUser()) {
            return repository.getChatByUser(chatter.getOtherUserThrowNonFatalCrash());
        } else {
            return Flowable.just((Chat) chatter);
        }
    }

    private List prepareLoadedImage(ShareRequest request, List list) throws Exception {
        new StringBuilder("buildObservable pathName = ").append(request.path);

        progressSubject.onNext(20);

        // Only "loaded_image" needs preparation; other types pass through, with progress moving
        // from 20 to 40.
        switch (request.type) {
            case "loaded_image":
                final String cacheFile = cacheFilePath(request.path, ArFileNaming.getCacheFile());

                request.path = "file:///" + cacheFile;
                AppUtils.saveThumbnail(BitmapFactory.decodeFile(cacheFile), request.path);
                AppUtils.scanMediaFile(cacheFile);
                break;
        }

        progressSubject.onNext(40);

        return list;
    }

    /**
     * Runs once per share rather than once per chat, so every posted message refers to the same
     * uploaded media; progress ends at 70 for every type.
     */
    private List uploadMedia(ShareRequest request, List list) throws Exception {
        switch (request.type) {
            case "ar":
            case "geo_ar":
                List<ARMediaAttach> nonSafeMedia = request.arObject.getNonSafeMedia();

                // A null list means the AR object has no media to upload.
                if (nonSafeMedia != null) {
                    MessageSender.uploadArMedia(api, nonSafeMedia, false, new MessageSender.CompressionOptions());
                }
                break;
            case "loaded_image":
                // path carries the "file:///" prefix
                MessageSender.uploadImage(api, new File(request.path.substring(8)), Integer.toString(request.path.hashCode()));
                break;
            case "loaded_video":
            case "video_ar":
                long durationMs = AppUtils.getVideoDuration(request.path);

                progressSubject.onNext(45);

                // Converts to seconds for the upload and the ChatVideo, for example 12500 ms
                // becomes 12.5.
                float duration = durationMs / 1000.0f;
                JsonObject videoResponse = MessageSender.uploadVideo(api, request.path, duration);
                ChatVideo video = new ChatVideo();

                // The upload response must contain a "url" string and a numeric "id"; the id is
                // stored in its string form.
                video.setUrl(videoResponse.get("url").getAsString());
                video.setUid(String.valueOf(videoResponse.get("id").getAsLong()));
                video.setDuration(duration);
                video.setDecoded_path(request.path);
                video.setOriginal_path(request.path);
                request.video = video;

                progressSubject.onNext(50);

                String file_path = request.path;
                // Thumbnail failures are only printed, so the share continues; the thumbnail is
                // then looked up in the ImageLoader disk cache under the name ChatMessages derives
                // from the same path.
                try {
                    VideoUtils.saveThumbnail(file_path);
                    VideoUtils.saveCachedThumbnail(file_path);
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                ImageLoader imageLoader = ImageLoader.getInstance();
                File photo = imageLoader.getDiskCache().get(ChatMessages.thumbnailFileName(file_path));
                video.setOriginal_thumbnail("file://" + photo.getPath());
                break;
        }
        progressSubject.onNext(70);

        return list;
    }

    /**
     * Called once per resolved chat, after uploadMedia has set request.path and request.video.
     */
    private Publisher postMessageToChat(ShareRequest request, Chat chat) throws Exception {
        String type = request.type;
        ChatARObject arObject = request.arObject;
        GeoPoint location = request.location;
        long size = request.chatters.size();
        String path = request.path;
        ChatVideo video = request.video;

        long localId = ChatMessages.nextLocalId();
        Message message = new Message();

        // When sharing to two or more chatters, each post waits 5 ms first; a share to a single
        // chatter posts immediately.
        if (size >= 2) {
            SystemClock.sleep(5L);
        }

        message.setType(type);
        // The type decides what is attached; a type not listed here gets only its type set before
        // sending.
        switch (type) {
            case "video_ar":
            case "loaded_video":
                ChatFragment.sendMediaMessage(null, message, path, localId, null, video);
                break;
            case "ar":
                attachObject(arObject, localId, message);
                break;
            case "geo_ar":
                attachObject(arObject, localId, message);
                // Each message gets its own copy of the location, and geo_ar requires a non-null
                // location in the request.
                message.setLocation(location.clone());
                break;
            case "loaded_image":
                message.setLocal_path(path);
                break;
        }

        // Order matters: the message receives its local id and chat id before it is handed to the
        // send service and stored as the chat's last message.
        ChatMessages.prepareNewMessage(message, localId, chat.getId());
        ChatMessages.startSendService(message, 1023);
        this.repository.updateLastMessageAsync(message, chat);

        // Each chat contributes one true, which the following toList gathers before finish runs.
        return Flowable.just(true);
    }

    private Publisher finish(List list) throws Exception {
        // After onComplete, later onNext calls on this subject are ignored, so another run on the
        // same instance reports no more progress.
        progressSubject.onNext(100);
        progressSubject.onComplete();

        return Flowable.just(true);
    }

    @Nullable
    public static String cacheFilePath(String inputPath, File outputFile) throws IOException {
        final File originalFile = new File(inputPath);
        File resultFile = AppUtils.optimizeVideoForStreaming(originalFile, () -> outputFile);
        boolean needConvert = resultFile == null;

        if (needConvert) {
            AppUtils.copyFile(originalFile, outputFile);
            resultFile = outputFile;
        }

        if (resultFile == null) {
            return null;
        } else {
            return resultFile.getAbsolutePath();
        }
    }

    @NonNull
    public static String getCopyPath(String gifPath, String gifName) throws IOException {
        File dirToStoreCopy = MediaStorage.getImageDir();
        File gifFile = new File(gifPath);
        String path = dirToStoreCopy.getPath() + "/" + gifName + "su" + ".jpg";
        AppUtils.copyFile(gifFile, new File(path));

        return path;
    }

    private static void attachObject(ChatARObject arObject, long localId, Message message) {
        // Each chat's message gets its own copy of the arObject, holding that message's local id.
        arObject = arObject.clone();
        arObject.setId(localId);
        message.setAr_object(arObject);
    }

    /**
     * Hands flatMapIterable the list itself, so its chats are emitted one at a time.
     */
    private static Iterable asIterable(List list) throws Exception {
        return list;
    }

    /**
     * Package-private, mutable fields: path is rewritten for loaded images, and video stays null
     * until uploadMedia sets it for video types.
     */
    public static final class ShareRequest {
        String type;
        ArrayList<Chatter> chatters;
        ChatARObject arObject;
        GeoPoint location;
        String path;
        ChatVideo video;

        public ShareRequest(String type, ArrayList<Chatter> chatters, ChatARObject arObject, GeoPoint location, String path) {
            this.type = type;
            this.chatters = chatters;
            this.arObject = arObject;
            this.location = location;
            this.path = path;
        }
    }
}
