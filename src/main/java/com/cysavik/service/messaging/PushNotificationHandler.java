/*
 * Dedupes incoming push payloads and dispatches them by their "type" value onto background work:
 * chat messages, long-message fetches, delivered/read/played receipts, new followers, story
 * refreshes, wall likes and comments, calls and typing signals. handlePush records a per-type key
 * in a set so that a repeated push returns early, then queues a PushTaskRunnable on the executor.
 * That runnable's run switches on type and either reports a non-fatal error for missing data or
 * hands parsed values to chat, notification and storage helpers. Slower steps, such as user
 * lookups over the API and notification display, move on to the app's common pool. updateToken
 * separately uploads a push token only when it differs from the stored one.
 */
package com.cysavik.service.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.NumberParseException;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.asynctask.chat.MessageFetchRunnable;
import com.cysavik.asynctask.contacts.ContactSyncer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Comment;
import com.cysavik.database2.Message;
import com.cysavik.database2.PhoneContact;
import com.cysavik.database2.User;
import com.cysavik.enums.MessageStatus;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.FollowBlacklistCallback;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.model.chat.MessageStatusMarker;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.chat.ChatMessages;
import com.dalromex.consts.Consts;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class PushNotificationHandler {
    /**
     * Static, so chat message and typing keys are remembered across handler instances for the life
     * of the process; "chat_new_message" and "system_typing" share this set, and no code here
     * removes entries.
     */
    private static final Set<Integer> handledMessageIds = new HashSet();
    private ApiService api;
    public ChatRepository chatRepository;
    public NamedThreadPoolExecutor executor;
    /**
     * Per instance and keyed by the hash of the push's "created" value; "wall_like" and
     * "wall_like_delete" share this one set, so a removal with the same "created" as an earlier
     * like is dropped.
     */
    private Set<Integer> handledLikeHashes;
    private Set<Integer> handledCommentHashes;
    private StoryUpdatesManager storyStore;

    public PushNotificationHandler(ApiService api, ChatRepository chatRepository, NamedThreadPoolExecutor executorService, StoryUpdatesManager storyStore) {
        this.api = api;
        this.chatRepository = chatRepository;
        this.executor = executorService;
        this.storyStore = storyStore;
        this.handledLikeHashes = new HashSet();
        this.handledCommentHashes = new HashSet();
    }

    /**
     * Compares against the token stored under the preference key and does nothing when they are
     * equal; a null token throws NullPointerException at the equals call.
     */
    public final void updateToken(String token) {
        if (token.equals(TinyDbWrap.TinyDbHolder.getInstance().getString(";[poiuvbsdnkfd[g50", ""))) return;

        executor.execute(() -> uploadToken(token));
    }

    /**
     * The token is stored only after registerTencentPushToken returns, so a failed upload keeps
     * the old value and the next updateToken call with the same token tries again.
     */
    private void uploadToken(String token) {
        try {
            api.registerTencentPushToken(token);
            TinyDbWrap.TinyDbHolder.getInstance().putString(";[poiuvbsdnkfd[g50", token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void handlePush(PushData pushData) {
        new StringBuilder("RegIntentService NotificationJobService scheduleJob type ").append(pushData.getString("type"));
        try {
            // Drop pushes that were already delivered once
            switch (pushData.getString("type")) {
                // Example: two pushes both carrying message_id "42" give the same hash, so the
                // second returns here before any task is queued.
                case "chat_new_message":
                    if (handledMessageIds.contains(pushData.getString("message_id").hashCode())) return;
                    handledMessageIds.add(pushData.getString("message_id").hashCode());
                    break;
                case "wall_like":
                case "wall_like_delete":
                    if (handledLikeHashes.contains(pushData.getString("created").hashCode())) return;
                    handledLikeHashes.add(pushData.getString("created").hashCode());
                    break;
                case "wall_comment":
                    if (handledCommentHashes.contains(pushData.getString("created").hashCode())) return;
                    handledCommentHashes.add(pushData.getString("created").hashCode());
                    break;
                case "system_typing":
                    // Typing pushes are keyed by their "time" string, in the same set as chat
                    // message ids.
                    int hashCode = pushData.getString("time").hashCode();
                    if (handledMessageIds.contains(hashCode)) return;
                    handledMessageIds.add(hashCode);
                    break;
            }

            // Types without a case here are queued every time; getString returns "" for a missing
            // key, so within one type all pushes lacking the key share a single entry and only the
            // first is queued.
            executor.execute(new PushTaskRunnable(pushData));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Holds either a Bundle or a JSONObject, and getString reads whichever was given. Branches
     * that read bundle directly see null for JSON-built data and report or fail there.
     */
    public static final class PushData {
        Bundle bundle;
        private JSONObject json;

        public PushData(Bundle bundle) {
            this.bundle = bundle;
        }

        public PushData(JSONObject json) {
            this.json = json;
        }

        /**
         * Both sources yield "" for a missing key: the Bundle through its default argument, the
         * JSONObject by throwing, which is caught here.
         */
        public final String getString(String key) {
            if (bundle != null) {
                return bundle.getString(key, "");
            }
            try {
                return json.getString(key);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * Runs on the executor from handlePush and does the per-type work; any Exception inside run is
     * caught and printed, so one malformed push ends only its own task.
     */
    private final class PushTaskRunnable implements Runnable {
        private PushData pushData;

        public PushTaskRunnable(PushData pushData) {
            this.pushData = pushData;
        }

        @Override
        public final void run() {
            new StringBuilder("runnable start extras exist ").append(this.pushData != null);
            if (this.pushData == null) return;

            try {
                new StringBuilder("manageTask ").append(pushData.getString("type"));
                String type = pushData.getString("type");
                new StringBuilder("manageTask type ").append(type).append(" token empty ").append(TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty());
                long jObject;
                String strObject;

                // Pushes that arrive while no auth token is stored are ignored before any
                // type-specific work.
                if (type == null || TinyDbWrap.TinyDbHolder.getInstance().getAuthToken(false).isEmpty()) return;

                switch (type) {
                    case "chat_long_message":
                        Bundle data = pushData.bundle;
                        if (data == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotNewFollower(Bundle)"));
                            return;
                        }

                        try {
                            // The chat id in "id" must parse as a long; for a missing key
                            // Long.valueOf("") throws NumberFormatException, which is reported
                            // below as a NumberParseException carrying the whole bundle.
                            long id = Long.valueOf(data.getString("id", ""));
                            String messageId = data.getString("message_id", "");
                            boolean soundEnabled = PushNotificationHandler.soundEnabled(data);
                            // Fetching is handed to MessageFetchRunnable on the common pool rather
                            // than done on this executor thread.
                            CysavikApp.getInstance().executeOnCommonPool(new MessageFetchRunnable(id, messageId, soundEnabled, false, true, null));
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            CysavikApp.reportNonFatal(new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, data.toString()));
                            return;
                        }
                    case "chat_new_message":
                    case "system_message":
                        PushNotificationHandler.handleChatMessage(pushData.bundle);
                        return;
                    // "chat_new_user", "new_chat" and the later "quickblox_call" are accepted but
                    // do nothing.
                    case "chat_new_user":
                        return;
                    case "new_chat":
                        return;
                    case "delivered":
                        Bundle deliveredBundle = pushData.bundle;
                        if (deliveredBundle == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotDelivered(Bundle)"));
                            return;
                        }
                        // Each receipt type passes the bundle's "messages" value, its own id key
                        // ("delivered_ids", "read_ids" or "played_ids") and the matching
                        // MessageStatus to MessageStatusMarker.
                        MessageStatusMarker.getInstance().handleReceivedStatuses(deliveredBundle.getCharSequence("messages"), deliveredBundle.getString("delivered_ids"), MessageStatus.DELIVERED);
                        GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");
                        return;
                    case "read":
                        Bundle readBundle = pushData.bundle;
                        if (readBundle == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotRead(Bundle)"));
                            return;
                        }
                        MessageStatusMarker.getInstance().handleReceivedStatuses(readBundle.getCharSequence("messages"), readBundle.getString("read_ids"), MessageStatus.READ);
                        GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");
                        return;
                    case "played":
                        Bundle playedBundle = pushData.bundle;
                        if (playedBundle == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotRead(Bundle)"));
                            return;
                        }
                        MessageStatusMarker.getInstance().handleReceivedStatuses(playedBundle.getCharSequence("messages"), playedBundle.getString("played_ids"), MessageStatus.PLAYED);
                        GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");
                        return;
                    case "new_follower":
                        Bundle followerBundle = pushData.bundle;
                        if (followerBundle == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotNewFollower(Bundle)"));
                            return;
                        }

                        // "user" holds a JSON object string; Gson turns it into a User, which is
                        // stored with insert-or-replace before the contact lookup.
                        strObject = followerBundle.getString("user");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("user is null from bundle"));
                            return;
                        }
                        GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");

                        JsonElement jsonElement = new JsonParser().parseString(strObject);
                        Gson gson = new Gson();
                        User user = gson.fromJson(jsonElement, User.class);
                        CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(user);

                        // When the follower matches a phone contact, the contact is linked to the
                        // user, the contact's display name becomes the user's saved local name, a
                        // LOCAL_NAME_UPDATED event is posted and a join message is built.
                        PhoneContact phoneContact = ContactSyncer.findContactByUser(user);

                        if (phoneContact != null) {
                            // All three callbacks are empty, so the outcome of adding the follow
                            // is ignored and the steps below run regardless.
                            FollowedUserRepository.addChannelContact(new FollowBlacklistCallback() {
                                @Override
                                public final void onCreateFollowBlacklistSuccess() {
                                }
                            }, new ErrorCallback() {
                                @Override
                                public final void onError() {
                                }
                            }, user, new ErrorCallback() {
                                @Override
                                public final void onError() {
                                }
                            });
                            phoneContact.setUser(user);
                            CacheDatabase2.getCallbacks().getPhoneContactDao().getSession().update(phoneContact);

                            user.setLocalName(phoneContact.getDisplay_name());
                            user.saveLocalName();
                            CacheDatabase2.getCallbacks().getUserDao().getSession().update(user);
                            FollowedUserRepository.getInstance().postUserChangeEvent(Event.UserChangeEvent.ofUser(user, new UserChangeEventType[]{UserChangeEventType.LOCAL_NAME_UPDATED}));
                            // The chat fetch inside sendJoinMessage may throw ApiException, so it
                            // runs on the common pool, where that case falls back to a plain
                            // follower notification.
                            CysavikApp.getInstance().executeOnCommonPool(() -> sendJoinMessage(user));
                            return;
                        } else if (!user.isFollowed()) {
                            user.setFollow(false);
                        }
                        new StringBuilder("gotNewFollower phoneContact != null userId = ").append(user.getId());
                        return;
                    case "stories_updated":
                        // The multiply happens before the cast, so the fraction survives:
                        // "1500000000.75" becomes 1500000000750 ms. A missing bundle throws here
                        // and ends in the outer catch.
                        jObject = (long) (Double.parseDouble(pushData.bundle.getString("updated")) * 1000.0);
                        // requestUpdate receives the millisecond time computed above.
                        storyStore.requestUpdate(jObject);
                        return;
                    case "wall_like":
                        if (pushData == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotPostLike(Bundle)"));
                            return;
                        }

                        // A missing "user_id" comes back from getString as its default, fails
                        // Long.parseLong, and ends in the outer catch.
                        strObject = pushData.getString("user_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("user_id is null from bundle"));
                            return;
                        }

                        long userId = Long.parseLong(strObject);
                        strObject = pushData.getString("item_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("profile_image_id is null from bundle"));
                            return;
                        }

                        long itemId = Long.parseLong(strObject);
                        // Likes by the current user produce no notification and no analytics
                        // event.
                        if (userId != CurrentUser.getCurrentUserId()) {
                            String str = pushData.getString("item_type");
                            String objStr = null;
                            // The switch on hashCode with equals checks inside picks the text:
                            // "ar" and "image" get their own strings, while any other item_type,
                            // or a hash match whose equals fails, falls through to the video text.
                            switch (str.hashCode()) {
                                case 3121:
                                    if (str.equals("ar")) {
                                        objStr = CysavikApp.getInstance().getString(R.string.new_pp_push_like_ar);
                                        break;
                                    }
                                case 100313435:
                                    if (str.equals("image")) {
                                        objStr = CysavikApp.getInstance().getString(R.string.new_pp_push_like_photo);
                                        break;
                                    }
                                default:
                                    objStr = CysavikApp.getInstance().getString(R.string.new_pp_push_like_video);
                                    break;
                            }

                            // Copied into a final local so the lambda can capture it.
                            final String likeText = objStr;
                            // notifyPostLike may call the API for the liker, so it runs on the
                            // common pool.
                            CysavikApp.getInstance().executeOnCommonPool(() -> {
                                PushNotificationHandler.this.notifyPostLike(itemId, userId, likeText);
                            });
                            GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");
                        }
                        return;
                    case "wall_like_delete":
                        strObject = pushData.getString("user_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("user_id is null from bundle"));
                            return;
                        }

                        long userIdOwner = Long.parseLong(strObject);
                        strObject = pushData.getString("item_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("profile_image_id is null from bundle"));
                            return;
                        }

                        long imgId = Long.parseLong(strObject);
                        // Removals by the current user are ignored; unlike wall_like, no analytics
                        // event is sent here.
                        if (userIdOwner != CurrentUser.getCurrentUserId())
                            CysavikApp.getInstance().executeOnCommonPool(() -> PushNotificationHandler.this.notifyPostLikeRemoved(imgId, userIdOwner));

                        return;
                    case "wall_comment":
                        if (pushData == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotPostComment(Bundle)"));
                            return;
                        }

                        strObject = pushData.getString("user_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("user_id is null from bundle"));
                            return;
                        }

                        long commentUserId = Long.parseLong(strObject);
                        strObject = pushData.getString("item_id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("profile_image_id is null from bundle"));
                            return;
                        }

                        long commentItemId = Long.parseLong(strObject);
                        strObject = pushData.getString("id");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("id is null from bundle"));
                            return;
                        }

                        long commentId = Long.parseLong(strObject);
                        // The creation time stays the raw string and is passed on unchanged to the
                        // Comment.
                        strObject = pushData.getString("created");
                        if (strObject == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("creation_time is null from bundle"));
                            return;
                        }
                        String creationTime = strObject;
                        // "text" is passed as is and is the getString default when absent.
                        if (commentUserId != CurrentUser.getCurrentUserId()) {
                            String text = pushData.getString("text");
                            GoogleAnalyticsTracker.sendEvent("Push notification", "Received", "Other");
                            CysavikApp.getInstance().executeOnCommonPool(() -> notifyPostComment(commentUserId, commentId, commentItemId, text, creationTime));
                        }
                        return;
                    case "quickblox_call":
                        return;
                    case "call":
                        Bundle callBundle = pushData.bundle;
                        if (callBundle == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotPostComment(Bundle)"));
                            return;
                        }
                        // Seconds are scaled before the cast, then the server time delta is
                        // added: "100.9" gives 100900 ms plus the delta.
                        long time = (long) (Double.parseDouble(callBundle.getString("time")) * 1000.0) + TimeFormatter.getInstance().getServerTimeDelta();
                        // Bundle.getString without a default returns null for a missing key, and
                        // Long.parseLong then throws, ending in the outer catch without a call
                        // notification.
                        long callerId = Long.parseLong(callBundle.getString("user_id"));
                        String callType = callBundle.getString("call_type");

                        // The caller's chat is looked up locally first and fetched only when
                        // absent; a failed fetch drops the call without notifying.
                        Chat chat = Chat.getChatByUserId(callerId);
                        if (chat == null) {
                            try {
                                chat = chatRepository.fetchChatById(callerId);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        // callType is converted with Consts.ConferenceType.getType; the caller,
                        // chat id, that type and the adjusted start time go to startIncomingCall.
                        ChatNotificationHelper.startIncomingCall(callerId, chat.getId().longValue(), Consts.ConferenceType.getType(callType), time);
                        return;
                    case "system_typing":
                        Bundle typingPayload = pushData.bundle;
                        if (typingPayload == null) {
                            CysavikApp.reportNonFatal(new NullPointerException("Bundle is null in gotNewFollower(Bundle)"));
                            return;
                        }
                        long chatId = Long.parseLong(typingPayload.getString("chat_id"));
                        long typingUserId = Long.parseLong(typingPayload.getString("user_id"));

                        // Seconds to milliseconds without the server time delta used for calls:
                        // "12.5" gives 12500.
                        long timestamp = (long) (Double.parseDouble(typingPayload.getString("time")) * 1000.0);

                        ChatNotificationHelper.handleLiveTypingPush(typingUserId, chatId, timestamp);

                        GoogleAnalyticsTracker.sendEvent("Special push notification", "Received");

                        return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public final String toString() {
            // Includes the current wall-clock time, so repeated calls on the same task return
            // different strings.
            return "hash " + this.hashCode() + " type " + this.pushData.getString("type") + " time " + System.currentTimeMillis();
        }
    }

    /**
     * Checks a chat push and hands the parsed message to the common pool: "id" is the chat id and
     * "user_id" the sender. Pushes sent by the current user are skipped, and a message whose chat
     * or owner disagrees with those fields is reported with the whole bundle and dropped.
     */
    private static void handleChatMessage(@NonNull Bundle extras) {
        new StringBuilder("gotMessage = ").append(Thread.currentThread().getName()).append(" extras = ").append(extras.toString());

        String id = extras.getString("id");

        if (id == null) {
            CysavikApp.reportNonFatal(new NullPointerException("id is null from bundle"));
            return;
        }
        final long chatId = Long.parseLong(id);

        String user_id = extras.getString("user_id");
        if (user_id == null) {
            CysavikApp.reportNonFatal(new NullPointerException("user_id is null from bundle"));
            return;
        }

        final long userId = Long.parseLong(user_id);
        if (userId == TinyDbWrap.TinyDbHolder.getInstance().getUserId()) return;

        boolean isEnabled = soundEnabled(extras);
        // The message body arrives as a string under "message_data" and is parsed by ChatMessages;
        // the push's "message" text later becomes the notification title.
        Message message = ChatMessages.parseMessage(extras.getString("message_data"));

        // For "user" messages the recipient is stored with insert-or-replace before the message is
        // processed.
        if (message.getType().equals("user") && message.getTo() != null) {
            CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(message.getTo());
        }

        message.setNotifTitle(extras.getString("message"));

        // Example: a push with id "7" whose parsed message belongs to chat 8 is reported and not
        // shown; the owner check below does the same for a sender mismatch.
        if (!message.getChat().equals(chatId)) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("FUCKING PUSH: " + extras.toString()));
            return;
        }

        if (message.getOwner_rel_id().longValue() != userId) {
            CysavikApp.reportNonFatal(new CustomRuntimeException("FUCKING PUSH: " + extras.toString()));
            return;
        }

        CysavikApp.getInstance().executeOnCommonPool(() -> showChatNotification(message, isEnabled));
    }

    /**
     * Builds a one-message live batch, not from history, with showNotification false, playSound
     * true and pushEnabled from the push's sound flag, then logs receipt along with whether the
     * message is a channel one.
     */
    private static void showChatNotification(Message message, boolean isSoundEnabled) {
        MessageProcessor processor = MessageProcessor.getInstance();
        MessageProcessor.MessageBatch batch = new MessageProcessor.MessageBatch(message);
        batch.fromHistory = false;
        batch.showNotification = false;
        batch.playSound = true;
        batch.pushEnabled = isSoundEnabled;
        processor.processMessages(batch);
        ChatNotificationHelper.logPushReceived(message, message.isChannel());
    }

    /**
     * A "sound" string counts only when it is exactly "true", so "True" gives false; with no
     * string value it falls back to getBoolean with a default of true, so a push with no "sound"
     * key enables sound.
     */
    private static boolean soundEnabled(@NonNull Bundle extras) {
        String soundString = extras.getString("sound");
        return soundString == null ? extras.getBoolean("sound", true) : soundString.equals("true");
    }

    /**
     * If the follower's chat cannot be fetched, this falls back to a plain new-follower
     * notification. Otherwise a local system message "joins_cysavik" is processed into that chat,
     * owned by the follower, not mine, and stamped now.
     */
    private void sendJoinMessage(User user) {
        Chat chat;
        try {
            // Only ApiException leads to the fallback; any other exception leaves this method.
            chat = chatRepository.fetchChatById(user.getId().longValue());
        } catch (ApiException e) {
            ChatNotificationHelper.handleNewFollower(user, CysavikApp.getInstance());
            return;
        }

        final Message message = new Message(ChatNotificationHelper.getNewFollowerKey(user));
        message.setType("system");
        message.setText("joins_cysavik");
        message.setOwner(user);
        message.setCurrentTimestamp();
        message.setIs_mine(false);
        message.setChat(chat.getId());

        MessageProcessor processor = MessageProcessor.getInstance();
        MessageProcessor.MessageBatch batch = new MessageProcessor.MessageBatch(message);
        batch.fromHistory = false;
        batch.showNotification = false;
        batch.playSound = true;
        // pushEnabled is fixed to true here, whereas chat pushes take it from their "sound" flag.
        batch.pushEnabled = true;
        processor.processMessages(batch);
    }

    /**
     * The UPDATE_LIKE broadcast goes out before the liker lookup, so it is sent even when the
     * liker is neither cached nor fetchable and the method returns early. A fetched liker is
     * inserted into the cache. In the foreground only an EventBus event is posted; otherwise a
     * notification on "channel_id_likes" opens NavigationActivity with notification code 1003.
     */
    private void notifyPostLike(Long photoId, Long likerId, String contentType) {
        final Intent intentLike = new Intent("com.cysavik.UPDATE_LIKE");
        intentLike.putExtra("photo_id", photoId);
        CysavikApp.getInstance().sendBroadcast(intentLike);
        User user = CacheDatabase2.getCallbacks().getUserDao().load(likerId);

        if (user == null) {
            try {
                user = api.getUser(likerId.longValue());
                CacheDatabase2.getCallbacks().getUserDao().insert(user);
            } catch (Exception e1) {
                CysavikApp.reportNonFatal(e1);
                return;
            }
        }

        if (CysavikApp.getInstance().isAppForeground()) {
            EventBus.getDefault().post(new Event.Notification2.UserNotification(user, photoId.longValue(), contentType));
            return;
        }

        final Intent intent = new Intent(CysavikApp.getInstance(), NavigationActivity.class);
        intent.putExtra("notification", 1003);
        intent.putExtra("photo_id", photoId);
        intent.putExtra("title", user.getName());

        // contentType, the like text chosen in run, and the liker's avatar thumbnail are passed on
        // to ChatNotificationHelper.
        ChatNotificationHelper.showChatNotification(CysavikApp.getInstance(), intent, contentType, null, -1L, true, null, user.getPreparedAvatarThumbnail(), user, true, false, false, null, "channel_id_likes");
    }

    /**
     * Same broadcast and liker lookup as notifyPostLike, but it only posts a NotificationUser
     * event while the app is in the foreground; in the background nothing is shown.
     */
    private void notifyPostLikeRemoved(Long photoId, Long userId) {
        final Intent intentLike = new Intent("com.cysavik.UPDATE_LIKE");
        intentLike.putExtra("photo_id", photoId);
        CysavikApp.getInstance().sendBroadcast(intentLike);

        User user = CacheDatabase2.getCallbacks().getUserDao().load(userId);

        if (user == null) {
            try {
                user = api.getUser(userId.longValue());
                CacheDatabase2.getCallbacks().getUserDao().insert(user);
            } catch (Exception e1) {
                CysavikApp.reportNonFatal(e1);
                return;
            }
        }

        if (CysavikApp.getInstance().isAppForeground()) {
            EventBus.getDefault().post(new Event.Notification2.NotificationUser(user, photoId));
        }
    }

    /**
     * Loads or fetches the commenter before broadcasting, so unlike likes, a failed API fetch also
     * means no UPDATE_COMMENT broadcast.
     */
    private void notifyPostComment(Long userId, Long commentId, Long photoId, String content, String creationTime) {
        User user = CacheDatabase2.getCallbacks().getUserDao().load(userId);
        if (user == null) {
            try {
                user = api.getUser(userId.longValue());
                // A fetched user is stored with insert-or-replace through the session, whereas the
                // like paths use a plain insert.
                CacheDatabase2.getCallbacks().getUserDao().getSession().insertOrReplace(user);
            } catch (Exception e2) {
                CysavikApp.reportNonFatal(e2);
                return;
            }
        }

        final Comment comment = new Comment(commentId, photoId, content, creationTime, userId);
        comment.setOwner(user);

        final Intent intentComment = new Intent("com.cysavik.UPDATE_COMMENT");
        intentComment.putExtra("photo_id", photoId);
        intentComment.putExtra("comment_id", commentId);
        // The broadcast carries both the item id and the comment id.
        CysavikApp.getInstance().sendBroadcast(intentComment);

        // In the foreground only a CommentNotification event is posted; otherwise a notification
        // with the localized comment text on "channel_id_comments" opens NavigationActivity with
        // notification code 1004.
        if (CysavikApp.getInstance().isAppForeground()) {
            EventBus.getDefault().post(new Event.Notification2.CommentNotification(user, photoId.longValue()));
            return;
        }

        final Intent intent = new Intent(CysavikApp.getInstance(), NavigationActivity.class);
        intent.putExtra("notification", 1004);
        intent.putExtra("photo_id", photoId);
        intent.putExtra("title", user.getName());

        ChatNotificationHelper.showChatNotification(CysavikApp.getInstance().getBaseContext(), intent, CysavikApp.getInstance().getString(R.string.notif_comment), null, -1L, true, null, user.getPreparedAvatarThumbnail(), user, true, false, false, null, "channel_id_comments");
    }
}
