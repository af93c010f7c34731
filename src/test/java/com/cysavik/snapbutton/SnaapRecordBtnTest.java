package com.cysavik.snapbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnaapRecordBtnTest {

    /** Hears the button as the editor's control panel does. */
    private static final class Listener implements SnaapRecordBtn.RecordListener {
        boolean allow = true;
        int photos;
        final List<Boolean> stops = new ArrayList<>();

        @Override
        public void onRecordStop(boolean forceTakePhoto) {
            stops.add(forceTakePhoto);
        }

        @Override
        public boolean canStartRecord() {
            return allow;
        }

        @Override
        public void onTakePhoto() {
            photos++;
        }
    }

    private static SnaapRecordBtn button(Listener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnaapRecordBtn button = new SnaapRecordBtn(activity);
        button.setRecordListener(listener);
        return button;
    }

    /** A tap starts recording, a second tap stops it by hand; a recording that reaches the time limit stops itself. */
    @Test
    public void tapRecordsAndTheTimeLimitStops() throws Exception {
        Listener listener = new Listener();
        SnaapRecordBtn button = button(listener);
        button.performClick();
        assertTrue(button.recording);
        button.performClick();
        assertFalse(button.recording);
        assertEquals(java.util.Collections.singletonList(true), listener.stops);

        button.setMaxTime(1);
        button.performClick();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.recording);
        assertEquals(java.util.Arrays.asList(true, false), listener.stops);
    }

    /** When the screen refuses to record (no permission), the button does not start; in photo mode a tap only toggles. */
    @Test
    public void refusedStartAndPhotoMode() {
        Listener listener = new Listener();
        listener.allow = false;
        SnaapRecordBtn button = button(listener);
        button.performClick();
        assertFalse(button.recording);
        button.setSimpleClickable(true);
        button.performClick();
        assertFalse(button.isSelected());
        listener.allow = true;
        button.performClick();
        assertTrue(button.isSelected());
        button.performClick();
        assertFalse(button.isSelected());
        assertEquals(java.util.Collections.singletonList(true), listener.stops);
    }

    /** A hold on the touch button records; a parent taking the gesture (cancel) stops it, and the next tap takes a photo. */
    @Test
    public void cancelledHoldStopsRecordingAndTheNextTapTakesAPhoto() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnaapTouchRecordBtn button = new SnaapTouchRecordBtn(activity);
        Listener listener = new Listener();
        button.setRecordListener(listener);
        activity.setContentView(button);
        shadowOf(Looper.getMainLooper()).idle();

        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(java.util.Collections.singletonList(true), listener.stops);

        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(1, listener.photos);
        assertEquals(1, listener.stops.size());
    }
}
