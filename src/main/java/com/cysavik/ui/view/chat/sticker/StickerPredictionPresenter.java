/*
 * Presenter for the sticker prediction panel in a chat. A sticker click sends it through the chat
 * activity and closes attachments. A click with no sticker opens the full gallery, and a
 * prediction click fetches that sticker through UserInteractor. Both click paths in
 * onStickerClicked log analytics events.
 */
package com.cysavik.ui.view.chat.sticker;

import com.cysavik.asynctask.chat.UserInteractor;
import com.cysavik.database2.Sticker;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.ChatStickerPresenter;
import com.cysavik.util.GoogleAnalyticsTracker;

import de.greenrobot.event.EventBus;

public final class StickerPredictionPresenter extends ChatStickerPresenter<PredictionView, Void> {

    UserInteractor taskExecutor;

    public StickerPredictionPresenter( UserInteractor taskExecutor, EventBus eventBus) {
        super(eventBus);
        this.taskExecutor = taskExecutor;
    }

    @Override
    public final boolean isSpecialSticker() {
        return true;
    }

    public final void onStickerClicked(Sticker sticker) {
        // A null sticker is the gallery entry, not an error.
        if (sticker != null) {
            getMvpView().getChatActivity().sendSticker(sticker, true);
            getMvpView().closeAttachments();

            GoogleAnalyticsTracker.sendEvent("Sticker prediction", "Regular sticker clicked", GoogleAnalyticsTracker.describeStickerKey(sticker));
        } else {
            openGallery();
            GoogleAnalyticsTracker.sendEvent("Sticker prediction", "Gallery clicked");
        }
    }

    /**
     * A prediction sticker that is not loaded yet: it is fetched by its server id and then
     * highlighted in the ring (StickerPredictionObserver).
     */
    public final void onPredictionClicked(Long stickerServerId) {
        taskExecutor.executeWith(stickerServerId, new StickerPredictionObserver(this));
    }

    final void openGallery() {
        ChatActivity activity = getMvpView().getChatActivity();
        // The view's current sticker is stored on the activity as pendingSticker before the
        // gallery is shown.
        activity.pendingSticker = getMvpView().getSticker();
        ChatFragment fragment = activity.getChatFragment();
        // The gallery shows only when the chat fragment exists, but attachments close either way.
        if (fragment != null)
            fragment.showStickerGallery();
        getMvpView().closeAttachments();
    }

    @Override
    public final void detachView() {
        super.detachView();
        // The fetch interactor is disposed after the base teardown.
        taskExecutor.dispose();
    }
}
