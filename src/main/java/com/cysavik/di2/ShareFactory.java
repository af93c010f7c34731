/*
 * Builds the AR share presenter for Dagger by resolving three chatter interactors and an
 * ARShareInteractor and passing them to ShareModule.provideShare. The result is typed as
 * SharePresenter of ARShareView, so callers do not see the concrete class.
 */
package com.cysavik.di2;

import javax.inject.Provider;

public final class ShareFactory implements dagger.internal.Factory<com.cysavik.ar.share.SharePresenter<com.cysavik.ar.share.ARShareView>> {
    /**
     * Supplies the chatter list interactor, which is the first argument to provideShare.
     */
    private final Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider;

    /**
     * Supplies the chatter list updates interactor, which is the second argument.
     */
    private final Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor>
            chatterStoreProvider;

    /**
     * Supplies the chatter filter interactor, which is the third argument.
     */
    private final Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterServiceProvider;

    /**
     * Supplies the ARShareInteractor, which is passed last.
     */
    private final Provider<com.cysavik.ar.share.ARShareInteractor> shareBridgeProvider;

    private ShareFactory(
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterStoreProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterServiceProvider,
            Provider<com.cysavik.ar.share.ARShareInteractor> shareBridgeProvider
    ) {
        this.chatterProvider = chatterProvider;
        this.chatterStoreProvider = chatterStoreProvider;
        this.chatterServiceProvider = chatterServiceProvider;
        this.shareBridgeProvider = shareBridgeProvider;
    }

    /**
     * All four providers are called in field order on each request. A null presenter throws
     * NullPointerException with the message below.
     */
    @Override public com.cysavik.ar.share.SharePresenter<com.cysavik.ar.share.ARShareView> get() {
        return dagger.internal.Preconditions.checkNotNull(ShareModule.provideShare(chatterProvider.get(),
                chatterStoreProvider.get(), chatterServiceProvider.get(), shareBridgeProvider.get()
        ), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * This is the only way to build the factory, because the constructor is private. Its argument
     * order matches provideShare.
     */
    public static ShareFactory create(
            Provider<com.cysavik.domain_layer.chatter.GetChatterListInteractor> chatterProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor> chatterStoreProvider,
            Provider<com.cysavik.domain_layer.chatter.ChatterFilterInteractor> chatterServiceProvider,
            Provider<com.cysavik.ar.share.ARShareInteractor> shareBridgeProvider
    ) {
        return new ShareFactory(
                chatterProvider, chatterStoreProvider, chatterServiceProvider, shareBridgeProvider
        );
    }
}
