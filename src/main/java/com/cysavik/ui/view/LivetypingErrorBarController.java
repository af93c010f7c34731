/*
 * Shows and hides an error TextView with 500 ms fades, and hides it automatically 5 seconds after
 * each show. The auto-hide timer runs on the app's common scheduler and returns to the UI thread
 * through the fragment's activity. The fragment is held weakly. fadingOut and showAfterFadeOut
 * link the two methods: a show requested during a fade-out is replayed from the fade-out's end
 * callback.
 */
package com.cysavik.ui.view;

import android.animation.Animator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.cysavik.app.CysavikApp;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LivetypingErrorBarController {
    public static final String TAG = "com.cysavik.ui.view.g";

    public final TextView errorBar;
    private final WeakReference<Fragment> fragmentRef;
    /**
     * Holds the pending auto-hide, or null when none is scheduled; it is cancelled before every
     * show and every fade-out, so at most one timer is live.
     */
    private ScheduledFuture<?> hideTask;
    private boolean fadingOut;
    private boolean showAfterFadeOut;

    public LivetypingErrorBarController(TextView errorBar, Fragment fragment) {
        this.errorBar = errorBar;
        this.fragmentRef = new WeakReference<>(fragment);
    }

    private void cancelHideTask() {
        if (this.hideTask != null) {
            // cancel(true) also interrupts a timer that is already running; clearing the field
            // makes a second cancel a no-op.
            this.hideTask.cancel(true);
            this.hideTask = null;
        }
    }

    public final void showErrorBar() {
        cancelHideTask();

        ScheduledExecutorService commonScheduler = CysavikApp.getInstance().getCommonScheduler();

        // Without a scheduler the bar still fades in but never hides on its own.
        if (commonScheduler != null) {
            // hide the bar automatically after 5 seconds
            hideTask = commonScheduler.schedule(new Runnable() {
                public final void run() {
                    // This check runs on the scheduler thread; if the fragment is gone or
                    // detached, or its activity is null or finishing, the hide is dropped and the
                    // bar stays visible.
                    if (!(fragmentRef.get() == null || fragmentRef.get().isDetached() || fragmentRef.get().getActivity() == null || fragmentRef.get().getActivity().isFinishing())) {
                        fragmentRef.get().getActivity().runOnUiThread(new Runnable() {
                            public final void run() {
                                hideErrorBar();
                            }
                        });
                    }
                }
            }, 5, TimeUnit.SECONDS);
        }
        // A show during a fade-out is replayed once the fade-out has ended.
        showAfterFadeOut = fadingOut;
        // Only an INVISIBLE bar fades in. A VISIBLE bar, including one that is mid fade-out, only
        // gets its timer renewed; a GONE bar is left as it is.
        if (errorBar.getVisibility() == View.INVISIBLE) {
            YoYo.AnimationComposer fadeIn = YoYo.with(Techniques.FadeIn);
            fadeIn.duration(500);
            YoYo.AnimationComposer fadeInWithListener = fadeIn.withListener(new Animator.AnimatorListener() {
                public final void onAnimationCancel(Animator animator) {
                }

                public final void onAnimationEnd(Animator animator) {
                }

                public final void onAnimationRepeat(Animator animator) {
                }

                public final void onAnimationStart(Animator animator) {
                    // Visibility switches when the fade starts so the animation can be seen; the
                    // bar then stays VISIBLE.
                    errorBar.setVisibility(View.VISIBLE);
                }
            });
            fadeInWithListener.playOn(errorBar);
        }
    }

    public final void hideErrorBar() {
        new StringBuilder("hide getVisibility() ").append(errorBar.getVisibility()).append("  mLivetypingErrorBar.getAlpha() ").append(errorBar.getAlpha());
        // Requires full alpha, so a bar still fading in or already fading out is left alone.
        // Example: a hide at alpha 0.6 does nothing, and the timer is not cancelled.
        if (errorBar.getVisibility() == View.VISIBLE && errorBar.getAlpha() == 1.0f) {
            cancelHideTask();
            YoYo.AnimationComposer fadeOut = YoYo.with(Techniques.FadeOut);
            fadeOut.duration(500);
            YoYo.AnimationComposer fadeOutWithListener = fadeOut.withListener(new Animator.AnimatorListener() {
                public final void onAnimationCancel(Animator animator) {
                }

                public final void onAnimationEnd(Animator animator) {
                    // fadingOut is reset and INVISIBLE is set before the replayed show. That way
                    // the replay takes the fade-in branch and does not set showAfterFadeOut again.
                    fadingOut = false;
                    errorBar.setVisibility(View.INVISIBLE);
                    if (showAfterFadeOut) {
                        showAfterFadeOut = false;
                        showErrorBar();
                    }
                }

                public final void onAnimationRepeat(Animator animator) {
                }

                public final void onAnimationStart(Animator animator) {
                }
            });
            // Set just before playing, so a showErrorBar call during the 500 ms fade records
            // showAfterFadeOut.
            fadingOut = true;
            fadeOutWithListener.playOn(errorBar);
        }
    }
}
