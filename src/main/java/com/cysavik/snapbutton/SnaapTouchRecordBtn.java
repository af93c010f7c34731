/*
 * Press-and-hold record button: a release within 500 ms of pressing asks the listener for a photo,
 * while holding longer starts a recording that lasts until release or cancel. A three-value state
 * drives onTouchEvent. The stopRecording override ignores stops unless that state says a video is
 * recording, which also covers the timer's timeout and detaching.
 */
package com.cysavik.snapbutton;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SnaapTouchRecordBtn extends SnaapRecordBtn {

    /**
     * NONE between gestures, TAKE_PHOTO during the first 500 ms of a press, RECORD_VIDEO once a
     * recording has started.
     */
    private volatile State state = State.NONE;
    private Runnable pendingPressRunnable;

    public SnaapTouchRecordBtn(Context context) {
        super(context);
    }

    public SnaapTouchRecordBtn(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SnaapTouchRecordBtn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void initPaints() {
        super.initPaints();
        // Being clickable makes View.onTouchEvent consume ACTION_DOWN, so the rest of the gesture,
        // including ACTION_UP, reaches this view.
        this.setClickable(true);
    }

    @Override
    protected final void setupClickListener() {
        // нажатия обрабатываются в onTouchEvent
    }

    @Override
    protected float getRedPointYCoeff() {
        // Dot and text sit near the top of the view instead of the middle.
        return 0.1263f;
    }

    @Override
    protected float getTextYCoeff() {
        return 0.1813f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press is taken only from NONE; the delayed task turns it into a recording,
                // or back to NONE if the start is refused.
                if (state == State.NONE) {
                    state = State.TAKE_PHOTO;
                    pendingPressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            pendingPressRunnable = null;
                            if (startRecording()) {
                                state = State.RECORD_VIDEO;
                            } else {
                                state = State.NONE;
                            }
                        }
                    };
                    postDelayed(pendingPressRunnable, 500);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the pending start; a running recording is stopped with
                // forceTakePhoto true.
                removeCallbacks(pendingPressRunnable);
                pendingPressRunnable = null;
                stopRecording(false, true);
                state = State.NONE;
                break;
            case MotionEvent.ACTION_UP:
                switch (state) {
                    // Still TAKE_PHOTO means the 500 ms have not passed, so the pending start is
                    // removed and a photo is requested.
                    case TAKE_PHOTO:
                        removeCallbacks(pendingPressRunnable);
                        pendingPressRunnable = null;
                        if (listener != null) {
                            listener.onTakePhoto();
                        }
                        break;
                    case RECORD_VIDEO:
                        stopRecording(false, true);
                        break;
                }
                state = State.NONE;
                break;
        }


        // The base handler still runs, updating the pressed state and its tint.
        return super.onTouchEvent(event);
    }

    @Override
    public final void stopRecording(boolean fakeRecord, boolean forceTakePhoto) {
        // Stops from any source act only while a video is recording.
        if (state == State.RECORD_VIDEO) {
            super.stopRecording(fakeRecord, forceTakePhoto);
        }

    }

    enum State {
        TAKE_PHOTO, RECORD_VIDEO, NONE
    }
}
