/*
 * Loads sticker packs from a StickerPackLoader and forwards each list to the attached view. The
 * fragment disposes packSource itself when its view is destroyed.
 */
package com.telrorix.presentation.post_proc.stickers;

import com.cysavik.basemvp.BasePresenter;
import com.cysavik.database1.StickerPack;
import com.pribelio.effects.StickerPackLoader;

import io.reactivex.functions.Consumer;

import java.util.List;

public final class StickersPanelPresenter extends BasePresenter<StickersPanelView, Void> {

	StickerPackLoader packSource;

	public StickersPanelPresenter(StickerPackLoader packSource) {
		this.packSource = packSource;
	}

	final void loadStickerPacks() {
		packSource.subscribeNoParams((Consumer<List<StickerPack>>) this::onPacksLoaded);
	}

	/**
	 * A list that arrives after detachView is dropped.
	 */
	private void onPacksLoaded(List<StickerPack> packs) throws Exception {
		if (isViewAttached()) getMvpView().showStickerPacks(packs);
	}
}
