/*
 * Resolves a UserInteractor and the EventBus and passes them to
 * ChatModule.provideStickerPredictionPresenter for each StickerPredictionPresenter that Dagger
 * requests.
 */
package com.cysavik.di2;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class ChatPresenterFactory implements dagger.internal.Factory<com.cysavik.ui.view.chat.sticker.StickerPredictionPresenter> {
    /**
     * Queried on every get, so the interactor is only shared between presenters if this provider
     * itself returns a shared one.
     */
    private final Provider<com.cysavik.asynctask.chat.UserInteractor> userInteractorProvider;
    private final Provider<EventBus> busProvider;

    private ChatPresenterFactory(
            Provider<com.cysavik.asynctask.chat.UserInteractor> userInteractorProvider, Provider<EventBus> busProvider
    ) {
        this.userInteractorProvider = userInteractorProvider;
        this.busProvider = busProvider;
    }

    /**
     * The interactor provider is called before the bus provider, which matches the module method's
     * parameter order. A null presenter becomes a NullPointerException with the message below.
     */
    @Override public com.cysavik.ui.view.chat.sticker.StickerPredictionPresenter get() {
        return dagger.internal.Preconditions.checkNotNull(
                ChatModule.provideStickerPredictionPresenter(userInteractorProvider.get(), busProvider.get()),
                "Cannot return null from a non-@Nullable @Provides method"
        );
    }

    /**
     * This is the only way to build the factory, because the constructor is private.
     */
    public static ChatPresenterFactory create(
            Provider<com.cysavik.asynctask.chat.UserInteractor> userInteractorProvider, Provider<EventBus> busProvider
    ) {
        return new ChatPresenterFactory(userInteractorProvider, busProvider);
    }
}
