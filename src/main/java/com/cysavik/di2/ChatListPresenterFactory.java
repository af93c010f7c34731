/*
 * Supplies the chat-list presenter to Dagger. It holds one provider per interactor, and each get()
 * pulls a value from each one and passes them to ChatPresenterModule.provideChatPresenter.
 * Instances come only from create(), whose argument order follows that method's parameters.
 */
package com.cysavik.di2;

import com.cysavik.ui.view.chat.ChatListSubView;
import com.cysavik.ui.view.chat.chatlist.ChatListViewContract;
import com.cysavik.basemvp.Navigator;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor;
import com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor;
import com.cysavik.domain_layer.chatter.GetChatterListInteractor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChatListPresenterFactory implements Factory {
    private final Provider<GetChatterListInteractor> getChatterListInteractorProvider;
    private final Provider<ChatterListUpdatesInteractor> chatterListUpdatesInteractorProvider;
    private final Provider<ChatterFilterInteractor> chatterFilterInteractorProvider;

    private ChatListPresenterFactory(
            Provider<GetChatterListInteractor> getChatterListInteractorProvider,
            Provider<ChatterListUpdatesInteractor> chatterListUpdatesInteractorProvider,
            Provider<ChatterFilterInteractor> chatterFilterInteractorProvider
    ) {
        this.getChatterListInteractorProvider = getChatterListInteractorProvider;
        this.chatterListUpdatesInteractorProvider = chatterListUpdatesInteractorProvider;
        this.chatterFilterInteractorProvider = chatterFilterInteractorProvider;
    }

    /**
     * Arguments map in order to the list, updates and filter interactor providers. The providers
     * are only stored here, so nothing is built until get().
     */
    public static ChatListPresenterFactory create(
            Provider<GetChatterListInteractor> provider,
            Provider<ChatterListUpdatesInteractor> provider2,
            Provider<ChatterFilterInteractor> provider3
    ) {
        return new ChatListPresenterFactory(provider, provider2, provider3);
    }

    /**
     * Every provider is asked again on each call, so whether interactors are shared depends on how
     * those providers are scoped. A null from the module method makes checkNotNull throw
     * NullPointerException with the message below. Otherwise the result is cast to the presenter
     * contract type.
     */
    @Override
    public final Object get() {
        return (ChatListViewContract<ChatListSubView, Navigator>) Preconditions.checkNotNull(
                ChatPresenterModule.provideChatPresenter(
                        this.getChatterListInteractorProvider.get(),
                        this.chatterListUpdatesInteractorProvider.get(),
                        this.chatterFilterInteractorProvider.get()
                ),
                "Cannot return null from a non-@Nullable @Provides method");
    }
}
