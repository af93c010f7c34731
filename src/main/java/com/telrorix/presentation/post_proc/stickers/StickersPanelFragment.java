/*
 * Hosts the sticker panel. After injection, the presenter loads packs and hands them back through
 * showStickerPacks to the StickersContainer. The container asks for downloads through a listener
 * that builds a StickerPackDownloadTask. Its ProgressObserver sends progress to
 * container.onDownloadProgress. Each observer, including those re-attached in onResume, is tracked
 * in disposables and cleared in onDestroyView. While the search pack is selected, keyboard height
 * changes slide the container up or down with a translationY animation.
 */
package com.telrorix.presentation.post_proc.stickers;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.fragment.AttachmentsFragment;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchFragment;
import com.cysavik.util.ProgressObserver;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.AndroidSupportInjection;
import dagger.android.support.HasSupportFragmentInjector;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import javax.inject.Inject;

public class StickersPanelFragment extends AttachmentsFragment implements StickersPanelView, HasSupportFragmentInjector {

	@Inject
	public DispatchingAndroidInjector<Fragment> childFragmentInjector;
	@Inject
	public StickersPanelPresenter presenter;
	@Inject DownloadClient downloadManager;

	public StickersContainer container;
	private boolean showInitialSticker;
	private int selectedIndex = -1;
	public boolean resetIndexOnHide;

	private ObjectAnimator animator;
	private CompositeDisposable disposables;

	public StickersPanelFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// Runs before super.onCreate so the three injected fields are set before anything later in
		// creation uses them.
		AndroidSupportInjection.inject(this);
		super.onCreate(savedInstanceState);
		// Created in onCreate, not in the view callbacks. onDestroyView only clears it, so it can
		// be reused when the view is rebuilt.
		disposables = new CompositeDisposable();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// If the key or the arguments are missing, the flag stays false.
			showInitialSticker = bundle.getBoolean("with_init_sticker");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_stickers_panel, container, false);
		// Retaining the instance keeps the fields, including disposables and showInitialSticker,
		// across configuration changes.
		setRetainInstance(true);
		this.container = view.findViewById(R.id.stickers_container);
		this.container.setNotShowInitialSticker(showInitialSticker);
		this.container.setPackOnItemDownloadListener(new OnItemDownloadListener() {
			@Override
			public void onItemDownload(Object item) {
				// The task's subscriber is added to disposables so that onDestroyView stops
				// progress updates to a container that no longer exists.
				StickerPackDownloadTask task = new StickerPackDownloadTask((StickerPack) item, StickersPanelFragment.this.createDownloadObserver((StickerPack) item));
				StickersPanelFragment.this.disposables.add(task.getSubscriber());
				StickersPanelFragment.this.downloadManager.addTask(task);
			}
		});
		this.container.setFragmentManager(getChildFragmentManager());
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		presenter.attachView(this);
		presenter.loadStickerPacks();
	}

	@Override
	public void onResume() {
		super.onResume();
		container.resumeStickers();

		// Gives the download client a lambda that builds a fresh, tracked observer for a given
		// pack, so the rebuilt container gets progress again after resuming.
		this.downloadManager.subscribe(StickerPackDownloadTask.class, sticker -> StickersPanelFragment.this.subscribeToDownload((StickerPack) sticker));
	}
	ProgressObserver<Integer> subscribeToDownload(StickerPack sticker) {
		ProgressObserver<Integer> subscription = createDownloadObserver(sticker);
		disposables.add(subscription);
		return subscription;
	}

	@Override
	public void onPause() {
		super.onPause();
		container.pauseStickers();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The loader is disposed before detaching, so a late pack list cannot arrive after the
		// view is gone.
		presenter.packSource.dispose();
		presenter.detachView();
		container.removeStickersFragment();
		disposables.clear();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onKeyboardHeightChanged(int oldH, int newH) {
		new StringBuilder("onKeyboardSizeChanged oldH ").append(oldH).append(" newH ").append(newH);
		if (container.isSearchPackSelected()) {
			if (newH > 0) {
				// Example: with a tab height of 48, oldH 0 and newH 600, the animation goes from 0
				// to -552 over 200 ms. When oldH is 0 the start is 0, not -48.
				int startPosition = oldH != 0 ? oldH - getTabLayoutHeight() : 0;
				int correctedEndPosition = newH - getTabLayoutHeight();
				new StringBuilder("moveTopAnimation startPosition ").append(oldH).append(" endPosition ").append(newH)
						.append(" correctedEndPosition ").append(correctedEndPosition);
				ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", new float[]{(float) (-startPosition), (float) (-correctedEndPosition)});
				animator.setDuration(200L);
				animator.start();
				container.setFrameLayoutHeight(StickerSearchFragment.searchPanelHeight);
			} else {
				// newH of 0 means the keyboard closed. The container slides back from -(oldH minus
				// tab height) to 0.
				updateKeyboardHeight(oldH);
				container.setFrameLayoutHeight(container.getLayoutParams().height);
			}
		}
	}

	@Override
	public AndroidInjector<Fragment> supportFragmentInjector() {
		return this.childFragmentInjector;
	}

	@NonNull
	private ProgressObserver<Integer> createDownloadObserver(final StickerPack stickerPack) {
		return new ProgressObserver<Integer>() {

			@Override
			public void onNext(Integer progress) {
				// Keep progress below 100 until the download completes
				if (progress == 100) {
					// 100 becomes 99, so only onComplete reports 100 and the container sees
					// completion only once the download actually ends.
					progress -= 1;
				}
				container.onDownloadProgress(stickerPack, progress);
			}

			@Override
			public void onError(Throwable e) {
				// A LowMemoryException shows the storage warning; any other error is shown as a
				// network error.
				if (e instanceof LowMemoryException) {
					MessageHelper.showLowStorageWarning();
				} else {
					MessageHelper.showNetworkError();
				}
			}

			@Override
			public void onComplete() {
				container.onDownloadProgress(stickerPack, 100);
			}
		};
	}

	@Override
	public final void showStickerPacks(List<StickerPack> packs) {
		new StringBuilder("updateStickerPacks ").append(packs.size());
		container.setStickerPacks(packs);
	}

	public final void scheduleRefresh() {
		// With no view, the container is not refreshed. Otherwise prepareForStickerSearch(true)
		// runs 200 ms later on the app's main handler.
		if (getView() == null) {
			return;
		} else {
			CysavikApp.getInstance().mainHandler.postDelayed(this::refreshContainer, 200);
		}
	}

	private void refreshContainer() {
		container.prepareForStickerSearch(true);
	}

	@Override
	public final int getWindowHeight() {
		// Assumes the host activity is a BaseAppCompatActivity; any other activity makes this cast
		// throw.
		BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
		return activity.getScreenResolution().height;
	}

	public final void updateKeyboardHeight(int keyboardHeight) {
		// Skipped while an earlier slide is still running. Example: keyboardHeight 600 and tab
		// height 48 animate from -552 to 0.
		if ((animator == null || !animator.isStarted()) && container.isSearchPackSelected()) {
			int endPosition = keyboardHeight - getTabLayoutHeight();
			this.animator = ObjectAnimator.ofFloat(container, "translationY", new float[]{(float) (-endPosition), 0.0F});
			this.animator.setDuration(200L);
			this.animator.start();
			if (resetIndexOnHide) {
				selectedIndex = -1;
			}
		}
	}

	private int getTabLayoutHeight() {
		return this.getResources().getDimensionPixelSize(R.dimen.tab_layout_height);
	}
}
