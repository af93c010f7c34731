/*
 * Shows a horizontal strip of sticker packs above a container that hosts one fragment for the
 * selected pack, and replaces that fragment on each selection. Selecting a pack records it and,
 * while the view is attached, posts the fragment swap to the view's handler with this view as
 * token. As a result, onDetachedFromWindow can drop queued swaps, and onAttachedToWindow retries
 * the pack left in pendingPack. Packs not yet available open a download dialog, and its progress
 * arrives through onDownloadProgress. setFragmentManager must be called before any swap and again
 * after each reattach, since detaching clears it. A pack with id -1 is the search page, which
 * moves and resizes the container and hides the strip.
 */
package com.telrorix.presentation.post_proc.stickers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPageFragment;
import com.cysavik.ui.view.chat.attachments.stickers.StickerPagerFragment;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchFragment;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ids.StickerPackCache;
import com.cysavik.util.image.ImageOptions;

import java.util.List;

public class StickersContainer extends FrameLayout {
    private RecyclerView recyclerView;
    private FrameLayout pagerContainer;
    private StickerPackAdapter packsAdapter;
    /**
     * Deferred showInitialSticker call, set when no handler exists yet and posted by
     * onAttachedToWindow.
     */
    private Runnable pendingRunnable;
    private OnItemDownloadListener<StickerPack> onItemDownloadListener;
    /**
     * Updated as soon as a swap is posted, before the fragment is actually replaced.
     */
    private StickerPack currentPack;
    /**
     * Set on each selection and cleared when the posted swap runs. If it is still set at attach,
     * the swap never ran and is retried.
     */
    private StickerPack pendingPack;
    private AlertDialog downloadDialog;
    private ImageView packAvatarView;
    private TextView packTitleView;
    private TextView packDescView;
    private TextView downloadButton;
    private FragmentManager fragmentManager;
    /**
     * The pack shown before the search page opened, restored by restoreSelection.
     */
    private StickerPack previousPack;

    private boolean attached;

    private int stickerSideSize;

    /**
     * When true, no first sticker is shown automatically and selections pass force as false.
     */
    private boolean skipInitialSticker;
    /**
     * True from selectFirstPack until the next selectPack, which is the only selection that may
     * set with_click.
     */
    private boolean firstShown;
    /**
     * Pager container height from the last measure with the strip visible, reused when leaving
     * search mode.
     */
    private int measuredHeight;

    public StickersContainer(@NonNull Context context) {
        this(context, null);
    }

    public StickersContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickersContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StickersContainer(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Called by every constructor, so all views and the adapter exist before any public method
     * runs.
     */
    private void initViews() {
        inflate(getContext(), R.layout.layout_sticker_container, this);

        recyclerView = (RecyclerView) findViewById(R.id.packs);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        final SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // The cast assumes RecyclerView's default animator. Change animations are turned off so
        // that notifyItemChanged rebinds a row without a cross-fade.
        animator.setSupportsChangeAnimations(false);

        packsAdapter = new StickerPackAdapter();
        packsAdapter.setHasStableIds(true);
        packsAdapter.listener = this::onPackClicked;

        pagerContainer = (FrameLayout) findViewById(R.id.pager_container);
        currentPack = null;

        recyclerView.setAdapter(packsAdapter);
    }

    private void onPackClicked(StickerPack stickerPack) {
        // Downloaded, preset and most-used packs are selected at once; any other pack opens the
        // download dialog instead.
        if (stickerPack.isDownloaded() || stickerPack.isPresetPack() || stickerPack.isMostUsed()) {
            selectPack(stickerPack, !skipInitialSticker);
        } else {

            // The dialog and its views are built once and reused for every pack, so only their
            // contents change per call.
            if (downloadDialog == null) {
                AlertDialog.Builder packDownloadDialogBuilder = new AlertDialog.Builder(getContext());
                View downloadPackDialogView = inflate(getContext(), R.layout.popup_download_sticker_pack, null);
                packAvatarView = (ImageView) downloadPackDialogView.findViewById(R.id.pack_avatar);
                packTitleView = (TextView) downloadPackDialogView.findViewById(R.id.pack_title);
                packDescView = (TextView) downloadPackDialogView.findViewById(R.id.pack_desc);
                downloadButton = (TextView) downloadPackDialogView.findViewById(R.id.download);
                packDownloadDialogBuilder.setView(downloadPackDialogView);
                downloadDialog = packDownloadDialogBuilder.create();
                downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final WindowManager.LayoutParams alertDialogLayoutParams = downloadDialog.getWindow().getAttributes();
                // Sixty percent of the screen width, for example 648 px on a display 1080 px wide.
                alertDialogLayoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6);
            }

            ImageLoader.getInstance().displayImage(stickerPack.getPreview(), packAvatarView, ImageOptions.DisplayOptions.getInstance().bannerOptions);
            packTitleView.setText(stickerPack.getName());
            packDescView.setText(stickerPack.getShort_description());
            downloadButton.setText(getResources().getString(R.string.download_sticker_pack));
            downloadButton.setClickable(true);
            // Replaced on each show so that the click downloads the pack the dialog currently
            // displays.
            downloadButton.setOnClickListener(v -> StickersContainer.this.onDownloadClick(stickerPack, v));
            // The pack id in the tag lets onDownloadProgress tell whether the open dialog belongs
            // to the reporting pack.
            downloadButton.setTag(stickerPack.getId());
            downloadDialog.show();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The strip is gone only in search mode, where the pager has the search panel height.
        if (recyclerView.getVisibility() != GONE) measuredHeight = pagerContainer.getMeasuredHeight();
        // Half the pager height minus 10 dp. For example, a 500 px pager at 3x density gives 250 -
        // 30 = 220 px per sticker side, which is passed to page fragments.
        stickerSideSize = measuredHeight / 2 - AppUtils.dpToPx(10, getContext());
    }

    public void setStickerPacks(List<StickerPack> stickerPacks) {
        // The adapter keeps this same list, so later setDownloaded calls in onDownloadProgress
        // change entries the caller also sees.
        packsAdapter.packs = stickerPacks;
        packsAdapter.notifyDataSetChanged();
        showInitialSticker();
    }

    public void showInitialSticker() {
        // Cleared first so that a deferred copy of this call is not posted again at the next
        // attach.
        pendingRunnable = null;
        selectFirstPack();
        if (!skipInitialSticker && getHandler() != null) {
            // postOwn messages share the current uptime and run in posting order, so this runs
            // after any swap posted before it.
            postOwn(this::showFirstSticker);
        }
    }

    private void selectFirstPack() {
        new StringBuilder("showFirstPack size ").append(packsAdapter.getItemCount());
        firstShown = true;
        // With two or more packs, the first is chosen only if it is most-used and the second
        // otherwise. For example, [A, B, C] with A not most-used selects B. One pack selects index
        // 0, and an empty list selects nothing.
        if (packsAdapter.getItemCount() > 1) {
            if (packsAdapter.packs.get(0).isMostUsed()) {
                packsAdapter.selectPosition(0);
            } else {
                packsAdapter.selectPosition(1);
            }
        }  else if (packsAdapter.getItemCount() == 1) {
            packsAdapter.selectPosition(0);
        }
    }

    private void selectPack(StickerPack stickerPack, boolean force) {
        new StringBuilder(" stickerPack ").append(stickerPack.getId()).append(" currentPack ")
                .append(currentPack != null ? (Object) currentPack.getId() : " null ").append(" isAttached ").append(attached)
                .append(" force false");
        // click is true only for a forced selection right after selectFirstPack. firstShown is
        // consumed even when the pack is already current.
        final boolean click = force && firstShown;
        if (firstShown) firstShown = false;
        if (stickerPack.equals(currentPack)) return;
        // Recorded before the attached check so that a selection made while detached is replayed
        // by onAttachedToWindow.
        pendingPack = stickerPack;
        if (attached) {
            final StickerPack oldPack = currentPack;
            new StringBuilder("replaceFragment handler ").append(getHandler() != null);
            // oldPack is captured before currentPack changes, so the swap can tell whether it is
            // leaving the search page.
            postOwn(() -> replaceFragment(stickerPack, oldPack, click));
            currentPack = stickerPack;
        }
    }

    private void replaceFragment(StickerPack stickerPack, StickerPack previousPack, boolean isFirst) {
        pendingPack = null;
        packsAdapter.updateSelection(stickerPack, false, false);
        // Leaving search scrolls the strip to the pack after 200 ms. This post uses the app
        // handler, so detaching this view does not cancel it.
        if (previousPack != null && previousPack.getId().longValue() == -1L) { // from search
            CysavikApp.getInstance().mainHandler.postDelayed(() -> scrollToPack(stickerPack), 200L);
        }

        Bundle args = new Bundle();
        args.putLong("pack_id", stickerPack.getId());
        // The recent flag is true only for pack id 0.
        args.putBoolean("recent", stickerPack.getId() == 0);
        args.putBoolean("from_editor", true);
        args.putInt("bg_color", getResources().getColor(R.color.transparent));
        args.putInt("sticker_side_size", stickerSideSize);
        args.putInt("indicator_margin", AppUtils.dpToPx(1, getContext()));
        args.putBoolean("with_click", isFirst);

        new StringBuilder("replace fragment ").append(pagerContainer.getId()).append(" firstShown ").append(firstShown);
        final Fragment fragment;
        // if search
        if (stickerPack.getId() == -1L) {
            this.previousPack = previousPack;
            fragment = new StickerSearchFragment();
        } else {
            fragment = new StickerPageFragment();
        }

        fragment.setArguments(args);

        // Needs setFragmentManager to have been called since the last attach, because detach sets
        // fragmentManager to null.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Commits only while attached and while the activity is not gone. pendingPack was cleared
        // above, so a skipped swap is not retried at attach.
        if (attached) {
            if (getContext() instanceof Activity && AppUtils.isActivityGone((Activity) getContext()))
                return;
            // Both page and search fragments use the StickerPagerFragment class name as their tag,
            // which getStickersFragment and removeStickersFragment look up. State-loss commits let
            // this run after state is saved.
            transaction.replace(R.id.pager_container,
                    fragment, StickerPagerFragment.class.getName()).commitAllowingStateLoss();
        }
    }

    private void scrollToPack(StickerPack sticker) {
        packsAdapter.updateSelection(sticker, false, true);
    }

    private void onDownloadClick(StickerPack stickerPack, View view) {
        // Blocks repeat taps and shows 0 % until onDownloadProgress writes the real value; without
        // a listener, nothing is downloaded.
        downloadButton.setClickable(false);
        downloadButton.setText("0 %");
        if (onItemDownloadListener != null) {
            onItemDownloadListener.onItemDownload(stickerPack);
        }
    }

    /**
     * Must be set again after each reattach, because onDetachedFromWindow clears it.
     */
    public void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    private void showFirstSticker() {
        final StickerPageFragment fragment = getStickersFragment();
        new StringBuilder("imitationFirstClick showFirstSticker ").append(fragment != null);
        // Does nothing when the hosted fragment is the search page or when no fragment exists.
        if (fragment != null) {
            fragment.handleFirstClick(true);
        }
    }

    private StickerPageFragment getStickersFragment() {
        if (fragmentManager == null) return null;
        final Fragment fragment = fragmentManager.findFragmentByTag(StickerPagerFragment.class.getName());
        if (fragment instanceof StickerPageFragment) {
            return (StickerPageFragment) fragment;
        }
        return null;
    }

    public final void pauseStickers() {
        final StickerPageFragment pageFragment = getStickersFragment();
        if (pageFragment != null) pageFragment.clearSelection();
    }

    public final void resumeStickers() {
        final StickerPageFragment pageFragment = getStickersFragment();
        if (pageFragment != null) pageFragment.syncAdapterWithPager();
    }

    /**
     * Only this view's own visibility counts. Becoming visible resyncs the page fragment, and any
     * other value clears its selection.
     */
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this) {
            if (visibility == VISIBLE) {
                resumeStickers();
            } else {
                pauseStickers();
            }
        }

    }

    @SuppressLint("DefaultLocale")
    public final void onDownloadProgress(StickerPack pack, int progress) {


        // Dialog path, taken when the dialog is open for this pack, matched by the id in the tag.
        // A value of 100 closes the dialog, selects the pack and passes it to the sticker pack
        // cache; lower values show text such as "42 %".
        if (downloadDialog != null && downloadDialog.isShowing() && downloadButton.getTag().equals(pack.getId())) {

            if (progress == 100) {
                downloadDialog.dismiss();
                packsAdapter.updateSelection(pack, true, false);
                StickerPackCache.CacheManager.getInstance().saveStickerPack(pack);
                StickerPackCache.CacheManager.getInstance().updateStickerCache(pack);
            } else {
                downloadButton.setText(String.format("%d %%", progress));
            }
        } else if (progress == 100) {
            int index = packsAdapter.packs.indexOf(pack);
            if (index != -1) {
                packsAdapter.packs.get(index).setDownloaded(true);
                packsAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        new StringBuilder("onAttachedToWindow currentPack exist ").append(currentPack != null).append(" pendingPack ")
                .append(pendingPack != null);
        // Replays a selection that was made while detached or whose swap was dropped, as forced
        // unless initial stickers are off.
        if (pendingPack != null) {
            // A swap dropped at detach has already set currentPack to the pending pack.
            if (pendingPack.equals(currentPack)) currentPack = null;
            selectPack(pendingPack, !skipInitialSticker);
        }
        // Not cleared here; showInitialSticker clears it when it runs.
        if (pendingRunnable != null) {
            postOwn(pendingRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Drops everything this view queued on the handler, including posted replaceFragment and
        // showFirstSticker calls.
        getHandler().removeCallbacksAndMessages(this);
        fragmentManager = null;
    }

    public final void removeStickersFragment() {
        // Removes whichever fragment carries the shared tag, and does nothing without a manager.
        if (fragmentManager == null) return;
        final Fragment fragment = fragmentManager.findFragmentByTag(StickerPagerFragment.class.getName());
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public final void prepareForStickerSearch(boolean isSearch) {
        final FrameLayout.LayoutParams params = (LayoutParams) pagerContainer.getLayoutParams();
        new StringBuilder("prepareForStickerSearch ").append(isSearch).append(" is added ").append(attached).append(" ");
        if (params == null) return;
        // Search mode places the container above the navigation bar and the pack strip, for
        // example 126 + 150 = 276 px of bottom margin. It uses the search panel height and bottom
        // gravity, and hides the strip.
        if (isSearch) {

            // Without an Activity context, the bottom margin keeps its old value.
            if (getContext() instanceof Activity) {
                int navBarHeight = AppUtils.getNavBarHeight(((Activity) getContext()).getWindowManager());
                int packsHeight = CysavikApp.getInstance().getResources().getDimensionPixelSize(R.dimen.packs_height);
                params.bottomMargin = navBarHeight + packsHeight;
            }

            params.height = StickerSearchFragment.searchPanelHeight;
            params.gravity = Gravity.BOTTOM;

            recyclerView.setVisibility(GONE);
        } else {
            params.bottomMargin = CysavikApp.getInstance().getResources().getDimensionPixelSize(R.dimen.packs_height);
            // Restores the height from the last onMeasure outside search mode, which is 0 if no
            // measure has happened yet.
            params.height = measuredHeight;
            params.gravity = Gravity.TOP;
            recyclerView.setVisibility(VISIBLE);
        }
    }

    public final void restoreSelection() {
        // Returns from search to the pack shown before it, or else to the first pack; previousPack
        // is used only once.
        if (previousPack != null) {
            selectPack(previousPack, !skipInitialSticker);
            previousPack = null;
        } else {
            selectFirstPack();
        }
    }

    public final boolean isSearchPackSelected() {
        return currentPack != null && currentPack.isSearch();
    }

    public int getSearchLayoutHeight() {
        return StickerSearchFragment.searchPanelHeight;
    }

    public void setFrameLayoutHeight(int height) {
        ViewGroup.LayoutParams params = pagerContainer.getLayoutParams();
        // setLayoutParams is called even when the height is unchanged, which still requests a new
        // layout.
        if (params.height != height) {
            params.height = height;
        }
        pagerContainer.setLayoutParams(params);
    }

    public final void showInitialStickerWhenReady() {
        // Without a handler the view is not attached, so the call waits in pendingRunnable for
        // onAttachedToWindow.
        if (getHandler() != null) {
            postOwn(this::showInitialSticker);
        } else {
            pendingRunnable = this::showInitialSticker;
        }
    }

    private void postOwn(Runnable runnable) {
        // Posting with this view as token at the current uptime keeps order with other postOwn
        // calls and lets removeCallbacksAndMessages(this) drop them. It needs an attached view,
        // since getHandler returns null otherwise.
        getHandler().postAtTime(runnable, this, SystemClock.uptimeMillis());
    }

    public void setPackOnItemDownloadListener(OnItemDownloadListener<StickerPack> listener) {
        this.onItemDownloadListener = listener;
    }

    public void setNotShowInitialSticker(boolean value) {
        skipInitialSticker = value;
    }
}
