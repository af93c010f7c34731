/*
 * Builds ChatListPresenterContract instances for Dagger from fourteen providers. The private
 * constructor stores one provider for each parameter of SuggestModule.provideSuggestPresenter, in
 * that method's order. get resolves every provider and passes the values straight through. The
 * reordering for the ChatListPresenterImpl constructor happens inside SuggestModule, not here, so
 * tinyDb stays second in this class, and a null presenter throws NullPointerException.
 */
package com.cysavik.di2;

import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.basemvp.Navigator;
import com.cysavik.domain_layer.chatter.suggest.UserFetcher;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;
import com.cysavik.pref.TinyDbWrap;

import javax.inject.Provider;

/**
 * Builds the chat list presenter through SuggestModule.
 */
public final class SuggestPresenterFactory implements dagger.internal.Factory<com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract<com.cysavik.ui.view.chat.ExtendedChatView, Navigator>> {
    /**
     * Each of the fourteen provider fields holds the provider for the provideSuggestPresenter
     * parameter with the same base name. get dereferences every one of them, so all must be
     * non-null by the time it runs.
     */
    private final Provider<SuggestUserInteractor> suggestUserInteractorProvider;

    private final Provider<TinyDbWrap> tinyDbProvider;

    /**
     * The providers from here through trueBooleanInteractorProvider supply the chatter and boolean
     * interactors. Their order matches provideSuggestPresenter, and each type appears only once.
     */
    private final Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> getChatterListInteractorProvider;

    private final Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterListInteractorProvider;

    /**
     * From this provider onward, the positions also match the ChatListPresenterImpl constructor.
     * Only the first four arguments are reordered there.
     */
    private final Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterListUpdatesInteractorProvider;

    private final Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterOpenInteractorProvider;

    private final Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterPositionInteractorProvider;

    private final Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterFilterInteractorProvider;

    private final Provider<com.cysavik.domain_layer.TrueBooleanInteractor> trueBooleanInteractorProvider;

    private final Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> updatesUseCaseProvider;

    /**
     * StoriesLoader is bound in SuggestModule by provideStoriesLoader, which wraps the app's
     * common pool and main thread around a StoryRepository.
     */
    private final Provider<StoriesLoader> storiesLoaderProvider;

    /**
     * StoryRequestUseCase is bound in the same way in SuggestModule, around a StoryUpdatesManager.
     */
    private final Provider<StoryRequestUseCase> storyRequestUseCaseProvider;

    private final Provider<com.cysavik.domain_layer.MessageLoader> messageLoaderProvider;

    /**
     * The last provider is passed as the final argument, both to provideSuggestPresenter and,
     * through it, to ChatListPresenterImpl.
     */
    private final Provider<UserFetcher> userFetcherProvider;

    /**
     * Stores the providers without calling them, so creating the factory triggers none of them;
     * nothing is resolved until get runs.
     */
    private SuggestPresenterFactory(
            Provider<SuggestUserInteractor> suggestUserInteractorProvider,
            Provider<TinyDbWrap> tinyDbProvider,
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> getChatterListInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterListInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterListUpdatesInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterOpenInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterPositionInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterFilterInteractorProvider,
            Provider<com.cysavik.domain_layer.TrueBooleanInteractor> trueBooleanInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> updatesUseCaseProvider,
            Provider<StoriesLoader> storiesLoaderProvider,
            Provider<StoryRequestUseCase> storyRequestUseCaseProvider,
            Provider<com.cysavik.domain_layer.MessageLoader> messageLoaderProvider,
            Provider<UserFetcher> userFetcherProvider
    ) {
        this.suggestUserInteractorProvider = suggestUserInteractorProvider;
        this.tinyDbProvider = tinyDbProvider;
        this.getChatterListInteractorProvider = getChatterListInteractorProvider;
        this.chatterListInteractorProvider = chatterListInteractorProvider;
        this.chatterListUpdatesInteractorProvider = chatterListUpdatesInteractorProvider;
        this.chatterOpenInteractorProvider = chatterOpenInteractorProvider;
        this.chatterPositionInteractorProvider = chatterPositionInteractorProvider;
        this.chatterFilterInteractorProvider = chatterFilterInteractorProvider;
        this.trueBooleanInteractorProvider = trueBooleanInteractorProvider;
        this.updatesUseCaseProvider = updatesUseCaseProvider;
        this.storiesLoaderProvider = storiesLoaderProvider;
        this.storyRequestUseCaseProvider = storyRequestUseCaseProvider;
        this.messageLoaderProvider = messageLoaderProvider;
        this.userFetcherProvider = userFetcherProvider;
    }

    /**
     * All fourteen providers are called on each request, in field order and with no caching, so
     * every call builds a new presenter. For example, the second argument is tinyDbProvider.get(),
     * which SuggestModule hands to ChatListPresenterImpl as its fourth argument. An exception from
     * any provider, or from the module, stops the build before the null check.
     */
    @Override public com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract<com.cysavik.ui.view.chat.ExtendedChatView, Navigator> get() {
        return dagger.internal.Preconditions.checkNotNull(
                SuggestModule.provideSuggestPresenter(
                        suggestUserInteractorProvider.get(), tinyDbProvider.get(),
                        getChatterListInteractorProvider.get(), chatterListInteractorProvider.get(),
                        chatterListUpdatesInteractorProvider.get(), chatterOpenInteractorProvider.get(),
                        chatterPositionInteractorProvider.get(), chatterFilterInteractorProvider.get(),
                        trueBooleanInteractorProvider.get(), updatesUseCaseProvider.get(),
                        storiesLoaderProvider.get(), storyRequestUseCaseProvider.get(),
                        messageLoaderProvider.get(), userFetcherProvider.get()
                ), "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Parameter order must match the private constructor exactly. Several neighbouring providers
     * hold chatter interactors of different types, so the compiler rejects a swap.
     */
    public static SuggestPresenterFactory create(
            Provider<SuggestUserInteractor> suggestUserInteractorProvider,
            Provider<TinyDbWrap> tinyDbProvider,
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> getChatterListInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterListInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterListUpdatesInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterOpenInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterPositionInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterFilterInteractorProvider,
            Provider<com.cysavik.domain_layer.TrueBooleanInteractor> trueBooleanInteractorProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> updatesUseCaseProvider,
            Provider<StoriesLoader> storiesLoaderProvider,
            Provider<StoryRequestUseCase> storyRequestUseCaseProvider,
            Provider<com.cysavik.domain_layer.MessageLoader> messageLoaderProvider,
            Provider<UserFetcher> userFetcherProvider
    ) {
        // Passes the arguments through by position in the same order, so the factory holds exactly
        // the providers the caller supplied.
        return new SuggestPresenterFactory(
                suggestUserInteractorProvider, tinyDbProvider, getChatterListInteractorProvider,
                chatterListInteractorProvider, chatterListUpdatesInteractorProvider,
                chatterOpenInteractorProvider, chatterPositionInteractorProvider,
                chatterFilterInteractorProvider, trueBooleanInteractorProvider, updatesUseCaseProvider,
                storiesLoaderProvider, storyRequestUseCaseProvider, messageLoaderProvider,
                userFetcherProvider
        );
    }
}
