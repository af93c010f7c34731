/*
 * Binds one grid cell of the picker to a MediaItem and reports taps on it through EventBus. bind
 * always refreshes the selection indicator but reloads the thumbnail and labels only when the item
 * differs from the one bound last. Video thumbnails missing from the disk cache are built on a
 * background pool and saved there for later binds. A tap on the cell posts an ImageRemoveEvent and
 * a tap on the selector posts an ImagePickEvent; both carry the current item and position and are
 * handled by GalleryFragment.
 */
package com.fenlelix.imagepicker.ui;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlelix.imagepicker.model.MediaItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.TimeFormatter;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import java.io.File;

public class ImageViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = "c";

    private View itemView;
    private CustomImageView thumbnail;
    private ViewGroup albumLayout;
    private TextView albumNameView;
    private TextView countView;
    private ViewGroup selectedLayout;
    private View selectorView;

    /**
     * Position and item from the latest bind. The click listeners read these fields when a click
     * happens, not when the listeners are attached.
     */
    private int position;
    private MediaItem item;

    private final boolean selectable;

    /**
     * When this is true, or when selectable is false, the per-cell selector is hidden at the end
     * of bind.
     */
    private boolean multiSelect;

    public ImageViewHolder(View view, boolean selectable, boolean multiSelect) {
        super(view);
        itemView = view;
        this.selectable = selectable;
        thumbnail = (CustomImageView) view.findViewById(R.id.thumbnail_image);
        albumLayout = (ViewGroup) view.findViewById(R.id.album_layout);
        albumNameView = (TextView) view.findViewById(R.id.album_name);
        countView = (TextView) view.findViewById(R.id.count);
        selectedLayout = (ViewGroup) view.findViewById(R.id.selected_layout);
        selectorView = view.findViewById(R.id.selector_view);
        this.multiSelect = multiSelect;
    }

    public final void bind(final MediaItem item,
            boolean selected,
            final int position) {
        this.position = position;

        // Album headers show selectedLayout and no selector; other cells show the selector in the
        // state passed in.
        if (item.albumHeader) {
            selectorView.setVisibility(View.GONE);
            selectedLayout.setVisibility(View.VISIBLE);
        } else {
            selectorView.setVisibility(View.VISIBLE);
            updateSelectorState(selected);
        }

        // The thumbnail and labels load only for a new item, compared with MediaItem.equals; a
        // null previous item means this is the first bind.
        if (this.item == null || !this.item.equals(item)) {

            if (item.video) {
                final String url = "file://" + item.uri;
                File cacheFile = ImageLoader.getInstance().getDiskCache().get(url);
                if (cacheFile.exists()) {
                    ImageLoader.getInstance().displayImage(url, thumbnail, ImageOptions.DisplayOptions.getInstance().gridOptions);
                } else {
                    // Clearing the view keeps a recycled cell from showing the previous item's
                    // picture while the thumbnail is built.
                    thumbnail.setImageDrawable(null);
                    // build the video thumbnail in the background and put it into the disk cache
                    CysavikApp.getInstance().executeOnCommonPool(() -> cacheThumbnail(item));
                }
            }

            if (item.albumHeader) {
                ImageLoader.getInstance().displayImage("file://" + item.uri.toString(), thumbnail, ImageOptions.DisplayOptions.getInstance().cardOptions);
            } else {
                // checked records the load result. A failed load gets a placeholder background and
                // sets checked to true, which makes GalleryFragment reject taps on the item; a
                // later successful load resets it to false.
                ImageLoader.getInstance().displayImage("file://" + item.uri.toString(), thumbnail, ImageOptions.DisplayOptions.getInstance().iconOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        view.setBackgroundResource(R.drawable.stiker_chat_download);
                        item.checked = true;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        item.checked = false;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            }
            this.item = item;

            if (item.albumHeader) {
                albumLayout.setVisibility(View.VISIBLE);
                if (item.albumName.equals("_all_item_name")) {
                    if (item.video) {
                        albumNameView.setText(CysavikApp.getInstance().getString(R.string.gallery_all_videos));
                    } else {
                        albumNameView.setText(CysavikApp.getInstance().getString(R.string.gallery_all_pics));
                    }
                } else {
                    albumNameView.setText(item.albumName);
                }
                albumNameView.setVisibility(View.VISIBLE);
                countView.setText(String.valueOf(item.count));
            } else {
                // Video cells reuse the count label to show the duration formatted by
                // TimeFormatter, and they hide the album name.
                if (item.video) {
                    albumLayout.setVisibility(View.VISIBLE);
                    albumNameView.setVisibility(View.GONE);
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(String.valueOf(TimeFormatter.getInstance().getFormattedAudioTimeMillis(item.duration)));
                } else {
                    albumLayout.setVisibility(View.GONE);
                }
            }
        }

        // The listeners are set on every bind and read the item and position fields at click time.
        itemView.setOnClickListener(v -> onItemClicked(v));
        selectorView.setOnClickListener(v -> onSelectorClicked(v));

        // This check runs last, so it overrides the selector visibility set earlier in bind.
        if (!selectable || multiSelect) {
            selectorView.setVisibility(View.GONE);
        }
    }

    private static void cacheThumbnail(MediaItem item) {
        Bitmap bmp = ThumbnailUtils.createVideoThumbnail(item.uri.toString(), MediaStore.Video.Thumbnails.MINI_KIND);
        try {
            ImageLoader.getInstance().getDiskCache().save("file://" + item.uri, bmp);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    private void onItemClicked(View view) {
        EventBus.getDefault().post(new Event.ImageRemoveEvent(item, position));
    }

    private void onSelectorClicked(View view) {
        EventBus.getDefault().post(new Event.ImagePickEvent(item, position));
    }

    /**
     * The selected flag drives both the selector's selected state and the visibility of the
     * overlay layout.
     */
    private void updateSelectorState(boolean selected) {
        if (selected) {
            selectorView.setSelected(true);
            selectedLayout.setVisibility(View.VISIBLE);
        } else {
            selectorView.setSelected(false);
            selectedLayout.setVisibility(View.GONE);
        }
    }
}
