/*
 * Callback for the sticker fetched after a prediction is clicked: the loaded sticker is
 * highlighted in the presenter's PredictionView, and any failure shows the app's network error
 * message.
 */
package com.cysavik.ui.view.chat.sticker;

import com.cysavik.database2.Sticker;
import com.cysavik.ui.MessageHelper;
import com.cysavik.util.ProgressObserver;

final class StickerPredictionObserver extends ProgressObserver {
    final StickerPredictionPresenter presenter;

    StickerPredictionObserver(StickerPredictionPresenter presenter) {
        this.presenter = presenter;
    }

    @Override public void onNext(Object returnValue) {
        Sticker sticker = (Sticker)returnValue;
        ((PredictionView)presenter.getMvpView()).highlightSticker(sticker);
    }

    @Override public void onError(Throwable e) {
        MessageHelper.showNetworkError();
    }
}
