/*
 * Takes the remote sticker-category list the presenter requested and hands it to the presenter, or
 * shows the not-found state when the request fails.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import com.cysavik.util.ProgressObserver;

import java.util.List;

final class CategoriesRemoteObserver extends ProgressObserver {
    final StickerSearchPresenter presenter;

    CategoriesRemoteObserver(StickerSearchPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onNext(Object o) {
        List items = (List) o;
        // Categories replace any sticker results, so the shown-result flag goes back to false, as
        // on the local path.
        presenter.resultShown = false;
        new StringBuilder("updateCategories remote ").append(items.size());

        presenter.applyCategories(items);
    }

    @Override
    public final void onError(Throwable e) {
        new StringBuilder("updateCategories getCategories error ").append(Thread.currentThread().getName());
        e.printStackTrace();
        presenter.getMvpView().showNotFound();
    }
}
