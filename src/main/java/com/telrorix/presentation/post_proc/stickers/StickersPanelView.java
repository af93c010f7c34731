/*
 * Contract the presenter uses to push loaded sticker packs to the panel.
 */
package com.telrorix.presentation.post_proc.stickers;

import com.cysavik.basemvp.MvpView;
import com.cysavik.database1.StickerPack;

import java.util.List;

public interface StickersPanelView extends MvpView {
	void showStickerPacks(List<StickerPack> stickerPacks);
}
