/*
 * Shows a download toggle with a size label, a percent label, download and close icons and a
 * circular progress ring, all inflated from R.layout.downloading_layout2, and switches between
 * them by visibility rather than by width animations. A click calls startDownload or stopDownload,
 * depending on isDownloading, and then notifies the matching listener. Both methods are public and
 * take a force flag that skips the 500 ms time check. setProgress moves the ring from its
 * indeterminate spin to a value and shows the percent text, which setProgressText fades in on the
 * first value.
 */
package com.cysavik.ui.view.chat;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.HelveticaTextView;
import com.cysavik.ui.view.circle_progress.CircularProgressView;

import java.util.Locale;

public class DownloadingLayout extends LinearLayout {

    public static final String TAG = "DownloadingLayout";

    private HelveticaTextView sizeText;
    private HelveticaTextView progressText;
    private CustomImageView downloadIcon;
    private CustomImageView closeIcon;
    private CircularProgressView progressView;
    private OnClickListener clickListener, startListener, stopListener;
    private ObjectAnimator textAnimator;

    private long lastStartTime;
    private long lastStopTime;
    private final int clickDelay = 500;
    private boolean isDownloading;

    public DownloadingLayout(Context context) {
        super(context);
        initViews(context);
    }

    public DownloadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DownloadingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(21)
    public DownloadingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with attachToRoot set to true, so the children sit directly in this vertical,
        // centered layout.
        LayoutInflater.from(context).inflate(R.layout.downloading_layout2, this, true);

        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);

        progressView = (CircularProgressView) findViewById(R.id.progress_bar);
        downloadIcon = (CustomImageView) findViewById(R.id.download_icon);
        closeIcon = (CustomImageView) findViewById(R.id.download_icon_close);
        closeIcon.setEnabled(false);
        sizeText = (HelveticaTextView) findViewById(R.id.downloading_size);
        progressText = (HelveticaTextView) findViewById(R.id.downloading_progress);

        //anim
        textAnimator = ObjectAnimator.ofFloat(progressText, "alpha", 0.0f, 1.0f);
        // Fades the percent text from transparent to opaque over 200 ms; it is created once and
        // reused by setProgressText.
        textAnimator.setDuration(200);
        clickListener = this::onLayoutClick;
        setOnClickListener(clickListener);

    }

    /**
     * The listeners run on every click, whether or not the time check let the start or stop
     * happen.
     */
    private void onLayoutClick(View v) {

        if (!isDownloading) {
            startDownload(false);

            if (startListener != null) {
                startListener.onClick(v);
            }
        } else {
            stopDownload(false);

            if (stopListener != null) {
                stopListener.onClick(v);
            }
        }

    }

    @SuppressLint("SetTextI18n")
    public void setSize(long sizeInKb) {
        if (sizeInKb > 1000) {
            double sizeInMb = sizeInKb / 1000d;
            sizeText.setText(String.format(Locale.getDefault(), "%.1f", sizeInMb) + " " + getContext().getString(R.string.mb));
        } else {
            sizeText.setText(sizeInKb + " " + getContext().getString(R.string.kb));
        }
    }

    /**
     * Without force, both the last start and the last stop must be more than 500 ms ago and no
     * download may be running; for example, a stop at 5,000 ms blocks starts until after 5,500 ms.
     * With force, the state and time checks are skipped, the percent text is cleared and the ring
     * is shown spinning.
     */
    public final void startDownload(boolean force) {

        boolean canStart = System.currentTimeMillis() - lastStartTime > clickDelay
                && System.currentTimeMillis() - lastStopTime > clickDelay
                && !isDownloading;

        if (canStart || force) {

            lastStartTime = System.currentTimeMillis();

            isDownloading = true;
            switchIcon(isDownloading);
            setProgressText(-1);
            progressView.setIndeterminate(true);
            progressView.setVisibility(VISIBLE);

            progressView.startAnimation();
        }
    }

    public final void stopDownload(boolean force) {
        new StringBuilder("stopDownload diff = ")
                .append(System.currentTimeMillis() - lastStopTime)
                .append(" isStarted = ")
                .append(isDownloading);
        boolean canStop = System.currentTimeMillis() - lastStopTime > clickDelay
                && System.currentTimeMillis() - lastStartTime > clickDelay
                && isDownloading;

        // force also lets a stop through when nothing is running; the ring is then still hidden
        // and the icons reset.
        if (canStop || force) {
            lastStopTime = System.currentTimeMillis();
            isDownloading = false;
            switchIcon(isDownloading);
            setProgressText(-1);
            progressView.setVisibility(GONE);

            progressView.stopAnimation();
        }
    }

    private void switchIcon(boolean downloading) {
        if (downloading) {
            closeIcon.setVisibility(VISIBLE);
            downloadIcon.setVisibility(GONE);
        } else {
            closeIcon.setVisibility(GONE);
            downloadIcon.setVisibility(VISIBLE);
        }
    }

    public void setOnStartDownloadListener(OnClickListener listener) {
        this.startListener = listener;
    }

    public void setOnStopDownloadListener(OnClickListener listener) {
        this.stopListener = listener;
    }

    public void setProgress(int progress) {
        // On leaving indeterminate mode, the ring's spin is stopped and its start angle is set
        // again from its current value before the value is set and the animation reset. Later
        // calls only set the value and the text.
        if (progressView.isIndeterminate) {

            progressView.setIndeterminate(false);
            progressView.stopAnimation();

            new StringBuilder("angle = ").append(progressView.getStartAngle());
            progressView.setStartAngle(progressView.getStartAngle());

            progressView.setProgress(progress);
            setProgressText(progress);
            progressView.resetAnimation();

        } else {
            progressView.setProgress(progress);
            setProgressText(progress);
        }
    }

    private void setProgressText(int progress) {

        // -1 is the value start and stop pass to clear and hide the text, so the next real value
        // starts the fade-in again.
        if (progress == -1) {
            progressText.setText("");
            progressText.setAlpha(0f);

            return;
        }

        // The fade starts only from fully transparent and only when it is not already running, so
        // repeated updates do not restart it.
        if (progressText.getAlpha() == 0 && !textAnimator.isRunning()) {
            textAnimator.start();
        }

        // For example, 42 becomes "42 %" in the default locale.
        progressText.setText(String.format(Locale.getDefault(), "%d %%", progress));
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // progressView stays null until initViews runs, so this check covers any call made before
        // then. A visible ring has its spin restarted whenever visibility changes.
        if (progressView != null) {
            if (progressView.getVisibility() == VISIBLE) {
                progressView.startAnimation();
            }
        }
    }
}
