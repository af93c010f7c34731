/*
 * Asks a StickerPackSaveTask for the stickers of a pack and passes a non-empty result to the
 * attached StickerListView.
 */
package com.cysavik.ui.view.sticker2;

import com.cysavik.asynctask.StickerPackSaveTask;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;

import java.util.List;

public final class StickerPackPresenter extends BasePresenter<StickerListView, Void> {

    private StickerPackSaveTask loader;

    public StickerPackPresenter(StickerPackSaveTask loader){
        this.loader = loader;
    }

    @Override
    public final void attachView(StickerListView mvpView) {
        super.attachView(mvpView);
    }

    /**
     * Throws MvpViewNotAttachedException unless a view is attached. The callback then skips empty
     * lists, so the view is only called when there are stickers to show.
     */
    public final void loadStickers(StickerPack stickerPack) {
        if (!isViewAttached()) {
            throw new MvpViewNotAttachedException();
        }
        loader.subscribe(stickerPack, stickerList -> onStickersLoaded(stickerList));
    }

    private void onStickersLoaded(List<Sticker> stickerList) {
        if (!stickerList.isEmpty()) {
            getMvpView().showStickers(stickerList);
        }
    }
}
