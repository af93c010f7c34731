package com.pribelio.presentation.contract;

import android.graphics.Bitmap;

import com.cysavik.basemvp.MvpView;
import com.pribelio.data.model.RandomSpec;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.List;

public interface ImageEditorView extends MvpView {
    void setItems(List<RandomSpec> sounds);
    /**
     * OldImageEditorActivity returns null here when it was opened without a request.
     */
    Bitmap getBitmap();
    void setStopCallback(Consumer<Void> func);
    void setProgressVisible(boolean show);
    /** The sticker's frames, played from its first while subscribed, ending after the stop callback. */
    Observable<Bitmap> playSticker();
}
