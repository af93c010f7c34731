/*
 * Sticker store screen with two pager tabs: page 0 is the gallery list and page 1 the reorder
 * settings list. On start it subscribes to the repository's pack stream, writes new or changed
 * packs to the local database and broadcasts each new list on EventBus. It also registers a
 * factory with the download client that builds gallery-updating observers for pack download tasks.
 * Bus events drive user actions: selecting a pack starts a download, a download event opens a
 * context menu whose first item deletes the pack, and a removal event opens the pack's own screen.
 * Downloads and deletes that need the storage permission park their pack in pendingPack and resume
 * in onRequestPermissionsResult, and onStop clears every disposable gathered while started.
 */
package com.cysavik.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.service.download.subscribers.StickerPackSubscriberFactory;
import com.cysavik.api.ApiService;
import com.cysavik.api.exception.ApiException;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.StickerStruct;
import com.cysavik.database1.StickerStructDao;
import com.cysavik.events.Event;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.adapter.stickerstore.StickerPackMainAdapter;
import com.cysavik.ui.adapter.stickerstore.StickerPackPagerAdapter;
import com.cysavik.ui.fragment.store.StoreListFragment;
import com.cysavik.ui.fragment.store.StoreReorderFragment;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.ids.StickerPackCache;

import dagger.android.AndroidInjection;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class StoreActivity extends LifecycleActivity {
    public static final String TAG = "StoreActivity";

    /**
     * Request code for launching this screen from start; onActivityResult also compares incoming
     * result codes against it.
     */
    private static final int REQUEST_CODE_MAIN = 300;
    /**
     * Permission request codes that tell onRequestPermissionsResult whether to resume a download
     * or a delete of pendingPack.
     */
    private static final int REQUEST_CODE_DOWNLOAD_PACK = 97;
    private static final int REQUEST_CODE_DELETE_PACK = 98;
    /**
     * Passed to the base class in place of every incoming permission request code.
     */
    public static final int REQUEST_CODE_NEXT = 101;

    @Inject
    DownloadClient downloadManager;

    private ImageView backButton;
    private TextView titleView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private StickerPackPagerAdapter pagerAdapter;
    /**
     * Stays -1 when no mode extra arrives; mode 1 adds the " (overlay)" suffix to analytics names.
     */
    private int displayMode = -1;
    private AlertDialog packDialog;
    private StickerPackRepository stickerPackModel;
    /**
     * Baseline list: loaded once in onCreate, replaced after each stream emission and compared
     * against by syncPacks; deletePack expects the pack it deletes to be in it.
     */
    public List<StickerPack> stickerPacks;

    /**
     * Pack waiting on a storage-permission result. The download and delete paths share it, so a
     * later request overwrites an earlier one.
     */
    private StickerPack pendingPack;

    public static void start(Activity a, int displayMode) {
        // Only mode 1 adds " (overlay)" to the analytics category; the result comes back to the
        // caller's onActivityResult under request code 300.
        GoogleAnalyticsTracker.sendEvent("Sticker store" + (displayMode == 1 ? " (overlay)" : ""), "Button sticker store pressed");
        Intent i = new Intent(a, StoreActivity.class);
        i.putExtra("asdasdsdasd", displayMode);
        a.startActivityForResult(i, REQUEST_CODE_MAIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dagger fills downloadManager here, before super.onCreate, as AndroidInjection expects
        // for activities.
        AndroidInjection.inject(this);

        super.onCreate(savedInstanceState);

        @Nullable Intent incomeIntent = getIntent();
        if (incomeIntent != null) {
            @Nullable Bundle incomeBundle = incomeIntent.getExtras();
            if (incomeBundle != null) {
                // A missing intent, missing extras or a missing key all leave displayMode at -1.
                displayMode = incomeBundle.getInt("asdasdsdasd", -1);
            }
        }

        View root = getLayoutInflater().inflate(R.layout.activity_store, null);
        setContentView(root);

        backButton = (ImageView)findViewById(R.id.back);
        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(getString(R.string.store_main_title));
        backButton.setOnClickListener(this::onBackClicked);

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pagerAdapter = new StickerPackPagerAdapter(getSupportFragmentManager(), displayMode);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the gallery page; any other position counts as settings.
                if (position == 0) {
                    GoogleAnalyticsTracker.sendScreenView("Sticker store gallery" + (displayMode == 1 ? " (overlay)" : ""));
                } else {
                    GoogleAnalyticsTracker.sendScreenView("Sticker store settings" + (displayMode == 1 ? " (overlay)" : ""));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first screen view is sent without the overlay suffix, whatever displayMode is.
        GoogleAnalyticsTracker.sendScreenView("Sticker store gallery");
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt(0) and getTabAt(1) need the adapter to provide at least two pages; otherwise
        // the call returns null and setText throws.
        tabLayout.getTabAt(0).setText(getString(R.string.store_tab_title_main));
        tabLayout.getTabAt(1).setText(getString(R.string.store_tab_title_settings));

        // Sets the flag to true the first time the store opens; later opens find it already true
        // and skip the write.
        if (!TinyDbWrap.getInstance().getBoolean("fdg123ascl3l4thggzaw344", false)) {
            TinyDbWrap.getInstance().putBoolean("fdg123ascl3l4thggzaw344", true);
        }

        this.stickerPackModel = new StickerPackRepository();
        // Loaded synchronously so syncPacks has a list to compare the first stream emission
        // against.
        this.stickerPacks = StickerPackRepository.loadAllPacks();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void onBackClicked(View v) {
        getActivity().finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-subscribed on each start because onStop clears all disposables; stream errors are
        // only printed.
        addDisposable(stickerPackModel.getStickerPacks().subscribe(packs -> handlePacksLoaded(packs), Throwable::printStackTrace));
        // The cast gives the method reference StickerPackSubscriberFactory as its target type, so
        // the client can build one observer per pack task.
        downloadManager.subscribe(StickerPackDownloadTask.class, (StickerPackSubscriberFactory) this::createPackSubscriber);
    }

    private void handlePacksLoaded(List<StickerPack> stickerPacks) throws Exception {
        new StringBuilder("onNext, size=").append(stickerPacks.size());

        // Must run before the field is replaced, because syncPacks compares the new list against
        // the previous one still held in stickerPacks.
        syncPacks(stickerPacks);
        this.stickerPacks = stickerPacks;

        EventBus.getDefault().post(new Event.StickerPackListEvent(this.stickerPacks));
    }

    private ProgressObserver createPackSubscriber(StickerPack pack) {
        // Unlike the observer in startDownload, this one checks for a missing gallery fragment and
        // defines no onError; completion forces progress to 100.
        ProgressObserver observer = new ProgressObserver<Integer>() {
            @Override
            public void onNext(Integer progress) {
                StoreListFragment galleryFrg = getGalleryFragment();
                if (galleryFrg != null) {
                    galleryFrg.updatePack(pack, progress);
                }
            }

            @Override
            public void onComplete() {
                StoreListFragment galleryFrg = getGalleryFragment();
                if (galleryFrg != null) {
                    galleryFrg.updatePack(pack, 100);
                }
            }
        };

        // Tracked with the activity's disposables so onStop disposes it.
        addDisposable(observer);

        return observer;
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearDisposables();
    }



    /**
     * Matches each incoming pack against the baseline with indexOf, which relies on
     * StickerPack.equals. A match is written back only if its name, sticker count, description or
     * short description differ. For example, a pack whose count went from 10 to 12 is rewritten,
     * while one where only other fields changed is not. Unmatched packs are inserted, and both
     * kinds of write run on the database pool rather than here.
     */
    private void syncPacks(List<StickerPack> newPacks) {
        for (StickerPack pack : newPacks) {
            new StringBuilder("pack name: ").append(pack.getName());

            int index = stickerPacks.indexOf(pack);
            if (index >= 0) {
                StickerPack loadedPack = stickerPacks.get(index);
                if (!loadedPack.getName().equals(pack.getName())
                        || loadedPack.getStickers_count() != pack.getStickers_count()
                        || !loadedPack.getDescription().equals(pack.getDescription())
                        || !loadedPack.getShort_description().equals(pack.getShort_description())) {
                    CysavikApp.getInstance().executeOnDatabasePool(() -> StoreActivity.updatePack(pack));
                }
            } else {
                CysavikApp.getInstance().executeOnDatabasePool(() -> StoreActivity.insertPack(pack));
            }
        }
    }

    /**
     * updatePack and insertPack both call insertOrReplace; the two methods differ only in name.
     */
    private static void updatePack(StickerPack pack) {
        CacheDatabase.getCallbacks().getStickerPackDao().insertOrReplace(pack);
    }

    private static void insertPack(StickerPack pack) {
        CacheDatabase.getCallbacks().getStickerPackDao().insertOrReplace(pack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus calls plain onEvent methods on the posting thread.
     */
    public void onEvent(@NonNull Event.StickerPackRemovedEvent e) {
        StickerPackActivity.start(this, e.stickerPack, displayMode);
    }

    public void onEvent(Event.StickerPackDownloadEvent e) {
        // The menu shows for non-preset packs that are either loading (id in the cache's
        // loadingIds) or downloaded, and only when canShowDialog returns false for the current
        // packDialog.
        if (((!e.stickerPack.isPresetPack()
                && StickerPackCache.CacheManager.getInstance().loadingIds.contains(e.stickerPack.getId()))
                || (e.stickerPack.isDownloaded() && !e.stickerPack.isPresetPack())) && !GuardedAlertDialog.canShowDialog(this, packDialog)) {
            final StickerPack pack = e.stickerPack;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.startJustifyTheme);
            // The chosen item index goes to onPackDialogItemSelected together with the pack
            // captured here.
            builder.setItems(R.array.sticker_pack_context_array, (dialog, which) -> onPackDialogItemSelected(pack, dialog, which)).setCancelable(true);
            packDialog = builder.create();
            // Clearing packDialog on dismiss lets the next event build a new dialog.
            packDialog.setOnDismissListener(dialog -> onPackDialogDismissed(dialog));
            packDialog.show();
        }
    }

    public void onEventMainThread(Event.StickerPackSelectedEvent event) {
        new StringBuilder("OnStickerPackLoadClick ").append(event.stickerPack.getName()).append(" downloaded ").append(event.stickerPack.isDownloaded());
        // Packs that are already downloaded are ignored, so tapping one does nothing.
        if (!event.stickerPack.isDownloaded()) {
            // Stored before the permission check so that, if a prompt is shown,
            // onRequestPermissionsResult with code 97 can start this pack's download.
            pendingPack = event.stickerPack;
            // Below API 23 the storage permission is granted at install time, so no runtime check
            // is made.
            boolean permissionsAlreadyGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
            if (permissionsAlreadyGranted || checkAndRequestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_DOWNLOAD_PACK)) {
                // Without a connection only a toast is shown and no download starts, although
                // pendingPack still holds the pack.
                if (CysavikApp.getInstance().isNetworkConnected()) {
                    event.stickerPack.setDownloading(true);
                    startDownload(event.stickerPack);
                    // Shows 0 progress right away; this dereferences the gallery fragment, so page
                    // 0 must exist.
                    getGalleryFragment().updatePack(event.stickerPack, 0);

                    // Cleared the first time a download starts from here; the default of true
                    // makes an absent key count as not yet cleared.
                    if (TinyDbWrap.getInstance().getBoolean("asdkm4l5y3123rsdfv345ys", true)) {
                        TinyDbWrap.getInstance().putBoolean("asdkm4l5y3123rsdfv345ys", false);
                    }
                } else {
                    MessageHelper.showToast(getString(R.string.error_network_fail));
                }
            }
        }
    }

    private void onPackDialogItemSelected(final StickerPack pack, DialogInterface dialog, int which) {
        // Only menu item 0 (delete) is handled; any other item just closes the menu.
        switch (which) {
            case 0:
                pendingPack = pack;
                boolean permissionsAlreadyGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
                if (permissionsAlreadyGranted || checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_DELETE_PACK)) {
                    deletePack(pack);
                }
                // The delete analytics event is sent even when deletion is still waiting on the
                // permission prompt.
                GoogleAnalyticsTracker.sendEvent("Sticker store gallery" + (displayMode == 1 ? " (overlay)" : ""), "Sticker pack delete", String.valueOf(pack.getId()));
                break;
        }
    }

    private void onPackDialogDismissed(DialogInterface dialog) {
        packDialog = null;
    }

    @Nullable
    public final StoreListFragment getGalleryFragment() {
        // The tag follows the form the support FragmentPagerAdapter uses for the fragment at
        // position 0; the result is null until that page has been created.
        return ((StoreListFragment) (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0")));
    }


    private void deletePack(StickerPack pack) {
        // Files go first: each sticker row in the pack's group gives a path place/name, which is
        // deleted recursively.
        List<StickerStruct> stickers = new ArrayList<StickerStruct>(CacheDatabase.getCallbacks().getStickerStructDao().queryBuilder().where(StickerStructDao.Properties.Group_id.eq(pack.getId())).list());
        for (StickerStruct sticker : stickers) {
            AppUtils.deleteRecursively(new File(sticker.getPlace() + "/" + sticker.getName()));
        }
        StickerPackCache cacheMgr = StickerPackCache.CacheManager.getInstance();
        // The id leaves all three cache sets, so the pack no longer counts as loading, pending or
        // downloaded.
        cacheMgr.loadingIds.remove(pack.getId());
        cacheMgr.pendingIds.remove(pack.getId());
        cacheMgr.downloadedIds.remove(pack.getId());
        pack.setAvailable(false);
        // Availability is sent to the server asynchronously, and the local steps below do not wait
        // for it.
        updateAvailability(pack, false);

        // indexOf relies on equals, so this entry may be a different instance from pack; if the
        // pack is absent, get(-1) throws.
        StickerPack updatedPack = stickerPacks.get(stickerPacks.indexOf(pack));
        updatedPack.setPartDownloaded(false);
        updatedPack.setDownloaded(false);
        // Sticker rows are queried again and deleted in one transaction. The pack row is then
        // updated from pack, while the posted event carries the list's instance.
        List<StickerStruct> removedStructs = CacheDatabase.getCallbacks().getStickerStructDao().queryBuilder().where(StickerStructDao.Properties.Group_id.eq(pack.getId())).list();
        CacheDatabase.getCallbacks().getStickerStructDao().deleteInTx(removedStructs);
        CacheDatabase.getCallbacks().getStickerPackDao().update(pack);
        EventBus.getDefault().post(new Event.StickerPackEvent(updatedPack));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class always receives REQUEST_CODE_NEXT instead of the incoming code; the
        // switch below still uses the real code.
        super.onRequestPermissionsResult(REQUEST_CODE_NEXT, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD_PACK: {
                // An empty result array leaves the pending action and analytics untouched. Every
                // entry must be granted: a single PERMISSION_DENIED, as in [GRANTED, DENIED],
                // takes the "No" branch.
                if (grantResults.length > 0) {
                    boolean allPermissionsGranted = true;
                    for (int permission : grantResults) {
                        if (permission == PackageManager.PERMISSION_DENIED) {
                            allPermissionsGranted = false;
                        }
                    }
                    if (allPermissionsGranted && pendingPack != null) {
                        GoogleAnalyticsTracker.sendEvent("System permissions", "File Access", "Yes");
                        // Resumes the download directly; unlike the tap path, this skips the
                        // network check and the downloading flag.
                        startDownload(pendingPack);
                    } else {
                        GoogleAnalyticsTracker.sendEvent("System permissions", "File Access", "No");
                    }
                }
                break;
            }
            case REQUEST_CODE_DELETE_PACK: {
                if (grantResults.length > 0) {
                    boolean allPermissionsGranted = true;
                    for (int permission : grantResults) {
                        if (permission == PackageManager.PERMISSION_DENIED) {
                            allPermissionsGranted = false;
                        }
                    }
                    if (allPermissionsGranted && pendingPack != null) {
                        GoogleAnalyticsTracker.sendEvent("System permissions", "File Access", "Yes");
                        deletePack(pendingPack);
                    } else {
                        GoogleAnalyticsTracker.sendEvent("System permissions", "File Access", "No");
                    }
                }
                break;
            }
        }
    }

    private void startDownload(final StickerPack pack) {
        // onNext and onComplete dereference the gallery fragment without a null check, so page 0
        // must exist whenever progress arrives.
        StickerPackDownloadTask task = new StickerPackDownloadTask(pack, new ProgressObserver<Integer>() {
            @Override
            public void onNext(Integer progress) {
                StoreListFragment galleryFrg = getGalleryFragment();
                galleryFrg.updatePack(pack, progress);
            }

            @Override
            public void onError(Throwable e) {
                // On error the downloading flag is cleared, and the pack's progress entry is
                // removed by its adapter position and that row redrawn before any message appears.
                StoreListFragment galleryFrg = getGalleryFragment();
                pack.setDownloading(false);
                StickerPackMainAdapter adapter = galleryFrg.adapter;
                int position = adapter.indexOfPack(pack);
                adapter.progressByIndex.remove(position);
                adapter.notifyItemChanged(position);
                // Low storage gets its own warning; any other error shows a snackbar on the
                // gallery view.
                if (e instanceof LowMemoryException) {
                    MessageHelper.showLowStorageWarning();
                } else {
                    MessageHelper.showSnackbarDefault(getGalleryFragment().getView(), R.string.error_download_file);
                }
            }

            @Override
            public void onComplete() {
                StoreListFragment galleryFrg = getGalleryFragment();
                galleryFrg.updatePack(pack, 100);
            }
        });
        // The task's subscriber joins the activity's disposables, so onStop disposes it.
        addDisposable(task.getSubscriber());

        downloadManager.addTask(task);

        // The pack is marked both loading and downloaded in the cache as soon as the task is
        // queued.
        StickerPackCache.CacheManager.getInstance().markLoading(pack);

        StickerPackCache.CacheManager.getInstance().markDownloaded(pack);

        // Page 1 is the reorder fragment, and it is used without a null check.
        final StoreReorderFragment storeSettingsFragment = ((StoreReorderFragment) (getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")));
        new StringBuilder(" StoreSettingsFragment OnPackStartLoading ").append(pack.getName());
        List<StickerPack> settingsList = storeSettingsFragment.getPacks();
        // An empty list from the fragment falls back to its adapter's list.
        if (settingsList.isEmpty()) {
            settingsList = storeSettingsFragment.adapter.getPacks();
        }
        final List<StickerPack> packs = settingsList;
        // For each settings entry, the started pack is flagged as partly downloaded and
        // availability is reset from the cache's available ids. The server is called only on a
        // change: an entry marked available whose id is missing from the set is sent false, and an
        // entry that already matches sends nothing.
        for (StickerPack pk : packs) {
            if (pk.equals(pack)) {
                pk.setPartDownloaded(true);
            }

            boolean availability = StickerPackCache.CacheManager.getInstance().getAvailableIds().contains(pk.getId());
            if (pk.isAvailable() != availability) {
                StoreActivity.updateAvailability(pk, availability);
            }
            pk.setAvailable(availability);
        }

        // The adapter receives the same list instance, with the flags updated above.
        storeSettingsFragment.adapter.setPacks(packs);
        GoogleAnalyticsTracker.sendEvent("Sticker store gallery" + (displayMode == 1 ? " (overlay)" : ""), "Sticker pack download", String.valueOf(pack.getId()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without data are ignored. A result code equal to 300 is passed up unchanged and
        // this screen finishes, so the caller of start receives it.
        if (data == null) { return; }
        if (resultCode == REQUEST_CODE_MAIN) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Fire-and-forget: the API call runs on the common pool and this method returns at once.
     */
    public static void updateAvailability(final StickerPack pack, final boolean isAvailable) {
        CysavikApp.getInstance().executeOnCommonPool(() -> sendAvailability(pack, isAvailable));
    }

    private static void sendAvailability(final StickerPack pack, final boolean isAvailable) {
        // An ApiException is swallowed, so callers never learn that the server update failed, and
        // local flags stay as they were set.
        try {
            ApiService.getInstance().setStickerPackActive(pack.getId(), isAvailable);
        } catch (ApiException ignored) {
        }
    }

}
