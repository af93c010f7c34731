/*
 * Handles category tag-search results the same way as the presenter's text search: stickers are
 * shown and a pending not-found is cancelled, while an empty list schedules a delayed not-found
 * and sends the query to the tag-search API.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import com.cysavik.app.CysavikApp;
import com.cysavik.util.ProgressObserver;

import java.util.List;

final class TagSearchObserver extends ProgressObserver {
    final StickerSearchPresenter presenter;

    TagSearchObserver(StickerSearchPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onNext(Object o) {
        List list = (List) o;
        new StringBuilder("showSpetCategories size ").append(list.size());
        if (list.size() == 0) {
            // Shares pendingTask with the presenter, so text searches and category searches never
            // stack two delays.
            if (presenter.pendingTask == null) {
                //show not found only if there are still no results after 1 sec
                presenter.pendingTask = CysavikApp.getInstance().scheduleOnCommon(presenter::postNotFoundDelay, 1000L);
            }
            // Sends the presenter's lastQuery, which only onSearchTextChanged sets, not the tapped
            // category's name.
            CysavikApp.getInstance().executeOnUncritical(presenter::sendTagRequest);
        } else {
            presenter.cancelScheduledTask();
            presenter.resultShown = true;
            presenter.getMvpView().showStickers(list);
        }
    }

    @Override
    public final void onError(Throwable e) {
        e.printStackTrace();
        presenter.getMvpView().showNotFound();
    }
}
