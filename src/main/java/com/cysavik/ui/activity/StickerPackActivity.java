/*
 * Shows one sticker pack's banner, name, description and a grid of its stickers, with a button
 * that downloads the whole pack. The pack comes from the intent or, failing that, from saved
 * state; the injected presenter loads the stickers and pushes them back through showStickers.
 * Downloads go through the injected DownloadClient only after write-storage permission. Each
 * download reports through a ProgressObserver that updates the button text or the adapter's
 * per-sticker progress. Sticker taps arrive as EventBus events; registration in onCreate is paired
 * with unregistering and detaching the presenter in onDestroy.
 */
package com.cysavik.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.service.download.subscribers.StickerPackSubscriberFactory;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerDownloadTask;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.adapter.stickerstore.StickerStoreAdapter;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.sticker2.StickerListView;
import com.cysavik.ui.view.sticker2.StickerPackPresenter;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.sticker.StickerCache;
import com.cysavik.util.ids.StickerPackCache;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import java.util.List;

import javax.inject.Inject;

import dagger.android.AndroidInjection;

public class StickerPackActivity extends LifecycleActivity implements StickerListView {

    private static final String TAG = "StickerPackActivity";
    private ImageView backButton;
    private TextView titleView;
    private StickerPack pack;
    private CustomImageView packAvatar;
    private TextView titleText;
    private TextView descText;
    private HelveticaTextView downloadButton;
    private RecyclerView previewList;
    private StickerStoreAdapter previewAdapter;
    @Inject
    public StickerPackPresenter presenter;
    @Inject
    DownloadClient downloadManager;

    /**
     * Request code 300 routes the outcome to the caller's onActivityResult. Here, source 1 only
     * selects the overlay analytics labels.
     */
    public static void start(Activity activity, StickerPack pack, int source) {
        Intent intent = new Intent(activity, StickerPackActivity.class);
        intent.putExtra("dfasdfsfdasdf", pack);
        intent.putExtra("asdasdsdasd", source);
        activity.startActivityForResult(intent, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection precedes super.onCreate so presenter and downloadManager are set before
        // anything below uses them.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        pack = intent.getParcelableExtra("dfasdfsfdasdf");
        source = intent.getIntExtra("asdasdsdasd", -1);
        // The intent extra wins, and saved state is the fallback. With neither, the activity
        // closes and returns before any view is inflated or touched.
        if (pack == null) {
            if (savedInstanceState != null) {
                pack = savedInstanceState.getParcelable("dfasdfsfdasdf");
            }
            if (pack == null) {
                finish();
                CysavikApp.reportNonFatal(new RuntimeException("StickerPackActivity pack is null bl9"));
                return;
            }
        }

        setContentView(R.layout.activity_sticker_pack);

        packAvatar = findViewById(R.id.pack_avatar);
        titleText = findViewById(R.id.pack_title);
        descText = findViewById(R.id.pack_desc);
        ImageLoader.getInstance().displayImage(pack.getPreview(), packAvatar, ImageOptions.DisplayOptions.getInstance().bannerOptions);
        titleText.setText(pack.getName());
        descText.setText(pack.getDescription());

        downloadButton = findViewById(R.id.download);
        // The button is active only for packs not yet downloaded; downloaded packs show a disabled
        // button with the downloaded label.
        if (!pack.isDownloaded()) {
            AppUtils.setEnabledWithAlpha(downloadButton, true);
            downloadButton.setText(getString(R.string.download_sticker_pack));
        } else {
            AppUtils.setEnabledWithAlpha(downloadButton, false);
            String stickerPackDownloaded = getString(R.string.sticker_pack_downloaded);
            downloadButton.setText(stickerPackDownloaded);
        }

        downloadButton.setOnClickListener((v -> onDownloadClicked(v)));
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(com.cysavik.cnsn.R.id.title);
        titleView.setText(getString(R.string.store_pack_title));
        backButton.setOnClickListener(v -> onBackClicked(v));

        previewAdapter = new StickerStoreAdapter();
        previewList = (RecyclerView) findViewById(R.id.sticker_previews_list);
        previewList.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.sticker_pack_preview_columns)));
        previewList.setAdapter(previewAdapter);
        previewList.setHasFixedSize(true);

        // The view is attached before loading so the presenter has a target for showStickers.
        presenter.attachView(this);
        presenter.loadStickers(pack);

        // The check avoids a second registration, which greenrobot EventBus rejects with an
        // exception.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // This registers a factory DownloadClient can call for StickerPackDownloadTask downloads.
        // Each call builds a pack observer through downloadPack, which the pack-id checks in
        // createPackProgressObserver then filter.
        downloadManager.subscribe(StickerPackDownloadTask.class, ((StickerPackSubscriberFactory) (pack1) -> {
            return downloadPack(pack1);
        }));

        // Source 1 selects the overlay labels; any other value, including the default -1, uses the
        // plain ones.
        GoogleAnalyticsTracker.sendEvent(source == 1 ? "Sticker pack details (overlay)" : "Sticker pack details", "Show", String.valueOf(pack.getId()));
        GoogleAnalyticsTracker.sendScreenView(source == 1 ? "Sticker pack details (overlay)" : "Sticker pack details");
    }

    private void onDownloadClicked(View v) {
        // When the permission check passes the download starts now; otherwise request code 97 lets
        // onRequestPermissionsResult start it after a grant.
        if (checkAndRequestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 97)) {
            startDownload();
        }
    }

    private void onBackClicked(View v) {
        getActivity().finish();
    }

    private ProgressObserver downloadPack(StickerPack pack) {
        ProgressObserver<Integer> observer = createPackProgressObserver(pack);
        // The observer is tied to the activity through addDisposable.
        addDisposable(observer);
        return observer;
    }

    /**
     * Holds the last tapped sticker that was not found locally, so a permission grant with code 99
     * can still download it.
     */
    private Sticker pendingSticker;
    private int source = -1;

    private void startDownload() {
        // Disabling the button right after queuing keeps the same pack from being queued twice
        // from this screen.
        StickerPackDownloadTask downloadTask = new StickerPackDownloadTask(pack, createPackProgressObserver(pack));
        addDisposable(downloadTask.getSubscriber());
        downloadManager.addTask(downloadTask);
        StickerPackCache.CacheManager.getInstance().addPack(pack);
        StickerPackCache.CacheManager.getInstance().removePack(pack);
        AppUtils.setEnabledWithAlpha(downloadButton, false);

        GoogleAnalyticsTracker.sendEvent(source == 1 ? "Sticker pack details (overlay)" : "Sticker pack details", "Sticker pack download", String.valueOf(pack.getId()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("dfasdfsfdasdf", pack);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        presenter.detachView();
    }

    @Override
    public final void showStickers(List<Sticker> stickers) {
        // The whole list is replaced and the full grid is redrawn.
        previewAdapter.stickers = stickers;
        previewAdapter.notifyDataSetChanged();
    }

    /**
     * EventBus delivers StickerSelectedEvent here through its onEvent naming convention.
     */
    public void onEvent(Event.StickerSelectedEvent event) {
        new StringBuilder(" sticker = ").append(event.sticker.getFile_url());
        boolean isSticker2Exists = false;
        Sticker sticker = event.sticker;
        new StringBuilder(" sticker = ").append(sticker.getNameWithoutPrefix());
        // A sticker counts as local when StickerCache knows its name, or when its frame struct
        // exists and passes isIntegrity. A struct that fails the integrity check sends the sticker
        // to download.
        if (StickerCache.getByName(sticker.getNameWithoutPrefix()) != null) {
            isSticker2Exists = true;
        } else {
            StickerStruct stickerStruct = StickerFrameCache.getInstance().getStruct(sticker.getServer_id().longValue());
            if (stickerStruct != null && stickerStruct.isIntegrity()) {
                isSticker2Exists = true;
            }
        }
        if (!isSticker2Exists) {
            // The sticker is stored before permission is requested, so the code-99 grant path can
            // start the same download.
            pendingSticker = event.sticker;
            if (checkAndRequestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 99)) {
                StickerDownloadTask downloadTask = createStickerTask(event.sticker);
                addDisposable(downloadTask.getSubscriber());
                downloadManager.addTask(downloadTask);
                // Stickers being fetched are marked as showing, while local ones go straight to
                // setPlayingSticker below.
                previewAdapter.setShowingSticker(event.sticker.getServer_id());
            }
        } else {
            previewAdapter.setPlayingSticker(event.sticker.getServer_id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(101, permissions, grantResults);
        // Code 97 resumes a pack download and 99 resumes a sticker download. Any denied entry
        // blocks the download, and an empty result array, as when the request is cancelled, does
        // nothing.
        if (requestCode == 97) {
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
                if (granted) {
                    startDownload();
                }
            }
        } else if (requestCode == 99) {
            if (grantResults.length > 0) {
                boolean granted = true;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                    }
                }
                if (granted && pendingSticker != null) {
                    StickerDownloadTask downloadTask = createStickerTask(pendingSticker);
                    addDisposable(downloadTask.getSubscriber());
                    downloadManager.addTask(downloadTask);
                    previewAdapter.setShowingSticker(pendingSticker.getServer_id());
                }
            }
        }
    }

    private StickerDownloadTask createStickerTask(Sticker sticker) {
        return new StickerDownloadTask(sticker, new ProgressObserver<Integer>() {
            @Override
            public final void onNext(Integer progress) {
                new StringBuilder(" progress = ").append(progress);
                // Progress of 100 is shown as 99, so only onComplete marks a sticker as finished.
                previewAdapter.setProgress(sticker, progress == 100 ? 99 : progress);
            }

            @Override
            public final void onError(Throwable e) {
                // LowMemoryException shows the low-storage warning; every other error is shown as
                // a network error.
                if (e instanceof LowMemoryException) {
                    MessageHelper.showLowStorageWarning();
                } else {
                    MessageHelper.showNetworkError();
                }
            }

            @Override
            public final void onComplete() {
//                Downloaded successfully
                previewAdapter.setProgress(sticker, 100);
            }
        });
    }

    ProgressObserver<Integer> createPackProgressObserver(StickerPack pack) {
        return new ProgressObserver<Integer>() {
            @Override
            @SuppressLint("DefaultLocale")
            public final void onNext(Integer progress) {
                new StringBuilder("pack ").append(pack).append(" progress = ").append(progress);
                // Only progress for the pack on screen changes the button, since the factory can
                // create observers for other packs; for example, progress 42 shows "42 %".
                if (pack.getId().equals(StickerPackActivity.this.pack.getId())) {
                    downloadButton.setText(String.format("%d %%", progress));
                }
            }

            @Override
            public final void onError(Throwable e) {
                if (e instanceof LowMemoryException) {
                    MessageHelper.showLowStorageWarning();
                } else {
                    MessageHelper.showNetworkError();
                }
            }

            @Override
            public final void onComplete() {
                // The same pack check applies on completion, which switches the button to the
                // downloaded label and disables it.
                if (pack.getId().equals(StickerPackActivity.this.pack.getId())) {
                    downloadButton.setText(getString(R.string.sticker_pack_downloaded));
                    AppUtils.setEnabledWithAlpha(downloadButton, false);
                }
            }
        };
    }
}
