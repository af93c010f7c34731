/*
 * Shows one AR chat message as a tappable image and caption, and greys it out until every media
 * attachment of its AR object is downloaded. bind works out that download state and styles the
 * row. downloadNextMedia starts at most one pending attachment per call: videos go to the download
 * listener, and images are announced with a MessageUpdatedEvent. The message's downloading flag is
 * shared between the tap handlers and bind, and setting it makes the next bind resume downloading.
 * The context must be a ChatActivity, because taps and selection changes cast it to one.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.ar.ARState;
import com.cysavik.ar.ShowARActivity;
import com.cysavik.ar.game.ArContent;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.Message;
import com.cysavik.database2.User;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.MoisheMapActivity;
import com.cysavik.ui.view.chat.DownloadingLayout;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ColorMatrices;
import com.cysavik.util.selection.ActionModeListener;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class ArMessageViewHolder extends MessageViewHolder {
    /**
     * Holds the result of the last bind that had an AR object. It starts false, so a tap before
     * any such bind goes to the downloading layout.
     */
    boolean allMediaDownloaded;
    final boolean isMine;

    Message message;

    DownloadingLayout downloadingLayout;
    private OnItemDownloadListener<Message> downloadListener = null;
    private ColorMatrixColorFilter grayFilter;
    private ImageView arImage;
    private TextView arText;

    public ArMessageViewHolder(Context context, View itemView, ActionModeListener actionModeListener,
                               MessageInfoAnimator.PositionTracker<MessageViewHolder> positionTracker, OnItemDownloadListener<Message> listener) {
        super(context, itemView, actionModeListener, positionTracker);

        downloadListener = listener;

        downloadingLayout = (DownloadingLayout) itemView.findViewById(R.id.downloading_layout);
        arImage = (ImageView) itemView.findViewById(R.id.ar_image);
        arText = (TextView) itemView.findViewById(R.id.ar_text);

        // Fixed at construction by the layout: the ar_image view must carry a tag, and when it
        // equals the moishe string resource a tap opens the map launcher instead of the AR viewer.
        isMine = arImage.getTag().equals(arImage.getResources().getString(R.string.moishe));

        // A tap that is not a selection toggle either opens the content, when all media is
        // present, or is replayed as a click on the downloading layout.
        arImage.setOnClickListener(v -> {
            if (!actionModeListener.tapSelection(this)) {
                if (allMediaDownloaded) {
                    if (isMine) {
                        MoisheMapActivity.MoisheLauncher.startChinaMoishe(message, (ChatActivity) context);
                    } else {
                        User user = message.getOwner();
                        // A received message must have an owner. A missing owner raises an
                        // AssertionError instead of opening the viewer without a user.
                        if (user == null) {
                            throw new AssertionError("user == null");
                        }
                        ShowARActivity.start((ChatActivity) context, ARState.SHOWING_RECEIVED_REGULAR_AR_MESSAGE,
                                user, message.getAr_object());
                    }
                }
                else {
                    downloadingLayout.callOnClick();
                }
            }
            else {
                // tapSelection returned true, so the tap toggled selection. The action mode ends
                // once nothing is left selected and is refreshed otherwise.
                if (actionModeListener.getSelectedItems().size() == 0) {
                    ((ChatActivity) this.context).finishActionMode();
                }
                else {
                    ((ChatActivity) this.context).invalidateActionMode();
                }
            }
        });

        arImage.setOnLongClickListener(this);

        grayFilter = new ColorMatrixColorFilter(ColorMatrices.grayscale);

        downloadingLayout.setOnStartDownloadListener(v -> onTextClick(v));

        // Stopping uses the listener passed to the constructor, the same one stored in
        // downloadListener.
        downloadingLayout.setOnStopDownloadListener(v -> stopDownload(listener, v));
    }

    /**
     * Starts the download only when storage permission is granted and the network is up. Without
     * the network it only shows a toast.
     */
    private void onTextClick(View view) {
        if (checkStoragePermission(true)) {
            if (AppUtils.isNetworkAvailableNow()) {
                downloadNextMedia(true);
            }
            else {
                MessageHelper.showToastInContext(context, context.getString(R.string.error_network_fail));
            }
        }
        else {
            // Without permission the message is only flagged as downloading. bind calls
            // downloadNextMedia whenever the flag is set, so a later bind starts the download.
            message.setDownloading(true);
        }
    }

    /**
     * Clears the flag and hands the message to the listener so it can react to the stop.
     */
    private void stopDownload(OnItemDownloadListener<Message> listener, View v) {
        message.setDownloading(false);
        if (listener != null) {
            listener.onItemDownload(message);
        }
    }

    @Override
    public final void bind(final Message message, final int progress, final boolean forwarded, boolean avatarVisible) {
        super.bind(message, avatarVisible);
        this.message = message;

        // A progress of -1 with the flag still set restarts with requestDownload true. This
        // re-requests an attachment even if it is already marked downloading.
        if (progress == -1 && message.isDownloading()) {
            downloadNextMedia(true);
        }

        message.__setDaoSession(CacheDatabase2.getCallbacks());
        new StringBuilder("bind ").append(message.getId()).append(" downloading ").append(message.isDownloading()).append(" progress ").append(progress);
        // Without an AR object the previous state is kept
        if (message.getAr_object() != null) {
            List<ARMediaAttach> attaches = message.getAr_object().getMedia();
            // Example: media [downloaded, not downloaded] turns this false at the second item. A
            // null media list counts as all downloaded.
            allMediaDownloaded = true;
            if (attaches != null) {
                for (ARMediaAttach attach : attaches) {
                    if (!attach.isDownloaded()) {
                        allMediaDownloaded = false;
                        break;
                    }
                }
            }
        }

        if (allMediaDownloaded) {
            downloadingLayout.setVisibility(View.GONE);
            arImage.clearColorFilter();
            arText.setTextColor(itemView.getResources().getColor(R.color.white));
            // Clearing the flag here keeps the isDownloading check below from starting more
            // downloads.
            message.setDownloading(false);
        }
        else {
            downloadingLayout.setVisibility(View.VISIBLE);
            arImage.setColorFilter(grayFilter);
            arText.setTextColor(itemView.getResources().getColor(R.color.white_semitransparent));
        }


        // Resumes without forcing, so only attachments not yet marked downloading are started.
        if (message.isDownloading()) {
            downloadNextMedia(false);
        }

        // playNow is consumed once. For undownloaded media it triggers the same click the user
        // would give the downloading layout.
        if (message.isPlayNow()) {
            message.setPlayNow(false);
            if (!allMediaDownloaded) {
                downloadingLayout.callOnClick();
            }
        }
    }

    /**
     * Sets the message's downloading flag and then starts only the first attachment that
     * qualifies, so each call advances the queue by one item.
     */
    private void downloadNextMedia(boolean requestDownload) {
        message.setDownloading(true);
        if (message.getAr_object() == null) {
            CysavikApp.reportRuntimeError(new RuntimeException("downloadNext Ar object null! msg id " + message.getId()));
            MessageHelper.showStringToastDefault(R.string.something_wrong_wrong_data);
            return;
        }

        List<ARMediaAttach> attaches = message.getAr_object().getMedia();
        for (ARMediaAttach attach : attaches) {
            // Example: with media [image downloaded, video downloading, image not downloaded],
            // false picks the third item and posts the event, while true picks the video and calls
            // the listener.
            if (!attach.isDownloaded() && (!attach.isDownloading() || requestDownload)) {
                attach.setDownloading(true);
                if (attach.getType().equals(ArContent.Type.VIDEO.toString())) {
                    new StringBuilder("downloadNext video ").append(attach.getVideo().getUrl());
                    if (downloadListener != null) {
                        downloadListener.onItemDownload(message);
                    }
                    return;
                } else {
                    new StringBuilder("downloadNext image ").append(attach.getImage().getUrl());
                    EventBus.getDefault().post(new Event.MessageUpdatedEvent(message));
                    return;
                }
            }
        }
    }

}
