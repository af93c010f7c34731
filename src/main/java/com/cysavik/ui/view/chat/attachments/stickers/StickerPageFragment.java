/*
 * Shows one pager of stickers, either from one pack chosen by id or from the recent list kept in
 * StickerPackCache, and passes taps and long presses to the host activity as sticker events. The
 * arguments read in onCreate choose the mode, background, sticker size and whether the first
 * sticker is sent by itself on resume. A tap goes through downloadAndSend, which either dispatches
 * the sticker at once or queues a download through the injected DownloadClient. When that download
 * completes, the sticker is only refreshed in the adapter. The runnables built in onCreateView are
 * posted in onResume and handleFirstClick and removed in onDestroyView. Download observers gather
 * in a CompositeDisposable that is cleared when the view is destroyed.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database2.Sticker;
import com.cysavik.database2.StickerDao;
import com.cysavik.events.Event;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerDownloadTask;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.adapter.stickers.StickerPagesAdapter;
import com.cysavik.ui.view.chat.attachments.stickers.mvp.SpecialStickerFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.ids.StickerPackCache;

import java.util.List;

import javax.inject.Inject;

import dagger.android.support.AndroidSupportInjection;
import io.reactivex.disposables.CompositeDisposable;

public class StickerPageFragment extends StickerPagerFragment {
    private final static String TAG = "g";

    /**
     * Set in onAttach through AndroidSupportInjection, or by StickerPageFragmentInjector; onStart
     * and downloadAndSend need it.
     */
    @Inject
    DownloadClient stickerDownloader;

    /**
     * Id of the shown pack; 0 when the arguments lack "pack_id". loadPackStickers compares it to
     * ignore completions for other packs.
     */
    long stickerPackId;

    /**
     * Page asked for through "page_number". onResume applies it once and then resets it to 0, so a
     * later resume keeps the page the user is on.
     */
    private int pageNumber;
    private int bgColor;
    private boolean isRecent;
    /**
     * Side length handed to StickerPagesAdapter; 0 when the argument is missing.
     */
    private int stickerSideSize;
    /**
     * Copied into each event built by the auto-send path, and it turns off the swipe analytics
     * event.
     */
    private boolean fromEditor;
    /**
     * One-shot flag: onResume clears it and then sends the first sticker.
     */
    private boolean withClick;
    /**
     * Built in onCreateView and kept as a field so onDestroyView can remove the same instance it
     * posted; null after that.
     */
    private Runnable firstClickRunnable;
    private Runnable selectPageRunnable;


    /**
     * Holds download subscribers and pack observers so their callbacks stop once the view is
     * destroyed.
     */
    private CompositeDisposable disposables;

    @Override
    public void onAttach(Context context) {
        // Injects before super.onAttach, so stickerDownloader is set for every later lifecycle
        // call.
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = 0;

        Bundle b = getArguments();

        // The recent flag and page number are read only together with a pack id; without "pack_id"
        // the page shows pack 0 and isRecent stays false.
        if (b.containsKey("pack_id")) {
            stickerPackId = b.getLong("pack_id", 0);
            isRecent = b.getBoolean("recent", false);

            if (b.containsKey("page_number")) {
                pageNumber = b.getInt("page_number", 0);
            }
        }

        // The default -1 as an ARGB int is opaque white.
        bgColor = b.getInt("bg_color", -1);
        stickerSideSize = b.getInt("sticker_side_size");
        fromEditor = b.getBoolean("from_editor");
        withClick = b.getBoolean("with_click");

        disposables = new CompositeDisposable();

        new StringBuilder("sideSize ").append(stickerSideSize);
        // The default indicator margin is 5 dp, converted to pixels for this display.
        indicatorMargin = b.getInt("indicator_margin", AppUtils.dpToPx(5, getContext()));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.page_with_stickers, container, false);
        rootView.setBackgroundColor(bgColor);
        // hintView must be set before showHintIfNeeded, which works on it.
        hintView = (TextView) rootView.findViewById(R.id.sticker_attach_hint);

        super.showHintIfNeeded();

        final StickerPagesAdapter pagesAdapter;

        // In recent mode the cache is refreshed and its sticker list checked against the current
        // ids. It is rebuilt when the list is empty, sizes differ, or sameStickers reports a
        // mismatch; for example 5 cached stickers and 6 ids force a rebuild. Otherwise only the
        // ids are stored.
        if (isRecent) {
            BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
            final StickerPackCache cache = StickerPackCache.CacheManager.getInstance();
            cache.refresh();
            final List<String> ids = cache.getIds();
            if (cache.stickers.size() == 0 || cache.stickers.size() != ids.size() || !StickerPackCache.sameStickers(cache.stickers, ids)) {
                cache.rebuild(cache.stickers, ids);
            } else {
                cache.setIds(ids);
            }
            pagesAdapter = new StickerPagesAdapter(activity, cache.stickers, stickerSideSize);
        } else {
            BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
            pagesAdapter = new StickerPagesAdapter(activity, stickerPackId, stickerSideSize);
        }

        // Stored in the base-class field that onPageChanged, onStop, handleFirstClick and the
        // other selection calls use.
        adapter = pagesAdapter;
        StickerPageFragment fragment = this;

        // A tap first checks whether the sticker needs downloading; a long press goes straight to
        // the activity as a preview event.
        pagesAdapter.stickerClickListener = event -> fragment.downloadAndSend(event);
        pagesAdapter.stickerLongClickListener = event -> fragment.dispatchStickerPreview(event);

        setupPager(rootView);

        // A recent page with fewer than 9 items hides the indicator, which is cast to View to
        // change its visibility.
        if (isRecent && pagesAdapter.getItemCount() < 9) {
            ((View) indicator).setVisibility(View.GONE);
        }

        firstClickRunnable = () -> fragment.sendCurrentSticker(pagesAdapter);
        selectPageRunnable = () -> fragment.selectCurrentPage();
        return rootView;
    }

    /**
     * A sticker whose isIntegrityWeak is true is sent at once. Otherwise a StickerDownloadTask is
     * queued, and its completion only refreshes that sticker in the adapter without sending it. On
     * error, LowMemoryException shows the low-storage warning and any other error shows the
     * generic download toast.
     */
    private void downloadAndSend(@NonNull Event.StickerTextEvent event) {
        Sticker sticker = event.sticker;
        if (sticker.isIntegrityWeak()) {
            dispatchSticker(event);
            return;
        }
        final StickerDownloadTask task = new StickerDownloadTask(sticker, new ProgressObserver<Integer>() {
            @Override
            public void onComplete() {
                ((StickerPagesAdapter) adapter).updateSticker(sticker);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof LowMemoryException) {
                    MessageHelper.showLowStorageWarning();
                } else {
                    MessageHelper.showToast(getString(R.string.error_download));
                }
            }
        });
        // Registering the subscriber lets onDestroyView dispose it, so no callback reaches the
        // adapter after the view is gone.
        disposables.add(task.getSubscriber());
        stickerDownloader.addTask(task);
    }

    /**
     * Delayed retry for handleFirstClick: sends the adapter's first item if it exists by now, and
     * otherwise gives up without scheduling again.
     */
    private void sendCurrentSticker(@NonNull StickerPagesAdapter pagesAdapter) {
        Sticker sticker = (Sticker) pagesAdapter.getFirstItem();
        new StringBuilder("imitationFirstClick ").append("firstClickRunnable").append(" sticker exist ").append(sticker != null);
        if (sticker != null) {
            dispatchSticker(new Event.StickerTextEvent(sticker,"",fromEditor));
        }
    }

    private void selectCurrentPage() {
        adapter.onPageSelected(currentPosition);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribes to pack download tasks on every start, handing this fragment to
        // StickerSubscriberFactoryLambdaG.
        stickerDownloader.subscribe(StickerPackDownloadTask.class, new StickerSubscriberFactoryLambdaG(this));
    }

    @Override
    public final boolean isSpecialPage() {
        return false;
    }

    /**
     * Builds an observer for one pack's download. On completion, and only if that pack is still
     * the one shown, it loads every sticker whose Group equals the pack id from the database and
     * updates each in the adapter. It goes into disposables before being returned, so
     * onDestroyView disposes it.
     */
    ProgressObserver<Integer> loadPackStickers(StickerPack pack) {
        ProgressObserver<Integer> observer = new ProgressObserver<Integer>() {
            @Override
            public void onComplete() {
                if (stickerPackId == pack.getId()) {
                    List<Sticker> stickers = CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                            .where(StickerDao.Properties.Group.eq(pack.getId()))
                            .list();
                    for (Sticker sticker : stickers) {
                        ((StickerPagesAdapter) adapter).updateSticker(sticker);
                    }
                }
            }
        };
        disposables.add(observer);
        return observer;
    }

    @Override
    public void onStop() {
        super.onStop();
        // -1 clears the adapter's page selection while the fragment is not visible.
        adapter.onPageSelected(-1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the held items but keeps the container usable if the view is created
        // again.
        disposables.clear();
        adapter.onPageSelected(-1);
        // Each runnable is removed from the handler it was posted on: firstClickRunnable from the
        // app's main handler, selectPageRunnable from the pager.
        CysavikApp.getInstance().mainHandler.removeCallbacks(firstClickRunnable);
        pager.removeCallbacks(selectPageRunnable);
        selectPageRunnable = null;
        firstClickRunnable = null;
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
        new StringBuilder("lifecycle onResume ").append(currentPosition).append(" pageNumber=").append(pageNumber)
                .append(" mStickerPackId = ").append(stickerPackId);
        // A non-zero pageNumber on a pack page jumps the pager there and leaves the adapter
        // running. Otherwise the adapter is marked stopped, so the next onPageChanged skips the
        // swipe analytics event and then clears the flag.
        if (pageNumber != 0 && !isRecent) {
            currentPosition = pageNumber;
            pager.setCurrentItem(currentPosition);
            adapter.setStopped(false);
        } else {
            adapter.setStopped(true);
        }

        pageNumber = 0;
        // Posted, so the adapter is told the current page on a later main-thread pass rather than
        // during resume.
        pager.post(selectPageRunnable);
        FragmentActivity activity = getActivity();
        if (activity instanceof ChatActivity) {
            final SpecialStickerFragment attachmentsFragment = ((ChatActivity) activity).getAttachmentsFragment();

            // This early return also skips the withClick step below when the chat activity has no
            // attachments fragment.
            if (attachmentsFragment == null) return;
            pager.post(() -> positionStickerView(attachmentsFragment));
        }

        // The flag is cleared before sending, so a later resume does not send again.
        if (withClick) {
            withClick = false;
            handleFirstClick(fromEditor);
        }
    }

    /**
     * Copies the adapter's screen location of the attachment's sticker into its xCoord and yCoord.
     * When the audio or comment panel is open, the square view is sized to sideSize and placed by
     * margins, and the top margin subtracts the status bar offset and call bar height: y 600,
     * offset 48, call bar 0 gives 552. Otherwise the fragment just refreshes. Any exception is
     * reported as non-fatal.
     */
    private void positionStickerView(SpecialStickerFragment attachmentsFragment) {
        try {
            Sticker sticker = attachmentsFragment.getSticker();
            int[] xy = adapter.getStickerLocation(sticker);
            attachmentsFragment.xCoord = xy[0];
            attachmentsFragment.yCoord = xy[1];

            boolean drawInAudioPanel = attachmentsFragment.audioOpened || attachmentsFragment.commentOpened;

            if (drawInAudioPanel) {
                int heightCallBar = ((ActivityHost) attachmentsFragment.getActivity()).getHeightCallBar();

                final ViewGroup.LayoutParams layoutParams = attachmentsFragment.squareView.getLayoutParams();
                // Both names point to the same params object; the cast needs the square view's
                // parent to be a FrameLayout.
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) layoutParams;
                int size = attachmentsFragment.sideSize;
                layoutParams.width = size;
                layoutParams.height = size;

                frameParams.leftMargin = attachmentsFragment.xCoord;
                frameParams.topMargin = attachmentsFragment.yCoord - AppUtils.getStatusBarOffsetForActivity(attachmentsFragment.getChatActivity()) - heightCallBar;

                attachmentsFragment.squareView.setLayoutParams(layoutParams);
            } else {
                attachmentsFragment.refreshView();
            }

            new StringBuilder("Sticker Coordinates: ").append(xy[0]).append(" ").append(xy[1]);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    @Override
    protected final void onPageChanged(int position) {
        // Position is 0-based, so the reported label is position + 1; no event while stopped or
        // opened from the editor.
        if (!adapter.isStopped() && !fromEditor) {
            GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker swipe", String.valueOf(position + 1));
        }
        adapter.setStopped(false);
        adapter.onPageSelected(position);
    }

    public static void noOp() {
    }

    /**
     * Sends the first sticker if the adapter already has one. Otherwise it tries once more after
     * 200 ms through firstClickRunnable, which sends only if the item has appeared by then.
     */
    public final void handleFirstClick(boolean fromEditor) {
        Sticker sticker = (Sticker) adapter.getFirstItem();
        new StringBuilder("imitationFirstClick ").append("sticker exist ").append(sticker != null);
        if (sticker != null) {
            dispatchSticker(new Event.StickerTextEvent(sticker,"", fromEditor));
        } else {
            CysavikApp.getInstance().mainHandler.postDelayed(firstClickRunnable, 200);
        }
    }

    public final void clearSelection() {
        // Null check lets this run before onCreateView has set the adapter.
        if (adapter != null) {
            adapter.onPageSelected(-1);
        }
    }
    public final void syncAdapterWithPager() {
        // Makes the adapter's selected page match the pager's current item.
        adapter.onPageSelected(pager.getCurrentItem());
    }

    private void dispatchSticker(Event.StickerTextEvent event) {
        // The host activity must implement StickerEventListener or the cast throws; when the
        // fragment is detached the activity is null and the event is dropped.
        ChatStickersFragment.StickerEventListener activity = (ChatStickersFragment.StickerEventListener) getActivity();
        if (activity != null)
            activity.onStickerTextEvent(event);
    }

    private void dispatchStickerPreview(Event.PrivateStickerEvent event) {
        ChatStickersFragment.StickerEventListener activity = (ChatStickersFragment.StickerEventListener) getActivity();
        if (activity != null)
            activity.onPrivateStickerEvent(event);
    }
}
