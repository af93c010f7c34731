/*
 * Keeps the app's chat list in an in-memory map keyed by chat id, fills it from the local database
 * and from paged server calls, and publishes change events. Each server chat goes through
 * mergeChat, which updates or saves the stored chat and returns the kinds of change it found.
 * processChat and postChatEvent turn those changes into ChatChangeEvent results on a
 * BehaviorSubject, and that subject's own subscriber forwards each event to the EventBus.
 * postChatEvent does nothing until getOnChatListUpdatesFlowable has created the subject. The
 * choice between memory, database and server depends partly on a stored flag that loadAllMyChats
 * sets after its last page. Paging state lives in three fields that fetchChatPage writes and
 * hasNoMorePages reads, and both the all-pages loader and the single-page loader use them.
 */
package com.cysavik.data_layer.repositories;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.api.exception.DBLoadChatListException;
import com.cysavik.api.exception.NoChangesException;
import com.cysavik.api.response.PagedResponse;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.database2.Chat;
import com.cysavik.database2.Message;
import com.cysavik.database2.MessageDao;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.domain_layer.chatter.ChatterListResult;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.ProvidedCollection;
import com.cysavik.domain_layer.chatter.interactor.ChatterListParams;
import com.cysavik.events.ChatChangeEventType;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.MessageProcessor;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.AppUtils;
import com.cysavik.util.CustomRuntimeException;

import de.greenrobot.event.EventBus;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.LongConsumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableDelaySubscriptionOther;
import io.reactivex.internal.operators.flowable.FlowableDoOnLifecycle;
import io.reactivex.internal.operators.maybe.MaybeFilterSingle;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

/**
 * Injected as a singleton with the ApiService kept by BaseRepository; the static getInstance
 * returns the instance held by the application object.
 */
@Singleton
public class ChatRepository extends BaseRepository {
    private static final String TAG = "b";
    public StoryUpdatesManager dataSource;
    public List<Chatter> chatters;
    /**
     * Chats keyed by server id; null until the first database load or getChatMap call.
     * updateChatMap only adds ids that are absent, so an instance already in memory wins over a
     * database copy, while mergeChat edits that stored instance in place.
     */
    @Nullable
    private ConcurrentHashMap<Long, Chat> chatMap;
    /**
     * Set true each time updateOldChats finishes merging a server page.
     */
    private boolean chatListLoaded;
    /**
     * The single source of list-change results. It is created only in getUpdatesFlowable and set
     * back to null when loadAllMyChats fails with an ApiException; while it is null, postChatEvent
     * drops every event.
     */
    @Nullable
    private BehaviorSubject<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> chatListUpdatesSubject;
    /**
     * Pagination state of the last fetched page, written only by fetchChatPage and
     * resetPagination. A totalChats of -1 means the server count is still unknown.
     */
    private Integer pageNumber = 1;
    private String pageToken = "";
    private int totalChats = -1;
    /**
     * Guards the merge loops in updateChatMap and updateOldChats so that two loads cannot
     * interleave their writes to the map.
     */
    private final Object lock = new Object();

    @Inject
    public ChatRepository(ApiService api) {
        super(api);
    }

    /**
     * Runs for every value the subject emits, through the subscription made in getUpdatesFlowable,
     * and republishes only the event part of the result on the global EventBus.
     */
    private static void postChatterUpdate(ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>> result) throws Exception {
        final Event.ChatChangeEvent event = result.chatEvent;
        EventBus.getDefault().post(event);
        new StringBuilder("mOnChatListUpdatesSubject doOnNext event = ").append(event);
    }

    private static void onChatListUpdate(ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>> commonResult) throws Exception {
    }

    private static void onSubscribe(Subscription disposable) throws Exception {

    }

    /**
     * Maps each provider to a source stream and tags each emitted collection with a provider
     * value. The throttled case tags its memory result as MEMORY_OR_DB and its server result as
     * API_FIRST_PAGE. The paging and all-pages cases emit the shared map's values, so they hold
     * every chat merged so far, not just one page.
     */
    public final Flowable<ProvidedCollection<Collection<Chat>>> getChatterList(final ChatterListParams params) {
        switch (params.provider) {
            // Emits once per fetched server page, each time carrying the whole map after that page
            // has been merged.
            case API_ALL_PAGE:
                return loadAllChatsStream()
                        .flatMap(new Function<Collection<Chat>, Publisher<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public Publisher<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                return Flowable.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.API_ALL_PAGE));
                            }
                        });
            // Restarts at page 1. Any failure other than NoChangesException also rewrites the
            // throttle timestamp in loadPage.
            case API_FIRST_PAGE:
                return loadPage(true)
                        .flatMap(new Function<Collection<Chat>, MaybeSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public MaybeSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                return Maybe.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.API_FIRST_PAGE));
                            }
                        }).toFlowable();
            // Requests the page after the last one fetched. Once hasNoMorePages holds, this stream
            // fails with NoChangesException instead of emitting.
            case API_NEXT_PAGE:
                return loadPage(false)
                        .flatMap(new Function<Collection<Chat>, MaybeSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public MaybeSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                return Maybe.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.API_NEXT_PAGE));
                            }
                        }).toFlowable();
            // Always reads the database, then adds any chat ids that are missing from memory.
            case DB:
                return loadChatsFromDb()
                        .flatMap(new Function<Collection<Chat>, SingleSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public SingleSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                return Single.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.DB));
                            }
                        }).toFlowable();
            // Until the all-loaded flag is set, this emits the non-empty database list and then
            // every server page after a delay. After the flag is set it emits only memory (see
            // getChatsOrLoad).
            case MEMORY_OR_DB_OR_API:
                return getChatsOrLoad()
                        .flatMap(new Function<Collection<Chat>, Publisher<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public Publisher<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult MEMORY_OR_DB_OR_API start");
                                final Flowable<ProvidedCollection<Collection<Chat>>> then = Flowable.just(
                                        new ProvidedCollection<Collection<Chat>>(chats, Provider.MEMORY_OR_DB_OR_API));
                                CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult MEMORY_OR_DB_OR_API finish");
                                return then;
                            }
                        });
            // Emits memory when the map exists; otherwise runs a database load, which also creates
            // the map.
            case MEMORY_OR_DB:
                return getChatsFromMemory()
                        .flatMap(new Function<Collection<Chat>, SingleSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                            @Override
                            public SingleSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult MEMORY_OR_DB start");
                                final Single<ProvidedCollection<Collection<Chat>>>
                                        commonResultSingle = Single.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.MEMORY_OR_DB));
                                CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult MEMORY_OR_DB finish");
                                return commonResultSingle;
                            }
                        }).toFlowable();
            // Maybe.concat emits the memory result first and subscribes to the first-page load
            // only after that. When the throttle refuses, only the memory result is emitted. The
            // throttle key is the same one that loadPage writes on failure.
            case MEMORY_AND_API_IF_MEMORY_NOT_UPDATED:
                if (AppUtils.isAllowedByThrottle("3h2f4f293h4f9283478", 43200000L)) {
                    return Maybe.concat(getChatsFromMemory()
                            .flatMap(new Function<Collection<Chat>, SingleSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                                @Override
                                public SingleSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                    CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult start");
                                    final Single<ProvidedCollection<Collection<Chat>>>
                                            commonResultSingle = Single.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.MEMORY_OR_DB));
                                    CysavikApp.getInstance().logTiming("getChatterList flatMap to CommonResult finish");
                                    return commonResultSingle;
                                }
                            }).toMaybe(), loadPage(true).flatMap(new Function<Collection<Chat>, MaybeSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                        @Override
                        public MaybeSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                            return Maybe.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.API_FIRST_PAGE));
                        }
                    }));
                } else {
                    return getChatsFromMemory()
                            .flatMap(new Function<Collection<Chat>, SingleSource<? extends ProvidedCollection<Collection<Chat>>>>() {
                                @Override
                                public SingleSource<? extends ProvidedCollection<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                                    return Single.just(new ProvidedCollection<Collection<Chat>>(chats, Provider.MEMORY_OR_DB));
                                }
                            }).toFlowable();
                }
        }
        // Reached only for a provider without a case above; the caller then gets null instead of a
        // stream.
        return null;
    }

    /**
     * Returns the stream of chat-list results with change events. With no subject yet, or with the
     * all-loaded flag still unset, it loads through getChatsOrLoad. The first emission creates the
     * subject. Later emissions, such as further pages, are pushed into the subject as
     * NEXT_PAGE_INIT_LIST results and filtered out of this chain. Otherwise the existing subject
     * is returned again.
     */
    public final Flowable<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> getOnChatListUpdatesFlowable() {
        // isReload means a subject exists but loadAllMyChats has not finished. For example, a
        // second subscriber that arrives while pages are still loading starts a new load, and that
        // load feeds the existing subject instead of replacing it.
        final boolean isReload = chatListUpdatesSubject != null && !TinyDbWrap.TinyDbHolder.getInstance().getBoolean("9sdf98s098df09sa8df09844", false);
        new StringBuilder("getOnChatListUpdatesFlowable mOnChatListUpdatesSubject = ").append(chatListUpdatesSubject).append(" isReload = ").append(isReload);
        Flowable<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> flowable;
        if (chatListUpdatesSubject == null || isReload) {
            flowable = getChatsOrLoad()
                    .filter(new Predicate<Collection<Chat>>() {
                        @Override
                        public boolean test(Collection<Chat> chats) throws Exception {
                            return onNextPageUpdate(isReload, chats);
                        }
                    })
                    .flatMap(new Function<Collection<Chat>, Publisher<? extends ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>>>() {
                        @Override
                        public Publisher<? extends ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> apply(Collection<Chat> chats) throws Exception {
                            return getUpdatesFlowable(isReload, chats);
                        }
                    });
        } else {
            // The subject is always created with createDefault, so getValue has a result here.
            // Marking it replayed changes the event object inside the current value, which every
            // later subscriber also receives.
            chatListUpdatesSubject.getValue().chatEvent.replayed = true;
            flowable = chatListUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
        }
        // Everything downstream, including the doOnNext hook, runs on the application's common
        // pool executor.
        final Flowable<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> scheduled =
                flowable.observeOn(Schedulers.from(CysavikApp.getInstance().commonPool));
        final Consumer<Subscription> subscribeConsumer = new Consumer<Subscription>() {
            @Override
            public void accept(Subscription subscription) throws Exception {
                onSubscribe(subscription);
            }
        };
        final LongConsumer requestConsumer = Functions.EMPTY_LONG_CONSUMER;
        final Action cancelAction = Functions.EMPTY_ACTION;
        // These steps assemble the same FlowableDoOnLifecycle operator that doOnLifecycle would
        // build. It has only an onSubscribe hook; the request and cancel hooks are no-ops.
        ObjectHelper.requireNonNull(subscribeConsumer, "onSubscribe is null");
        ObjectHelper.requireNonNull(requestConsumer, "onRequest is null");
        ObjectHelper.requireNonNull(cancelAction, "onCancel is null");
        return RxJavaPlugins.onAssembly(new FlowableDoOnLifecycle<>(scheduled, subscribeConsumer, requestConsumer, cancelAction))
                .doOnNext(new Consumer<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>>() {
                    @Override
                    public void accept(ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>> result) throws Exception {
                        onChatListUpdate(result);
                    }
                });
    }

    /**
     * fetchChatById runs when this method is called, on the calling thread, not when the stream is
     * subscribed. Only an ApiException becomes an error stream; any runtime exception is thrown to
     * the caller.
     */
    public final Flowable<Chat> getChatByUser(User user) {
        Flowable<Chat> flowable;
        try {
            return Flowable.just(fetchChatById(user.getId()));
        } catch (ApiException e) {
            flowable = Flowable.error(e);
        }
        return flowable;
    }

    /**
     * Fetches the bot chat. On success it first clears old tutor data from the cache database,
     * then merges the chat like any other server chat through processChat.
     */
    public final Single<Chat> getLoadedChat() {
        return api.getBotChatAsync().map(new Function<Chat, Chat>() {
            @Override
            public Chat apply(Chat chat) throws Exception {
                return finishLoadingChat(chat);
            }
        });
    }

    private Chat finishLoadingChat(Chat chat) throws Exception {
        CacheDatabase2.deleteOldTutorData(CacheDatabase2.getCallbacks(), true);
        return processChat(chat);
    }

    /**
     * The local changes run only after the server call succeeds. They run whatever boolean the
     * server returned, and that boolean is passed through unchanged.
     */
    public final Single<Boolean> leaveChat(final Chat chat) {
        return api.leaveChatAsync(chat.getId()).map(new Function<Boolean, Boolean>() {
            @Override public Boolean apply(Boolean aBoolean) throws Exception {
                return removeSelfFromChat(chat, aBoolean);
            }
        });
    }

    /**
     * Removes the current user from the local chat, persists it and posts LEAVE. The chat stays in
     * the in-memory map.
     */
    private Boolean removeSelfFromChat(Chat chat, Boolean aBoolean) throws Exception {
        chat.removeUser(CurrentUser.getCurrentUserOrReport());
        chat.save();
        postChatEvent(new Event.ChatChangeEvent(chat, ChatChangeEventType.LEAVE));
        return aBoolean;
    }

    public final Single<Boolean> deleteChat(final Chat chat) {
        return api.removeChatAsync(chat.getId()).map(new Function<Boolean, Boolean>() {
            @Override public Boolean apply(Boolean aBoolean) throws Exception {
                return deleteChatLocally(chat, aBoolean);
            }
        });
    }

    /**
     * Drops the preference entry keyed by the chat id's decimal string, deletes the chat row,
     * removes the chat from memory and then posts DELETE. The map removal happens before the
     * event, so the live list carried by the event no longer holds the chat.
     */
    private Boolean deleteChatLocally(Chat chat, Boolean aBoolean) throws Exception {
        TinyDbWrap.TinyDbHolder.getInstance().remove(Long.toString(chat.getId()));
        chat.delete();
        removeChatFromMemory(chat);
        notifyChatDeleted(chat);
        return aBoolean;
    }

    /**
     * Clears history on the server by chatter id rather than chat id, then deletes local messages
     * and marks the chat deleted. The chat stays in the map with only its deleted flag set.
     */
    public final Single<Boolean> removeChatByChatter(final Chat chat) {
        return api.clearHistoryAsync(chat.getChatterId()).map(new Function<Boolean, Boolean>() {
            @Override public Boolean apply(Boolean aBoolean) throws Exception {
                return clearChatCaches(chat, aBoolean);
            }
        });
    }

    private Boolean clearChatCaches(Chat chat, Boolean aBoolean) throws Exception {
        deleteChatMessages(chat);
        markChatDeleted(chat);
        notifyChatDeleted(chat);
        return aBoolean;
    }

    /**
     * The blocking server call inside fromCallable runs when and on whichever thread the Single is
     * subscribed. The chat is marked deleted, merged and announced with a DELETE event before true
     * is emitted.
     */
    public final Single<Boolean> getChatForChatter(final Chatter chatter) {
        return Single.fromCallable(new Callable<Chat>() {
            @Override public Chat call() throws Exception {
                return loadChatForChatter(chatter);
            }
        }).flatMap(new Function<Chat, SingleSource<? extends Boolean>>() {
            @Override public SingleSource<? extends Boolean> apply(Chat chat) throws Exception {
                return notifyChatLoaded(chat);
            }
        });
    }

    /**
     * The server chat is marked deleted and written before mergeChat runs. For a chat not yet
     * stored, mergeChat then saves it and puts it in the map.
     */
    private Chat loadChatForChatter(Chatter chatter) throws Exception {
        Chat chat = api.createTwosomeChat(chatter.getOtherUserThrowNonFatalCrash().getId());
        markChatDeleted(chat);
        mergeChat(getChatMap(), chat);
        return chat;
    }

    private SingleSource<Boolean> notifyChatLoaded(Chat chat) throws Exception {
        notifyChatDeleted(chat);
        return Single.just(true);
    }

    /**
     * Called after deletes, and also after chat loads and history clears; in every case the event
     * type is DELETE.
     */
    public final void notifyChatDeleted(Chat chat) {
        postChatEvent(new Event.ChatChangeEvent(chat, ChatChangeEventType.DELETE));
    }

    /**
     * This method and the next two each call one blocking api method and pass the result through
     * processChat. So the chat is merged, events are posted and its last message is processed
     * before it is returned.
     */
    public final Chat getChatById(long idServ) throws ApiException {
        Chat chat = api.getChatById(idServ);
        return processChat(chat);
    }

    /**
     * Uses the api's createTwosomeChat with the given id.
     */
    public final Chat fetchChatById(long idServ) throws ApiException {
        Chat chat = api.createTwosomeChat(idServ);
        return processChat(chat);
    }

    /**
     * Uses the api's createSuggestionChat with the given id.
     */
    public final Chat getChatByLongId(Long idLong) throws ApiException {
        Chat chat = api.createSuggestionChat(idLong);
        return processChat(chat);
    }

    /**
     * Creates the chat on the server, saves its users, saves it as a group and adds it to memory,
     * which posts NEW. It skips mergeChat, so an existing map entry with the same id is replaced
     * rather than merged.
     */
    public final Chat createGroupChat(@Nullable String name,
                                      @Nullable String params,
                                      ArrayList<User> users) throws ApiException {
        Chat chat = api.createChat(name, params, users);
        chat.saveNewUsersToChatThrowNonFatalCrash();
        chat.setGroup(true);
        chat.save();
        addChatToMemory(chat);

        // The notification preference defaults to true when it was never stored. The last message
        // goes to MessageProcessor as a history batch with sound and push enabled.
        boolean isShowNotification = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhh6533fklldsewq", true);
        Message lastMessage = chat.getLastMessage();

        if (lastMessage != null) {
            final MessageProcessor processor = MessageProcessor.getInstance();
            final MessageProcessor.MessageBatch batch
                    = new MessageProcessor.MessageBatch(lastMessage);
            batch.fromHistory = true;
            batch.showNotification = isShowNotification;
            batch.playSound = true;
            batch.pushEnabled = true;
            processor.processMessages(batch);
        }
        return chat;
    }


    /**
     * The server call comes first, so if it throws ApiException nothing local has changed.
     * saveOrUpdateChat swaps in the stored instance, so the clear and the event apply to the copy
     * held in memory.
     */
    public final void clearChatHistory(Chat chat) throws ApiException {
        api.clearHistory(chat.getId());
        deleteChatMessages(chat);
        chat = saveOrUpdateChat(chat);
        chat.clearLastMessage(true);
        chat.update();
        postChatEvent(new Event.ChatChangeEvent(chat, ChatChangeEventType.CLEAR_HISTORY, ChatChangeEventType.LAST_MESSAGE));
    }

    /**
     * Iterates over a copy of the query result and deletes each message row one by one.
     */
    private static void deleteChatMessages(@NonNull Chat chat) {
        for (Message msg : new ArrayList<>(CacheDatabase2.getCallbacks().getMessageDao().queryBuilder().where(
                MessageDao.Properties.Chat.eq(chat.getId())).list())) {
            msg.delete();
        }
    }

    /**
     * Returns the stored instance when one exists in memory or the database, and ignores the
     * argument's fields in that case. Only an unknown chat is saved and added, which posts NEW.
     * Callers must continue with the returned object, as every caller here does.
     */
    @NonNull
    public final Chat saveOrUpdateChat(@NonNull Chat chat) {
        Chat dbChat = findChatById(chat.getId());
        if (dbChat != null) {
            chat = dbChat;
        } else {
            chat.save();
            addChatToMemory(chat);
        }
        return chat;
    }

    /**
     * A null chat is reported as a runtime error and ignored. Unlike updateLastMessage, no
     * equality check or chat-id check is made before the last message is set.
     */
    public final void onMessageSent(@NonNull Message msg, @Nullable Chat chat) {
        if (chat == null) {
            CysavikApp.reportRuntimeError(new CustomRuntimeException(
                    "onMessageSent chat id = " + msg.getChat() + " = null"));
            return;
        }
        chat = saveOrUpdateChat(chat);
        chat.setLastMessageWithoutCheck(msg);
        chat.update();
        postChatEvent(new Event.ChatChangeEvent(chat, ChatChangeEventType.LAST_MESSAGE));
    }

    /**
     * Returns at once for a null chat. Otherwise the update runs later on the common pool, so the
     * caller sees no result or error.
     */
    public final void updateLastMessageAsync(@NonNull final Message msg, @Nullable final Chat chat) {
        if (chat == null) return;
        CysavikApp.getInstance().executeOnCommonPool(new Runnable() {
            @Override
            public void run() {
                updateLastMessage(chat, msg);
            }
        });
    }

    private void updateLastMessage(Chat chat, Message msg) {
        Chat oldChat = saveOrUpdateChat(chat);
        // Does nothing when the message is already the stored last message. A message whose chat
        // id differs from the stored chat's id is reported instead of applied.
        if (msg.equals(oldChat.getLastMessage())) return;
        if (!msg.getChat().equals(oldChat.getId())) {
            CysavikApp.reportRuntimeError(
                    new RuntimeException("msg.getChatWithUsers() != oldChat.getId() in updateChatList()"));
            return;
        }
        oldChat.setLastMessage(msg);
        oldChat.update();
        postChatEvent(new Event.ChatChangeEvent(oldChat, ChatChangeEventType.LAST_MESSAGE));
    }

    /**
     * Works on the stored instance and sets forceUpdate on the event, as processChat does for
     * merged changes.
     */
    public final void removeUserFromChat(Chat chat, User user) {
        chat = saveOrUpdateChat(chat);
        chat.removeUser(user);
        chat.save();
        final Event.ChatChangeEvent event = new Event.ChatChangeEvent(chat, ChatChangeEventType.ADD_OR_REMOVE_USERS);
        event.forceUpdate = true;
        postChatEvent(event);
    }

    /**
     * Sends chatId and user through the api's makeChatAdminAsync and merges the returned chat with
     * processChat. It emits the returned server object, not the stored instance that mergeChat
     * updated.
     */
    public final Single<Chat> removeUserFromChatAsync(Long chatId, User user) {
        return api.makeChatAdminAsync(chatId, user).map(new Function<Chat, Chat>() {
            @Override public Chat apply(Chat chat) throws Exception {
                return reloadChat(chat);
            }
        });
    }

    private Chat reloadChat(Chat chat) throws Exception {
        processChat(chat);
        return chat;
    }

    /**
     * Runs on subscription. A fake chatter is first turned into a real two-person chat on the
     * server and merged, and the setting is then stored under that chat's chatter id.
     */
    public final Single<Boolean> setDisturbAsync(final Chatter chatter, final long disturbTo) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return setDisturbInternal(chatter, disturbTo);
            }
        });
    }

    private Boolean setDisturbInternal(Chatter chatter, long disturbTo) throws Exception {
        if (chatter.isFakeChat()) {
            Chat chat = api.createTwosomeChat(chatter.getOtherUserThrowNonFatalCrash().getId());
            chatter = chat;
            mergeChat(getChatMap(), chat);
        }
        saveDisturb(chatter, disturbTo);
        return true;
    }

    /**
     * Stores disturbTo under a preference key made of a fixed prefix plus the chatter id, then
     * posts CHANGE_DISTURB. The value is not range-checked.
     */
    public final void saveDisturb(Chatter chatter, long disturbTo) {
        TinyDbWrap.TinyDbHolder.getInstance().putLong("mmmhgffda" + chatter.getChatterId(), disturbTo);
        postChatEvent(new Event.ChatChangeEvent(chatter, ChatChangeEventType.CHANGE_DISTURB));
    }

    public static ChatRepository getInstance() {
        return CysavikApp.getInstance().sessionRepository;
    }

    /**
     * Persists a JSON snapshot of at most the first 15 chatters; for example, 40 chatters store 15
     * and 3 store 3. A null value returns early, and a serialisation failure is printed without
     * writing, so the previous snapshot stays.
     */
    public static void saveChatters(ChatterListResult result) {
        final List<Chatter> chatters = (List<Chatter>) result.value;
        if (chatters == null) return;
        Chatter chatter;
        List<Chatter> firstChatters = new ArrayList<>(Math.min(15, chatters.size()));
        for (int i = 0, length = Math.min(15, chatters.size()); i < length; i++) {
            chatter = chatters.get(i);
            firstChatters.add(chatter);
        }
        final TinyDbWrap tinyDbWrap = TinyDbWrap.TinyDbHolder.getInstance();
        try {
            Gson gson = new Gson();
            String s = gson.toJson(firstChatters);
            tinyDbWrap.putString("f0s9d0f98s0df890sd89", s);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Filter step for getOnChatListUpdatesFlowable. Once a subject exists, every emission is
     * pushed into it as NEXT_PAGE_INIT_LIST and passed on only when reloading. Before that, the
     * emission passes so that getUpdatesFlowable can create the subject.
     */
    private boolean onNextPageUpdate(boolean isReload, Collection<Chat> chats) throws Exception {
        if (chatListUpdatesSubject != null) {
            CysavikApp.getInstance().logTiming("ChatRepository getOnChatListUpdatesFlowable mOnChatListUpdatesSubject != null chats.size = " + chats.size());
            final Event.ChatChangeEvent chatChangeEvent = new Event.ChatChangeEvent(null, ChatChangeEventType.NEXT_PAGE_INIT_LIST);
            chatListUpdatesSubject.onNext(new ChatterListUpdatesInteractor.ChatCollectionResult<>(chats, chatChangeEvent));
            return isReload;
        } else {
            return true;
        }
    }

    /**
     * When reloading, it marks the current value replayed and returns the existing subject.
     * Otherwise it creates the subject seeded with an INIT_LIST result and attaches one lasting
     * subscriber that forwards events to the EventBus on the common pool. Because a
     * BehaviorSubject hands its current value to new subscribers, the seeded INIT_LIST event is
     * forwarded too.
     */
    private Publisher<? extends ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>> getUpdatesFlowable(boolean isReload, Collection<Chat> chats) throws Exception {
        if (isReload) {
            chatListUpdatesSubject.getValue().chatEvent.replayed = true;
            return chatListUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
        } else {
            CysavikApp.getInstance().logTiming("ChatRepository getOnChatListUpdatesFlowable flatMap chats.size = " + chats.size());
            final Event.ChatChangeEvent chatChangeEvent = new Event.ChatChangeEvent(null, ChatChangeEventType.INIT_LIST);
            chatListUpdatesSubject = BehaviorSubject.createDefault(
                    new ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>(chats,
                            chatChangeEvent));
            chatListUpdatesSubject
                    .observeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                    .doOnNext(new Consumer<ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>>() {
                        @Override
                        public void accept(ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>> result) throws Exception {
                            postChatterUpdate(result);
                        }
                    })
                    .subscribe();
        }
        return chatListUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
    }

    /**
     * Reads all chats on subscription and wraps any failure in DBLoadChatListException. The
     * emitted list is the database list itself, while updateChatMap only adds ids that are not yet
     * in memory, so emitted objects can differ from the instances in the map.
     */
    private Single<Collection<Chat>> loadChatsFromDb() {
        return Single.fromCallable(new Callable<List<Chat>>() {
            @Override
            public List<Chat> call() throws Exception {
                CysavikApp.getInstance().logTiming("ChatRepository loadFromDB start");
                try {
                    List<Chat> list = Chat.getList();
                    CysavikApp.getInstance().logTiming("ChatRepository loadFromDB list loaded list.size() = " + list.size());
                    return list;
                } catch (Exception e) {
                    throw new DBLoadChatListException(e);
                }
            }
        }).map(new Function<List<Chat>, Collection<Chat>>() {
            @Override
            public Collection<Chat> apply(List<Chat> chats) throws Exception {
                CysavikApp.getInstance().logTiming("ChatRepository loadFromDB handle start");
                updateChatMap(chats);
                CysavikApp.getInstance().logTiming("ChatRepository loadFromDB handle finish");
                return chats;
            }
        });
    }

    /**
     * Builds the map lazily, with a synchronous database read on the calling thread the first time
     * it is needed. After updateChatMap has run, the field is non-null.
     */
    @NonNull
    public final Map<Long, Chat> getChatMap() {
        if (chatMap == null) {
            updateChatMap(Chat.getList());
        }
        return chatMap;
    }

    /**
     * When the map exists, emits its live values view on subscription. The timing logs mark when
     * the Single is built, not when it runs.
     */
    private Single<Collection<Chat>> getChatsFromMemory() {
        CysavikApp.getInstance().logTiming("ChatRepository getListFromMemory start");
        if (chatMap == null) {
            return loadChatsFromDb();
        } else {
            final Single<Collection<Chat>> commonResultSingle = Single.fromCallable(new Callable<Collection<Chat>>() {
                @Override
                public Collection<Chat> call() throws Exception {
                    return chatMap.values();
                }
            });
            CysavikApp.getInstance().logTiming("ChatRepository getListFromMemory finish");
            return commonResultSingle;
        }
    }

    /**
     * Branches on the all-loaded flag that loadAllMyChats writes after its last page.
     */
    private Flowable<Collection<Chat>> getChatsOrLoad() {
        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("9sdf98s098df09sa8df09844", false)) {
            final Single<Collection<Chat>> dbSingle = loadChatsFromDb();
            final Predicate<Collection<Chat>> notEmpty = new Predicate<Collection<Chat>>() {
                @Override
                public boolean test(Collection<Chat> chats) throws Exception {
                    return !chats.isEmpty();
                }
            };
            ObjectHelper.requireNonNull(notEmpty, "predicate is null");
            // An empty database result is filtered out, so concat emits nothing for it and moves
            // straight on to the server stream.
            final Flowable<Collection<Chat>> dbMaybe = RxJavaPlugins.onAssembly(new MaybeFilterSingle<>(dbSingle, notEmpty)).toFlowable();
            Flowable<Collection<Chat>> apiMaybe = loadAllChatsStream();
            // the API stream is subscribed to only after a 2 second delay
            final Flowable<Long> subscriptionIndicator = Flowable.timer(2L, TimeUnit.SECONDS, Schedulers.computation());
            ObjectHelper.requireNonNull(subscriptionIndicator, "subscriptionIndicator is null");
            // concat subscribes to the delayed server stream only after the database part
            // completes, and each server page then emits the whole map.
            return Flowable.concat(dbMaybe, RxJavaPlugins.onAssembly(new FlowableDelaySubscriptionOther<>(apiMaybe, subscriptionIndicator)));
        } else {
            // Same logic as getChatsFromMemory, wrapped as a Flowable.
            CysavikApp.getInstance().logTiming("ChatRepository getListFromMemory start");
            if (chatMap == null) {
                return loadChatsFromDb().toFlowable();
            } else {
                final Single<Collection<Chat>> commonResultSingle = Single.fromCallable(new Callable<Collection<Chat>>() {
                    @Override
                    public Collection<Chat> call() throws Exception {
                        return chatMap.values();
                    }
                });
                CysavikApp.getInstance().logTiming("ChatRepository getListFromMemory finish");
                return commonResultSingle.toFlowable();
            }
        }
    }

    /**
     * The first call sizes the map to the given list. Later calls only add missing ids, so nothing
     * is removed or replaced. For example, a map holding ids {1,2} plus a list {2,3} gives
     * {1,2,3}, and the old chat 2 is kept.
     */
    private void updateChatMap(Collection<Chat> oldList) {
        if (chatMap == null) {
            chatMap = new ConcurrentHashMap<>(oldList.size());
        }
        new StringBuilder("(all_chats) updateChatMap size() = ").append(oldList.size());
        synchronized (lock) {
            for (Chat chat : oldList) {
                Long id = chat.getId();
                if (!chatMap.containsKey(id)) {
                    chatMap.put(id, chat);
                }
            }
        }
    }

    @NonNull
    private Maybe<Collection<Chat>> loadPage(final boolean isReload) {
        return Single.fromCallable(new Callable<PagedResponse<Chat>>() {
            @Override
            public PagedResponse<Chat> call() throws Exception {
                return fetchNextChatPage(isReload);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (!(throwable instanceof NoChangesException)) {
                    // Writes the shared throttle key with the current time minus a fixed offset. A
                    // NoChangesException leaves the key untouched.
                    TinyDbWrap.TinyDbHolder.getInstance().putLong(
                            "3h2f4f293h4f9283478",
                            System.currentTimeMillis() - 86400000L);
                }
            }
        }).toMaybe().flatMap(new Function<PagedResponse<Chat>, MaybeSource<? extends Collection<Chat>>>() {
            @Override
            public MaybeSource<? extends Collection<Chat>> apply(PagedResponse<Chat> chatPagedResponse) throws Exception {
                updateOldChats(chatPagedResponse.results);
                final Maybe<Collection<Chat>>
                        rl = Maybe.just(getChatValues());
                return rl;
            }
        });
    }

    /**
     * Under the lock, merges each non-null chat of a page and reports null entries instead. Every
     * chat's last message goes through MessageProcessor whether or not the merge changed anything.
     */
    private void updateOldChats(List<Chat> oldChats) {
        synchronized (lock) {
            final List<Chat> chatListUsersNotSave = oldChats;
            Map<Long, Chat> chatMap = getChatMap();
            new StringBuilder("updateOldChats chatListUsersNotSave size = ").append(chatListUsersNotSave.size())
                    .append(" existed size= ").append(chatMap.size());
            List<Set<ChatChangeEventType>> newSetChanges = new ArrayList<>();
            for (Chat originalChat : chatListUsersNotSave) {
                if (originalChat == null) {
                    CysavikApp.reportRuntimeError(new NullPointerException("chat is null"));
                    continue;
                }
                Set<ChatChangeEventType> set = mergeChat(chatMap, originalChat);
                if (set != null) {
                    newSetChanges.add(set);
                }
                boolean isShowNotification = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhh6533fklldsewq", true);
                Message lastMessage = originalChat.getLastMessage();

                if (lastMessage != null) {
                    final MessageProcessor processor = MessageProcessor.getInstance();
                    final MessageProcessor.MessageBatch batch
                            = new MessageProcessor.MessageBatch(lastMessage);
                    batch.fromHistory = true;
                    batch.showNotification = isShowNotification;
                    batch.playSound = true;
                    batch.pushEnabled = true;
                    processor.processMessages(batch);
                }
            }
            chatListLoaded = true;
            newSetChanges.isEmpty();
        }
    }

    /**
     * Flowable.create runs loadAllMyChats on an io thread, and BUFFER keeps every page if
     * downstream is slower. Each page is mapped to the whole map's values, so the last emission
     * holds every chat.
     */
    private Flowable<Collection<Chat>> loadAllChatsStream() {
        return Flowable.create(new FlowableOnSubscribe<PagedResponse<Chat>>() {
            @Override
            public void subscribe(FlowableEmitter<PagedResponse<Chat>> emitter) throws Exception {
                loadAllMyChats(emitter);
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<PagedResponse<Chat>, Publisher<? extends Collection<Chat>>>() {
                    @Override
                    public Publisher<? extends Collection<Chat>> apply(PagedResponse<Chat> page) throws Exception {
                        new StringBuilder("loadAllMyChats second map Thread = ").append(Thread.currentThread().getName());
                        return Flowable.<Collection<Chat>>just(getChatValues());
                    }
                });
    }

    /**
     * Resets paging, then fetches pages 1, 2 and so on until hasNoMorePages holds, merging and
     * emitting each page. For example, a count of 120 gives ceil(120/50)=3, so pages 1 to 3 are
     * fetched unless a page arrives with an empty next token first. The all-loaded flag is set
     * only after the loop, and it switches later loads to memory.
     */
    private void loadAllMyChats(FlowableEmitter<PagedResponse<Chat>> emitter) throws Exception {
        resetPagination();
        try {
            CysavikApp.getInstance().logTiming("ChatRepository loadAllMyChats defer Thread = " + Thread.currentThread().getName());
            int pageNumber = 1;
            while (!hasNoMorePages()) {
                final PagedResponse<Chat> page = fetchChatPage(pageNumber);
                CysavikApp.getInstance().logTiming("ChatRepository loadAllMyChats after getMyChatPage myChats.size = " + page.results.size());
                updateOldChats(page.results);
                emitter.onNext(page);
                // Takes the page number stored by fetchChatPage, which equals the local value at
                // this point.
                pageNumber = this.pageNumber + 1;
            }
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("9sdf98s098df09sa8df09844", true);
            emitter.onComplete();
        } catch (final ApiException e) {
            if (!emitter.isCancelled()) {
                chatListUpdatesSubject = null;
                emitter.onError(e);
            }
        }
    }

    /**
     * pageNumber 0 together with a total of -1 makes hasNoMorePages false, so the loop always
     * fetches at least page 1.
     */
    private void resetPagination() {
        pageToken = "";
        totalChats = -1;
        pageNumber = 0;
    }

    /**
     * true requests page 1. false requests the page after the stored pageNumber and throws
     * NoChangesException once hasNoMorePages holds. The fetched page is kept as the stored
     * pagination.
     */
    private PagedResponse<Chat> fetchNextChatPage(boolean allPages) throws Exception {
        // For example, after page 2 of a 120-chat list, a false argument requests page 3. After
        // page 3 has been fetched, the next false call throws.
        int pageNumber = 1;
        if (!allPages) {
            pageNumber = 1 + this.pageNumber;
            if (hasNoMorePages()) {
                throw new NoChangesException();
            }
        }
        final PagedResponse<Chat> page = fetchChatPage(pageNumber);
        return page;
    }

    @NonNull
    private PagedResponse<Chat> fetchChatPage(int page) throws ApiException {
        PagedResponse<Chat> pagedResponse = api.getMyChats(page);
        this.pageNumber = page;
        this.pageToken = pagedResponse.next;
        this.totalChats = pagedResponse.count;
        return pagedResponse;
    }

    // pages hold 50 chats; an unknown total means more pages may follow
    private boolean hasNoMorePages() {
        // Needs a known total, then stops on an empty next token or once pageNumber reaches
        // ceil(totalChats/50). For example, a total of 101 gives ceil(2.02)=3, so page 2 continues
        // and page 3 stops. A total of 0 gives 0, so the first fetched page ends paging.
        return totalChats != -1
                && (TextUtils.isEmpty(pageToken)
                || pageNumber >= (int) Math.ceil((double) totalChats / 50.0));
    }

    @NonNull
    private Collection<Chat> getChatValues() {
        return getChatMap().values();
    }

    /**
     * Merges one server chat into storage and returns the set of change types, or null when
     * nothing changed. The stored copy comes from findChatById, which may load it from the
     * database into memory. The from map is written only for a new chat, which is saved with its
     * users and returns {NEW}.
     */
    @Nullable
    private Set<ChatChangeEventType> mergeChat(@NonNull Map<Long, Chat> from,
                                               @NonNull Chat source) {
        Chat storedChat = findChatById(source.getId());
        new StringBuilder("updateOldChats id from serv = ").append(source.getId());
        Set<ChatChangeEventType> changeSet = null;
        if (storedChat != null) {
            if (source.isGroup()) {
                final List<User> userList = source.getUserList();
                final List<User> storedUserList = storedChat.getUserList();
                // The user list is replaced only when the server sends a non-empty list that is a
                // different object and differs in size or content. An empty server list never
                // clears the stored users.
                boolean newUsers = userList != null && !userList.isEmpty();
                if (newUsers && storedUserList != userList) {
                    final int sourceUsersCount = userList.size();
                    boolean newUsersFound = storedUserList == null || sourceUsersCount != storedUserList.size()
                            || !AppUtils.containsAllUsers(userList, storedUserList);

                    if (newUsersFound) {
                        changeSet = ensureChangeSet(changeSet);
                        changeSet.add(ChatChangeEventType.ADD_OR_REMOVE_USERS);
                        new StringBuilder("save chat userList count").append(userList.size());
                        storedChat.setUserList(new ArrayList<>(userList));
                        storedChat.saveNewUsersToChatThrowNonFatalCrash();
                    }
                }
                String chatName = source.getName();
                // An empty server name never overwrites the stored name, and the avatar check
                // below follows the same rule.
                if (source.isGroup() && !TextUtils.isEmpty(chatName) && !chatName.equals(storedChat.getName())) {
                    changeSet = ensureChangeSet(changeSet);
                    changeSet.add(ChatChangeEventType.NAME_UPDATED);
                    storedChat.setName(source.getName());
                }
                if (!TextUtils.isEmpty(source.getServerAvatar()) &&
                        !source.getServerAvatar().equals(storedChat.getServerAvatar())) {
                    changeSet = ensureChangeSet(changeSet);
                    changeSet.add(ChatChangeEventType.AVATAR_UPDATED);
                    storedChat.setServerAvatar(source.getServerAvatar());
                }
                // updateAdmin may create the set, so its return value replaces changeSet.
                changeSet = updateAdmin(storedChat, changeSet, source.getAdmin());
            } else {
                // For non-group chats only the inviter is compared, using !=, and a difference is
                // copied over and recorded as SUGGESTION_STATUS.
                if (source.getInviter() != storedChat.getInviter()) {
                    changeSet = ensureChangeSet(changeSet);
                    changeSet.add(ChatChangeEventType.SUGGESTION_STATUS);
                    storedChat.setInviter(source.getInviter());
                }
            }
            // The stored row is written only when some field changed.
            if (changeSet != null) {
                storedChat.update();
            }
        } else {
            source.saveNewUsersToChatThrowNonFatalCrash();
            // New chats get a fixed unread count before they are saved.
            source.setNewMsgCount(100500);
            source.save();
            from.put(source.getId(), source);
            changeSet = new HashSet<>();
            changeSet.add(ChatChangeEventType.NEW);
        }
        return changeSet;
    }

    @NonNull
    public final Chat processChat(Chat chat) {
        Set<ChatChangeEventType> set = mergeChat(getChatMap(), chat);
        if (set != null) {
            final Event.ChatChangeEvent event = new Event.ChatChangeEvent(chat, set);
            event.forceUpdate = true;
            postChatEvent(event);
        }

        boolean isShowNotification = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhh6533fklldsewq", true);
        Message lastMessage = chat.getLastMessage();
        if (lastMessage != null) {
            final MessageProcessor processor = MessageProcessor.getInstance();
            final MessageProcessor.MessageBatch batch
                    = new MessageProcessor.MessageBatch(lastMessage);
            batch.fromHistory = true;
            batch.showNotification = isShowNotification;
            batch.playSound = true;
            batch.pushEnabled = true;
            processor.processMessages(batch);
        }
        return chat;
    }

    /**
     * Drops the event while no subject exists. Otherwise it emits the map's live values with the
     * event, and the subject's subscriber forwards the event to the EventBus.
     */
    public final void postChatEvent(Event.ChatChangeEvent event) {
        if (chatListUpdatesSubject == null) return;
        final ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>> result
                = new ChatterListUpdatesInteractor.ChatCollectionResult<Collection<Chat>>(getChatValues(), event);
        chatListUpdatesSubject.onNext(result);
    }

    @NonNull
    private static Set<ChatChangeEventType> ensureChangeSet(@Nullable Set<ChatChangeEventType> changeSet) {
        if (changeSet == null) changeSet = new HashSet<>();
        return changeSet;
    }

    /**
     * Returns the given set, created if needed, with ADMIN_CHANGED added when safeEquals reports a
     * difference. The new admin, possibly null, is then stored on the chat without writing it.
     */
    public static Set<ChatChangeEventType> updateAdmin(@NonNull Chat chat,
                                                       @Nullable Set<ChatChangeEventType> changeSet,
                                                       @Nullable Long newAdmin) {
        if (!AppUtils.safeEquals(newAdmin, chat.getAdmin())) {
            if (changeSet == null) changeSet = new HashSet<>();
            changeSet.add(ChatChangeEventType.ADMIN_CHANGED);
            chat.setAdmin(newAdmin);
        }
        return changeSet;
    }

    /**
     * Removes the chat from memory only; the database row is untouched and no event is posted.
     */
    public final void removeChatFromMemory(Chat chat) {
        final Long chatId = chat.getId();
        Map<Long, Chat> map = getChatMap();
        if (map.containsKey(chatId)) {
            map.remove(chatId);
        }
    }

    /**
     * Sets the deleted flag and writes it; the chat stays both in memory and in the database.
     */
    public static void markChatDeleted(Chat chat) {
        chat.setDeleted();
        chat.update();
    }

    @Nullable
    private Chat findChatById(Long chatId) {
        Chat chat = getChatMap().get(chatId);
        if (chat == null) {
            chat = Chat.getChatWithUsers(chatId.longValue());
            if (chat != null) {
                addChatToMemory(chat);
            }
        }
        return chat;
    }

    /**
     * Replaces any entry with the same id, then calls postChatEvent with NEW.
     */
    private void addChatToMemory(Chat chat) {
        getChatMap().put(chat.getId(), chat);
        postChatEvent(new Event.ChatChangeEvent(chat, ChatChangeEventType.NEW));
    }

    /**
     * Applies user changes to the User objects inside in-memory chats. Events without a user map
     * or without types are ignored. So are events carrying any of the list-wide types below, even
     * when they also carry field types. This method saves nothing and posts no chat event.
     */
    public final void onUserChanged(Event.UserChangeEvent event) {
        final Map<Long, User> userMap = (Map<Long, User>) event.getContent();
        if (userMap == null) return;
        final Set<UserChangeEventType> types = event.getTypes();
        if (types.isEmpty()) return;
        if (event.containsAny(
                UserChangeEventType.ON_CONTACTS_FETCH_FINISHED,
                UserChangeEventType.INIT_LIST,
                UserChangeEventType.UPDATED_USER_LIST,
                UserChangeEventType.FOLLOWED_UPDATED,
                UserChangeEventType.LAST_ONLINE_UPDATED,
                UserChangeEventType.SUGGEST_UPDATED)) return;

        // Iterates the live map values, so a chat added during the loop may or may not be visited.
        for (final Chat chat : getChatValues()) {
            final List<User> userList = chat.getNotNullUserListThrowNonFatalCrash();

            for (final User user : userList) {
                User changedUser = userMap.get(user.getId());
                // Only users whose id is a key in the event's map change, and each field type
                // present copies only its own fields from the changed user.
                if (changedUser != null) {
                    if (event.containsAny(UserChangeEventType.AVATAR_UPDATED)) {
                        user.setAvatar(changedUser.getAvatar());
                        user.setAvatar_thumbnail(changedUser.getAvatar_thumbnail());
                    }
                    if (event.containsAny(UserChangeEventType.NAME_UPDATED)) {
                        user.setFull_name(changedUser.getFull_name());
                    }
                    if (event.containsAny(UserChangeEventType.STATUS_UPDATED)) {
                        user.setAbout(changedUser.getNotNullAbout());
                    }
                    if (event.containsAny(UserChangeEventType.LOCAL_NAME_UPDATED)) {
                        user.setLocalName(changedUser.getLocalName());
                    }
                    if (event.containsAny(UserChangeEventType.TYPE_UPDATED)) {
                        user.setType(changedUser.getType());
                    }
                    if (event.containsAny(UserChangeEventType.ON_BLACKLISTED_CHANGED)) {
                        user.setBlacklisted(changedUser.getBlacklisted());
                    }
                }
            }
        }
    }
}
