/*
 * Binds a sticker message and handles download and prediction taps. The constructor wires a
 * StickerCallback that reacts when the preview selects a sticker: it fades in a hint, makes the
 * row tappable to download, and may start a download at once depending on a stored setting. bind
 * passes the sticker to the preview and, for messages not marked as mine, sets row and aura
 * visibility by whether this row is the tracked position. expandOrCollapse turns taps on such rows
 * into a debounced prediction request to ChatActivity, and all other taps go to the parent.
 */
package com.cysavik.ui.view.chat.bubble;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Message;
import com.cysavik.database2.Sticker;
import com.cysavik.events.Event;
import com.cysavik.listeners.OnItemDownloadListener;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.chat.animation.MessageInfoAnimator.PositionTracker;
import com.cysavik.ui.view.sticker.ListsPreviewAndStickerView;
import com.cysavik.ui.view.sticker.ListsStickerView;
import com.cysavik.ui.view.sticker.StickerCallback;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.AppFonts;
import com.cysavik.util.AppUtils;
import com.cysavik.util.selection.ActionModeListener;

public class StickerViewHolder extends MessageViewHolder {
    private static final String TAG = "r";

    /**
     * A per-process cache of the sticker dimension, where -1 means not yet read. The first
     * constructor fills it and every instance shares it.
     */
    private static int stickerSizePx = -1;
    /**
     * The time of the last accepted prediction tap, used for the 500 ms debounce.
     */
    private long lastClickTime;
    protected ListsPreviewAndStickerView stickerPreview;
    protected View hintText;
    protected View hintLayout;
    /**
     * Stays null when the layout has no sticker_aura view.
     */
    private CustomImageView stickerAura;

    StickerViewHolder(Context context, View itemView, ActionModeListener attachmentClickListener, PositionTracker<MessageViewHolder> tracker) {
        super(context, itemView, attachmentClickListener, tracker);
        hintText = itemView.findViewById(R.id.hint_text);
        hintLayout = itemView.findViewById(R.id.hint_layout);
        stickerPreview = (ListsPreviewAndStickerView) itemView.findViewById(R.id.lists_sticker_and_preview);
        stickerPreview.setListener(new StickerCallback() {
            @Override
            public final void onSelected(Sticker sticker) {
                new StringBuilder("showDownloadButton currentMessage.getIs_mine() = ").append(message.getIs_mine());
                // The callback reads the holder's current message when it fires, not the message
                // present at construction.
                showDownloadButton(message.getIs_mine());
                // Each selection replaces the row's click listener, so a tap always downloads the
                // most recently selected sticker with fromClick true.
                itemView.setOnClickListener(view -> onStickerClicked(sticker, view));
                // The stored int defaults to 2. A value of 2 always auto-downloads, 1
                // auto-downloads only on Wi-Fi, and any other value never does. The tap listener
                // above is set in every case.
                switch (TinyDbWrap.getInstance().getInt("sd0dadsa9sd09asd", 2)) {
                    case 1:
                        if (AppUtils.isWifiConnected(StickerViewHolder.this.context)) {
                            break;
                        }
                        return;
                    case 2:
                        break;
                    default:
                        return;
                }
                startDownload(sticker, false);
            }

            @Override
            public final void onCleared() {
                hintLayout.setVisibility(View.GONE);
            }

            private void onStickerClicked(Sticker sticker, View view) {
                startDownload(sticker, true);
            }
        });
        View viewById = itemView.findViewById(R.id.sticker_aura);
        if (viewById != null) {
            stickerAura = (CustomImageView) viewById;
        }
        // The -1 check means the resource is read only once, no matter how many holders are built.
        if (stickerSizePx == -1) {
            stickerSizePx = context.getResources().getDimensionPixelSize(R.dimen.message_sticker_size);
        }
    }

    @Override
    protected final void expandOrCollapse(boolean animated) {
        // The prediction path runs only for messages not marked as mine, on the tracked row, with
        // prediction enabled. Every other case defers to the parent.
        if (!message.getIs_mine() && positionTracker.position == getAdapterPosition() && !message.isPredictionDisabled()) {
            // lastClickTime changes only on accepted taps. For example, taps at 1000, 1400 and
            // 1600 ms: 1000 is accepted, 1400 is ignored (400 is not over 500), and 1600 is
            // accepted.
            if (System.currentTimeMillis() - lastClickTime > 500L) {
                lastClickTime = System.currentTimeMillis();
                if (animated) {
                    // When animated, the request is posted on the app's main handler 200 ms later;
                    // otherwise it runs at once. The analytics event below is sent right away in
                    // both cases.
                    CysavikApp.getInstance().mainHandler.postDelayed(this::getDefaultMarginPx, 200L);
                } else {
                    getDefaultMarginPx();
                }
                GoogleAnalyticsTracker.sendEvent("Sticker prediction", "Prediction sticker clicked", GoogleAnalyticsTracker.describeStickerKey(stickerPreview.getCurrentSticker()));
            }
        } else {
            super.expandOrCollapse(animated);
        }
    }

    /**
     * The listener is forwarded to the preview and is not stored by this holder.
     */
    public final void setItemDownloadListener(OnItemDownloadListener<Sticker> onItemDownloadListener) {
        stickerPreview.setOnItemDownloadListener(onItemDownloadListener);
    }

    /**
     * Reads the preview's window coordinates into a two-element array. It then sends the current
     * sticker, x, y and the preview height to ChatActivity as a StickerEvent.
     */
    private void getDefaultMarginPx() {
        int[] pos = new int[2];
        stickerPreview.getLocationInWindow(pos);
        // In any other context the request is silently dropped.
        if (context instanceof ChatActivity) {
            ((ChatActivity)context).onPredictionRequested(new Event.StickerEvent(stickerPreview.getCurrentSticker(), pos[0], pos[1], stickerPreview.getHeight(), ""));
        }
    }

    @Override
    public void bind(Message stickerMessage, int position, boolean needAnimation, boolean updateSelection) {
        // The two-argument parent bind receives updateSelection as its action-mode flag. Position
        // and needAnimation are used only in this method.
        super.bind(stickerMessage, updateSelection);
        // With no sticker, the preview is not rebound for this message.
        if (stickerMessage.getSticker() != null) {
            stickerPreview.bind(stickerMessage.getSticker(), position);
        }
        AppFonts.getInstance().applyRegularTypeface(dateText);
        // Rows marked as mine are left with whatever row and aura visibility they already have.
        if (!stickerMessage.getIs_mine()) {
            if (positionTracker.position == getAdapterPosition() &&
                    !message.isPredictionDisabled() &&
                    stickerPreview.playing) {
                // Example: on the tracked row with playback running, needAnimation false shows
                // both row and aura, while true hides both. Untracked rows are shown without the
                // aura.
                if (!needAnimation) {
                    new StringBuilder("startAuraAnimation mStickerAura.getVisibility() != View.VISIBLE = ").append(stickerAura.getVisibility() != View.VISIBLE);
                    setItemVisibility(View.VISIBLE);
                    setAuraVisibility(View.VISIBLE);
                } else {
                    setItemVisibility(View.GONE);
                    setAuraVisibility(View.GONE);
                }
            } else {
                setItemVisibility(View.VISIBLE);
                setAuraVisibility(View.GONE);
            }
        }
    }

    private void setAuraVisibility(int visibility) {
        stickerAura.setVisibility(visibility);
    }

    private void setItemVisibility(int visibility) {
        itemView.setVisibility(visibility);
    }

    public final ListsStickerView getListsStickerView() {
        return stickerPreview.getListsStickerView();
    }

    private void showDownloadButton(boolean isMine) {
        // The hint is offset by the sticker size, and incoming messages also add the incoming
        // content margin. For example, a 120 px sticker with a 40 px margin gives 160 px on the
        // left in left-to-right layouts and on the right in right-to-left ones.
        int margin = stickerSizePx;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hintText.getLayoutParams();
        if (AppUtils.isRtlLocale()) {
            if (isMine) {
                params.leftMargin = margin;
            } else {
                params.rightMargin = margin + context.getResources().getDimensionPixelSize(R.dimen.message_content_inc_margin_left);
            }
        } else {
            if (isMine) {
                params.rightMargin = margin;
            } else {
                params.leftMargin = margin + context.getResources().getDimensionPixelSize(R.dimen.message_content_inc_margin_left);
            }
        }
        hintText.setLayoutParams(params);
        // The 200 ms fade from 0 to 1 starts only when the hint is not already visible, so
        // repeated selections don't restart it.
        if (hintLayout.getVisibility() != View.VISIBLE) {
            hintLayout.setAlpha(0);
            hintLayout.setVisibility(View.VISIBLE);
            hintLayout.animate()
                    .alpha(1)
                    .setDuration(200L);
        }
    }

    private void startDownload(Sticker sticker, boolean fromClick) {
        // The cast requires the context to be ChatActivity. While action mode is active, the tap
        // counts as item selection instead of a download.
        if (((ChatActivity) context).actionModeActive) {
            onItemClick();
        } else {
            new StringBuilder("start download ").append(AppUtils.isNetworkAvailableNow());
            // Nothing further happens if the storage permission check fails. If the network is
            // down, a toast is shown instead of loading.
            if (checkStoragePermission(fromClick)) {
                if (AppUtils.isNetworkAvailableNow()) {
                    stickerPreview.loadPreview(sticker);
                    GoogleAnalyticsTracker.sendEvent("Chat room", "Sticker new downloaded");
                } else {
                    MessageHelper.showToastInContext(context, context.getString(R.string.error_network_fail));
                }
            }
        }
    }
}
