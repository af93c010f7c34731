package com.cysavik.ui.view.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * "Typing" indicator: cycles ".", "..", "..." while playing.
 */
public class DotsTextView extends TextView {
    private static final long STEP_DELAY = 400L;
    private static final String[] FRAMES = {".", "..", "..."};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            setText(FRAMES[frame]);
            frame = (frame + 1) % FRAMES.length;
            if (playing) {
                handler.postDelayed(this, STEP_DELAY);
            }
        }
    };

    public DotsTextView(Context context) {
        super(context);
    }

    public DotsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void showAndPlay() {
        setVisibility(VISIBLE);
        if (playing) {
            return;
        }
        playing = true;
        frame = 0;
        handler.post(step);
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(step);
    }

    /**
     * Stops the dots and hides the view.
     */
    public void hideAndStop() {
        stop();
        setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
