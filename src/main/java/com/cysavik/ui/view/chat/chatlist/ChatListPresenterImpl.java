package com.cysavik.ui.view.chat.chatlist;

import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.basemvp.Navigator;
import com.cysavik.data_layer.repositories.StoryProvider;
import com.cysavik.database1.SuggestUser;
import com.cysavik.domain_layer.MessageLoader;
import com.cysavik.domain_layer.TrueBooleanInteractor;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor;
import com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase;
import com.cysavik.domain_layer.chatter.suggest.UserFetcher;
import com.cysavik.domain_layer.chatter.Chatter;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.chat.ExtendedChatView;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list presenter that SuggestModule builds (the main chat list page runs on ChatsPresenter).
 * The chatters come from the base list loading; suggested users (when the stored switch allows
 * them) and stories are loaded beside them.
 */
public final class ChatListPresenterImpl extends AbstractChatListPresenter<ExtendedChatView, Navigator>
        implements ChatListPresenterContract<ExtendedChatView, Navigator> {
    private final SuggestUserInteractor suggestUserInteractor;
    private final ChatterListInteractor chatterListInteractor;
    private final TinyDbWrap tinyDb;
    private final ChatterOpenInteractor chatterOpenInteractor;
    private final ChatterPositionInteractor chatterPositionInteractor;
    private final TrueBooleanInteractor trueBooleanInteractor;
    private final UpdatesUseCase updatesUseCase;
    private final StoriesLoader storiesLoader;
    private final StoryRequestUseCase storyRequestUseCase;
    private final MessageLoader messageLoader;
    private final UserFetcher userFetcher;

    public ChatListPresenterImpl(SuggestUserInteractor suggestUserInteractor,
                                 GetChatterListInteractor getChatterListInteractor,
                                 ChatterListInteractor chatterListInteractor,
                                 TinyDbWrap tinyDb,
                                 ChatterListUpdatesInteractor chatterListUpdatesInteractor,
                                 ChatterOpenInteractor chatterOpenInteractor,
                                 ChatterPositionInteractor chatterPositionInteractor,
                                 ChatterFilterInteractor chatterFilterInteractor,
                                 TrueBooleanInteractor trueBooleanInteractor,
                                 UpdatesUseCase updatesUseCase,
                                 StoriesLoader storiesLoader,
                                 StoryRequestUseCase storyRequestUseCase,
                                 MessageLoader messageLoader,
                                 UserFetcher userFetcher) {
        super(getChatterListInteractor, chatterListUpdatesInteractor, chatterFilterInteractor);
        this.suggestUserInteractor = suggestUserInteractor;
        this.chatterListInteractor = chatterListInteractor;
        this.tinyDb = tinyDb;
        this.chatterOpenInteractor = chatterOpenInteractor;
        this.chatterPositionInteractor = chatterPositionInteractor;
        this.trueBooleanInteractor = trueBooleanInteractor;
        this.updatesUseCase = updatesUseCase;
        this.storiesLoader = storiesLoader;
        this.storyRequestUseCase = storyRequestUseCase;
        this.messageLoader = messageLoader;
        this.userFetcher = userFetcher;
    }

    @Override
    protected String getTag() {
        return ChatListPresenterImpl.class.getSimpleName();
    }

    /**
     * Suggestions are on unless the stored switch is false.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void loadSuggestedUsers() {
        if (!tinyDb.getBoolean("sd8f7s9087df987sdf9816", true)) {
            return;
        }
        suggestUserInteractor.subscribe(new SuggestUserInteractor.SuggestUserRequest(SuggestUserInteractor.Provider.DB), result -> {
            ExtendedChatView view = getMvpView();
            if (view != null) {
                view.showSuggestedUsers((List<SuggestUser>) result);
            }
            // Only the server fills the cache: fewer than six there asks it for more, past those shown.
            if (((List<SuggestUser>) result).size() < 6) {
                suggestUserInteractor.subscribe(new SuggestUserInteractor.SuggestUserRequest(SuggestUserInteractor.Provider.WEB,
                        (List<SuggestUser>) result), more -> {
                    List<SuggestUser> users = new ArrayList<>((List<SuggestUser>) result);
                    users.addAll((List<SuggestUser>) more);
                    ExtendedChatView shown = getMvpView();
                    if (shown != null) {
                        shown.showSuggestedUsers(users.subList(0, Math.min(6, users.size())));
                    }
                });
            }
        });
    }

    /** Each load of the list also picks up the users changed on the server since the last one. */
    @Override
    public void reloadChats(boolean force) {
        super.reloadChats(force);
        updatesUseCase.subscribeNoParams(synced -> { });
        // and the messages, as the list's first-commit presenter does when its list shows
        ChatsPresenter.startChatSync();
    }

    @Override
    public void loadStories() {
        storiesLoader.subscribe(new StoriesLoader.Params(StoryProvider.DB_AND_API), result -> {
            ExtendedChatView view = getMvpView();
            if (view != null) {
                view.showStories(result.getStories());
            }
        });
    }

    @Override
    public void deleteChatter(Chatter chatter) {
        chatterOpenInteractor.subscribeWithError(new ChatterOpenInteractor.ChatterOpenRequest(chatter, false),
                result -> reloadChats(false),
                e -> {
                    ExtendedChatView view = getMvpView();
                    if (view != null) {
                        view.showError((Throwable) e);
                    }
                });
    }

    @Override
    public void detachView() {
        suggestUserInteractor.dispose();
        storiesLoader.dispose();
        chatterOpenInteractor.dispose();
        updatesUseCase.dispose();
        super.detachView();
    }
}
