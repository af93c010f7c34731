/*
 * Drives sticker search by loading categories from the local store, refreshing them from the
 * server when needed, and turning query text into tag searches whose results go to the attached
 * StickerSearchView. An empty result shows not-found only after a one-second delay, posted to the
 * main thread by a Handler, and any later result cancels it. The list fragment sets searchView and
 * router and performs teardown.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.cysavik.api.ApiService;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.chat.StickerCategorySearchInteractor;
import com.cysavik.asynctask.chat.StickerTagSearchInteractor;
import com.cysavik.basemvp.BasePresenter;
import com.cysavik.basemvp.Presenter;
import com.cysavik.database1.StickerCategory;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.view.chat.StickerSearchLayout;
import com.cysavik.ui.view.chat.attachments.stickers.ChatStickersFragment.StickerEventListener;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.ProgressObserver;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

public class StickerSearchPresenter extends BasePresenter<StickerSearchView, Presenter> implements StickerSearchLayout.SearchCallback {
	static final String TAG = "e";
    private static final String SEARCH_CATEGORIES_UPDATED = "sdfsdi9eofp2e-npmds27";
    private static final int MSG_SHOW_NOT_FOUND = 741;

    StickerCategorySearchInteractor categoryInteractor;
    StickerTagSearchInteractor tagInteractor;
    /**
     * Delayed not-found task, null when none is pending; both scheduling sites check it, so at
     * most one delay is pending at a time.
     */
    ScheduledFuture pendingTask;
    DownloadClient downloadManager;
    long selectedCategoryId;
    SearchView searchView;

	private Handler handler;
	/**
	 * Set true when stickers are shown and false when categories are applied.
	 */
	boolean resultShown;
	/**
	 * Latest text passed to onSearchTextChanged, including empty and one-letter text;
	 * sendTagRequest sends it.
	 */
	private String lastQuery;
    private boolean searchTracked;
	/**
	 * Read from preferences at construction and saved on the first category load, so scrollAround
	 * runs only until that save.
	 */
	private boolean categoriesLoaded;

    CompositeDisposable disposables;

    public StickerSearchPresenter(StickerCategorySearchInteractor categoryInteractor, StickerTagSearchInteractor tagInteractor, DownloadClient downloadClient) {
        this.categoryInteractor = categoryInteractor;
        this.tagInteractor = tagInteractor;
        this.downloadManager = downloadClient;
        this.disposables = new CompositeDisposable();

		// Bound to the main looper, so showNotFound runs on the UI thread whatever thread runs the
		// delayed task.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == MSG_SHOW_NOT_FOUND) {
					// The view may have detached during the delay, and then nothing is shown.
					if (isViewAttached()) {
						new StringBuilder("showNotFound delay ").append(resultShown);
						getMvpView().showNotFound();
					}
				}
			}
		};
		categoriesLoaded = TinyDbWrap.getInstance().getBoolean(SEARCH_CATEGORIES_UPDATED, false);
    }

    final void loadLocalCategories() {
        categoryInteractor.subscribe(StickerCategorySearchInteractor.Params.LOCAL, this::processCategories);
    }

	private void processCategories(List<StickerCategory> list) throws Exception {
		// An empty local list shows nothing yet and relies on the remote request.
		if (list.size() != 0) {
			resultShown = false;
			new StringBuilder("updateCategories local ").append(list.size());
			applyCategories(list);
		}

		// reload from the server when nothing is cached or the last update is older than 12 hours
		if (list.size() == 0 || System.currentTimeMillis() - TinyDbWrap.getInstance().getLong("poiuyvsajklcsf23", 0L) > 43200000L) {
			// Remote results arrive in CategoriesRemoteObserver, which applies them or shows
			// not-found.
			categoryInteractor.executeWith(StickerCategorySearchInteractor.Params.REMOTE, new CategoriesRemoteObserver(this));
		}
	}

	void applyCategories(List<StickerCategory> list) {
        getMvpView().showCategories(list);
		if (!categoriesLoaded) {
			categoriesLoaded = true;
			TinyDbWrap.getInstance().putBoolean(SEARCH_CATEGORIES_UPDATED, true);
			getMvpView().scrollAround();
		}
	}

	@Override
	public final void onSearchTextChanged(String text) {
		lastQuery = text;
		// One character does nothing and empty text goes back to the local categories: "c"
		// returns, "" reloads categories, and "Ca" searches for "ca".
		if (text.length() < 2) {
			if (text.length() == 0) {
                loadLocalCategories();
			}
			return;
		}
        tagInteractor.executeWith(new StickerTagSearchInteractor.TagSearchRequest(StickerTagSearchInteractor.Provider.SEARCH_BY_TAG_NAME, null, text.toLowerCase()), new ProgressObserver() {
            @Override
            public void onNext(Object o) {
                List list = (List) o;
                new StringBuilder("showSpetCategories size ").append(list.size());
                if (list.size() == 0) {
					if (pendingTask == null) {
						//show not found only if there are still no results after 1 sec
						pendingTask = CysavikApp.getInstance().scheduleOnCommon(StickerSearchPresenter.this::postNotFoundDelay, 1000L);
					}
                    // An empty result also sends the query to the tag-search API through the app's
                    // uncritical executor, whether or not a delay was already pending.
                    CysavikApp.getInstance().executeOnUncritical(() -> sendTagRequest());
                } else {
					// A result cancels any pending not-found, so it cannot replace the stickers.
					cancelScheduledTask();
                    resultShown = true;
                    getMvpView().showStickers(list);
                }
            }

            @Override
            public void onError(Throwable e) {
				e.printStackTrace();
                getMvpView().showNotFound();
            }
        });

		if (!searchTracked) {
			searchTracked = true;
			GoogleAnalyticsTracker.sendEvent("Sticker search", "Search");
		}
	}

	@Override
	public final void onSearchCancelled() {
		new StringBuilder("onCancelClick isResultShowed ").append(resultShown);
		GoogleAnalyticsTracker.sendEvent("Sticker search", "Cancel button clicked");
		cancelScheduledTask();
		// The router's detach hides the search; for StickerSearchFragment the router is the
		// fragment itself.
		router.detach();
	}

	void sendTagRequest() {
		JsonObject params = new JsonObject();
		params.addProperty("text", lastQuery);
		ApiService.getInstance().postTagSearch("tag", params);
	}

	void postNotFoundDelay() {
		Message message = handler.obtainMessage(MSG_SHOW_NOT_FOUND);
		handler.sendMessage(message);
	}

	void cancelScheduledTask() {
		if (pendingTask != null) {
			// Cancels with interruption, and nulling the field lets the next empty result schedule
			// a new delay.
			pendingTask.cancel(true);
			pendingTask = null;
		}
	}

    /**
     * Host of the search input: the list fragment shows and hides it, registers the presenter as
     * its text callback, and fills in its text when a category is tapped.
     */
    public interface SearchView extends StickerEventListener {

        void setSearchVisible(boolean isVisible, boolean showKeyboard);

        void onLoadingEnded(StickerSearchLayout.SearchCallback listener);

        void setSearchText(String query);
		
    }
}
