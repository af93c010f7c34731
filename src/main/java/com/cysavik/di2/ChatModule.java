/*
 * Wires chat sticker prediction for Dagger. It builds a UserInteractor bound to the app's common
 * pool and the Android main thread, then passes it with the EventBus into a
 * StickerPredictionPresenter.
 */
package com.cysavik.di2;

import com.cysavik.app.CysavikApp;

import dagger.Provides;

import de.greenrobot.event.EventBus;

@dagger.Module(includes = BaseModule2.class)
public final class ChatModule {

    @Provides
    public static com.cysavik.ui.view.chat.sticker.StickerPredictionPresenter provideStickerPredictionPresenter(
            com.cysavik.asynctask.chat.UserInteractor interactor,
            EventBus bus
    ) {
        return new com.cysavik.ui.view.chat.sticker.StickerPredictionPresenter(
                interactor, bus
        );
    }

    /**
     * Schedulers.from wraps the commonPool executor, so CysavikApp.getInstance() must already
     * return the app with that pool set. A new wrapper Scheduler is made on each call.
     */
    @Provides
    public static com.cysavik.asynctask.chat.UserInteractor provideUserInteractor(
            com.cysavik.api.ApiService service
    ) {
        return new com.cysavik.asynctask.chat.UserInteractor(
                io.reactivex.schedulers.Schedulers.from(CysavikApp.getInstance().commonPool),
                io.reactivex.android.schedulers.AndroidSchedulers.mainThread(), service
        );
    }

}
