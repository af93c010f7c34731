/*
 * Presenter for the main chats screen, adding suggested users, stories, user sync and chat sync to
 * the base chat-list loading. initialLoadData starts the chat list, suggestions from the DB,
 * stories from DB and API, and a subscription to story updates. refresh reloads the list and pulls
 * suggestions, stories and users from the web. Suggestions are kept in suggestUsers, capped at
 * six. needReplaceSuggestion, mirrored in tinyDb, lets a suggestion whose chat was opened be
 * removed on the next checkIsNeedReplaceSuggestion. Story actions use the story's own message or
 * owner when it is attached; otherwise they load it first and then navigate through router.
 */
package com.cysavik.ui.view.chat.chatlist;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cysavik.api.ApiResultType;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.ChatSyncTask;
import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.basemvp.MainRouter;
import com.cysavik.data_layer.repositories.StoryProvider;
import com.cysavik.database1.SuggestUser;
import com.cysavik.database2.Message;
import com.cysavik.database2.StoryModel;
import com.cysavik.database2.User;
import com.cysavik.domain_layer.TrueBooleanInteractor;
import com.cysavik.domain_layer.MessageLoader;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.chat.UpdateChatterInteractor;
import com.cysavik.domain_layer.chatter.chat.UpdateChatterTimeInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;
import com.cysavik.domain_layer.chatter.user.GetUserInteractor;
import com.cysavik.domain_layer.chatter.user.SyncUsersInteractor;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;
import com.cysavik.model.chat.ViewedMessagesManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.chat.ChatsMvpView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ResultObserver;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.StoryUtils;
import com.cysavik.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

public class ChatsPresenter extends BaseChatListPresenter<ChatsMvpView, MainRouter>
        implements ChatsMvpPresenter<ChatsMvpView, MainRouter> {
    private static final String TAG;
    private SuggestUserInteractor suggestUserInteractor;
    private ChatterListInteractor userListInteractor;
    private final UpdateChatterInteractor updateChatterInteractor;
    private final UpdateChatterTimeInteractor updateChatterTimeInteractor;
    private final TrueBooleanInteractor appInteractor;
    private final SyncUsersInteractor syncUsersInteractor;
    private final StoriesLoader getStoriesInteractor;
    private final StoryRequestUseCase storyUpdatesInteractor;
    private final MessageLoader getStoryMessageInteractor;
    private final GetUserInteractor getUserInteractor;
    /**
     * Suggestions currently shown, newest first and at most six once setSuggestUsers has run; the
     * list is also sent along with web suggestion requests.
     */
    private List<SuggestUser> suggestUsers;
    private TinyDbWrap tinyDb;
    /**
     * Set once a suggested user's chat has opened. It is read from tinyDb in the constructor and
     * written back in detachView, so it outlives this presenter.
     */
    private boolean needReplaceSuggestion;

    static {
        TAG = "b";
    }

    @Inject
    public ChatsPresenter(SuggestUserInteractor suggestUserInteractor, ChatterInteractor chatterInteractor,
            ChatterListInteractor userListInteractor, TinyDbWrap tinyDb, GetChatterListInteractor getChatterListInteractor,
            UpdateChatterInteractor updateChatterInteractor, UpdateChatterTimeInteractor updateChatterTimeInteractor,
            ChatterFilterInteractor chatterFilter, TrueBooleanInteractor appInteractor,
            SyncUsersInteractor syncUsersInteractor, StoriesLoader getStoriesInteractor,
            StoryRequestUseCase storyUpdatesInteractor, MessageLoader getStoryMessageInteractor,
            GetUserInteractor getUserInteractor) {
        super(chatterInteractor, getChatterListInteractor, chatterFilter);
        this.suggestUserInteractor = suggestUserInteractor;
        this.userListInteractor = userListInteractor;
        this.updateChatterInteractor = updateChatterInteractor;
        this.updateChatterTimeInteractor = updateChatterTimeInteractor;
        this.appInteractor = appInteractor;
        this.syncUsersInteractor = syncUsersInteractor;
        this.getStoriesInteractor = getStoriesInteractor;
        this.storyUpdatesInteractor = storyUpdatesInteractor;
        this.getStoryMessageInteractor = getStoryMessageInteractor;
        this.getUserInteractor = getUserInteractor;
        suggestUsers = new ArrayList<>();
        this.tinyDb = tinyDb;
        needReplaceSuggestion = tinyDb.getBoolean("sdfjkn45igdaw3opr9", false);
    }

    @Override
    public final void detachView() {
        super.detachView();
        suggestUserInteractor.dispose();
        userListInteractor.dispose();
        updateChatterInteractor.dispose();
        updateChatterTimeInteractor.dispose();
        appInteractor.dispose();
        syncUsersInteractor.dispose();
        getStoriesInteractor.dispose();
        storyUpdatesInteractor.dispose();
        getStoryMessageInteractor.dispose();
        getUserInteractor.dispose();
        // Only a true value is stored here; checkIsNeedReplaceSuggestion is what writes false.
        if (needReplaceSuggestion) {
            tinyDb.putBoolean("sdfjkn45igdaw3opr9", true);
        }
    }

    @Override
    public final void checkIsNeedReplaceSuggestion() {
        // Acts once per flag: it is cleared in memory first and in tinyDb at the end, even when
        // the view has no user id.
        if (needReplaceSuggestion) {
            needReplaceSuggestion = false;
            Long userId = getMvpView().getLastOpenedUserId();
            ChatsPresenter.class.getSimpleName();
            new StringBuilder("checkIsNeedReplaceSuggestion userId = ").append(userId);
            // When the view returns -1, nothing is removed, but the flag is still cleared below.
            if (userId != -1L) {
                SuggestUserInteractor.deleteSuggestUserAsync(userId);
                // Removes entries equal to a new SuggestUser built from the id, then reloads from
                // the DB, which asks the web as well when fewer than six come back.
                suggestUsers.remove(new SuggestUser(userId));
                getMvpView().onSuggestUserRemoved();
                loadSuggestUsersFromDB();
            }
            tinyDb.putBoolean("sdfjkn45igdaw3opr9", false);
        }
    }

    @Override
    public final void updateChatter(@NonNull Chatter chatter, boolean enabled) {
        // Only failure reaches the view; a result just fetches the view and shows nothing.
        updateChatterInteractor.executeWith(new UpdateChatterInteractor.Params(chatter, enabled), new ProgressObserver() {
            @Override
            public final void onError(Throwable e) {
                ChatsPresenter.this.getMvpView().showUpdateChatterError();
            }

            @Override
            public final void onNext(Object o) {
                ChatsPresenter.this.getMvpView();
            }
        });
    }

    @Override
    public final boolean refresh() {
        // super.refresh may skip the list reload depending on its stored flags; the steps below
        // always run.
        super.refresh();
        loadSuggestUsersFromWeb();
        startChatSync();
        loadStories(StoryProvider.API);
        // Takes no params. Success calls onSyncFinished, and errors map to an ApiResultType the
        // same way chat-list errors do.
        syncUsersInteractor.executeWith(null, new ProgressObserver() {
            @Override
            public final void onError(Throwable e) {
                if (e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    ChatsPresenter.this.getMvpView().showSyncError(apiException.getApiResultType());
                    return;
                }
                ChatsPresenter.this.getMvpView().showSyncError(ApiResultType.COMMON_ERROR);
            }

            @Override
            public final void onNext(Object o) {
                ChatsPresenter.this.getMvpView().onSyncFinished();
            }
        });
        return true;
    }

    /** Removes or leaves the chatter's chat (see ChatterOpenInteractor), then reloads the list. */
    public final void deleteChatter(Chatter chatter) {
        // On success the whole list reloads through reloadChatList with reloaded=true; a failure
        // goes to showError.
        chatterInteractor.subscribeWithError(new ChatterOpenInteractor.ChatterOpenRequest(chatter, false), result -> reloadChatList(),
                e -> getMvpView().showError((Throwable) e));
    }

    @Override
    public final void setChatterTime(Chatter chatter, long time) {
        // The result is ignored, and no error handler is given here.
        updateChatterTimeInteractor.subscribe(new UpdateChatterTimeInteractor.Params(chatter, time), result -> { });
    }

    @Override
    public final void playStoryVideo(StoryModel story) {
        // A story whose message is already attached plays at once; otherwise the message is loaded
        // by story id first. openStoryMoishe and openStoryAr follow the same pattern.
        Message message = story.getMessage();
        if (message != null) {
            new StringBuilder("getPositionClicks VIDEO_AR_CONTENT_TYPE message.isMediaDownloaded() = ")
                    .append(message.isMediaDownloaded());
            playVideo(message);
            return;
        }
        getStoryMessageInteractor.subscribeWithError(new MessageLoader.Param(story.getId()), storyMessage -> playVideo(storyMessage),
                e -> getMvpView().showError(e));
    }

    @Override
    public final void openStoryMoishe(StoryModel story) {
        Message message = story.getMessage();
        if (message != null) {
            openMoishe(message);
            return;
        }
        getStoryMessageInteractor.subscribeWithError(new MessageLoader.Param(story.getId()), storyMessage -> openMoishe(storyMessage),
                e -> getMvpView().showError(e));
    }

    @Override
    public final void openStoryAr(StoryModel story) {
        Message message = story.getMessage();
        if (message != null) {
            openArShow(message);
            return;
        }
        getStoryMessageInteractor.subscribeWithError(new MessageLoader.Param(story.getId()), this::openArShow,
                e -> getMvpView().showError(e));
    }

    @Override
    public final void openStoryOwnerProfile(StoryModel story) {
        // The story's local id goes to the profile in both branches; an owner that is not attached
        // is loaded by getOwnerId first.
        User owner = story.getOwner();
        if (owner != null) {
            openUserProfile(owner, story.getLocalId());
            return;
        }
        getUserInteractor.subscribeWithError(new GetUserInteractor.Params(story.getOwnerId()), user -> openUserProfile(user, story.getLocalId()),
                e -> getMvpView().showError(e));
    }

    @Override
    public final void useTempChatListFromCache() {
        // A null or empty cached list leaves the current view list as it is.
        getChatterListInteractor.loadTempChatList(result -> {
            List chatterList = (List) result.value;
            ChatsPresenter.class.getSimpleName();
            new StringBuilder("(tempCache) useTempChatListFromCache chatterList = ").append(chatterList);
            if (chatterList != null && !chatterList.isEmpty()) {
                getMvpView().setChatList(chatterList);
            }
        });
    }

    private void openUserProfile(User user, Long localId) {
        // router is read once into a local because detachView sets the field to null; after
        // detach, navigation is skipped.
        MainRouter router = this.router;
        if (router != null) {
            router.openUserProfile(user, true, "Stories", false, false, localId);
        }
    }

    public void openArShow(Message message) {
        MainRouter router = this.router;
        if (router != null) {
            User owner = message.getOwner();
            if (owner == null) {
                // A message with no owner fails here, before the AR screen opens.
                throw new AssertionError("user == null");
            }
            router.openArShowActivity(owner, message.getAr_object());
        }
    }

    private void openMoishe(Message message) {
        MainRouter router = this.router;
        if (router != null) {
            router.openMoisheActivity(message);
        }
    }

    private void playVideo(Message message) {
        MainRouter router = this.router;
        if (router != null) {
            // Downloaded videos play from the local file, others stream from the url
            if (message.getDownloadedState() == Message.DownloadedState.DOWNLOADED) {
                router.playVideoExternal(message.getLocal_path());
            } else {
                String url = message.getVideo().getUrl();
                if (TextUtils.isEmpty(url)) {
                    // Streaming needs a non-empty url; a null or empty one fails before any
                    // navigation.
                    throw new NullPointerException("url = " + url);
                }
                router.playVideo(url);
            }
        }
        // The message is marked viewed even when router is null and nothing was played.
        ViewedMessagesManager.getInstance().markViewed(message);
    }

    @Override
    public final void loadSuggestUsersFromDB() {
        // The same stored flag, which defaults to true, gates both the DB and the web suggestion
        // loads.
        if (!tinyDb.getBoolean("sd8f7s9087df987sdf9816", true)) {
            return;
        }
        suggestUserInteractor.executeWith(new SuggestUserInteractor.SuggestUserRequest(SuggestUserInteractor.Provider.DB), new ProgressObserver() {
            @Override
            public final void onNext(Object o) {
                List list = (List) o;
                ChatsPresenter.class.getSimpleName();
                new StringBuilder("loadSuggestUsersFromDB ").append(list.size());
                // Example: the DB returns 4 users, so they are shown and, being fewer than 6, the
                // web is asked for more. With 0 users only the web load runs.
                if (list.size() > 0) {
                    ChatsPresenter.this.setSuggestUsers(list);
                }
                if (list.size() < 6) {
                    ChatsPresenter.this.loadSuggestUsersFromWeb();
                }
            }
        });
    }

    public final void loadSuggestUsersFromWeb() {
        if (!tinyDb.getBoolean("sd8f7s9087df987sdf9816", true)) {
            return;
        }
        // The current suggestUsers go with the request; only a non-empty reply changes them.
        suggestUserInteractor.executeWith(new SuggestUserInteractor.SuggestUserRequest(SuggestUserInteractor.Provider.WEB, suggestUsers),
                new ProgressObserver() {
            @Override
            public final void onNext(Object o) {
                List list = (List) o;
                ChatsPresenter.class.getSimpleName();
                new StringBuilder("loadSuggestUsersFromWeb ").append(list.size());
                if (list.size() > 0) {
                    ChatsPresenter.this.setSuggestUsers(list);
                }
            }
        });
    }

    @Override
    public final void onSuggestUserChosen(Long userId) {
        // The per-user key is stored, so the analytics event is sent only the first time each user
        // id is chosen, while the chat opens every time.
        if (!tinyDb.getBoolean(userId + "lasdfb123df2jnjd13", false)) {
            tinyDb.putBoolean(userId + "lasdfb123df2jnjd13", true);
            GoogleAnalyticsTracker.sendEvent("Suggestions", "Suggestion user chosen");
        }
        router.openOrCreateTwosomeChat(userId, true, new ResultObserver() {
            @Override
            public final void onNext(Object o) {
                // Marks the suggestion for replacement once the chat has been opened or created.
                needReplaceSuggestion = true;
            }
        });
    }

    @Override
    public final void initialLoadData(boolean force) {
        CysavikApp.getInstance().logEvent("initialLoadData");
        // The base load subscribes the list and the filter stream first. Suggestions and stories
        // follow, then storyUpdatesInteractor pushes each later stories result straight to the
        // view.
        super.initialLoadData(force);
        loadSuggestUsersFromDB();
        loadStories(StoryProvider.DB_AND_API);
        storyUpdatesInteractor.subscribeNoParams(o -> {
            StoriesLoader.StoriesResult result = (StoriesLoader.StoriesResult) o;
            getMvpView().showStories(result.getStories());
            ChatsPresenter.class.getSimpleName();
            new StringBuilder("subscribeToStoryUpdates stories.size() = ").append(result.getStories().size());
        });
    }

    @Override
    protected final String getTag() {
        return ChatsPresenter.class.getSimpleName();
    }

    @Override
    protected final void onChatListLoaded(boolean reloaded) {
        if (reloaded) {
            updateRefreshState(true);
            return;
        }
        updateRefreshState(false);
    }

    @Override
    protected final void onChatListDisplayed() {
        // Every displayed result asks for a chat sync, limited by the throttle in startChatSync.
        startChatSync();
    }

    static void startChatSync() {
        // Skips unless AppUtils.isAllowedByThrottle allows this key with 3000 ms. This keeps list loads and
        // refreshes from starting overlapping syncs.
        if (!AppUtils.isAllowedByThrottle("3h2f4f293h4f9283478", 3000L)) {
            return;
        }
        // Full sync unless the stored flag is false; a missing key counts as true.
        boolean fullSync = TinyDbWrap.TinyDbHolder.getInstance().getBoolean("jhh6533fklldsewq", true);
        ChatsPresenter.class.getSimpleName();
        new ChatSyncTask(fullSync, true).executeOnAppExecutor(new Void[0]);
    }

    // Last sync counts as fresh for 12 hours, or 30 seconds after a reload
    private void updateRefreshState(boolean reloaded) {
        // Example: with the last sync 5 minutes ago, a first load hides progress (when no sync is
        // running), while a reload shows it, because 300000 ms is past 30000.
        if (System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastSyncTime() < 43200000L && !reloaded
                || System.currentTimeMillis() - TinyDbWrap.TinyDbHolder.getInstance().getLastSyncTime() < 30000L && reloaded) {
            // Inside the fresh window, progress is left as it is while a sync is running.
            if (!AppUtils.isSyncRunning()) {
                getMvpView().hideProgress();
            }
        } else {
            getMvpView().showProgress();
        }
    }

    private void loadStories(StoryProvider provider) {
        // Story load errors are swallowed.
        getStoriesInteractor.setErrorConsumer(e -> { });
        getStoriesInteractor.subscribe(new StoriesLoader.Params(provider), result -> {
            List<StoryModel> stories = result.getStories();
            ChatsPresenter.class.getSimpleName();
            new StringBuilder("updateStories stories.size() = ").append(stories.size());
            getMvpView().showStories(stories);
            // One less than the number of stories; for example, 5 stories give 4.
            long shownCount = stories.size() - 1L;
            // The event is sent only for DB_AND_API loads whose result came from the API and that
            // have at least two stories.
            if (shownCount > 0L && provider == StoryProvider.DB_AND_API && result.isApi()) {
                GoogleAnalyticsTracker.sendEvent("Circles bar", "Circles Bar shown", StoryUtils.describeStories(result.getStories()), shownCount);
            }
        });
    }

    // Keeps at most six suggestions, new ones first
    private void setSuggestUsers(List<SuggestUser> users) {
        // More than six new users: the first six replace the list and the old ones are dropped.
        if (users.size() > 6) {
            suggestUsers = users.subList(0, 6);
        } else if (users.size() < 6) {
            // Fewer than six: old entries that are also in users are removed, so the merge has no
            // duplicates. Example: current [A,B,C] and new [C,D] give [C,D,A,B].
            Iterator<SuggestUser> iterator = suggestUsers.iterator();
            while (iterator.hasNext()) {
                if (users.contains(iterator.next())) {
                    iterator.remove();
                }
            }
            suggestUsers.addAll(0, users);
            // If the merge holds more than six, the oldest entries at the tail are cut.
            if (suggestUsers.size() > 6) {
                suggestUsers = suggestUsers.subList(0, 6);
            }
        } else {
            // Exactly six new users replace the list unchanged.
            suggestUsers = users;
        }
        getMvpView().showSuggestUsers(suggestUsers);
    }
}
