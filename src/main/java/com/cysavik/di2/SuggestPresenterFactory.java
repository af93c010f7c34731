package com.cysavik.di2;

import com.cysavik.asynctask.chat.SuggestUserInteractor;
import com.cysavik.basemvp.Navigator;
import com.cysavik.domain_layer.chatter.suggest.UserFetcher;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.domain_layer.stories.StoryRequestUseCase;
import com.cysavik.pref.TinyDbWrap;

import javax.inject.Provider;

/**
 * Builds the chat list presenter through SuggestModule. Field names do not follow the bound types,
 * so match each provider by its type and position.
 */
public final class SuggestPresenterFactory implements dagger.internal.Factory<com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract<com.cysavik.ui.view.chat.ExtendedChatView, Navigator>> {
    private final Provider<SuggestUserInteractor> interactorProvider;

    private final Provider<TinyDbWrap> tinyDbProvider;

    private final Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider;

    private final Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterStateProvider;

    private final Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterQueryProvider;

    private final Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterRuleProvider;

    private final Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterRepoProvider;

    private final Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterStoreProvider;

    private final Provider<com.cysavik.domain_layer.TrueBooleanInteractor> domainProvider;

    private final Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> chatterDomainProvider;

    private final Provider<StoriesLoader> domainRepoProvider;

    private final Provider<StoryRequestUseCase> domainUseCaseProvider;

    private final Provider<com.cysavik.domain_layer.MessageLoader> domainServiceProvider;

    private final Provider<UserFetcher> chatterSettingsProvider;

    /**
     * Stores the fourteen providers unchanged. None is queried until get() runs.
     */
    private SuggestPresenterFactory(
            Provider<SuggestUserInteractor> interactorProvider,
            Provider<TinyDbWrap> tinyDbProvider,
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterStateProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterQueryProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterRuleProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterRepoProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterStoreProvider,
            Provider<com.cysavik.domain_layer.TrueBooleanInteractor> domainProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> chatterDomainProvider,
            Provider<StoriesLoader> domainRepoProvider,
            Provider<StoryRequestUseCase> domainUseCaseProvider,
            Provider<com.cysavik.domain_layer.MessageLoader> domainServiceProvider,
            Provider<UserFetcher> chatterSettingsProvider
    ) {
        this.interactorProvider = interactorProvider;
        this.tinyDbProvider = tinyDbProvider;
        this.chatterProvider = chatterProvider;
        this.chatterStateProvider = chatterStateProvider;
        this.chatterQueryProvider = chatterQueryProvider;
        this.chatterRuleProvider = chatterRuleProvider;
        this.chatterRepoProvider = chatterRepoProvider;
        this.chatterStoreProvider = chatterStoreProvider;
        this.domainProvider = domainProvider;
        this.chatterDomainProvider = chatterDomainProvider;
        this.domainRepoProvider = domainRepoProvider;
        this.domainUseCaseProvider = domainUseCaseProvider;
        this.domainServiceProvider = domainServiceProvider;
        this.chatterSettingsProvider = chatterSettingsProvider;
    }

    /**
     * Reads every provider once per call, in provideSuggestPresenter's parameter order. TinyDbWrap
     * is second here, while the module passes it fourth to ChatListPresenterImpl. A null presenter
     * throws NullPointerException with the message below.
     */
    @Override public com.cysavik.ui.view.chat.chatlist.ChatListPresenterContract<com.cysavik.ui.view.chat.ExtendedChatView, Navigator> get() {
        return dagger.internal.Preconditions.checkNotNull(
                SuggestModule.provideSuggestPresenter(
                        interactorProvider.get(), tinyDbProvider.get(), chatterProvider.get(),
                        chatterStateProvider.get(), chatterQueryProvider.get(),
                        chatterRuleProvider.get(), chatterRepoProvider.get(),
                        chatterStoreProvider.get(), domainProvider.get(), chatterDomainProvider.get(),
                        domainRepoProvider.get(), domainUseCaseProvider.get(),
                        domainServiceProvider.get(), chatterSettingsProvider.get()
                ), "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * Parameter order must match the private constructor exactly. Several neighbouring providers
     * hold chatter interactors of different types, so the compiler rejects a swap, but the names
     * give no guidance.
     */
    public static SuggestPresenterFactory create(
            Provider<SuggestUserInteractor> interactorProvider,
            Provider<TinyDbWrap> tinyDbProvider,
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor> chatterStateProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterQueryProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterOpenInteractor> chatterRuleProvider,
            Provider<com.cysavik.domain_layer.chatter.interactor.ChatterPositionInteractor> chatterRepoProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterStoreProvider,
            Provider<com.cysavik.domain_layer.TrueBooleanInteractor> domainProvider,
            Provider<com.cysavik.domain_layer.chatter.suggest.UpdatesUseCase> chatterDomainProvider,
            Provider<StoriesLoader> domainRepoProvider,
            Provider<StoryRequestUseCase> domainUseCaseProvider,
            Provider<com.cysavik.domain_layer.MessageLoader> domainServiceProvider,
            Provider<UserFetcher> chatterSettingsProvider
    ) {
        return new SuggestPresenterFactory(
                interactorProvider, tinyDbProvider, chatterProvider, chatterStateProvider,
                chatterQueryProvider, chatterRuleProvider, chatterRepoProvider, chatterStoreProvider,
                domainProvider, chatterDomainProvider, domainRepoProvider, domainUseCaseProvider,
                domainServiceProvider, chatterSettingsProvider
        );
    }
}
