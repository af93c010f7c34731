/*
 * Shows sticker categories or tag-search results in one RecyclerView and carries out the
 * presenter's view calls. The presenter is injected on attach and attached in onViewCreated, where
 * it is given its search view and router and asked for local categories; onDestroyView undoes
 * those steps. Taps in the list go through the adapter listener back into the presenter's
 * interactors, download client and disposables. Delayed scroll runnables are kept in
 * pendingScrolls so a touch or teardown can cancel them.
 */
package com.cysavik.ui.view.chat.attachments.stickersearch;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.asynctask.chat.StickerTagSearchInteractor;
import com.cysavik.basemvp.Presenter;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.service.download.tasks.StickerDownloadTask;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.stickercategory.StickerCategoryAdapter;
import com.cysavik.ui.fragment.BaseFragment;
import com.cysavik.ui.view.BackPressKeyboardListener;
import com.cysavik.ui.view.LinearLayoutManagerWithSmoothScroller;
import com.cysavik.ui.view.chat.attachments.stickers.PageSource;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.PermissionUtils;
import com.dalromex.CallUtils;

import dagger.android.support.AndroidSupportInjection;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class StickerSearchListFragment extends BaseFragment implements StickerSearchView, PageSource, BackPressKeyboardListener {

	@Inject
	public StickerSearchPresenter presenter;

	private RecyclerView recyclerView;
	private View notFoundView;
	private StickerCategoryAdapter adapter;
	/**
	 * Runnables posted by scrollAround, kept so they can be removed from the RecyclerView before
	 * they run.
	 */
	private List<Runnable> pendingScrolls;
	private RecyclerView.OnScrollListener scrollListener;
	/**
	 * Horizontal scroll offset in units of the search height, used only to decide whether to jump
	 * back to the start.
	 */
	private int lastScrollOffset;

	@Override
	public void onAttach(Context context) {
		// Injection runs before super.onAttach, so presenter is set before any later lifecycle
		// callback uses it.
		AndroidSupportInjection.inject(this);
		super.onAttach(context);
	}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingScrolls = new ArrayList<>();
    }

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_sticker_search, container, false);

        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        ChatActivity activity = getChatActivity();
        if (activity != null)
            activity.hideChatInput();

        notFoundView = root.findViewById(R.id.not_found);
		recyclerView = (RecyclerView) root.findViewById(R.id.search_list);
		recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getContext()));
        recyclerView.setOnTouchListener((view, motionEvent) -> onSearchListTouch(view, motionEvent));
        adapter = new StickerCategoryAdapter(new StickerCategoryAdapter.Listener() {
			@Override
			public void onCategoryClick(StickerCategory category) {
				// Remembered so later sticker taps can record which category they came from.
				presenter.selectedCategoryId = category.getId();
				presenter.searchView.setSearchText(category.getName());
				// Loads the category's stickers by tag with an empty query; TagSearchObserver
				// shows them or, when the list is empty, schedules the not-found state.
				presenter.tagInteractor.executeWith(new StickerTagSearchInteractor.TagSearchRequest(StickerTagSearchInteractor.Provider.GET_BY_TAG, category, ""),
						new TagSearchObserver(presenter));
				GoogleAnalyticsTracker.sendEvent("Sticker search", "Search", category.getName());
			}

			@Override
			public void onStickerClick(Sticker sticker) {
				// Stickers for which isIntegrityWeak is true are passed on as a text event and
				// never reach the download path.
				if (sticker.isIntegrityWeak()) {
					Event.StickerTextEvent event = new Event.StickerTextEvent(sticker, "Search", presenter.getMvpView().isSearchShown());
					// The category is recorded only when no tag id is set, so a tag source takes
					// precedence.
					if (sticker.getSelectFromTagId() == null) {
						sticker.setSelectFromCategoryId(Long.toString(presenter.selectedCategoryId));
					}
					presenter.searchView.onStickerTextEvent(event);
					return;
				}
				// Without the sticker permissions the view asks for them and this tap does nothing
				// more; the user has to tap again.
				if (!PermissionUtils.hasPermissions(CallUtils.STICKER_PERMISSIONS)) {
					presenter.getMvpView().requestStickerPermissions();
					return;
				}
				StickerDownloadTask task = new StickerDownloadTask(sticker, new StickerDownloadObserver(presenter, sticker));
				// The subscriber joins the presenter's disposables so the clear in onDestroyView
				// stops it reporting to this fragment.
				presenter.disposables.add(task.getSubscriber());
				presenter.downloadManager.addTask(task);
			}

			@Override
			public void onStickerAction(Sticker sticker, int right, int bottom, int width) {
				// Only stickers for which isIntegrityWeak is true have an action; for any other
				// sticker the call is ignored.
				if (sticker.isIntegrityWeak()) {
					Event.PrivateStickerEvent event = new Event.PrivateStickerEvent(sticker, right, bottom, width, "Search");
					if (sticker.getSelectFromTagId() == null) {
						sticker.setSelectFromCategoryId(Long.toString(presenter.selectedCategoryId));
					}
					presenter.searchView.onPrivateStickerEvent(event);
				}
			}
		});
		recyclerView.setAdapter(adapter);
        scrollListener = new RecyclerView.OnScrollListener() {
			private int searchHeight = getResources().getDimensionPixelSize(R.dimen.sticker_search_height);

			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				super.onScrollStateChanged(view, newState);
                // When the layout scrolls horizontally inside a ChatActivity that has an
                // attachments fragment, smooth scrollbars are turned off and lastScrollOffset
                // keeps its old value; a ChatDeletedEvent turns them back on.
                ChatActivity activity = getChatActivity();
				//dont save scroll state
                if (activity != null && ((LinearLayoutManagerWithSmoothScroller) recyclerView.getLayoutManager()).canScrollHorizontally()
                        && activity.getAttachmentsFragment() != null) {
                    ((LinearLayoutManagerWithSmoothScroller) recyclerView.getLayoutManager()).setSmoothScrollbarEnabled(false);
                    return;
                }
				// Integer division: a 250 px offset with a 100 px search height gives 2, while
				// anything under 100 px gives 0 and skips the jump back to the start.
				lastScrollOffset = recyclerView.computeHorizontalScrollOffset() / searchHeight;
				new StringBuilder("onScrollStateChanged ").append(lastScrollOffset);
			}
		};
		recyclerView.addOnScrollListener(scrollListener);

		return root;
	}

	/**
	 * Returns false so the touch still reaches the RecyclerView; it only removes queued
	 * auto-scrolls so they don't fight the user.
	 */
	private boolean onSearchListTouch(View v, MotionEvent event) {
		for (Runnable item : pendingScrolls) {
			recyclerView.removeCallbacks(item);
		}
		pendingScrolls.clear();
		return false;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // The view is attached first because getMvpView is used on the next line, and the search
        // view must be stored before setSearchVisible and onLoadingEnded are called on it.
        presenter.attachView(this);
        presenter.searchView = presenter.getMvpView().getSearchView();
        presenter.searchView.setSearchVisible(true, true);
        presenter.searchView.onLoadingEnded(presenter);
        presenter.router = getRouter();
        // Loading starts last, once the view, the search view and the router are all in place.
        presenter.loadLocalCategories();
	}

	protected Presenter getRouter() {
		return (Presenter) getActivity();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
		// Removing the posted runnables keeps scrollAround from scrolling a RecyclerView that is
		// being torn down.
		for (Runnable item : pendingScrolls) {
			recyclerView.removeCallbacks(item);
		}
		notFoundView.clearAnimation();

        // Disposing both interactors stops pending category and tag callbacks from reaching a
        // detached view.
        presenter.categoryInteractor.dispose();
        presenter.tagInteractor.dispose();
        presenter.detachView();
        // These searchView calls must run before it is set to null below.
        presenter.searchView.onLoadingEnded(null);
        presenter.searchView.setSearchVisible(false, true);
        presenter.searchView = null;
        // clear disposes every tracked download subscriber but leaves the composite usable for the
        // next view.
        presenter.disposables.clear();

        adapter.listener = null;
        recyclerView.removeOnScrollListener(scrollListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public final void showStickers(List<Sticker> stickers) {
		// Stickers reuse the adapter and list that categories use; the list returns to the start
		// if it was scrolled by at least one search height.
		adapter.setItems(stickers);
        if (lastScrollOffset > 0) {
            recyclerView.scrollToPosition(0);
        }
        // Fades the not-found view out and removes it from layout only when the fade ends;
        // showNotFound drops this listener if it fades back in first.
        notFoundView.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                notFoundView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
	}

	@Override
	public final void showCategories(List<StickerCategory> categories) {
        notFoundView.setVisibility(View.GONE);
		adapter.setItems(categories);
        // Runs the scroll listener by hand so lastScrollOffset matches the current position before
        // the check below.
        scrollListener.onScrollStateChanged(recyclerView, recyclerView.getScrollState());
		new StringBuilder("mRecyclerView.getVerticalScrollbarPosition() ").append(lastScrollOffset);
        if (lastScrollOffset > 0) {
            recyclerView.scrollToPosition(0);
        }
	}

	@Override
	public boolean isSearchShown() {
		return false;
	}

	@Override
	public final void scrollAround() {
		new StringBuilder("scrollAround ").append(adapter.getItemCount());
		ScrollToPositionTask one = new ScrollToPositionTask(4);
		ScrollToPositionTask two = new ScrollToPositionTask(0);
		pendingScrolls.add(one);
		pendingScrolls.add(two);
		recyclerView.postDelayed(one, 400L);
		// Scrolls to item 4 after 400 ms and back to item 0 after 800 ms; the presenter calls this
		// only while its persisted categories flag is unset.
		recyclerView.postDelayed(two, 800L);
	}

	@Override
	public StickerSearchPresenter.SearchView getSearchView() {
		ChatActivity chatActivity = (ChatActivity) getActivity();
		// Casts the host to ChatActivity and hands back its chat fragment as the search view;
		// StickerSearchFragment overrides this to return itself.
		return chatActivity.getChatFragment();
	}

	@Override
	public final void refreshSticker(Sticker sticker) {
		// Progress is kept per server id, and removing the entry makes the adapter redraw the
		// sticker without progress.
		adapter.progressByServerId.remove(sticker.getServer_id());
		adapter.notifyStickerChanged(sticker);
	}

	@Override
	public final void refreshStickerProgress(Sticker sticker, int progress) {
		adapter.progressByServerId.put(sticker.getServer_id(), progress);
		adapter.notifyStickerChanged(sticker);
	}

	@Override
	public final void clearStickerProgress(Sticker sticker) {
		adapter.progressByServerId.remove(sticker.getServer_id());
		adapter.notifyStickerChanged(sticker);
	}

	@Override
	public final void requestStickerPermissions() {
		getChatActivity().checkAndRequestPermissions(CallUtils.STICKER_PERMISSIONS, 93);
	}

	@Override
	public final void showNotFound() {
		new StringBuilder("StickerSearchPresenter showNotFound visible ").append(notFoundView.getVisibility() == View.VISIBLE);
		// Already visible: any fade-out is replaced by a fade back in, the items are cleared, and it returns early.
		if (notFoundView.getVisibility() == View.VISIBLE) {
			// Dropping the listener stops an earlier fade-out from setting the view GONE when it
			// ends.
			notFoundView.animate().setListener(null).alpha(1f);
			adapter.items.clear();
			adapter.notifyDataSetChanged();
			return;
		}
        // Starts fully transparent and becomes VISIBLE only when the fade-in begins, then rises to
        // alpha 1.
        notFoundView.setAlpha(0f);
        notFoundView.animate().alpha(1f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                notFoundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
		adapter.items.clear();
		adapter.notifyDataSetChanged();
	}

	public final ChatActivity getChatActivity() {
		// Returns null rather than throwing when the host is another activity or the fragment is
		// detached.
		return getActivity() instanceof ChatActivity ? ((ChatActivity) getActivity()) : null;
	}

	@Override
	public final int getCurrentItem() {
		return 0;
	}

	@Override
	public boolean backPressedWhileKeyboardShown() {
		return true;
	}

	/**
	 * Delivered by EventBus on the main thread; it re-enables the smooth scrollbar that the scroll
	 * listener turns off.
	 */
	public void onEventMainThread(Event.ChatDeletedEvent msgEvent) {
        ((LinearLayoutManagerWithSmoothScroller) recyclerView.getLayoutManager()).setSmoothScrollbarEnabled(true);
	}

	@Override
	public final boolean isHintShown() {
		return true;
	}

	private final class ScrollToPositionTask implements Runnable {
		private int position;

		ScrollToPositionTask(int position) {
			this.position = position;
		}

		@Override
		public void run() {
			recyclerView.smoothScrollToPosition(position);
		}
	}
}
