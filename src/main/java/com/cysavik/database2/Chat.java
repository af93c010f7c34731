package com.cysavik.database2;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.ChatUpdateTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.chat.ChatMuteStatus;
import com.cysavik.model.chat.ChatNotificationHelper;
import com.cysavik.model.chat.ChatUpdateCallback;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.ui.adapter.chat.Choosable;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A private (one other user) or group chat. The stored columns are in ChatBase; the members are
 * kept in CHAT_TO_USERS, and the last message is the MESSAGE row whose internal id is
 * last_msg_id. The chatter id of a chat is its own id (a bare user uses its negated id).
 */
public class Chat extends ChatBase implements Chatter, Choosable {

    /** Members as the server sends them; loaded from CHAT_TO_USERS by getUserListFromCache. */
    @SerializedName("users")
    protected List<User> users;

    /** Set by ChatAdapter from "last_message", or loaded by last_msg_id. */
    protected transient Message lastMessage;

    private transient int savedCountUnread;

    private transient CharSequence preparedLastMessage;

    public Chat() {
    }

    public Chat(Long id) {
        super(id);
    }

    public Chat(Long id, String name, String avatar, boolean is_group, String creation_time, long last_msg_id,
                int new_msg_count, long clear_history_date, Long admin, String type, long inviter,
                String wallpaper_uri, boolean deleted) {
        super(id, name, avatar, is_group, creation_time, last_msg_id, new_msg_count, clear_history_date, admin,
                type, inviter, wallpaper_uri, deleted);
    }

    // ---- loading

    @Nullable
    public static Chat getChat(Long chatId) {
        if (chatId == null) {
            return null;
        }
        return CacheDatabase2.getCallbacks().getChatDao().load(chatId);
    }

    /**
     * The chat with its member list loaded from the cache, or null when the chat is not stored.
     */
    @Nullable
    public static Chat getChatWithUsers(long chatId) {
        Chat chat = getChat(chatId);
        if (chat != null) {
            chat.getUserListFromCache();
        }
        return chat;
    }

    /**
     * Like getChatWithUsers, but a null id or a database failure gives null instead of an
     * exception; the failure is reported.
     */
    @Nullable
    public static Chat getChatNullExceptionWithUsers(Long chatId) {
        if (chatId == null) {
            return null;
        }
        try {
            return getChatWithUsers(chatId);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
            return null;
        }
    }

    /**
     * The stored private chat with the given user, with its members loaded, or null.
     */
    @Nullable
    public static Chat getChatByUserId(Long userId) {
        if (userId == null) {
            return null;
        }
        DaoSession session = CacheDatabase2.getCallbacks();
        List<ChatToUsers> links = session.getChatToUsersDao().queryBuilder()
                .where(ChatToUsersDao.Properties.User_id.eq(userId)).list();
        for (ChatToUsers link : links) {
            Chat chat = session.getChatDao().load(link.getChat_id());
            if (chat != null && !chat.isGroup() && !chat.isDeleted()) {
                chat.getUserListFromCache();
                return chat;
            }
        }
        return null;
    }

    /** Every stored chat, members not loaded. */
    @NonNull
    public static List<Chat> getList() {
        return CacheDatabase2.getCallbacks().getChatDao().loadAll();
    }

    /** How many chats hold at least one unread incoming message. */
    public static int getCountUnread() {
        Set<Long> chats = new HashSet<>();
        for (Message message : getUnreadMessages(false)) {
            chats.add(message.getChat());
        }
        return chats.size();
    }

    /**
     * Incoming messages of the chat, system ones included, that this user has not yet reported as
     * read to the server.
     */
    @NonNull
    public static List<Message> getServerUnreadWithSystem(Long chatId) {
        List<Message> result = new ArrayList<>();
        List<Message> messages = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(chatId), MessageDao.Properties.Is_mine.eq(false))
                .orderAsc(MessageDao.Properties.Timestamp).list();
        for (Message message : messages) {
            if (!message.isServerRead() && !message.isTutor()) {
                result.add(message);
            }
        }
        return result;
    }

    @Nullable
    public static Chat getTutorChatFromCache() {
        return getChatByUserId(User.TUTOR_USER_ID);
    }

    /**
     * The tutor chat only when it is stored with its tutor member; a chat left without members
     * gives null.
     */
    @Nullable
    public static Chat getTutorChatFromCacheWithValidation() {
        Chat chat = getTutorChatFromCache();
        if (chat == null || chat.getOtherUserThrowNonFatalCrash() == null || !chat.isTutorChat()) {
            return null;
        }
        return chat;
    }

    public static boolean isTutorChat(Long chatId) {
        Chat chat = getChatNullExceptionWithUsers(chatId);
        return chat != null && chat.isTutorChat();
    }

    /**
     * True when the list names exactly one user besides the current one, which makes a private
     * chat rather than a group.
     */
    public static boolean isTwosome(List<User> users) {
        if (users == null) {
            return false;
        }
        long me = CurrentUser.getCurrentUserId();
        Set<Long> others = new HashSet<>();
        for (User user : users) {
            if (user != null && user.getId() != null && user.getId() != me) {
                others.add(user.getId());
            }
        }
        return others.size() == 1;
    }

    /**
     * The title when one is given; otherwise the names of the users other than the current one,
     * joined with ", ".
     */
    @NonNull
    public static String getName(List<User> users, String title, boolean isPrivate) {
        if (!isPrivate && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(title.trim())) {
            return title.trim();
        }
        StringBuilder sb = new StringBuilder();
        if (users != null) {
            long me = CurrentUser.getCurrentUserId();
            for (User user : users) {
                if (user == null || (user.getId() != null && user.getId() == me)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(user.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Order of the chat list: the tutor chat first, then by last message date, newest first.
     */
    public static int compareChatterToChatter(Chatter first, Chatter second) {
        if (first.isTutorChat() != second.isTutorChat()) {
            return first.isTutorChat() ? -1 : 1;
        }
        long a = first.getLastMessageDate();
        long b = second.getLastMessageDate();
        return a == b ? 0 : (a > b ? -1 : 1);
    }

    /** Whether the HTTP inspector is added to the REST client; it is a debugging aid, left off. */
    public static boolean enabledChuckInterceptor() {
        return false;
    }

    // ---- saving

    /**
     * Writes the stored columns. A chat that came from the server and was never loaded from or
     * saved to the cache goes through the session's DAO, which attaches it.
     */
    @Override
    public void update() {
        if (myDao == null) {
            CacheDatabase2.getCallbacks().getChatDao().update(this);
        } else {
            super.update();
        }
    }

    /** Inserts or replaces the chat row. */
    public void save() {
        CacheDatabase2.getCallbacks().getChatDao().insertOrReplace(this);
    }

    /**
     * Writes the member list: the users themselves and one CHAT_TO_USERS row per member, replacing
     * the rows stored before. A chat without id or list is reported and left as it is.
     */
    public void saveNewUsersToChatThrowNonFatalCrash() {
        if (id == null || users == null) {
            CysavikApp.reportNonFatal(new IllegalStateException("chat " + id + " has no users to save"));
            return;
        }
        DaoSession session = CacheDatabase2.getCallbacks();
        List<ChatToUsers> old = session.getChatToUsersDao().queryBuilder()
                .where(ChatToUsersDao.Properties.Chat_id.eq(id)).list();
        session.getChatToUsersDao().deleteInTx(old);
        List<ChatToUsers> links = new ArrayList<>();
        List<User> toSave = new ArrayList<>();
        for (User user : users) {
            if (user == null || user.getId() == null) {
                continue;
            }
            toSave.add(user);
            links.add(new ChatToUsers(null, id, user.getId()));
        }
        session.getUserDao().insertOrReplaceInTx(toSave);
        session.getChatToUsersDao().insertInTx(links);
    }

    // ---- members

    @Nullable
    public List<User> getUserList() {
        return users;
    }

    public void setUserList(List<User> users) {
        this.users = users;
    }

    /** Loads the member list from CHAT_TO_USERS and keeps it on this chat. */
    @NonNull
    public List<User> getUserListFromCache() {
        List<User> result = new ArrayList<>();
        if (id != null) {
            DaoSession session = CacheDatabase2.getCallbacks();
            List<ChatToUsers> links = session.getChatToUsersDao().queryBuilder()
                    .where(ChatToUsersDao.Properties.Chat_id.eq(id)).list();
            for (ChatToUsers link : links) {
                User user = session.getUserDao().load(link.getUser_id());
                if (user != null) {
                    result.add(user);
                }
            }
        }
        users = result;
        return result;
    }

    /** The member list, never null; a missing list is reported and read from the cache. */
    @NonNull
    public List<User> getNotNullUserListThrowNonFatalCrash() {
        if (users == null) {
            CysavikApp.reportNonFatal(new IllegalStateException("chat " + id + " without user list"));
            return getUserListFromCache();
        }
        return users;
    }

    /** Takes the member list of another copy of this chat. */
    public void updateUserList(Chat changedChat) {
        if (changedChat != null && changedChat.users != null) {
            users = new ArrayList<>(changedChat.users);
        }
    }

    public void addUser(User user) {
        if (user == null) {
            return;
        }
        if (users == null) {
            users = new ArrayList<>();
        }
        if (!users.contains(user)) {
            users.add(user);
        }
    }

    public void removeUser(User user) {
        if (user == null || users == null) {
            return;
        }
        users.remove(user);
        if (id != null && user.getId() != null) {
            CacheDatabase2.getCallbacks().getChatToUsersDao().queryBuilder()
                    .where(ChatToUsersDao.Properties.Chat_id.eq(id), ChatToUsersDao.Properties.User_id.eq(user.getId()))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        }
    }

    /**
     * In a private chat, the member who is not the current user. A chat without such a member is
     * reported and gives null.
     */
    @Override
    @Nullable
    public User getOtherUserThrowNonFatalCrash() {
        List<User> list = users != null ? users : getUserListFromCache();
        long me = CurrentUser.getCurrentUserId();
        for (User user : list) {
            if (user != null && user.getId() != null && user.getId() != me) {
                return user;
            }
        }
        CysavikApp.reportNonFatal(new IllegalStateException("chat " + id + " has no other user"));
        return null;
    }

    public boolean isYouAdmin() {
        return admin != null && admin == CurrentUser.getCurrentUserId();
    }

    public void setAdmin(Long admin) {
        this.admin = admin;
    }

    public void setGroup(boolean group) {
        this.is_group = group;
    }

    public void setDeleted() {
        this.deleted = true;
    }

    /** Accepts the suggestion; the caller saves the chat. */
    public void clearInviter() {
        this.inviter = 0;
    }

    public void setNewMsgCount(int count) {
        this.new_msg_count = count;
    }

    public void incrementNewMsgCount() {
        this.new_msg_count++;
    }

    public String getServerAvatar() {
        return avatar;
    }

    public void setServerAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getWallpaperUri() {
        return wallpaper_uri;
    }

    public void setWallpaperUri(String wallpaperUri) {
        this.wallpaper_uri = wallpaperUri;
        if (id != null) {
            update();
        }
    }

    /** Sends a new name and/or avatar path; see ChatUpdateTask. */
    public void updateChat(ChatUpdateCallback success, ErrorCallback error, String name, String avatarPath) {
        new ChatUpdateTask(this, success, error).execute(name, avatarPath);
    }

    /** Reads the stored name back into this copy. */
    public void updateChatNameFromCache() {
        Chat stored = getChat(id);
        if (stored != null) {
            name = stored.getName();
        }
    }

    // ---- last message

    @Override
    @Nullable
    public Message getLastMessage() {
        return getLastMessage(true);
    }

    /**
     * The cached last message, or with load set the MESSAGE row of last_msg_id when nothing is
     * cached.
     */
    @Nullable
    public Message getLastMessage(boolean load) {
        if (lastMessage == null && load && last_msg_id != 0L) {
            lastMessage = CacheDatabase2.getCallbacks().getMessageDao().load(last_msg_id);
        }
        return lastMessage;
    }

    /** Takes the message only when it is not older than the current last message. */
    public void setLastMessage(Message message) {
        Message current = getLastMessage(id != null);
        if (message == null || current == null || message.getTimestamp() >= current.getTimestamp()) {
            setLastMessageWithoutCheck(message);
        }
    }

    public void setLastMessageWithoutCheck(Message message) {
        lastMessage = message;
        last_msg_id = message == null || message.getInternalId() == null ? 0L : message.getInternalId();
        updatePreparedLastMessage();
    }

    /** Forgets the last message; with clearHistory the history is marked cleared as of now. */
    public void clearLastMessage(boolean clearHistory) {
        lastMessage = null;
        last_msg_id = 0L;
        preparedLastMessage = null;
        if (clearHistory) {
            clear_history_date = System.currentTimeMillis();
        }
    }

    /**
     * Makes the newest stored message of the chat its last message, saves the chat and returns the
     * message, or null (nothing saved) when the chat holds none.
     */
    @Nullable
    public Message updateLastMessageFromHistory() {
        QueryBuilder<Message> qb = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat.eq(id))
                .orderDesc(MessageDao.Properties.Timestamp).limit(1);
        List<Message> list = qb.list();
        Message newest = list.isEmpty() ? null : list.get(0);
        if (newest != null) {
            setLastMessageWithoutCheck(newest);
            save();
        }
        return newest;
    }

    @Override
    public long getLastMessageDate() {
        Message message = getLastMessage();
        return message != null ? message.getTimestamp() : 0;
    }

    @Override
    @Nullable
    public CharSequence getPreparedLastMessage() {
        if (preparedLastMessage == null) {
            updatePreparedLastMessage();
        }
        return preparedLastMessage;
    }

    @Override
    public void updatePreparedLastMessage() {
        Message message = getLastMessage();
        preparedLastMessage = message == null ? null : ChatNotificationHelper.getMessagePreviewText(message, message.obtainOwnerFromDb());
    }

    // ---- Chatter

    @Override
    public Long getChatterId() {
        return id;
    }

    @Override
    public Long getChoosableId() {
        return getChatterId();
    }

    @Override
    public long getClearHistoryDate() {
        return clear_history_date;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public boolean isBot() {
        if (is_group) {
            return false;
        }
        User other = getOtherUserThrowNonFatalCrash();
        return other != null && (other.getBot() || other.isTutor());
    }

    @Override
    public boolean isFakeChat() {
        return false;
    }

    /** A chat opened by someone the user does not know yet: it names its inviter. */
    @Override
    public boolean isSuggestion() {
        return inviter != 0;
    }

    @Override
    public boolean isClearHistory() {
        return clear_history_date > 0;
    }

    @Override
    public boolean isFollowedUser() {
        if (is_group) {
            return false;
        }
        User other = getOtherUserThrowNonFatalCrash();
        return other != null && other.isFollowed();
    }

    @Override
    public boolean isUser() {
        return false;
    }

    @Override
    public int getSavedCountUnread() {
        return savedCountUnread;
    }

    @Override
    public void setSavedCountUnread(int count) {
        savedCountUnread = count;
    }

    @Override
    public boolean isGroup() {
        return is_group;
    }

    @Override
    public boolean isTutorChat() {
        if (is_group) {
            return false;
        }
        List<User> list = users != null ? users : getUserListFromCache();
        for (User user : list) {
            if (user != null && user.isTutor()) {
                return true;
            }
        }
        return false;
    }

    /** A group whose member list no longer holds the current user. */
    @Override
    public boolean isYouLeft() {
        if (!is_group) {
            return false;
        }
        List<User> list = users != null ? users : getUserListFromCache();
        long me = CurrentUser.getCurrentUserId();
        for (User user : list) {
            if (user != null && user.getId() != null && user.getId() == me) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isZeroMessages() {
        return getLastMessage() == null;
    }

    /** The admin of a group with other members must pass the role on before leaving. */
    @Override
    public boolean chooseNewAdmin() {
        return is_group && isYouAdmin() && getNotNullUserListThrowNonFatalCrash().size() > 1;
    }

    /** Group: its name; private chat: the other user's name. */
    @NonNull
    @Override
    public String getName() {
        if (is_group) {
            return name == null ? "" : name;
        }
        User other = getOtherUserThrowNonFatalCrash();
        return other != null ? other.getName() : (name == null ? "" : name);
    }

    @Override
    public Chat getChat() {
        return this;
    }

    @Override
    public ChatMuteStatus getDisturbState() {
        return new ChatMuteStatus(getChatterId());
    }

    @Override
    public String getAvatarThumbnail() {
        if (is_group) {
            return avatar;
        }
        User other = getOtherUserThrowNonFatalCrash();
        return other != null ? other.getPreparedAvatarThumbnail() : avatar;
    }

    /** A chat is never the placeholder entry of a list. */
    @Override
    public boolean isStub() {
        return false;
    }

    // ---- Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the stored fields and the member list; the read order below must match. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeByte(is_group ? (byte) 1 : (byte) 0);
        dest.writeString(creation_time);
        dest.writeLong(last_msg_id);
        dest.writeInt(new_msg_count);
        dest.writeLong(clear_history_date);
        dest.writeValue(admin);
        dest.writeString(type);
        dest.writeLong(inviter);
        dest.writeString(wallpaper_uri);
        dest.writeByte(deleted ? (byte) 1 : (byte) 0);
        dest.writeTypedList(users);
    }

    protected Chat(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        avatar = in.readString();
        is_group = in.readByte() != 0;
        creation_time = in.readString();
        last_msg_id = in.readLong();
        new_msg_count = in.readInt();
        clear_history_date = in.readLong();
        admin = (Long) in.readValue(Long.class.getClassLoader());
        type = in.readString();
        inviter = in.readLong();
        wallpaper_uri = in.readString();
        deleted = in.readByte() != 0;
        users = in.createTypedArrayList(User.CREATOR);
    }

    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel in) {
            return new Chat(in);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    /** Equality is by id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Chat)) {
            return false;
        }
        Long otherId = ((Chat) o).id;
        return id != null && id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
