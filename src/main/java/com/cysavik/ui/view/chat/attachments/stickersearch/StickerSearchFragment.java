/*
 * Variant of the sticker search list that also owns the search input, serving as the presenter's
 * search view and as its router. The base class wires the presenter in onViewCreated and asks
 * getSearchView and getRouter, and both return this fragment, so text callbacks, visibility
 * changes and detach all land here. Showing and hiding are reported to the host activity, which
 * must implement StickerSearchHost, and sticker events are forwarded to it.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysavik.app.CysavikApp;
import com.cysavik.basemvp.Presenter;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.view.chat.StickerSearchLayout;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment.StickerEventListener;
import com.cysavik.util.AppUtils;

public class StickerSearchFragment extends StickerSearchListFragment implements Presenter, StickerSearchPresenter.SearchView {

    private StickerSearchLayout searchLayout;
	private View rootView;
    /**
     * Computed once at class load from the app-wide resources: the list height plus the input
     * height, in pixels.
     */
    public static final int searchPanelHeight = CysavikApp.getInstance().getResources().getDimensionPixelSize(R.dimen.sticker_search_list_height) +
            CysavikApp.getInstance().getResources().getDimensionPixelSize(R.dimen.sticker_search_input_height);

	/**
	 * Contract the host activity must meet, since setSearchVisible casts to it without a check.
	 */
	public interface StickerSearchHost extends StickerEventListener {
		void onSearchShown();

		void onSearchHidden();
	}

    @Nullable
    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		root.setBackgroundColor(getResources().getColor(R.color.editor_panel_background));

		searchLayout = (StickerSearchLayout) root.findViewById(R.id.sticker_search);
		rootView = root.findViewById(R.id.layout_sticker_search_root);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        // The back key is caught before the input method handles it, so one press closes the
        // search.
        searchLayout.getHackedEditText().setOnKeyPreImeListener((keyCode, event) -> onPreImeKey(keyCode, event));
		return root;
	}

	/**
	 * showKeyboard governs both directions: with false, the keyboard is left as it is whether the
	 * search is shown or hidden.
	 */
	@Override
	public final void setSearchVisible(boolean isVisible, boolean showKeyboard) {
		FragmentActivity activity = getActivity();
		StickerSearchHost host = (StickerSearchHost) activity;
		//showing, focus search line
		if (isVisible) {
			searchLayout.setVisibility(View.VISIBLE);
			host.onSearchShown();
			if (showKeyboard) {
				AppUtils.focusAndShowKeyboard((Context) activity, (EditText) searchLayout.getHackedEditText());
			}
		} else {
			host.onSearchHidden();
			if (showKeyboard)
                AppUtils.hideKeyboard(activity, searchLayout.getHackedEditText());
		}
	}

	@Override
	public final void setSearchText(String text) {
        // Sets the text without firing a search, so tapping a category fills the input without
        // starting a name search.
        searchLayout.setTextWithoutSearch(text);
	}

	@Override
	public final void onLoadingEnded(StickerSearchLayout.SearchCallback listener) {
        // Registers the presenter as the input's callback; onDestroyView passes null here to
        // unhook it.
        searchLayout.setStickerSearchCallback(listener);
	}

	@Override
	public final void onStickerTextEvent(Event.StickerTextEvent msgEvent) {
		// getActivity is null once the fragment is detached, and the event is then dropped.
		StickerSearchHost listener = (StickerSearchHost) getActivity();
		if (listener != null)
			listener.onStickerTextEvent(msgEvent);
	}

	@Override
	public final void onPrivateStickerEvent(Event.PrivateStickerEvent msgEvent) {
		StickerSearchHost listener = (StickerSearchHost) getActivity();
		if (listener != null)
			listener.onPrivateStickerEvent(msgEvent);
	}

	@Override
	public final boolean isSearchShown() {
		return true;
	}

	@Override
	protected final Presenter getRouter() {
		// Makes the presenter's router.detach call land in detach below, which hides the search.
		return this;
	}

	@Override
	public final void detach() {
		setSearchVisible(false, false);
	}

	private void onPreImeKey(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {//disable Search
			setSearchVisible(false, false);
		}
	}

	@Override
	public final StickerSearchPresenter.SearchView getSearchView() {
		return this;
	}
}
