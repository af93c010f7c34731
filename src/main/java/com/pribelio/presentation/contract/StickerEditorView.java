/*
 * Contract a presenter drives on a sticker editor screen: loading and empty states, the sticker
 * pack list, the edited bitmap, animations added or updated by index, the recording state and
 * stopping it, the save control, and opening sharing.
 */
package com.pribelio.presentation.contract;

import android.graphics.Bitmap;

import com.cysavik.basemvp.MvpView;
import com.cysavik.database1.Animation;
import com.cysavik.database1.StickerPack;

import java.util.List;

public interface StickerEditorView extends MvpView {
    void hideLoading();

    void setStickerPacks(List<StickerPack> stickerPacks);

    void showLoading();

    void showEmpty();

    void setBitmap(Bitmap bitmap);

    void addAnimation(Animation animation, int index);

    void updateAnimation(Animation animation, int index);

    void openSharing();

    void setAnimations(List<Animation> animationList);

    boolean isRecording();

    void stopRecording();

    void setSaveEnabled(boolean enabled);
}
