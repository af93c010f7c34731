/*
 * View contract the presenter calls for list content, the not-found state, per-sticker download
 * progress and permission requests; StickerSearchListFragment implements it.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import com.cysavik.basemvp.MvpView;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;

import java.util.List;

public interface StickerSearchView extends MvpView {

	void showNotFound();

	void showCategories(List<StickerCategory> categories);

	void showStickers(List<Sticker> stickers);

	void scrollAround();

	boolean isSearchShown();

	/**
	 * Supplies the search-input host that the presenter stores as searchView.
	 */
	StickerSearchPresenter.SearchView getSearchView();

	void refreshSticker(Sticker sticker);

	void clearStickerProgress(Sticker sticker);

	void refreshStickerProgress(Sticker sticker, int progress);

	void requestStickerPermissions();
}
