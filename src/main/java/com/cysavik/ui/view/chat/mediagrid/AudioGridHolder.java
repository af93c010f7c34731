/*
 * Grid cell for an audio message that draws a circular playback ring over the thumbnail. A click
 * registers the holder on the default EventBus, then either stops the item the content updater
 * reports as current or forwards to clickListener. Playback events reach onEventMainThread, where
 * index 2 swaps the icon and starts a ring lasting the item's duration, and index 1 resets. The
 * animator field is shared by these paths and cleared when a playing animation ends or is
 * cancelled.
 */
package com.cysavik.ui.view.chat.mediagrid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.model.grid_media.MessageGridMediaItem;
import com.cysavik.ui.view.CircularProgressDrawable;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.event.EventBus;

public class AudioGridHolder extends RecyclerView.ViewHolder {
    private final static String TAG = "a";

    /**
     * Read by clicks and events; while null, clicks return at once and events are ignored.
     */
    public MessageGridMediaItem mediaItem;
    /**
     * The running playback animation, or null when idle; the click handler uses null to tell
     * whether this item was playing.
     */
    public Animator animator;
    public final ProgressBar progressBar;
    private final CustomImageView thumbnail;
    public final CustomImageView audioProgress;
    public final DisplayImageOptions displayOptions;
    private CustomImageView ringView;
    private CircularProgressDrawable progressDrawable;
    public TextView timeText;
    /**
     * Must be set before any click reaches the forwarding step, which calls it without a null
     * check.
     */
    public View.OnClickListener clickListener;
    /**
     * Images for audioProgress: loadingUri is shown at construction and on every reset, errorUri
     * when playback starts at event index 2.
     */
    private final String loadingUri = "drawable://2131231173";
    private final String errorUri = "drawable://2131231172";

    public AudioGridHolder(View itemView) {
        super(itemView);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        thumbnail = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.ui_media_grid_item_audio_thumbnail);
        audioProgress = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.ui_media_grid_item_audio_progress);
        displayOptions = ImageOptions.getInstance().albumOptions;
        ImageLoader.getInstance().displayImage(loadingUri, audioProgress, displayOptions);

        ringView = (CustomImageView) itemView.findViewById(com.cysavik.cnsn.R.id.ui_media_grid_item_audio_progress2);
        // All three colors are transparent and progress keeps the config default, so the ring
        // starts unseen until createAnimator drives ringColor.
        CircularProgressDrawable.DrawableConfig mDrawableConfig = new CircularProgressDrawable.DrawableConfig();
        mDrawableConfig.ringSize = thumbnail.getContext().getResources().getDimensionPixelSize(com.cysavik.cnsn.R.dimen.drawable_ring_size);
        mDrawableConfig.ringColor = thumbnail.getContext().getResources().getColor(android.R.color.transparent);
        mDrawableConfig.trackColor = thumbnail.getContext().getResources().getColor(android.R.color.transparent);
        mDrawableConfig.progressColor = thumbnail.getContext().getResources().getColor(android.R.color.transparent);
        progressDrawable = new CircularProgressDrawable(mDrawableConfig.ringSize, mDrawableConfig.progress,
                mDrawableConfig.ringColor, mDrawableConfig.trackColor, mDrawableConfig.progressColor);
        ringView.setImageDrawable(progressDrawable);

        View.OnClickListener clickListenerOnView = v -> {
            if (mediaItem == null) return;

            // Registration happens lazily on the first click; checking first is needed because
            // EventBus throws on a second register of the same subscriber.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // For example, with callState 42 and this message's internal id 42,
            // startDefaultService runs. The click then ends there if an animator was running, or
            // falls through to clickListener if animator was null. A callState of 0 never matches.
            if (CysavikApp.getInstance().getContentUpdater().callState == mediaItem.message.getInternalId() && CysavikApp.getInstance().getContentUpdater().callState != 0) {
                boolean creating = animator == null;
                CysavikApp.getInstance().getContentUpdater().startDefaultService();
                // a running animation means this item was playing: stopping it consumes the click
                if (!creating) return;
            }

            this.clickListener.onClick(this.itemView);
        };

        ringView.setOnClickListener(clickListenerOnView);
        itemView.setOnClickListener(clickListenerOnView);
        timeText = (TextView) itemView.findViewById(com.cysavik.cnsn.R.id.ui_media_grid_item_audio_time);
    }

    /**
     * With isReset, start and duration are forced to 0 and the end stays 0, so the ring empties at
     * once. Otherwise it runs from startProgress to 1 over duration milliseconds; for example,
     * createAnimator(0.25f, 3000, false) fills the last three quarters in 3 seconds. The color
     * animator runs between two identical colors, so it just holds ringColor at that color. Only
     * the non-reset set gets the listener.
     */
    public final Animator createAnimator(float startProgress, long duration, final boolean isReset) {
        AnimatorSet set = new AnimatorSet();
        float endProgress = 0.0f;
        if (isReset) {
            startProgress = 0.0f;
            duration = 0;
        } else {
            endProgress = 1.0f;
        }
        ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progressDrawable, "progress",
                startProgress, endProgress);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator colorAnimator = ObjectAnimator.ofInt(progressDrawable, "ringColor",
                this.itemView.getResources().getColor(com.cysavik.cnsn.R.color.tab_main_navigation_bg_normal), this.itemView.getResources().getColor(com.cysavik.cnsn.R.color.tab_main_navigation_bg_normal));
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(duration);

        set.setInterpolator(new LinearInterpolator());
        set.playTogether(progressAnimator, colorAnimator);
        if (!isReset) {
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the field before resetView stops resetView from cancelling this
                    // same set again from inside its own callback.
                    animator = null;
                    resetView();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animator = null;
                    resetView();
                }
            });
        }
        return set;
    }

    /**
     * Cancelling a playing animator fires its listener, which clears the field and calls resetView
     * again, so the idle icon and zero ring may be applied more than once per call. The reset
     * animator is never stored in the field, so a later cancel does not touch it.
     */
    public final void resetView() {
        if (animator != null) animator.cancel();
        ImageLoader.getInstance().displayImage(loadingUri, audioProgress, displayOptions);
        Animator anim = createAnimator(0.0f, 0, true);
        anim.start();
    }

    /**
     * EventBus calls this on the main thread for every IntLongEvent once the holder is registered;
     * events whose id is not this item's internal id are ignored. Any matching event hides the
     * progress bar, and index values other than 1 and 2 change nothing else.
     */
    public void onEventMainThread(Event.IntLongEvent event) {
        if (mediaItem != null && event.id == mediaItem.message.getInternalId()) {
            progressBar.setVisibility(View.GONE);
            switch (event.index) {
                case 1:
                resetView();
                break;
                case 2:
                ImageLoader.getInstance().displayImage(errorUri, audioProgress, displayOptions);
                // The duration is treated as seconds and converted to milliseconds, so a duration
                // of 12 gives a 12000 ms ring from empty to full.
                animator = this.createAnimator(0.0f, (long) mediaItem.duration * 1000L, false);
                animator.start();
                break;
            }
        }
    }
}
