/*
 * MVP view contract that receives a list of stickers to display.
 */
package com.cysavik.ui.view.sticker2;

import com.cysavik.basemvp.MvpView;
import com.cysavik.database2.Sticker;

import java.util.List;

public interface StickerListView extends MvpView {
    void showStickers(List<Sticker> stickerList);
}
