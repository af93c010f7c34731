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
 * Pulls in the chatter, chatter domain and suggest chatter modules, which must bind the chatter
 * interactors used by the presenter below.
 */
@dagger.Module(includes = {BaseModule2.class, com.cysavik.domain_layer.chatter.ChatterModule.class,
        com.cysavik.domain_layer.chatter.ChatterDomainModule.class,
        com.cysavik.domain_layer.chatter.suggest.ChatterModule.class})
public abstract class SuggestModule {

    // Fourteen dependencies feed one ChatListPresenterImpl, which callers see only as
    // ChatListPresenterContract.
    @Provides
    public static ChatListPresenterContract<ExtendedChatView, Navigator> provideSuggestPresenter(
            SuggestUserInteractor interactor,
            TinyDbWrap tinyDb,
            com.cysavik.domain_layer.chatter.GetChatterListInteractor chatter,
            com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor domain,
            com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor domainService,
            com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor useCase,
            com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor domainUseCase,
            com.cysavik.domain_layer.chatter.ChatterFilterInteractor repoState,
            com.cysavik.domain_layer.TrueBooleanInteractor repositoryUseCase,
            com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase useCase1,
            com.cysavik.domain_layer.stories.StoriesLoader resolver,
            com.cysavik.domain_layer.stories.StoryRequestUseCase repo,
            com.cysavik.domain_layer.MessageLoader service,
            com.cysavik.domain_layer.chatter.suggest.UserFetcher settings
    ) {
        // Constructor order differs from this method's parameter order: tinyDb moves from second
        // to fourth, after chatter and domain. Keep this mapping when editing either side.
        return new ChatListPresenterImpl(
                interactor, chatter, domain, tinyDb, domainService, useCase, domainUseCase, repoState,
                repositoryUseCase, useCase1, resolver, repo, service, settings
        );
    }

    // Both story use cases get the shared commonPool scheduler for work and the main-thread
    // scheduler for results, in that order.
    @Provides
    public static StoriesLoader provideSuggestDomainService(
            StoryRepository domainUseCase
    ) {
        return new StoriesLoader(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), domainUseCase
        );
    }

    @Provides
    public static StoryRequestUseCase provideSuggestRepository(
            StoryUpdatesManager manager
    ) {
        return new StoryRequestUseCase(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), manager
        );
    }

}
