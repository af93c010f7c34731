/*
 * Contract for an AR screen view: it takes touch, resume and pause from its host, exposes its View
 * and readiness, and takes a listener bound to ArViewListener, through which it reaches the host
 * window and activity, finishes the host or shows a camera-unavailable alert.
 */
package com.cysavik.ar;

import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.cysavik.ui.activity.ActivityHost;

public interface ArScreenView<T extends ArScreenView.ArViewListener> {

    interface ArViewListener {

        void finishHost();

        @Nullable
        ActivityHost getActivityHost();

        boolean isFinishing();

        void showCameraNotAvailableAlert(Runnable runnable);

        @Nullable
        Window getHostWindow();

        // Called when a call connects (ARViewImpl); no listener in the tree reacts yet.
        default void onConnectedToUser() { }
    }

    boolean dispatchTouchEvent(MotionEvent ev);


    void onResume();

    void onPause();

    View getView();

    boolean isReady();

    void setControlParentListener(T listener);
}
