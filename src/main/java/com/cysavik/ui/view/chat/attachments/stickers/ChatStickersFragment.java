/*
 * Hosts the chat sticker panel: a horizontal strip of sticker packs and a child container that
 * shows the chosen pack as a sticker page or, for the search pack, as a search list. The pack list
 * is built by loadPacks (repository, filtered, ordered, with optional most-used and search entries
 * prepended) and shared as one list with StickerPackAdapter. Tapping a pack or restoring selection
 * goes through setCurrentPack, then showPack, then showPackFragment, which swaps the child
 * fragment and reports the new panel height to the chat attachment controller. Selection, pager
 * page and a stale flag are saved in onPause and onStop and reapplied in onStart. Packs that are
 * not downloaded trigger a delayed background check, a confirmation dialog and a download whose
 * observer is disposed in onDestroyView.
 */
package com.cysavik.ui.view.chat.attachments.stickers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database1.StickerPack;
import com.cysavik.events.Event;
import com.cysavik.model.sticker.StickerPackRepository;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.service.download.exception.LowMemoryException;
import com.cysavik.service.download.tasks.StickerPackDownloadTask;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.StoreActivity;
import com.cysavik.ui.adapter.stickers.StickerPackAdapter;
import com.cysavik.ui.fragment.BaseFragment;
import com.cysavik.ui.fragment.chat.ChatFragment;
import com.cysavik.ui.view.GuardedAlertDialog;
import com.cysavik.ui.view.chat.attachments.AudioRecordStateListener;
import com.cysavik.ui.view.chat.attachments.stickersearch.StickerSearchListFragment;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ProgressObserver;
import com.cysavik.util.ids.StickerPackCache;
import com.cysavik.util.ids.DefaultStickerPacks;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.AndroidSupportInjection;
import dagger.android.support.HasSupportFragmentInjector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;

public class ChatStickersFragment extends BaseFragment implements HasSupportFragmentInjector {

    /**
     * Pack saved in onPause and reselected in onStart when no reload is needed; cleared in
     * onDestroy only when it is the search pack.
     */
    public StickerPack selectedPack;
    public int selectedPosition;
    private ArrayList<StickerPack> packs;
    private RecyclerView packList;
    private StickerPackAdapter packAdapter;
    private View storeContainer;
    private View storeSale;
    private AlertDialog dialog;
    private AlertDialog.Builder dialogBuilder;
    private final String tag = ChatStickersFragment.class.getSimpleName();
    private boolean fromChat;
    /**
     * Set in onStop so the next onStart reloads the packs from the repository; reset in
     * onDestroyView.
     */
    private boolean needsUpdate;
    private StickerPack currentPack;
    private int currentPackIndex;
    /**
     * Set by setPageNumber and consumed by the next showPack, which then passes pageNumber to the
     * new page fragment once.
     */
    private boolean pendingPageRestore;
    private int pageNumber;
    /**
     * Side length handed to each page fragment: one third of the height argument, capped at the
     * sticker_in_pager_side_size dimension.
     */
    private int stickerSideSize;
    private AudioRecordStateListener chatModel;
    private io.reactivex.disposables.CompositeDisposable disposables;
    private final String heightKey = "height";
    @Inject
    DownloadClient downloadManager;

    @Inject
    public DispatchingAndroidInjector<Fragment> fragmentInjector;

    @Override
    public void onAttach(Context context) {
        AndroidSupportInjection.inject(this);
        super.onAttach(context);
    }

    @Override
    public AndroidInjector<Fragment> supportFragmentInjector() {
        return fragmentInjector;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            fromChat = arguments.getBoolean("tyutyugyu75h7h57567", false);

            int height = arguments.getInt("asdfghjk");

            // Example: a height of 900 gives 300; if the dimension resolves to 250 px the cap
            // makes it 250. Without the arguments bundle the value stays 0.
            stickerSideSize = height / 3;
            stickerSideSize = stickerSideSize > getResources().getDimensionPixelSize(R.dimen.sticker_in_pager_side_size) ?
                    getResources().getDimensionPixelSize(R.dimen.sticker_in_pager_side_size) : stickerSideSize;
        }
        disposables = new io.reactivex.disposables.CompositeDisposable();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ChatFragment chatFragment = null;
        if (getActivity() instanceof ChatActivity) {
            chatFragment = ((ChatActivity) getActivity()).getChatFragment();
        }

        // Only a ChatActivity host provides an attachment controller; elsewhere chatModel stays
        // null and panel height updates in showPackFragment are skipped.
        this.chatModel = chatFragment != null ? chatFragment.attachmentController : null;

        View view = inflater.inflate(R.layout.popup_chat_stickers, null);

        // On the first view creation packAdapter is still null, so this returns without effect; it
        // only acts on a recreated view.
        insertRecentEntry();

        if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asd123efgbbm8", false)) {
            TinyDbWrap.TinyDbHolder.getInstance().putBoolean("asd123efgbbm8", true);
        }

        final View badge = view.findViewById(R.id.badge);

        badge.setVisibility(AppUtils.isFirstLaunchB() ? View.VISIBLE : View.GONE);

        packs = loadPacks();

        StringBuilder builder = new StringBuilder(" load packs = ");

        builder.append(packs.size());


        packAdapter = new StickerPackAdapter(packs, getActivity().getLayoutInflater());

        packAdapter.setHasStableIds(true);

        // Taps are routed through onPackSelected, which ignores the pack that is already selected.
        packAdapter.itemClickListener = (v, data) -> onPackSelected(v, data);

        storeContainer = view.findViewById(R.id.store_container);

        storeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                badge.setVisibility(View.GONE);
                StoreActivity.start(getActivity(), fromChat ? 0 : 1);
            }
        });

        storeSale = view.findViewById(R.id.store_sale);

        storeSale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                badge.setVisibility(View.GONE);
                StoreActivity.start(getActivity(), fromChat ? 0 : 1);
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        packList = view.findViewById(R.id.stickers_pack_list);

        packList.setHasFixedSize(true);

        packList.setLayoutManager(linearLayoutManager);

        packList.setItemAnimator(null);

        packList.setAdapter(packAdapter);


        return view;
    }

    private void onPackSelected(View v, Object data) {
        StickerPack stickerPack = (StickerPack) data;

        // indexOf uses equals on the adapter's list; a tap on the selected index does nothing, so
        // the child fragment is not rebuilt.
        if (packAdapter.getSelectedIndex() != packAdapter.packs.indexOf(stickerPack)) {
            setCurrentPack(stickerPack);
            // Id 0 is the most-used pack (showPack passes it as recent), which also gets
            // notifyPackFragment.
            if (stickerPack.getId() == 0) {
                notifyPackFragment();
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Captures the pack, its index in packs and the visible pager page so onStart and a later
        // showPack can restore them.
        selectedPack = getSelectedPack();

        currentPackIndex = getCurrentPackIndex();

        PageSource pageFragment = getPagerFragment();

        if (pageFragment != null) {
            pageNumber = pageFragment.getCurrentItem();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        needsUpdate = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        StringBuilder builder = new StringBuilder();

        builder.append("lifecycle onStart")
                .append(" isNeedUpdate ").append(needsUpdate)
                .append(" this.stickerPack ").append(selectedPack != null ? selectedPack.getId() : "null ")
                .append(" currentItemPos ").append(selectedPosition)
                .append(" mPacks.get(0) ").append(packs.get(0).getId());

        // After a stop the pack set may have changed, so the list is rebuilt; restoreSelection
        // keeps the old selection when its id still exists, otherwise the first pack is selected
        // and shown.
        if (needsUpdate) {
            needsUpdate = false;

            ArrayList<StickerPack> newPacks = loadPacks();

            if (restoreSelection(newPacks)) {
                packs = newPacks;
            } else {
                packs = newPacks;

                packAdapter.selectIndex(0);

                setCurrentPack(packs.get(0));

                packList.scrollToPosition(0);
            }

            // The adapter holds the same list object as packs, so later index lookups on either
            // agree.
            packAdapter.packs = packs;
            packAdapter.notifyDataSetChanged();


        } else {

            // Without a reload the saved pack is reselected at its saved adapter position.
            if (selectedPack != null) {

                builder.append("set currentItemPos ").append(selectedPosition).append(" stickerPack ").append(selectedPack.getId());

                packAdapter.selectIndex(selectedPosition);

                setCurrentPack(selectedPack);

                packAdapter.selectPack(selectedPack);

            } else {

                // Id -1 marks the search pack; when it sits first, index 1 is chosen so the panel
                // does not open on search.
                int item = packs.get(0).getId() != -1 ? 0 : 1;

                packAdapter.selectIndex(item);

                setCurrentPack(packs.get(item));

                packList.scrollToPosition(0);
            }
        }

        // The sale banner shows only while the pack order holds exactly one pack id and the
        // preference flag, defaulting to true, is set.
        boolean sale = StickerPackCache.CacheManager.getInstance().getPackOrder().size() == 1 && TinyDbWrap.TinyDbHolder.getInstance().getBoolean("asdkm4l5y3123rsdfv345ys", true);

        storeSale.setVisibility(sale ? View.VISIBLE : View.GONE);

        downloadManager.subscribe(StickerPackDownloadTask.class, new StickerSubscriberFactoryLambdaD(this));
    }


    ProgressObserver subscribeDownload(StickerPack stickerPack) {
        ProgressObserver<Integer> observer = createDownloadObserver();
        disposables.add(observer);
        return observer;
    }

    private void setCurrentPack(StickerPack stickerPack) {
        // Analytics are sent only when the panel was opened from a chat, per the argument read in
        // onCreate.
        if (fromChat) {
            GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker group chosen", stickerPack.getId().toString(), stickerPack.getId());
        }
        // The child fragment is swapped before currentPack is updated, so getSelectedPack still
        // returns the previous pack while showPack runs.
        showPack(stickerPack);

        currentPack = stickerPack;

        StringBuilder builder = new StringBuilder("stickerpackId: ");
        builder.append(stickerPack.getId());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes every download observer added here, so no callback touches views or packs after
        // the view is gone.
        disposables.clear();

        chatModel = null;

        needsUpdate = false;

        // The adapter outlives the view, so its selection is reset to the first pack for the next
        // onCreateView.
        packAdapter.selectedIndex = 0;

        packAdapter.selectPack(packAdapter.packs.get(0));
        packAdapter.notifyItemChangedSafely(0);

        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof ChatActivity) {
            ChatActivity chatActivity = (ChatActivity) activity;
            if (!GuardedAlertDialog.canShowDialog(chatActivity, dialog)) {
                chatActivity.pendingSticker = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The search pack (id -1) is not kept, so a new view never restores straight into search.
        if (selectedPack != null && selectedPack.getId() == -1) {
            selectedPack = null;
        }
    }

    public final void insertRecentEntry() {
        if (AppUtils.isActivityGone(getActivity())) return;
        // Adds the most-used pack only when the adapter has items, its first item id is not 0 and
        // the most-used id cache is non-empty.
        if (packAdapter != null && packAdapter.getItemCount() > 0 && packAdapter.getItemId(0) != 0) {
            if (StickerPackCache.CacheManager.getInstance().getIds().size() > 0) {
                packs.add(0, DefaultStickerPacks.createMostUsedPack());
                packAdapter.notifyItemInsertedSafely(0);
            }
        }
    }

    private ArrayList<StickerPack> loadPacks() {

        ArrayList<StickerPack> cachePacks = new StickerPackRepository().loadAllPacks();

        // An empty repository is reported and replaced by a single fallback pack with id 2 so
        // later get(0) calls have an element.
        if (cachePacks.size() == 0) {
            CysavikApp.reportRuntimeError(new RuntimeException("ChatStickerPacksFragment cachePacks size 0 fuck"));
            cachePacks.add(new StickerPack(2L, "Cysavik"));
        }

        new StringBuilder().append("cachePacks size = ").append(cachePacks.size());

        ArrayList<StickerPack> packs = filterPacks(cachePacks);

        new StringBuilder().append("cachePacks filter size = ").append(packs.size());

        ArrayList<Long> list = StickerPackCache.CacheManager.getInstance().getPackOrder();

        // Packs listed in the saved pack order come first in that order; the rest follow, sorted
        // by getPosition. Example: order [5, 2] and packs 2, 5, 7 (position 3), 9 (position 1)
        // sort to 5, 2, 9, 7.
        Collections.sort(packs, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                StickerPack pack1 = (StickerPack) o1;
                StickerPack pack2 = (StickerPack) o2;

                int pos1 = list.indexOf(pack1.getId());
                int pos2 = list.indexOf(pack2.getId());

                new StringBuilder().append("pos1 name ").append(pack1.getName()).append(" ").append(pos1)
                        .append(" pos2 name ").append(pack2.getName()).append(" ").append(pos2);

                if (pos1 != -1 && pos2 != -1) {
                    if (pos1 > pos2) {
                        return 1;
                    } else if (pos1 < pos2) {
                        return -1;
                    }
                    return 0;
                } else if (pos1 != -1) {
                    return -1;
                } else if (pos2 != -1) {
                    return 1;
                } else {
                    if (pack1.getPosition() > pack2.getPosition()) {
                        return 1;
                    } else if (pack1.getPosition() < pack2.getPosition()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // The search pack is inserted first and the most-used pack then in front of it, giving
        // most-used, search, then the sorted packs.
        if (getResources().getBoolean(R.bool.sticker_search) && getActivity() instanceof ChatActivity) {
            packs.add(0, DefaultStickerPacks.createSearchPack());
        }

        if (StickerPackCache.CacheManager.getInstance().getIds().size() > 0) {
            packs.add(0, DefaultStickerPacks.createMostUsedPack());
        }

        return packs;
    }

    private static ArrayList<StickerPack> filterPacks(ArrayList<StickerPack> src) {
        ArrayList<Long> availableAssetIds = StickerPackCache.CacheManager.getInstance().getAvailableIds();

        // With no available ids nothing can be matched, so the error is reported and the
        // unfiltered list is returned; otherwise only packs whose id is in the available list
        // remain, possibly none.
        if (availableAssetIds.size() == 0) {
            CysavikApp.reportRuntimeError(new RuntimeException("ChatStickerPacksFragment filterPacks size 0 fuuuuck"));
            return src;
        }

        ArrayList<StickerPack> result = new ArrayList<>();

        for (StickerPack pack : src) {
            if (availableAssetIds.contains(pack.getId())) {
                result.add(pack);
            }
        }

        return result;
    }

    private void showPack(StickerPack pack) {
        boolean isSearchPack = pack.getId() == -1;

        // Only regular packs (not recent 0, not search -1) that are not already downloading get
        // the background download check.
        if (pack.getId() != 0 && !isSearchPack && !pack.isDownloading()) {
            CysavikApp.getInstance().executeOnCommonPool(new DownloadCheckTask(this, pack));
        }

        Bundle args = new Bundle();
        args.putLong("pack_id", pack.getId());
        args.putBoolean("recent", pack.getId() == 0);
        args.putInt("sticker_side_size", stickerSideSize);

        if (pendingPageRestore) {
            args.putInt("page_number", pageNumber);
            pendingPageRestore = false;
        }
        final Fragment f;
        if (isSearchPack) {
            f = new StickerSearchListFragment();
        } else {
            f = new StickerPageFragment();
        }
        f.setArguments(args);


        // If the fragment is detached or has no host, showing is retried once after 200 ms on the
        // main thread and the retry runs only if the fragment is added by then.
        if (getHost() == null || AppUtils.isFragmentDetached(ChatStickersFragment.this)) {
            CysavikApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getHost() != null && isAdded()) {
                        showPackFragment(f, isSearchPack);
                    }
                }
            }, 200);
            CysavikApp.reportRuntimeError(new RuntimeException("setStickerPack getHost == null!"));
        } else {
            showPackFragment(f, isSearchPack);
        }
    }

    /**
     * The host activity must be a BaseAppCompatActivity. A commit after the state is saved throws, so
     * nothing is shown then.
     */
    private void showPackFragment(Fragment f, boolean isSearchPack) {
        FragmentActivity activity = getActivity();

        if (activity != null && !((BaseAppCompatActivity) activity).isSavedInstanceState()) {
            // Both child kinds are added under StickerPagerFragment's class name, so
            // getPagerFragment finds whichever one is currently shown.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.stickers_container, f, StickerPagerFragment.class.getName())
                    .commit();

            if (chatModel != null) {
                //update subscreen height
                int orientation = getResources().getConfiguration().orientation;
                int subKeyboardScreenHeight;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    subKeyboardScreenHeight = TinyDbWrap.TinyDbHolder.getInstance().getLandscapeKeyboardHeight();
                } else {
                    subKeyboardScreenHeight = TinyDbWrap.TinyDbHolder.getInstance().getPortraitKeyboardHeight();
                }

                int dif = 0;
                // Search adds the search bar height. Example: a portrait keyboard height of 800
                // and a search height of 120 report 920 with isSearchPack true.
                if (isSearchPack) {
                    dif = (int) getResources().getDimension(R.dimen.sticker_search_height);
                }

                chatModel.onStateChanged(subKeyboardScreenHeight + dif, isSearchPack);
            }

            if (isSearchPack) {
                GoogleAnalyticsTracker.sendEvent("Sticker search", "Search button clicked");
            }
        }
    }

    public final PageSource getPagerFragment() {
        if (!isAdded()) return null;
        // Returns null before the fragment is added or when no child under the pager tag exists;
        // the found child is cast to PageSource.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(StickerPagerFragment.class.getName());
        if (fragment != null) {
            return (PageSource) fragment;
        } else {
            return null;
        }
    }

    public final void notifyPackFragment() {
        StringBuilder builder = new StringBuilder();

        builder.append(" getHost ").append(getHost() != null);


        if (getHost() != null) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(StickerPageFragment.class.getName());

            if (fragment != null) {
                if (fragment instanceof StickerPageFragment) {
                    StickerPageFragment.noOp();
                }
            }
        }
    }


    public final StickerPack getSelectedPack() {
        if (currentPack != null) {
            return currentPack;
        } else {
            return null;
        }
    }

    /**
     * Runs on the main thread via DownloadCheckTask. Returns early for a downloaded pack, a
     * detached fragment, a non-chat host or when GuardedAlertDialog.canShowDialog returns true.
     */
    private synchronized void showDownloadDialog(final StickerPack pack) {

        StringBuilder builder = new StringBuilder();

        builder.append("is Integr ").append(pack.isDownloaded());

        if (pack.isDownloaded()) {
            return;
        }
        if (AppUtils.isFragmentDetached(this)) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ChatActivity) {
            ChatActivity chatActivity = (ChatActivity) activity;
            if (GuardedAlertDialog.canShowDialog(chatActivity, dialog)) {
                return;
            }
            dialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle(getString(R.string.sticker_alert_title))
                    .setMessage(getString(R.string.sticker_alert_desc))
                    .setCancelable(true)
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            // The task's subscriber joins disposables, so leaving the view
                            // disposes it.
                            StickerPackDownloadTask downloadTask = new StickerPackDownloadTask(pack, createDownloadObserver());

                            disposables.add(downloadTask.getSubscriber());

                            downloadManager.addTask(downloadTask);

                            GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker pack download resume", String.valueOf(pack.getId()));
                        }
                    });
            // A dialog that is already showing is reused instead of creating a second one.
            if (dialog == null || !dialog.isShowing()) {
                dialog = dialogBuilder.create();
            }
            //для проверки уже отображенного диалога
            if (!dialog.isShowing() && !AppUtils.isFragmentDetached(this)) {
                dialog.show();
            }
        }
    }

    /**
     * Returns true and flags the matching pack in newPacks when the adapter's selected pack (or
     * its first pack if none is flagged) still exists by id; otherwise returns false, flagging
     * newPacks' first pack unless a page restore is pending.
     */
    private boolean restoreSelection(ArrayList<StickerPack> newPacks) {
        StickerPack selectedPack = packAdapter.packs.get(0);

        for (int i = 0; i < packAdapter.packs.size(); i++) {
            if (packAdapter.packs.get(i).getSelected()) {
                selectedPack = packAdapter.packs.get(i);
                break;
            }
        }

        for (StickerPack pack : newPacks) {
            if (pack.getId().equals(selectedPack.getId())) {
                pack.setSelected(true);
                return true;
            }
        }
        if (!pendingPageRestore) {
            selectedPack = newPacks.get(0);
            selectedPack.setSelected(true);
        } else {
            pendingPageRestore = true;
        }

        return false;
    }


    /**
     * The page is applied to the next child fragment created by showPack.
     */
    public final void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        pendingPageRestore = true;
    }

    public final int getCurrentPackIndex() {
        // Returns -1 when currentPack is null or no longer in packs.
        return packs.indexOf(currentPack);
    }

    /**
     * Callback contract for private sticker and sticker text events.
     */
    public interface StickerEventListener {

        void onPrivateStickerEvent(Event.PrivateStickerEvent event);

        void onStickerTextEvent(Event.StickerTextEvent event);
    }

    /**
     * Runs on the common pool; the weak reference keeps a pending task from holding the fragment
     * reachable after it is destroyed.
     */
    private static final class DownloadCheckTask implements Runnable {

        StickerPack pack;

        private WeakReference<ChatStickersFragment> fragmentRef;

        public DownloadCheckTask(ChatStickersFragment chatStickersFragment, StickerPack pack) {
            this.fragmentRef = new WeakReference<>(chatStickersFragment);
            this.pack = pack;
        }

        @Override
        public final void run() {
            // Sleeping here blocks only the pool thread, not the UI.
            SystemClock.sleep(500); //short delay before checking the pack state
            // The dialog is offered only for a pack that is neither downloading nor intact, and is
            // posted to the main thread because it touches views.
            if (!pack.isDownloading() && !pack.isIntegrity()) {
                final ChatStickersFragment fragment = fragmentRef.get();
                if (fragment != null) {
                    CysavikApp.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.showDownloadDialog(pack);
                        }
                    });
                }
            }
        }
    }

    private ProgressObserver<Integer> createDownloadObserver() {
        return new ProgressObserver<Integer>() {
            @Override
            public void onNext(Integer percent) {
                super.onNext(percent);

                // selectedPack is read when each progress event arrives, so the flag lands on
                // whatever pack is saved then, or nowhere if it is not in packs.
                int selectedPackPos = packs.indexOf(selectedPack);
                if (selectedPackPos >= 0) {
                    packs.get(selectedPackPos).setDownloading(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);

                // Low storage gets its own warning; any other failure shows a generic download
                // error.
                if (e instanceof LowMemoryException) {
                    MessageHelper.showLowStorageWarning();
                } else {
                    MessageHelper.showToast(getString(R.string.error_download));
                }

            }

            @Override
            public void onComplete() {
                super.onComplete();

                // The finished pack is shown again only if it is still the adapter's selected
                // pack, so the page reloads with the downloaded stickers.
                if (selectedPack != null) {
                    if (packs.get(packAdapter.getSelectedIndex()) != null && selectedPack.getId().equals(packs.get(packAdapter.getSelectedIndex()).getId())) {
                        showPack(selectedPack);
                    }
                }
            }


        };
    }

}
