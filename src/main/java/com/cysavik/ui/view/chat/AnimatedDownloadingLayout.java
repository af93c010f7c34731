/*
 * Shows a download toggle built from a size label, a download icon, a close icon and a circular
 * progress ring, all inflated from R.layout.downloading_layout. The click listener set in the
 * constructor switches between starting and stopping. A click only takes effect when both the last
 * accepted start and the last accepted stop are more than clickDelay ms old. Starting animates the
 * label's width from lastTextWidth to 0, fades the download icon out and the close icon in, and
 * then shows an indeterminate spinning ring; stopping runs the reverse. setProgress later gives
 * the ring a value, and setSize sets the label text and stores its width for the animations.
 */
package com.cysavik.ui.view.chat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.circle_progress.CircularProgressView;
import com.cysavik.util.animation.WidthProperty;

import java.util.Locale;

public class AnimatedDownloadingLayout extends FrameLayout {

    public static final String TAG = "AnimatedDownloadingLayout";

    HelveticaTextView sizeText;
    CustomImageView downloadIcon;
    CustomImageView closeIcon;
    CircularProgressView progressView;

    ObjectAnimator expandAnimator;
    ObjectAnimator collapseAnimator;
    ObjectAnimator collapseFadeAnimator;

    ObjectAnimator iconFadeOutAnimator;
    ObjectAnimator closeFadeInAnimator;

    ObjectAnimator iconFadeInAnimator;
    ObjectAnimator closeFadeOutAnimator;

    /**
     * Width the label animates from and back to. It stays 0 until the label has been laid out, and
     * is then set by setSize or by the first start click.
     */
    int lastTextWidth;

    /**
     * Times of the last accepted clicks, in ms. Both start at 0, so the first click always passes
     * the time test, because the current clock is far past 500 ms.
     */
    long lastStartTime;
    long lastStopTime;
    private final int clickDelay = 500;
    /**
     * True from an accepted start click until an accepted stop click; it picks which branch the
     * next click takes.
     */
    boolean isDownloading;

    /**
     * Inflates the child layout into this frame and installs the click toggle. closeIcon starts
     * disabled and is only enabled once a start animation begins.
     */
    public AnimatedDownloadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.downloading_layout, this);

        progressView = (CircularProgressView) findViewById(R.id.progress_bar);
        downloadIcon = (CustomImageView) findViewById(R.id.download_icon);
        closeIcon = (CustomImageView) findViewById(R.id.download_icon_close);
        closeIcon.setEnabled(false);
        sizeText = (HelveticaTextView) findViewById(R.id.downloading_size);

        clickListener = new OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (!isDownloading) {

                    new StringBuilder("startDownload diff = ")
                            .append(System.currentTimeMillis() - lastStartTime)
                            .append(" isStarted = ")
                            .append(isDownloading);

                    // Example: with lastStopTime at 10,000 ms, a click at 10,300 ms gives a
                    // difference of 300, which is not above 500, so the start is refused; a click
                    // at 10,600 passes.
                    boolean canStart = System.currentTimeMillis() - lastStartTime > clickDelay
                            && System.currentTimeMillis() - lastStopTime > clickDelay
                            && !isDownloading;

                    if (canStart) {

                        lastStartTime = System.currentTimeMillis();
                        isDownloading = true;
                        // The label width is captured only if no width is stored yet, so a width
                        // already set by setSize is kept.
                        if (lastTextWidth == 0)
                            lastTextWidth = sizeText.getWidth();

                        // Built once and reused, so its from and to widths stay fixed at the
                        // lastTextWidth seen on the first accepted start.
                        if (expandAnimator == null) {
                            expandAnimator = ObjectAnimator.ofInt(sizeText, new WidthProperty(Integer.class, "MY_ANIM"), lastTextWidth, 0);
                            expandAnimator.setDuration(200);
                        }

                        // A new listener is added on each start and removes itself on end or
                        // cancel, so listeners do not pile up across clicks.
                        expandAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationStart(Animator animation) {
                                // The label is hidden at once as it shrinks; collapseFadeAnimator
                                // raises it again after a stop.
                                sizeText.setAlpha(0);

                                if (iconFadeOutAnimator == null || closeFadeInAnimator == null) {
                                    iconFadeOutAnimator = ObjectAnimator.ofFloat(downloadIcon, "alpha", 1f, 0f);
                                    closeFadeInAnimator = ObjectAnimator.ofFloat(closeIcon, "alpha", 0f, 1f);
                                    iconFadeOutAnimator.setDuration(200);
                                    closeFadeInAnimator.setDuration(100);
                                }

                                closeIcon.setEnabled(true);

                                closeFadeInAnimator.start();
                                iconFadeOutAnimator.start();
                            }

                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                // The ring appears and spins in indeterminate mode only after the
                                // label has finished shrinking, and keeps spinning until
                                // setProgress supplies a value.
                                expandAnimator.removeListener(this);
                                progressView.setIndeterminate(true);
                                progressView.setVisibility(VISIBLE);
                                progressView.startAnimation();
                            }

                            @Override
                            public final void onAnimationCancel(Animator animation) {
                                expandAnimator.removeListener(this);
                            }

                            @Override
                            public final void onAnimationRepeat(Animator animation) {
                            }
                        });
                        expandAnimator.start();
                    }

                    // Called on every click in this branch, even when the time check refused the
                    // start.
                    if (startListener != null) {
                        startListener.onClick(v);
                    }
                } else {
                    new StringBuilder("stopDownload diff = ")
                            .append(System.currentTimeMillis() - lastStopTime)
                            .append(" isStarted = ")
                            .append(isDownloading);

                    // Same 500 ms rule as the start path, checked against both times, so a stop
                    // right after a start is ignored.
                    boolean canStop = System.currentTimeMillis() - lastStopTime > clickDelay
                            && System.currentTimeMillis() - lastStartTime > clickDelay
                            && isDownloading;

                    if (canStop) {
                        lastStopTime = System.currentTimeMillis();
                        isDownloading = false;

                        // Built once, so the target width is the lastTextWidth at the first
                        // accepted stop.
                        if (collapseAnimator == null || collapseFadeAnimator == null) {
                            collapseAnimator = ObjectAnimator.ofInt(sizeText, new WidthProperty(Integer.class, "MY_ANIM"), 0, lastTextWidth);
                            collapseAnimator.setDuration(200);
                            collapseFadeAnimator = ObjectAnimator.ofFloat(sizeText, "alpha", 0.2f, 1f);
                            collapseFadeAnimator.setDuration(100);
                        }

                        collapseAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public final void onAnimationStart(Animator animation) {
                                // The ring is hidden and stopped as the label starts to grow back,
                                // and the close icon is disabled again.
                                progressView.setVisibility(GONE);
                                progressView.stopAnimation();

                                if (iconFadeInAnimator == null || closeFadeOutAnimator == null) {
                                    iconFadeInAnimator = ObjectAnimator.ofFloat(downloadIcon, "alpha", 0f, 1f);
                                    closeFadeOutAnimator = ObjectAnimator.ofFloat(closeIcon, "alpha", 1f, 0f);
                                    iconFadeInAnimator.setDuration(100);
                                    closeFadeOutAnimator.setDuration(200);
                                }

                                closeIcon.setEnabled(false);
                                closeFadeOutAnimator.start();
                                iconFadeInAnimator.start();
                            }

                            @Override
                            public final void onAnimationEnd(Animator animation) {
                                collapseAnimator.removeListener(this);

                                // Fades the label from 0.2 to 1 only if no start has been accepted
                                // since this stop.
                                if (!isDownloading) {
                                    collapseFadeAnimator.start();
                                }
                            }

                            @Override
                            public final void onAnimationCancel(Animator animation) {
                                collapseAnimator.removeListener(this);
                            }

                            @Override
                            public final void onAnimationRepeat(Animator animation) {
                            }
                        });
                        collapseAnimator.start();
                    }

                    // Like startListener, called on every click in this branch whatever the time
                    // check decided.
                    if (stopListener != null) {
                        stopListener.onClick(v);
                    }
                }
            }
        };
        setOnClickListener(clickListener);

    }

    /**
     * Values above 1000 are shown in MB with one decimal in the default locale; for example, 2500
     * becomes "2.5" plus the mb string. Values of 1000 and below stay in KB, so 1000 shows as
     * "1000" plus the kb string.
     */
    @SuppressLint("SetTextI18n")
    public void setSize(long sizeInKb) {
        if (sizeInKb > 1000) {
            double sizeInMb = sizeInKb / 1000d;
            sizeText.setText(String.format(Locale.getDefault(), "%.1f", sizeInMb) + " " + getContext().getString(R.string.mb));
        } else {
            sizeText.setText(sizeInKb + " " + getContext().getString(R.string.kb));
        }

        // getWidth returns the width from the last layout pass, not the width of the new text. A
        // width of 0, before any layout, leaves the stored width unchanged.
        int currentTextWidth = sizeText.getWidth();
        if (currentTextWidth != 0)
            lastTextWidth = currentTextWidth;
    }

    private OnClickListener clickListener;
    private OnClickListener startListener;
    private OnClickListener stopListener;

    public void setOnStartDownloadListener(OnClickListener listener) {
        this.startListener = listener;
    }

    public void setOnStopDownloadListener(OnClickListener listener) {
        this.stopListener = listener;
    }

    /**
     * The first value after a start takes the ring out of indeterminate mode. Its spin is stopped
     * and its start angle is set again from its current value, then the progress is set and the
     * animation reset. Later calls only set the progress.
     */
    public void setProgress(int progress) {
        if (progressView.isIndeterminate) {

            progressView.setIndeterminate(false);
            progressView.stopAnimation();

            new StringBuilder("angle = ").append(progressView.getStartAngle());
            progressView.setStartAngle(progressView.getStartAngle());

            progressView.setProgress(progress);
            progressView.resetAnimation();

        } else {
            progressView.setProgress(progress);
        }
    }
}
