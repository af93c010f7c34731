/*
 * Builds the AR share presenter from three chatter interactors and an ARShareInteractor, and
 * includes the ChatterModule from the chatter domain package.
 */
package com.cysavik.di2;

import dagger.Provides;

@dagger.Module(includes = {BaseModule2.class, com.cysavik.domain_layer.chatter.ChatterModule.class})
public final class ShareModule {

    @Provides
    public static com.cysavik.ar.share.SharePresenter<com.cysavik.ar.share.ARShareView> provideShare(
            com.cysavik.domain_layer.chatter.GetChatterListInteractor interactor,
            com.cysavik.domain_layer.chatter.ChatterListUpdatesInteractor store,
            com.cysavik.domain_layer.chatter.ChatterFilterInteractor service,
            com.cysavik.ar.share.ARShareInteractor useCase) {
        // Returns the concrete ARSharePresenter behind the SharePresenter of ARShareView type.
        return new com.cysavik.ar.share.ARSharePresenter(
                interactor, store, service, useCase
        );
    }

}
