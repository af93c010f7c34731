/*
 * Groups the payload classes that parts of the app exchange as events. Many are plain holders
 * whose constructors copy their arguments into public fields, and many carry nothing, so the class
 * alone is the signal. ChangeEvent pairs optional content with a set of change kinds.
 * ChatChangeEvent uses it for a Chatter with ChatChangeEventType, and UserChangeEvent for a map of
 * users by id with UserChangeEventType. The Notification2 group models in-app notifications that
 * fill a title, subtitle and avatar, open a screen when clicked and carry their ids through an
 * Intent with writeToIntent and readFromIntent. The sticker events share StickerBase, where the
 * constructor chosen decides whether the sticker is flipped.
 */
package com.cysavik.events;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.cysavik.api.ApiResult;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Chat;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.Comment;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.enums.MessageStatus;
import com.cysavik.model.response2.StatusResponse;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.MainActivity;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.ReceiptsHolder;
import com.cysavik.util.chat.ChatImageLoader;
import com.cysavik.util.image.ImageOptions;
import com.dalromex.consts.Consts;
import com.dalromex.core.util.RTCException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.StatsReport;

/**
 * Final and made only of static nested classes, so it is never needed as an instance; each event
 * class is created on its own.
 */
public final class Event {

    /**
     * Carries one boolean, the same shape as FlagEvent and EnabledEvent; only the class differs,
     * and that is what lets a subscriber tell the three apart.
     */
    public static final class BooleanEvent {
        public boolean flag;

        public BooleanEvent(boolean flag) {
            this.flag = flag;
        }
    }

    public static final class FlagEvent {
        public boolean flag;

        public FlagEvent(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * The id is a primitive long, so the event always carries some value and never null.
     */
    public static final class IdEvent {
        public long id;

        public IdEvent(long id) {
            this.id = id;
        }
    }

    /**
     * Pairs a position with a boolean; the index is stored as given, with no range check.
     */
    public static final class IndexFlagEvent {
        public int index;
        public boolean flag;

        public IndexFlagEvent(int index, boolean flag) {
            this.index = index;
            this.flag = flag;
        }
    }

    public static final class UserEvent {
        @NonNull
        public User user;

        public UserEvent(@NonNull User user) {
            this.user = user;
        }
    }

    /**
     * Same as UserEvent except that the user is not marked NonNull, so readers must allow for
     * null.
     */
    public static final class OptionalUserEvent {
        public User user;

        public OptionalUserEvent(User user) {
            this.user = user;
        }
    }

    /**
     * Hands the receiver the ApiResult of a StatusResponse call as it came back, without
     * unwrapping it.
     */
    public static final class ApiResultEvent {
        public ApiResult<StatusResponse> result;

        public ApiResultEvent(ApiResult<StatusResponse> result) {
            this.result = result;
        }
    }

    /**
     * Two strings with no fixed meaning here; first and second keep the order in which they were
     * passed.
     */
    public static final class TwoStringEvent {
        public String first;
        public String second;

        public TwoStringEvent(String first, String second) {
            this.first = first;
            this.second = second;
        }
    }

    public static final class EnabledEvent {
        public boolean enabled;

        public EnabledEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /** Posted on the main thread to wake main-screen subscribers; it carries nothing. */
    public static final class MainThreadEvent {
    }

    /**
     * Holds the conference type and the call direction enums from Consts side by side; both fields
     * stay reassignable.
     */
    public static final class CallTypeEvent {
        public Consts.ConferenceType conferenceType;
        public Consts.CallDirectionType direction;

        public CallTypeEvent(Consts.ConferenceType conferenceType, Consts.CallDirectionType direction) {
            this.conferenceType = conferenceType;
            this.direction = direction;
        }
    }

    /**
     * Same fields as ImagePickEvent, a media item and its index; only the class tells the two
     * apart.
     */
    public static final class ImageRemoveEvent {
        public com.fenlelix.imagepicker.model.MediaItem image;
        public int index;

        public ImageRemoveEvent(com.fenlelix.imagepicker.model.MediaItem image, int index) {
            this.image = image;
            this.index = index;
        }
    }

    public static final class ImagePickEvent {
        public com.fenlelix.imagepicker.model.MediaItem image;
        public int index;

        public ImagePickEvent(com.fenlelix.imagepicker.model.MediaItem image, int index) {
            this.image = image;
            this.index = index;
        }
    }

    /**
     * StickerPackDownloadEvent, StickerPackRemovedEvent, StickerPackSelectedEvent and
     * StickerPackEvent each hold just one StickerPack, so subscribers tell them apart by class.
     */
    public static final class StickerPackDownloadEvent {
        public StickerPack stickerPack;

        public StickerPackDownloadEvent(StickerPack stickerPack) {
            this.stickerPack = stickerPack;
        }
    }

    public static final class StickerPackRemovedEvent {
        public StickerPack stickerPack;

        public StickerPackRemovedEvent(StickerPack stickerPack) {
            this.stickerPack = stickerPack;
        }
    }

    public static final class StickerSelectedEvent {
        public Sticker sticker;

        public StickerSelectedEvent(Sticker sticker) {
            this.sticker = sticker;
        }
    }

    public static final class StickerPackSelectedEvent {
        public StickerPack stickerPack;

        public StickerPackSelectedEvent(StickerPack stickerPack) {
            this.stickerPack = stickerPack;
        }
    }

    /**
     * Carries no data; its type is the whole signal, as with the other empty classes in this file.
     */
    public static final class ChatTypingEvent {
    }

    /**
     * A user plus an int position, both stored as given.
     */
    public static final class UserIndexEvent {
        public User user;
        public int index;

        public UserIndexEvent(User user, int index) {
            this.user = user;
            this.index = index;
        }
    }

    /**
     * Links a message id to a View; holding the View keeps it reachable for as long as the event
     * is referenced.
     */
    public static final class MessageViewEvent {
        public long id;
        public View view;

        public MessageViewEvent(long id, View view) {
            this.id = id;
            this.view = view;
        }
    }

    public static final class MessageEvent {
        public Message message;

        public MessageEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * Has the same single Message field as MessageEvent; the separate class lets an update be told
     * apart from the plain message event.
     */
    public static final class MessageUpdatedEvent {
        public Message message;

        public MessageUpdatedEvent(Message message) {
            this.message = message;
        }
    }

    public static final class StickerPackEvent {
        public StickerPack stickerPack;

        public StickerPackEvent(StickerPack stickerPack) {
            this.stickerPack = stickerPack;
        }
    }

    /**
     * The list is stored by reference, so later changes to it show through the event.
     */
    public static final class StickerPackListEvent {
        public List<StickerPack> stickerPacks;

        public StickerPackListEvent(List<StickerPack> stickerPacks) {
            this.stickerPacks = stickerPacks;
        }
    }

    /**
     * Sticker event whose second constructor always gives a flipped sticker; with the first,
     * isFlipped stays false.
     */
    public static final class PrivateStickerEvent extends StickerBase {

        public PrivateStickerEvent(Sticker sticker, int x, int y, int index, String text) {
            super(sticker, x, y, index, text);
        }

        /**
         * flippedTag is not read; the zero byte is passed only to reach the base overload that
         * sets flipped to true.
         */
        public PrivateStickerEvent(Sticker sticker, int x, int y, int index, String text, byte flippedTag) {
            super(sticker, x, y, index, text, (byte) 0);
        }
    }

    /**
     * Has only the five-argument constructor, so isFlipped is always false for it.
     */
    public static final class StickerEvent extends StickerBase {

        public StickerEvent(Sticker sticker, int x, int y, int index, String text) {
            super(sticker, x, y, index, text);
        }
    }

    /**
     * Private base shared by the two sticker events; it holds the sticker, its x and y placement,
     * an index, the text and the flipped state.
     */
    private static class StickerBase {

        /**
         * Leaves flipped at its default of false.
         */
        public StickerBase(@NonNull Sticker sticker, int x, int y, int index, String text) {
            this.sticker = sticker;
            this.x = x;
            this.y = y;
            this.index = index;
            this.text = text;
        }

        // the trailing byte only selects this overload, which always marks the sticker flipped
        public StickerBase(@NonNull Sticker sticker, int x, int y, int index, String text, byte flippedTag) {
            this.sticker = sticker;
            this.x = x;
            this.y = y;
            this.index = index;
            this.text = text;
            this.flipped = true;
        }

        @NonNull
        public Sticker getSticker() {
            return sticker;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getIndex() {
            return index;
        }

        public boolean isFlipped() {
            return flipped;
        }

        /**
         * Stored without a null check; the NonNull mark only documents the contract.
         */
        @NonNull
        private Sticker sticker;

        private int x;

        private int y;

        private int index;

        /**
         * Unlike the other fields, text has no getter.
         */
        private String text;

        private boolean flipped;
    }

    public static final class LongEvent {
        public long value;

        public LongEvent(long value) {
            this.value = value;
        }
    }

    public static final class ChatSelectedEvent {
    }

    /**
     * The field starts as true, but the only constructor sets it to false, so every instance built
     * here reports failure, with error holding the ApiException.
     */
    public static final class MessageErrorEvent {
        public boolean success = true;
        public Message message;
        public final ApiException error;

        public MessageErrorEvent(Message message, ApiException error) {
            this.message = message;
            this.success = false;
            this.error = error;
        }
    }

    public static final class MessageRetryEvent {
        public Message message;

        public MessageRetryEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * Pairs a message with a long time; this class does not fix the unit.
     */
    public static final class MessageTimeEvent {
        public Message message;
        public long time;

        public MessageTimeEvent(Message message, long time) {
            this.message = message;
            this.time = time;
        }
    }

    public static final class ChatCommentsEvent {
    }

    /**
     * Base for change notifications: optional content plus the set of change kinds that apply to
     * it. Subclasses fix Content and Type, for example Chatter with ChatChangeEventType.
     */
    public static class ChangeEvent<Content, Type> {
        @Nullable
        protected final Content content;
        /**
         * The Set constructor keeps the caller's own set, so later edits to that set show through
         * contains and getTypes.
         */
        @NonNull
        protected final Set<Type> types;
        /**
         * Public and mutable; no constructor sets it, so it is false until a caller does.
         */
        public boolean changed;
        /** Set on the last event when a new subscriber is given it again. */
        public boolean replayed;

        /**
         * Returns true at the first requested type found in the set and false when none match or
         * no types are passed. Example: with types {NEW, DELETE}, containsAny(LEAVE, DELETE)
         * misses LEAVE, then finds DELETE and returns true.
         */
        @SafeVarargs
        public final boolean containsAny(@NonNull Type... types) {
            for (Type type : types) {
                if (this.types.contains(type)) {
                    return true;
                }
            }
            return false;
        }

        public final boolean contains(@NonNull Type type) {
            return types.contains(type);
        }

        /**
         * Stores the given set as is, without copying it.
         */
        public ChangeEvent(@Nullable Content content, @NonNull Set<Type> types) {
            this.content = content;
            this.types = types;
        }

        /**
         * Copies the varargs into a new HashSet, so duplicates collapse and order is lost: NEW,
         * NEW, DELETE gives a set of two. With no types the set is empty and every contains call
         * returns false.
         */
        @SafeVarargs
        public ChangeEvent(@Nullable Content content, @NonNull Type... types) {
            this.content = content;
            this.types = new HashSet<>(Arrays.asList(types));
        }

        @Nullable
        public final Content getContent() {
            return content;
        }

        /**
         * Returns the live set, so adding to it changes what this event reports.
         */
        @NonNull
        public final Set<Type> getTypes() {
            return types;
        }
    }

    /**
     * Chat change: the content is a Chatter, possibly null, and the types say which
     * ChatChangeEventType changes happened.
     */
    public static final class ChatChangeEvent extends ChangeEvent<Chatter, ChatChangeEventType> {
        private long chatId = -1;
        /**
         * Final and set to false by both constructors, so every instance built here is non-silent.
         */
        public final boolean silent;
        /**
         * read, global and fromHistory are public flags that stay false until a caller sets them.
         */
        public boolean read;
        public boolean global;
        public boolean fromHistory;
        /** Listeners refresh even when nothing in the chatter seems changed. */
        public boolean forceUpdate;
        /** The change was made on this device and is already shown. */
        public boolean isLocal;

        public ChatChangeEvent(@Nullable Chatter chatter, @NonNull Set<ChatChangeEventType> types) {
            super(chatter, types);
            this.silent = false;
        }

        public ChatChangeEvent(@Nullable Chatter chatter, @NonNull ChatChangeEventType... types) {
            super(chatter, types);
            this.silent = false;
        }

        /**
         * True only when both chatters exist and their chatter ids are equal by equals; a null on
         * either side gives false.
         */
        public final boolean isSameChatter(Chatter chatter) {
            return getContent() != null && chatter != null && getContent().getChatterId().equals(chatter.getChatterId());
        }

        /**
         * Prints only the type set, for example [NEW] or [NAME_UPDATED, AVATAR_UPDATED] in the
         * set's iteration order; the chatter is left out.
         */
        @Override
        public final String toString() {
            return types.toString();
        }

        /** True when this event's chat and the given chat have the same id. */
        public final boolean isForChat(@Nullable Chat chat) {
            // Both chats and the event chat's id must be present; if any is missing the answer is
            // false rather than an exception.
            final Chat eventChat = getChat();
            return eventChat != null && chat != null && eventChat.getId() != null && eventChat.getId().equals(chat.getId());
        }

        /**
         * Returns null when there is no chatter or the chatter has no chat, so callers must check
         * before use.
         */
        public final Chat getChat() {
            if (content == null) return null;
            Chat chat = content.getChat();
            if (chat == null) return null;
            return chat;
        }
    }

    /**
     * User change: the content maps user id to User, so one event can cover several users; the
     * types are UserChangeEventType values.
     */
    public static final class UserChangeEvent extends ChangeEvent<Map<Long/*userId*/, User>, UserChangeEventType> {

        public UserChangeEvent(@Nullable Map<Long, User> content, @NonNull Set<UserChangeEventType> types) {
            super(content, types);
        }

        public UserChangeEvent(@Nullable Map<Long, User> content, @NonNull UserChangeEventType... types) {
            super(content, types);
        }

        /**
         * Convenience for a single user: it wraps the user with toUserMap, so a null user gives
         * null content rather than an empty map.
         */
        public static UserChangeEvent ofUser(@Nullable User content, UserChangeEventType... types) {
            return new UserChangeEvent(toUserMap(content), types);
        }

        /**
         * Builds a one-entry HashMap keyed by the user's id and sized 1, since nothing here adds
         * to it; returns null for a null user.
         */
        @Nullable
        public static HashMap<Long, User> toUserMap(@Nullable User user) {
            if (user == null) return null;
            final HashMap<Long, User> map = new HashMap<>(1);
            map.put(user.getId(), user);
            return map;
        }

        /**
         * Like ChatChangeEvent, it shows only the type set and not the users.
         */
        @Override
        public final String toString() {
            return types.toString();
        }
    }

    public static final class CallStartedEvent {
    }

    public static final class ChatMutedEvent {
    }

    public static final class ChatClearedEvent {
    }

    /**
     * The constructor's type argument is stored in text; chatId is private with no getter, so only
     * sticker, text and audio can be read from outside.
     */
    public static final class StickerSentEvent {
        public StickerSentEvent(String type, Sticker sticker, long chatId, ChatAudio audio) {
            this.text = type;
            this.sticker = sticker;
            this.chatId = chatId;
            this.audio = audio;
        }

        public String text;

        public Sticker sticker;

        public ChatAudio audio;

        private long chatId;
    }

    /**
     * Only position is public; count sits in a private field with no accessor.
     */
    public static final class PositionEvent {
        private int count;
        public int position;

        public PositionEvent(int count, int position) {
            this.count = count;
            this.position = position;
        }
    }

    public static final class MessageReadEvent {
    }

    public static final class MessageSentEvent {
    }

    /**
     * enabled is final, while sticker and text can be reassigned after construction.
     */
    public static final class StickerTextEvent {
        public StickerTextEvent(Sticker sticker, String text, boolean enabled) {
            this.sticker = sticker;
            this.text = text;
            this.enabled = enabled;
        }

        public Sticker sticker;
        public String text;
        public final boolean enabled;
    }

    public static final class ChatUpdatedEvent {
    }

    public static final class ChatRefreshEvent {
    }

    public static final class ChatCloseEvent {
    }

    public static final class ChatOpenEvent {
    }

    public static final class UserBlockedEvent {
    }

    public static final class ChatLeftEvent {
    }

    public static final class ChatDeletedEvent {
    }

    public static final class ChatCreatedEvent {
    }

    public static final class ChatLoadedEvent {
    }

    /**
     * Reports one stage of a chat image load: variant says which stage, and imageInfo says which
     * request it belongs to.
     */
    public static final class OnImageLoadResult {
        public enum Variant {
            OnLoadingComplete, OnLoadingFailed, OnLoadingStarted, OnLoadingCancelled
        }

        public OnImageLoadResult(Variant variant, ChatImageLoader.ChatImageRequest imageInfo) {
            this.variant = variant;
            this.imageInfo = imageInfo;
        }

        public final Variant variant;
        public final ChatImageLoader.ChatImageRequest imageInfo;
    }

    /**
     * names maps Long keys to strings and is stored by reference; changed is not set by the
     * constructor, starts false and is separate from flag.
     */
    public static final class ChatNamesEvent {
        public boolean changed;

        public ChatNamesEvent(Map<Long, String> names, boolean flag) {
            this.names = names;
            this.flag = flag;
        }

        /**
         * Returns the same public field that callers can also read or replace directly.
         */
        public final Map<Long, String> getNames() {
            return names;
        }

        public final boolean isFlag() {
            return flag;
        }

        public Map<Long, String> names;

        public boolean flag;
    }

    /**
     * A batch of messages for one chat, with firstMessage stored in message; flagOne, flagTwo and
     * flagThree hold the appended, prepended and mergedWithOpen arguments in that order.
     */
    public static final class MessagesBatchEvent {

        public MessagesBatchEvent(List<Message> messages, Message firstMessage, Chat chat, boolean appended, boolean prepended, boolean mergedWithOpen) {
            this.messages = messages;
            this.message = firstMessage;
            this.chat = chat;
            this.flagOne = appended;
            this.flagTwo = prepended;
            this.flagThree = mergedWithOpen;
        }

        public final List<Message> messages;
        public final Message message;
        public final Chat chat;
        public final boolean flagOne;
        public final boolean flagTwo;
        /**
         * Unlike the other fields it is not final, so it can be changed after the batch is built.
         */
        public boolean flagThree;
    }

    public static final class MessageDeletedEvent {
    }

    /**
     * Groups the in-app notification models: a source supplies an id, and each NotificationBase
     * subclass draws itself, reacts to a click and survives a trip through an Intent.
     */
    public static class Notification2 {

        /**
         * Anything that can supply a long id for a notification.
         */
        public static abstract class NotificationSource {
            public abstract long getId();
        }

        public static final class ChatNotificationSource extends NotificationSource {

            public ChatNotificationSource(Chat chat) {
                this.chat = chat;
            }

            @Override
            public final long getId() {
                // Uses the chat's id when a chat was given; otherwise it uses fallbackId, which
                // the constructor does not assign, so it stays 0.
                return chat != null ? chat.getId() : fallbackId;
            }

            private long fallbackId;
            private Chat chat;
        }

        /**
         * Subclasses fill a title, a subtitle and an avatar view and decide what opening the
         * notification does; all of them share the id, which travels in an Intent.
         */
        public static abstract class NotificationBase {

            public abstract void bindTitle(@NonNull TextView title);

            public abstract void onClick(@NonNull MainActivity activity);

            public abstract void bindAvatar(@NonNull AvatarView avatarView);

            public abstract void bindSubtitle(@NonNull TextView subTitle);

            /**
             * Package-private so that subclasses and readFromIntent can set it; it holds a chat id
             * for message notifications and a photo id for user and comment notifications.
             */
            long id;

            public NotificationBase(long id) {
                this.id = id;
            }

            /**
             * Writes the id under NOTIFICATION_IN_APP_ID; readFromIntent must read the same key
             * for the round trip to work.
             */
            public void writeToIntent(@NonNull Intent intent) {
                intent.putExtra("NOTIFICATION_IN_APP_ID", id);
            }

            public long getId() {
                return id;
            }

            /**
             * Leaves id at 0; the no-argument subclass constructors reach it, and readFromIntent
             * then sets the real id.
             */
            public NotificationBase() {

            }

            public void readFromIntent(@NonNull Intent from) {
                // A missing extra yields -1, so -1 means that no id was stored.
                id = from.getLongExtra("NOTIFICATION_IN_APP_ID", -1);
            }
        }

        /**
         * Notification for messages in one chat; its id is the chat id.
         */
        public static final class MessageNotification extends NotificationBase {

            public MessageNotification(Chat chat, String title, String subTitle, List<Message> messages) {
                // chat must be non-null, because its id and disturb state are read here.
                super(chat.getId());
                this.chat = chat;
                this.title = title;
                this.subtitle = subTitle;
                // disturbed is true while the chat's disturb state has not expired.
                this.disturbed = !chat.getDisturbState().isExpired();
                this.messages = messages;
            }

            /**
             * Leaves chat, title and subtitle null; only id and messageId come back through
             * readFromIntent, after which onClick finds the chat by id.
             */
            public MessageNotification() {

            }

            @Override
            public final void bindTitle(@NonNull TextView title) {
                title.setText(this.title);
            }

            @Override
            public final void bindSubtitle(@NonNull TextView subTitle) {
                subTitle.setText(this.subtitle);
            }

            @Override
            public final void bindAvatar(@NonNull AvatarView avatarView) {
                // Draws the chat's image with the shared avatar display options.
                avatarView.displayImage(chat, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
            }

            @Override
            public final long getId() {
                return id;
            }

            @Override
            public final void writeToIntent(@NonNull Intent intent) {
                // The base id is written first, then the message id; readFromIntent reads both
                // back the same way.
                super.writeToIntent(intent);
                intent.putExtra("NOTIFICATION_IN_APP_OPENING_MESSAGE_ID", messageId);
            }

            @Override
            public final void readFromIntent(@NonNull Intent from) {
                super.readFromIntent(from);
                // Becomes -1 when the extra is absent, which onClick treats as no message to open.
                messageId = from.getLongExtra("NOTIFICATION_IN_APP_OPENING_MESSAGE_ID", -1);
            }

            /**
             * Set directly or by readFromIntent; only the value -1 keeps it out of the bundle in
             * onClick.
             */
            public long messageId;

            @Override
            public final void onClick(@NonNull MainActivity activity) {
                // Uses the chat held in memory if there is one, otherwise looks it up by id; if
                // neither exists it shows the generic error toast and opens nothing.
                final Chat _chat = chat != null ? chat : Chat.getChatNullExceptionWithUsers(id);
                if (_chat == null) {
                    MessageHelper.showStringToastDefault(R.string.something_wrong);
                    return;
                }
                // Called on the chat before opening; its return value is not used here.
                _chat.getUserListFromCache();

                final Bundle bundle = new Bundle();
                // Only a real message id goes into the bundle; -1 opens the chat without pointing
                // at a particular message.
                if (messageId != -1) {
                    bundle.putLong("asd7f876143rfehf8", messageId);
                }

                activity.openChatActivity(_chat, bundle);
            }

            public Chat chat;

            private String title;

            private String subtitle;

            public boolean disturbed;

            /**
             * не сохраняется
             */
            private List<Message> messages;
        }

        /**
         * Notification about a user; the id passed to the base is a photo id, and the caller
         * supplies the subtitle text.
         */
        public static final class UserNotification extends NotificationBase {

            public UserNotification(User user, long photoId, String subtitle) {
                super(photoId);
                this.user = user;
                this.text = subtitle;
            }

            public UserNotification() {

            }

            @Override
            public final void bindTitle(@NonNull TextView title) {
                // Needs a non-null user, which only the three-argument constructor provides.
                title.setText(user.getName());
            }

            @Override
            public final void bindSubtitle(@NonNull TextView subTitle) {
                subTitle.setText(text);
            }

            @Override
            public final void bindAvatar(@NonNull AvatarView avatarView) {
                avatarView.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
            }

            @Override
            public final void onClick(@NonNull MainActivity activity) {
                new StringBuilder("tbh onClickInMainActivity photoId = ").append(id);
                // Opens the photo whose id was stored as the notification id.
                activity.openPhoto(id);
            }

            @Override
            public final long getId() {
                return id;
            }

            private User user;

            private String text;

        }

        /**
         * Notification about a user's comment; like UserNotification its id is a photo id, but its
         * subtitle is always the notif_comment string.
         */
        public static final class CommentNotification extends NotificationBase {

            public CommentNotification(User user, long photoId) {
                super(photoId);
                this.user = user;
            }

            public CommentNotification() {

            }

            @Override
            public final void bindTitle(@NonNull TextView title) {
                title.setText(user.getName());
            }

            @Override
            public final void bindSubtitle(@NonNull TextView subTitle) {
                subTitle.setText(CysavikApp.getInstance().getString(R.string.notif_comment));
            }

            @Override
            public final void bindAvatar(@NonNull AvatarView avatarView) {
                avatarView.displayUser(user, ImageOptions.DisplayOptions.getInstance().avatarOptions, false, false);
            }

            @Override
            public final void onClick(@NonNull MainActivity activity) {
                // Passes the stored photo id to openComment.
                activity.openComment(id);
            }

            @Override
            public final long getId() {
                return id;
            }

            private User user;

        }

        /**
         * Pairs a user with a notification id; both fields are private and have no accessors here.
         */
        public static final class NotificationUser {

            public NotificationUser(User user, long notificationId) {
                this.id = notificationId;
                this.user = user;
            }

            private long id;

            private User user;

        }

    }

    /**
     * chat is marked NonNull, while name may be null.
     */
    public static final class ChatNameEvent {
        public ChatNameEvent(String name, @NonNull Chat chat) {
            this.name = name;
            this.chat = chat;
        }

        public String name;
        @NonNull
        public Chat chat;
    }

    /**
     * The constructor's first argument goes to comment and its second to photoId; both are private
     * with no accessors here.
     */
    public static final class CommentEvent {
        private Comment comment;
        private long photoId;

        public CommentEvent(Comment chatId, long position) {
            this.comment = chatId;
            this.photoId = position;
        }

    }

    public static final class CounterEvent {
        public int count;

        public CounterEvent(int count) {
            this.count = count;
        }
    }

    /**
     * callTask is stored boxed as Integer and userId as Long, so either can be null; the
     * RTCException is kept private.
     */
    public static final class ConversationCallBack {
        public ConversationCallBack(int callTask, Long userId, RTCException e) {
            this.callTask = callTask;
            this.userId = userId;
            this.exception = e;
        }

        public Integer callTask;

        public Long userId;

        private RTCException exception;

        private String detail;

        /**
         * Example: callTask 2 and userId 7 with no exception print
         * ConversationCallBack{callTask=2, userId=7, exception=null, mDetail='null'}, since the
         * constructor does not set detail.
         */
        @Override
        public final String toString() {
            return "ConversationCallBack{" + "callTask=" + callTask + ", userId=" + userId + ", exception=" + exception + ", mDetail='" + detail + '\'' + '}';
        }
    }

    /**
     * The report array is stored by reference, not copied.
     */
    public static final class StatsReportEvent {
        public StatsReportEvent(StatsReport[] reports) {
            this.reports = reports;
        }

        public StatsReport[] reports;
    }

    /**
     * A status plus the receipt holders it applies to, always held as a collection.
     */
    public static final class MessageStatusEvent {

        /**
         * Wraps the single holder in a one-element ArrayList so that readers can always iterate
         * users.
         */
        public MessageStatusEvent(MessageStatus status, ReceiptsHolder user) {
            this.status = status;
            ArrayList<ReceiptsHolder> listCocon = new ArrayList<>();
            listCocon.add(user);
            this.users = listCocon;
        }

        /**
         * Keeps the given collection as is, so a null argument is stored as null.
         */
        public MessageStatusEvent(MessageStatus status, Collection<ReceiptsHolder> users) {
            this.status = status;
            this.users = users;
        }

        public MessageStatus status;
        public Collection<ReceiptsHolder> users;
    }

    public static final class PageEvent {
        public int page;

        public PageEvent(int page) {
            this.page = page;
        }
    }

    /**
     * Both fields are final, unlike the mutable IntHolder below.
     */
    public static final class IntLongEvent {
        public final int index;
        public final long id;

        public IntLongEvent(int index, long id) {
            this.index = index;
            this.id = id;
        }
    }

    /**
     * Mutable box for an int: value is public and not final, so a receiver can change it and the
     * sender sees the change through the same object.
     */
    public final static class IntHolder {
        public int value;

        public IntHolder(int value) {
            this.value = value;
        }
    }

    /** Asks the chat screen to keep the display on; carries nothing. */
    public static final class KeepScreenOn {
    }

    /** Lets the chat screen turn the display off again; carries nothing. */
    public static final class KeepScreenOff {
    }

    /** Posted when a message bubble is tapped; carries nothing. */
    public static final class MessageTappedEvent {
    }

    /** Posted when the tutorial bot reaches the profile step; carries nothing. */
    public static final class ProfileTutorialEvent {
    }

}
