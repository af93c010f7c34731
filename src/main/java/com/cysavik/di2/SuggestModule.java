/*
 * Wires the chat list presenter for Dagger. It builds StoriesLoader and StoryRequestUseCase on the
 * app's common pool and the main thread. provideSuggestPresenter takes those two along with twelve
 * other interactors and helpers and builds a ChatListPresenterImpl, which it exposes only as the
 * ChatListPresenterContract. Those other inputs must be bound by the included modules or by the
 * component.
 */
package com.cysavik.di2;

import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.basemvp.Navigator;
import com.cysavik.data_layer.StoryUpdatesManager;
import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.chat.ExtendedChatView;
import com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract;
import com.cysavik.ui.view.chat.chatlist.ChatListPresenterImpl;

import dagger.Provides;

/**
 * Two included modules share the simple name ChatterModule but live in different packages, so both
 * are written fully qualified.
 */
@dagger.Module(includes = {BaseModule2.class, com.cysavik.domain_layer.chatter.ChatterModule.class,
        com.cysavik.domain_layer.chatter.ChatterDomainModule.class,
        com.cysavik.domain_layer.chatter.suggest.ChatterModule.class})
public abstract class SuggestModule {

    // Takes fourteen dependencies, each of a distinct type, so Dagger can resolve every one of
    // them by type alone. The return type is the contract, so injection sites receive only
    // ChatListPresenterContract of ExtendedChatView and Navigator.
    @Provides
    public static ChatListPresenterContract<ExtendedChatView, Navigator> provideSuggestPresenter(
            SuggestUserInteractor suggestUserInteractor,
            TinyDbWrap tinyDb,
            com.cysavik.domain_layer.chatter.GetChatterListInteractor getChatterListInteractor,
            com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor chatterListInteractor,
            com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor chatterListUpdatesInteractor,
            com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor chatterOpenInteractor,
            com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor chatterPositionInteractor,
            com.cysavik.domain_layer.chatter.ChatterFilterInteractor chatterFilterInteractor,
            com.cysavik.domain_layer.TrueBooleanInteractor trueBooleanInteractor,
            com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase updatesUseCase,
            com.cysavik.domain_layer.stories.StoriesLoader storiesLoader,
            com.cysavik.domain_layer.stories.StoryRequestUseCase storyRequestUseCase,
            com.cysavik.domain_layer.MessageLoader messageLoader,
            com.cysavik.domain_layer.chatter.suggest.UserFetcher userFetcher
    ) {
        // Constructor order differs from this method's parameter order: tinyDb moves from second
        // to fourth, after getChatterListInteractor and chatterListInteractor. Keep this mapping
        // when editing either side.
        return new ChatListPresenterImpl(
                suggestUserInteractor, getChatterListInteractor, chatterListInteractor, tinyDb,
                chatterListUpdatesInteractor, chatterOpenInteractor, chatterPositionInteractor,
                chatterFilterInteractor, trueBooleanInteractor, updatesUseCase, storiesLoader,
                storyRequestUseCase, messageLoader, userFetcher
        );
    }

    // Feeds the storiesLoader parameter of provideSuggestPresenter. CysavikApp.getInstance() must
    // be available, because its commonPool is wrapped in a new Scheduler on each call.
    @Provides
    public static StoriesLoader provideStoriesLoader(
            StoryRepository storyRepository
    ) {
        return new StoriesLoader(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), storyRepository
        );
    }

    // Uses the same scheduler pair as provideStoriesLoader but wraps a StoryUpdatesManager. It
    // supplies the storyRequestUseCase parameter.
    @Provides
    public static StoryRequestUseCase provideStoryRequestUseCase(
            StoryUpdatesManager manager
    ) {
        return new StoryRequestUseCase(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), manager
        );
    }

}
