/*
 * Binds an image chat message to its bubble, choosing between a local file, a remote image and a
 * low-resolution preview placeholder. bind first resets the shared DownloadingLayout. It then
 * takes one of three paths: an own message with a local path, an image already marked loaded, or
 * an image still to fetch, where the download panel is shown and may start on its own. The image
 * view's tag holds the URI last shown, so a rebind can skip reloading. startDownload and the click
 * handlers set the message's downloading flag and post EventBus events, while loadPreview is
 * static and takes the target view as a parameter.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.DownloadingLayout;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.selection.ActionModeListener;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Subclasses supply the bubble layout; imIcon, context and the row click handling come from
 * MessageViewHolder.
 */
public abstract class ImageMessageHolder extends MessageViewHolder {
    protected Bitmap preview;
    /**
     * When set, a tap on the image goes to the row click instead of the download controls.
     */
    protected boolean delegateClick;
    /**
     * Panel over the image showing the file size and download progress; one instance per holder,
     * reset on every bind.
     */
    private DownloadingLayout downloadingLayout;

    ImageMessageHolder(Context context, View itemView, ActionModeListener clickListener, PositionTracker<MessageViewHolder> infoTracker) {
        super(context, itemView, clickListener, infoTracker);
        downloadingLayout = itemView.findViewById(R.id.downloading_layout);
    }

    @Override
    public void bind(final Message message, boolean isSelected) {
        super.bind(message, isSelected);
        new StringBuilder("bind ").append(message.isDownloading()).append(" hash ").append(downloadingLayout.hashCode());
        // The holder is reused across messages, so progress left from the previous message is
        // cleared and the panel hidden before a branch decides whether to show it again.
        downloadingLayout.stopDownload(true);
        downloadingLayout.setVisibility(View.GONE);
        // The listener captures this bind's message, so it is replaced on every bind rather than
        // set once in the constructor.
        downloadingLayout.setOnStartDownloadListener(v -> onDownloadClick(message, v));
        if (message.getIs_mine() && message.getLocal_path() != null) {
            new StringBuilder("first case ").append(downloadingLayout.hashCode());
            // Uses the local path when a file exists at it after dropping its first five
            // characters, otherwise the server URL, which may itself be null.
            String supportUrl = message.getLocal_path() != null && new File(message.getLocal_path().substring(5)).exists() ? message.getLocal_path() : message.getSupportUrl();

            String oldImageTag = (String) imIcon.getTag();
            // When the tag matches, imIcon already shows this image and nothing is reloaded.
            if (oldImageTag == null || (!oldImageTag.equals(supportUrl))) {
                if (preview != null && !preview.isRecycled()) {
                    preview.recycle();
                }

                imIcon.setImageDrawable(null);

                // With no usable URL, the raw local path is handed to the loader.
                if (supportUrl == null) {
                    ImageLoader.getInstance().displayImage(message.getLocal_path(), imIcon, ImageOptions.DisplayOptions.getInstance().galleryOptions);
                    imIcon.setTag(message.getLocal_path());
                } else if (!MemoryCacheUtils.findCachedBitmapsForImageUri(supportUrl, ImageLoader.getInstance().getMemoryCache()).isEmpty()) {
                    ImageLoader.getInstance().displayImage(supportUrl, imIcon, ImageOptions.DisplayOptions.getInstance().galleryOptions);
                    imIcon.setTag(supportUrl);
                } else {
                    // Not in memory: the stored local thumbnail is drawn first so the bubble has
                    // content while the full image loads.
                    loadPreview(message, true, imIcon);
                    ImageLoader.getInstance().displayImage(supportUrl, imIcon, ImageOptions.DisplayOptions.getInstance().galleryOptions);
                    imIcon.setTag(supportUrl);
                }
            }
            // Nothing needs downloading on this path, so a stale downloading flag is cleared.
            message.setDownloading(false);
        } else if (message.isLoadedImage()) {
            // The tag is set so that a later own-message bind on this holder compares against this
            // URL.
            imIcon.setTag(message.getSupportUrl());
            new StringBuilder(" Disk Cache exist ").append(downloadingLayout.hashCode());
            downloadingLayout.setVisibility(View.GONE);

            // The cached preview is drawn only when the full bitmap is not already in memory.
            if (MemoryCacheUtils.findCachedBitmapsForImageUri(message.getSupportUrl(), ImageLoader.getInstance().getMemoryCache()).isEmpty()) {
                loadPreview(message, false, imIcon);
            }
            ImageLoader.getInstance().displayImage(message.getSupportUrl(), imIcon, ImageOptions.DisplayOptions.getInstance().galleryOptions);
            message.setDownloading(false);
        } else {
            // Clearing the tag makes a later own-message bind always reload its image.
            imIcon.setTag(null);
            loadPreview(message, false, imIcon);
            new StringBuilder("Disk Cache not exist downloading ").append(message.isDownloading()).append(" hash ").append(downloadingLayout.hashCode());
            downloadingLayout.setVisibility(View.VISIBLE);
            downloadingLayout.setSize(message.getSize());
            // A download already in flight, flagged by startDownload, resumes its progress display
            // instead of starting another.
            if (message.isDownloading()) {
                downloadingLayout.startDownload(true);
            } else {
                // Auto-download setting, default 1: value 1 starts only on Wi-Fi, 2 starts on any
                // connection, and any other value leaves the panel waiting for a tap.
                switch (TinyDbWrap.TinyDbHolder.getInstance().getInt("d7a0s9d0a9s8d809", 1)) {
                    case 1:
                        if (AppUtils.isWifiConnected(context)) {
                            startDownload(message);
                        }
                        break;
                    case 2:
                        startDownload(message);
                        break;
                }
            }
        }

        imIcon.setOnClickListener(v -> onImageClick(message, v));
    }

    private void onDownloadClick(Message message, View v) {
        startDownload(message);
    }

    /**
     * While delegateClick is set, taps go to the base click handling. Otherwise a visible download
     * panel means a tap starts the download.
     */
    private void onImageClick(final Message message, View v) {
        if (delegateClick) {
            super.onClick(itemView);
        } else {
            if (downloadingLayout.getVisibility() == View.VISIBLE) {
                startDownload(message);
            } else {
                // A hidden panel means the image is available, so the tap posts the message id and
                // the view to EventBus subscribers.
                EventBus.getDefault().post(new Event.MessageViewEvent(message.getInternalId(), imIcon));
            }

        }
    }

    /**
     * The flag is set before the update event is posted, so a later bind of this message takes the
     * isDownloading path and shows progress instead of starting again.
     */
    private void startDownload(Message message) {
        new StringBuilder("startDownload ").append(downloadingLayout.hashCode());
        message.setDownloading(true);
        downloadingLayout.startDownload(false);
        EventBus.getDefault().post(new Event.MessageUpdatedEvent(message));
    }

    /** Mirrors ImageLoader.pause()/resume() calls made by the chat list scroll listener. */
    public static volatile boolean imageLoaderPaused;

    /**
     * isLocal picks the source. false reads the server preview URL through the loader's disk
     * cache. true reads a MediaStorage thumbnail named by the local path's hashCode in decimal, so
     * a hashCode of -42 gives the name "-42". A null image, preview or local path, or a missing
     * local thumbnail, leaves the view unchanged.
     */
    public static void loadPreview(Message message, boolean isLocal, android.widget.ImageView imIcon) {
        if (!isLocal) {
            if (message.getImage() != null && message.getImage().getPreview() != null) {
                File groupsFromDisk = ImageLoader.getInstance().getDiskCache().get(message.getImage().getPreview());
                if (groupsFromDisk.exists()) {
                    new StringBuilder("preview groupsFromDisk exist isPaused ").append(imageLoaderPaused);
                    // While the loader is paused, the cached file is decoded right here on the
                    // calling thread, so the placeholder appears without waiting for resume.
                    if (imageLoaderPaused) {
                        imIcon.setImageBitmap(BitmapFactory.decodeFile(groupsFromDisk.getPath()));
                    } else {
                        ImageLoader.getInstance().displayImage(message.getImage().getPreview(), imIcon, ImageOptions.DisplayOptions.getInstance().thumbAltOptions);
                    }
                } else {
                    // Not in the disk cache: the loader fetches the preview itself.
                    ImageLoader.getInstance().displayImage(message.getImage().getPreview(), imIcon, ImageOptions.DisplayOptions.getInstance().thumbAltOptions);
                }
            }
        } else {
            if (message.getLocal_path() != null) {
                String hashcode = Integer.toString(message.getLocal_path().hashCode());
                File file = MediaStorage.getMediaFile(hashcode);
                if (file.exists()) {
                    new StringBuilder("local thumb exist isPaused ").append(imageLoaderPaused);
                    imIcon.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                }
            }
        }
    }
}
