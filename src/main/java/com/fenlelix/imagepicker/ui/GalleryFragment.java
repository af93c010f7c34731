/*
 * Shows one album of the picker as a three-column grid and turns taps on its cells into results
 * for the hosting GalleryActivity. onCreate reads the fragment arguments. onCreateView builds the
 * views and subscribes to the album through MediaRepository, and that subscription's callback
 * refills the adapter. Cell taps arrive as EventBus events posted by ImageViewHolder and are
 * handled only between onResume and onPause. A pick event toggles selection; the other event
 * either returns a single item, checks and scans a video, or opens a full-screen preview.
 * Selection state lives in the activity, which this fragment asks to select, deselect and relabel.
 */
package com.fenlelix.imagepicker.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlelix.imagepicker.data.MediaRepository;
import com.fenlelix.imagepicker.model.MediaItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryFragment extends Fragment {

    private static final String TAG = "d";

    private CompositeDisposable subscriptions;
    /**
     * Selected items keyed by adapter position. Only ImagePickEvent handling fills and empties
     * this map; the result built in onDoneClicked reads the activity's own selection instead.
     */
    HashMap<Integer, MediaItem> selectedItems;

    GalleryAdapter adapter;
    private RecyclerView recyclerView;
    private CustomImageView backButton;
    private ViewGroup selectedLayout;

    private View previewLayout;
    private CustomImageView previewImage;
    /**
     * True when the previewed item was already selected before the preview opened. hidePreview
     * deselects the item only when this is false, so opening a preview selects the item
     * tentatively.
     */
    private boolean previewReady;
    private ImageView sendButton;
    private View checkImage;

    /**
     * Adapter position of the most recent tap. It is written at the end of ImageRemoveEvent
     * handling, and hidePreview uses it to refresh that cell.
     */
    private int lastPosition;

    String title;
    TextView titleView;
    ViewGroup progressLayout;
    GalleryActivity activity;
    private Consumer<ArrayList<MediaItem>> imagesCallback;

    boolean isVideo = false;
    private boolean previewOnly;

    private Boolean multipleAllowed;

    /**
     * Argument keys read in onCreate; callers must store their values under these exact strings.
     */
    public static final String IS_VIDEO = "asadgaasgaf9w";
    public static final String TITLE = "zvjieilllwsf";
    public static final String PREVIEW_ONLY = "w8er97w89r879w8e7r9w8e7r8";
    public static final String MULTIPLE_ALLOWED = "8fa7s87d9f8798ds7a9f87";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        isVideo = args.getBoolean(IS_VIDEO, false);
        title = args.getString(TITLE, "");
        previewOnly = args.getBoolean(PREVIEW_ONLY, false);
        // Multiple selection defaults to true when the caller does not set it.
        multipleAllowed = args.getBoolean(MULTIPLE_ALLOWED, true);
        subscriptions = new CompositeDisposable();
        imagesCallback = items -> onImagesLoaded(items);
    }

    /**
     * Runs for each list the repository delivers. The adapter check covers a delivery that arrives
     * before onCreateView has built the adapter, and the selection label is refreshed in either
     * case.
     */
    private void onImagesLoaded(ArrayList<MediaItem> items) throws Exception {
        if (adapter != null) {
            adapter.replaceItems(items);
        }
        activity.updateSelectionLabel();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_img_pick, container, false);
        activity = (GalleryActivity) getActivity();
        titleView = (TextView) view.findViewById(R.id.title);
        // The title _all_item_name marks the combined album, so it is replaced by a localized
        // all-videos or all-pictures label; any other title is shown as given.
        if (title.equals("_all_item_name")) {
            if (isVideo) {
                titleView.setText(getString(R.string.gallery_all_videos));
            } else {
                titleView.setText(getString(R.string.gallery_all_pics));
            }
        } else {
            titleView.setText(title);
        }
        progressLayout = (ViewGroup) view.findViewById(R.id.progress);
        backButton = (CustomImageView) view.findViewById(R.id.back);
        backButton.setOnClickListener(v -> onBackClicked(v));
        sendButton = (CustomImageView) view.findViewById(R.id.sendBtn);
        selectedLayout = (ViewGroup) view.findViewById(R.id.selected_layout);
        // In single-choice mode the selection bar and send button are hidden and no done handler
        // is attached, because a tap returns its item at once.
        if (!multipleAllowed) {
            selectedLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            selectedLayout.setOnClickListener(v -> onDoneClicked(v));
        }

        selectedItems = new HashMap<>();

        // The adapter starts empty and is filled by onImagesLoaded once the subscription delivers.
        adapter = new GalleryAdapter((GalleryActivity) getActivity(), new ArrayList<MediaItem>(), multipleAllowed, previewOnly);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        previewLayout = view.findViewById(R.id.preview_layout);
        previewLayout.setOnClickListener(v -> onPreviewClicked(v));
        checkImage = view.findViewById(R.id.check_image);
        previewImage = (CustomImageView) view.findViewById(R.id.preview);

        // 1 loads videos, 0 loads images
        subscriptions.clear();
        // The clear above drops any subscription left from an earlier view of this fragment, so
        // only one album feed updates the adapter.
        if (isVideo) {
            subscriptions.add(MediaRepository.InstanceHolder.getInstance().subscribeAlbum(1, title, imagesCallback));
        } else {
            subscriptions.add(MediaRepository.InstanceHolder.getInstance().subscribeAlbum(0, title, imagesCallback));
        }

        // The check mark starts hidden in preview-only mode, and dimmed and disabled otherwise.
        setCheckVisible(false);

        return view;
    }

    /**
     * Back first closes an open preview; only when no preview is shown does it pop the fragment
     * back stack.
     */
    private void onBackClicked(View v) {
        if (isPreviewShown()) {
            hidePreview();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Builds the picker result from the activity's selection in its iteration order and keeps at
     * most the first 10 URIs. For example, 12 selected items give a result of 10 URIs. With
     * nothing selected, the activity finishes as cancelled.
     */
    private void onDoneClicked(View v) {
        final GalleryActivity galleryActivity = (GalleryActivity) getActivity();
        final ArrayList<Uri> filePaths = new ArrayList<>();
        for (MediaItem item : galleryActivity.selectedItems) {
            if (filePaths.size() < 10) {
                filePaths.add(item.uri);
            }
        }
        if (filePaths.size() == 0) {
            galleryActivity.setResult(GalleryActivity.RESULT_CANCELED);
            galleryActivity.finish();
            return;
        }
        Intent intent = galleryActivity.buildResultIntent(filePaths);
        // The is_video flag is read from the fragment registered under this class's name tag; when
        // no such fragment is found, the extra is left out.
        final GalleryFragment fragment = (GalleryFragment) galleryActivity.getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
        if (fragment != null) {
            intent.putExtra("is_video", fragment.isVideo);
        }
        galleryActivity.setResult(Activity.RESULT_OK, intent);
        galleryActivity.finish();
    }

    private void onPreviewClicked(View view) {
        hidePreview();
    }

    /**
     * In preview-only mode this shows or hides the check mark; otherwise the mark stays visible
     * and is enabled or disabled with a matching alpha.
     */
    public final void setCheckVisible(boolean visible) {
        if (previewOnly) {
            checkImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            AppUtils.setEnabledWithAlpha(checkImage, visible);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here means cell taps are not handled while the fragment is paused. The
        // isRegistered checks keep repeated pause and resume calls from registering or
        // unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Clearing disposes the album subscription, so the repository stops calling imagesCallback
        // once the fragment is destroyed.
        subscriptions.clear();
        super.onDestroy();
    }

    /**
     * Handles a tap on a cell, posted by ImageViewHolder.onItemClicked. An item whose thumbnail
     * failed to load has checked set to true and is rejected with a toast.
     */
    public void onEvent(Event.ImageRemoveEvent event) {
        if (event.image.checked) {
            MessageHelper.showStringToastDefault(R.string.another_img);
            return;
        }
        // In single-choice mode the tapped item's URI is returned at once with result code 210.
        if (!multipleAllowed) {
            // send selected file
            final Intent data = new Intent();
            data.putExtra("sadfadfasdfsadf89sdf", event.image.uri);
            GalleryActivity activity = ((GalleryActivity) getActivity());
            activity.setResult(210, data);
            activity.finish();
            return;
        } else if (event.image.video) {
            progressLayout.setVisibility(View.VISIBLE);
            GalleryActivity activity = (GalleryActivity) getActivity();

            // A video is accepted only when its path is non-empty and the file is not empty;
            // otherwise a toast is shown and both loading indicators are hidden. An accepted video
            // is scanned by the media scanner first, and the activity receives the path only in
            // the scan-completed callback.
            String path = event.image.uri.toString();

            if (TextUtils.isEmpty(path)) {
                MessageHelper.showStringToastDefault(R.string.verification_failed_video);
                activity.hideLoadingView();
                progressLayout.setVisibility(View.GONE);
            } else {
                File file = new File(path);
                if (AppUtils.isFileEmpty(file)) {
                    MessageHelper.showStringToastDefault(R.string.verification_failed_video);
                    activity.hideLoadingView();
                    progressLayout.setVisibility(View.GONE);
                } else {
                    MediaScannerConnection.scanFile(activity, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String scannedPath, Uri uri) {
                            activity.onVideoCompressed(path);
                        }
                    });
                }
            }
        } else {
            //handle image
            previewLayout.setVisibility(View.VISIBLE);
            previewLayout.setTag(event.image);
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setDuration(150);
            previewLayout.setAnimation(animation);
            animation.start();

            final MediaItem item = event.image;

            String url = "file://" + item.uri.toString();

            // The memory cache entry for this URL is removed first, so the preview is decoded
            // again with previewOptions rather than served from memory.
            com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
            ImageLoader.getInstance().displayImage(url, previewImage, ImageOptions.DisplayOptions.getInstance().previewOptions);

            sendButton.setVisibility(View.GONE);
            // previewReady records the selection state before this branch selects the item;
            // hidePreview relies on it to undo the selection.
            previewReady = activity.isSelected(item);
            if (!activity.isSelected(item)) {
                activity.selectItem(item);
            }
            activity.updateSelectionLabel();
            adapter.notifyItemChangedSafely(lastPosition);
        }
        // Stored last, so the notifyItemChangedSafely call above refreshes the cell of the
        // previous tap, while hidePreview later refreshes this one.
        lastPosition = event.index;
    }

    /**
     * Handles a selector tap posted by ImageViewHolder.onSelectorClicked. Album headers are
     * ignored, and items whose thumbnail failed to load are rejected with a toast.
     */
    public void onEvent(Event.ImagePickEvent event) {
        final MediaItem item = event.image;
        final Integer index = event.index;

        if (item.albumHeader) {
            return;
        }

        if (item.checked) {
            MessageHelper.showStringToastDefault(R.string.another_img);
            return;
        }


        // When selectItem returns false, the item is deselected and removed from selectedItems;
        // when it returns true, the item is stored under its adapter index.
        if (!activity.selectItem(item)) {
            activity.deselectItem(item);
            selectedItems.remove(index);
        } else {
            selectedItems.put(index, item);
        }

        activity.updateSelectionLabel();
        adapter.notifyItemChangedSafely(event.index);
    }

    /**
     * Hides the preview and takes the item from the tag set when the preview opened. If that item
     * was not selected before the preview, its tentative selection is undone and its cell is
     * refreshed.
     */
    public final void hidePreview() {
        previewLayout.setVisibility(View.GONE);
        final MediaItem selectedImage = (MediaItem) previewLayout.getTag();
        if (!previewReady) {
            activity.deselectItem(selectedImage);
            activity.updateSelectionLabel();
            adapter.notifyItemChangedSafely(lastPosition);
        }


    }

    public final boolean isPreviewShown() {
        return previewLayout.getVisibility() == View.VISIBLE;
    }
}
