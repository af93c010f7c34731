package com.cysavik.ui.view;

import android.widget.TextView;

import com.cysavik.util.TimeFormatter;

/**
 * Fills the bar and countdown up to limitTime, adding 0.1 s per 100 ms tick. outer.time is left
 * where it stopped.
 */
public final class AudioRecordView$3 implements Runnable {
    final AudioRecordView outer;
    final double limitTime;

    public AudioRecordView$3( AudioRecordView outer, double d) {
        this.outer = outer;
        this.limitTime = d;
    }


    @Override
    public void run() {
            outer.timeView.setText(TimeFormatter.getInstance().getFormattedAudioTime(limitTime - outer.time));
            outer.progressBar.setProgress((int) (outer.time * 100));
            outer.time += 0.1;
            // At the end the bar is pinned to limitTime * 100, for example 500 for 5 s, and no
            // further tick is posted.
            if (outer.time >= limitTime) {
                outer.progressBar.setProgress((int) (limitTime * 100));
                outer.timeView.setText(TimeFormatter.getInstance().getFormattedAudioTime(0.0));
                return;
            }
            outer.handler.postDelayed(this, 100);
        }
    }
