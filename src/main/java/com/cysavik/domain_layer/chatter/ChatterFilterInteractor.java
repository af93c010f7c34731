/*
 * Rebuilds the live chatter list from two sources: followed-user updates and chat-collection
 * updates. Each update first passes a gate that lets it rebuild the list, drops it, or drops it
 * while pinging notifySubject. The merged list is prepared the same way as in
 * GetChatterListInteractor, saved to the chat repository, and then narrowed by the search text
 * from filterSubject. A ping on notifySubject makes the latest filtered list come out again
 * without a rebuild. defaultObservable hands over a cached list once and then clears it.
 */
package com.cysavik.domain_layer.chatter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.repositories.ChatListMerger;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.database2.Chat;
import com.cysavik.database2.User;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.util.AppUtils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableDistinctUntilChanged;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Scheduler;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ChatterFilterInteractor extends BaseUseCase {
    private static final String TAG = "q";

    /**
     * Supplies chat updates and holds the cached chatter list taken by defaultObservable; it is
     * assigned only in the constructor.
     */
    private ChatRepository chatRepository;
    private FollowedUserRepository userRepository;
    /**
     * Carries the search text and is public, so other code can push text into it; from
     * ChatterModule it starts with an empty string, which lets the combined stream emit before
     * anything is typed.
     */
    public Subject<String> filterSubject;
    /**
     * Starts at true, so the outer combineLatest has a value from this side at once; each later
     * true re-emits the latest filtered list for avatar, blacklist and CHANGE_DISTURB updates.
     */
    private final BehaviorSubject<Boolean> notifySubject;

    /**
     * Emits the repository's cached chatter list once, tagged TEMP_CHAT_LIST_FROM_CACHE; the field
     * is cleared first, so a second call emits a result whose list is null.
     */
    @Override
    protected final Flowable defaultObservable() {
        final ChatRepository chatRepository = this.chatRepository;
        final List<Chatter> chatters = chatRepository.chatters;
        chatRepository.chatters = null;
        final Provider provider = Provider.TEMP_CHAT_LIST_FROM_CACHE;
        return Flowable.just(new ChatterListResult(chatters, provider));
    }

    /**
     * The input must be a ChatterListParameter; any other type throws ClassCastException here,
     * before subscription. Because every join is combineLatest, nothing is emitted until both
     * repositories, the filter subject and notifySubject have each produced an item.
     */
    @Override
    protected final Flowable buildObservable(Object input) {
        final ChatterListParameter parameter = (ChatterListParameter) input;

        // Each accepted user or chat update is paired with the latest accepted value of the other
        // side, so a single accepted update on either side rebuilds the whole merged list.
        final Flowable<ChatterListResult> chatterListFlowable =
                Flowable
                        .combineLatest(
                                userRepository.getFollowedListUpdates().filter(
                                        (Predicate<UserChangeResult<Map<Long, User>>>) userChangeResult -> shouldEmitUserChange(userChangeResult)),
                                chatRepository.getOnChatListUpdatesFlowable().filter(
                                        (Predicate<ChatCollectionResult<Collection<Chat>>>) collectionResult -> shouldEmitChatChange(collectionResult)),
                                (userChangeResult, collectionResult) -> mergeChatListWithUserList(userChangeResult, collectionResult))
                        .doOnNext(chatterListResult -> {
                            logListUpdate(chatterListResult);
                        })
                        .map(chatterListResult -> prepareChatList(parameter, chatterListResult))
                        .map(chatterListResult -> saveChatterList(chatterListResult));

        // LATEST keeps only the newest text when typing outpaces the downstream.
        final Flowable<String> filterFlowable = filterSubject.toFlowable(BackpressureStrategy.LATEST);
        // Only pass the filter on when it differs from the previous one
        final Function<String, String> keySelector = Functions.identity();
        ObjectHelper.requireNonNull(keySelector, "keySelector is null");

        // The inner join reapplies the current filter to each new list and each new distinct
        // filter to the last list. The outer join re-emits the latest filtered list whenever
        // notifySubject fires; the Boolean value itself is not used.
        return Flowable.combineLatest(
                Flowable.combineLatest(
                        chatterListFlowable,
                        RxJavaPlugins.onAssembly(new FlowableDistinctUntilChanged<String, String>(filterFlowable, keySelector,
                                ObjectHelper.<String>equalsPredicate())),
                        (chatterListResult, filter) -> applyFilter(chatterListResult, filter)),
                notifySubject.toFlowable(BackpressureStrategy.LATEST),
                (chatterListResult, isListUpdate) -> passThrough(chatterListResult, isListUpdate));
    }

    /**
     * Injected entry point: uses a scheduler over the app's common pool for work, the main thread
     * for results, and the repositories returned by their getInstance methods.
     */
    @Inject
    public ChatterFilterInteractor(Subject<String> filterSubject) {
        this(Schedulers.from(CysavikApp.getInstance().commonPool), AndroidSchedulers.mainThread(),
                ChatRepository.getInstance(), FollowedUserRepository.getInstance(), filterSubject);
    }

    public ChatterFilterInteractor(Scheduler subscribeScheduler, Scheduler observeScheduler,
            ChatRepository chatRepository, FollowedUserRepository userRepository,
            Subject<String> filterSubject) {
        super(subscribeScheduler, observeScheduler);
        this.chatRepository = chatRepository;
        this.userRepository = userRepository;
        this.filterSubject = filterSubject;
        // Created per instance, so pings from one interactor never reach another.
        this.notifySubject = BehaviorSubject.createDefault(true);
    }

    /**
     * Only logs the current thread name for timing; the list passes on unchanged.
     */
    private static void logListUpdate(ChatterListResult chatterListResult) throws Exception {
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor doOnNext(chatterListResult Thread = "
                + Thread.currentThread().getName());
    }

    /**
     * Stores the prepared list through the static ChatRepository.saveChatters and returns the same
     * object, so it works as a side step inside map.
     */
    private ChatterListResult saveChatterList(ChatterListResult chatterListResult) throws Exception {
        ChatRepository.saveChatters(chatterListResult);
        return chatterListResult;
    }

    /**
     * Never changes the incoming list: when filtering applies, the matches go into a new list
     * wrapped with the original provider.
     */
    private static ChatterListResult applyFilter(ChatterListResult chatterListResult, String filter) throws Exception {
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor filter = " + filter
                + " Thread = " + Thread.currentThread().getName());
        final List<? extends Chatter> chatterList = chatterListResult.value;
        if (chatterList != null) {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chatterListResult.getChatterList().size() = " + chatterList.size());
            // A null or empty filter means no search, so the original result object passes on as
            // it is; a null list also passes on as it is.
            if (!TextUtils.isEmpty(filter)) {
                final List<Chatter> result = filterChatters(chatterList, filter);
                return new ChatterListResult(result, chatterListResult.provider);
            }
        }
        return chatterListResult;
    }

    @NonNull
    private static List<Chatter> filterChatters(List<? extends Chatter> list, String filter) {
        List<Chatter> result = new ArrayList<>();
        filter = filter.toLowerCase();
        for (Chatter chatter : list)
            if (AppUtils.containsWordStartingWith(chatter.getName(), filter)) {
                result.add(chatter);
            }
        return result;
    }

    /**
     * Delegates to GetChatterListInteractor.prepareChatList, which can drop groups, hidden or
     * excluded entries, set unread counts and sort; a null list passes through with its provider.
     */
    private static ChatterListResult prepareChatList(ChatterListParameter parameter, ChatterListResult chatterListResult) throws Exception {
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor prepareChatList start");
        final List<? extends Chatter> chatList = chatterListResult.value;
        if (chatList == null) {
            return chatterListResult;
        }
        final List<Chatter> result = GetChatterListInteractor.prepareChatList(parameter, chatList);
        chatterListResult = new ChatterListResult(result, chatterListResult.provider);
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor prepareChatList finish");
        return chatterListResult;
    }

    /**
     * A user update rebuilds the list when its event has changed set. An event with exactly one
     * type passes for name, suggestion, local-name, type, followed, initial-list and user-list
     * updates. Avatar and blacklist updates are dropped after a notify ping. Contact-fetch,
     * last-online and status updates are dropped silently. Any other single type, and any event
     * with several types, passes. The users map only affects logging.
     */
    private boolean shouldEmitUserChange(UserChangeResult<? extends Map<Long, User>> userChangeResult) throws Exception {
        final Map<Long, User> users = userChangeResult.users;
        if (users != null) {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter start userMap.size = " + users.size());
        } else {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter start userMap == null.");
        }

        final Event.UserChangeEvent userEvent = userChangeResult.userEvent;
        if (userEvent.changed) {
            final boolean filter = true;
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter next init true event = " + userEvent);
            return filter;
        }

        // Example: a lone LAST_ONLINE_UPDATED returns false with no ping, while
        // LAST_ONLINE_UPDATED together with NAME_UPDATED has two types, skips these checks and
        // returns true.
        if (userEvent.getTypes().size() == 1) {

            if (userEvent.containsAny(new UserChangeEventType[]{UserChangeEventType.NAME_UPDATED,
                    UserChangeEventType.SUGGEST_UPDATED,
                    UserChangeEventType.LOCAL_NAME_UPDATED,
                    UserChangeEventType.TYPE_UPDATED,
                    UserChangeEventType.FOLLOWED_UPDATED,
                    UserChangeEventType.INIT_LIST,
                    UserChangeEventType.UPDATED_USER_LIST})) {
                final boolean filter = true;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter next event = " + userEvent);
                return filter;
            }

            if (userEvent.containsAny(new UserChangeEventType[]{UserChangeEventType.AVATAR_UPDATED,
                    UserChangeEventType.ON_BLACKLISTED_CHANGED})) {
                final boolean filter = false;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter only notify event = " + userEvent);
                // The ping lets subscribers receive the current list again without re-merging
                // users and chats.
                notifySubject.onNext(true);
                return filter;
            }

            if (userEvent.containsAny(new UserChangeEventType[]{
                    UserChangeEventType.ON_CONTACTS_FETCH_FINISHED,
                    UserChangeEventType.LAST_ONLINE_UPDATED,
                    UserChangeEventType.STATUS_UPDATED})) {
                final boolean filter = false;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter skip event = " + userEvent);
                return filter;
            }
        }

        final boolean filter = true;
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor user filter finish event = " + userEvent);
        return filter;
    }

    /**
     * Same gate for chat updates. Name, new-chat, last-message, read-state, delete, initial-list,
     * suggestion-status and next-page updates pass. Avatar and CHANGE_DISTURB are dropped after a
     * notify ping. Admin, member add or remove, leave and clear-history updates are dropped
     * silently. Everything else passes.
     */
    private boolean shouldEmitChatChange(ChatCollectionResult<? extends Collection<Chat>> collectionResult) throws Exception {

        final Collection<Chat> chatterList = collectionResult.value;

        if (chatterList != null) {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter start chatterList.size = " + chatterList.size());
        } else {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter start chatterList == null.");
        }

        final Event.ChatChangeEvent event = collectionResult.chatEvent;
        if (event.changed) {
            final boolean filter = true;
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter next init true event = " + event);
            return filter;
        }

        // Example: a lone CLEAR_HISTORY event is dropped without a ping, whereas CLEAR_HISTORY
        // arriving together with LAST_MESSAGE has two types and passes.
        if (event.getTypes().size() == 1) {

            if (event.containsAny(new ChatChangeEventType[]{ChatChangeEventType.NAME_UPDATED,
                    ChatChangeEventType.NEW,
                    ChatChangeEventType.LAST_MESSAGE,
                    ChatChangeEventType.CHANGE_READ_MESSAGE,
                    ChatChangeEventType.DELETE,
                    ChatChangeEventType.INIT_LIST,
                    ChatChangeEventType.SUGGESTION_STATUS,
                    ChatChangeEventType.NEXT_PAGE_INIT_LIST})) {

                final boolean filter = true;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter next event = " + event);
                return filter;
            }

            if (event.containsAny(new ChatChangeEventType[]{ChatChangeEventType.AVATAR_UPDATED,
                    ChatChangeEventType.CHANGE_DISTURB})) {
                final boolean filter = false;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter only notify event = " + event);
                notifySubject.onNext(true);
                return filter;
            }

            if (event.containsAny(new ChatChangeEventType[]{ChatChangeEventType.ADMIN_CHANGED,
                    ChatChangeEventType.ADD_OR_REMOVE_USERS,
                    ChatChangeEventType.LEAVE,
                    ChatChangeEventType.CLEAR_HISTORY})) {
                final boolean filter = false;
                CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter skip event = " + event);
                return filter;
            }
        }

        final boolean filter = true;
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor chat filter finish event = " + event);
        new StringBuilder("map collectionResult = ").append(collectionResult.chatEvent);

        return filter;
    }

    /**
     * When either the chat collection or the user map is null, this yields a result with a null
     * list instead of failing; later steps pass such a list through untouched. The provider always
     * comes from the chat side.
     */
    private static ChatterListResult mergeChatListWithUserList(UserChangeResult userChangeResult, ProvidedCollection<? extends Collection<Chat>> collectionResult) throws Exception {
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor mergeChatListWithUserList start Thread = " + Thread.currentThread().getName());
        final Collection<Chat> chatList = collectionResult.value;
        final Map<Long, User> userMap = userChangeResult.users;
        List<Chatter> list = null;
        if (chatList != null && userMap != null) {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor mergeChatListWithUserList chatList.size = " + chatList.size() + " userList.size = " + userMap.size());
            list = ChatListMerger.mergeChatList(chatList, userMap);
            new StringBuilder("zip commonResult = ").append(chatList.size());
        } else {
            CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor mergeChatListWithUserList chatList = " + chatList + " userList = " + userMap);
        }
        final ChatterListResult chatterListResult = new ChatterListResult(list, collectionResult.provider);
        CysavikApp.getInstance().logTiming("OnChatterListUpdatesInteractor mergeChatListWithUserList finish");
        return chatterListResult;
    }

    /**
     * Only the arrival of the notify value matters, since it makes combineLatest emit again; the
     * value itself is dropped.
     */
    private static ChatterListResult passThrough(ChatterListResult chatterListResult, Boolean isListUpdate) throws Exception {
        return chatterListResult;
    }

    /**
     * Pairs a chat collection with the event that produced it; the constructor always sets the
     * provider to MEMORY_OR_DB.
     */
    public static final class ChatCollectionResult<V extends Collection<Chat>> extends ProvidedCollection<V> {
        public final Event.ChatChangeEvent chatEvent;

        public ChatCollectionResult(V value, Event.ChatChangeEvent chatEvent) {
            super(value, Provider.MEMORY_OR_DB);
            this.chatEvent = chatEvent;
        }
    }

    /**
     * Pairs a user map keyed by Long, which may be null and is package-visible and reassignable,
     * with the final event that produced it.
     */
    public static final class UserChangeResult<V extends Map<Long, User>> {
        @Nullable
        V users;
        public final Event.UserChangeEvent userEvent;

        public UserChangeResult(@Nullable V users, Event.UserChangeEvent userEvent) {
            this.users = users;
            this.userEvent = userEvent;
        }
    }
}
