/*
 * Attachment fragment for one sticker passed as the parcelable "key_sticker", driven by
 * StickerPresenter. It animates its buttons after the base view is built and sizes itself by
 * orientation. It sends an analytics event when the sticker is set up, labelled unique or not by a
 * stored boolean flag.
 */
package com.cysavik.ui.view.chat.attachments.stickers.mvp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.database2.Sticker;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.chat.attachments.stickers.StickerAttachmentFragment;
import com.cysavik.util.GoogleAnalyticsTracker;

import dagger.android.support.AndroidSupportInjection;

public class SpecialStickerFragment extends StickerAttachmentFragment<StickerPresenter> {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Without arguments the sticker field is left as it was.
        if (b != null)
            sticker = b.getParcelable("key_sticker");
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call builds rootView; its return value is not used, and the field is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        animateButtons();
        return rootView;
    }

    @Override
    protected final double getSizeRatio() {
        // 1.2 in landscape, 1.4 in portrait.
        if (isLandscape()) {
            return 1.2f;
        } else {
            return 1.4f;
        }
    }

    @Override
    protected final void initDependencies() {
        AndroidSupportInjection.inject(this);
    }

    @Override
    @NonNull
    public final String getScreenName() {
        return "Chat room";
    }

    @Override
    protected final void setupSticker(Sticker sticker) {
        // The stored flag defaults to false, which picks "Special sticker show".
        GoogleAnalyticsTracker.sendEvent("Chat room", TinyDbWrap.getInstance()
                .getBoolean("s0df980s9d8f09s8d0f9809s8d0f98", false) ? "Special sticker show (unique)" : "Special sticker show", sticker.getServer_id().toString());
    }
}
