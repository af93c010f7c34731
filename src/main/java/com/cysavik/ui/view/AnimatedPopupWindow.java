/*
 * A popup window that fades its content view in and out and plays a separate animation on that
 * view's first child. Showing first runs the base show, then starts a 150 ms alpha animation on
 * the content view and the show resource on its first child. Dismissing reverses this and performs
 * the real dismiss from the child animation's end callback. contentView and contentChild are
 * captured at show time and reused by dismissSafely, so a dismiss before any show closes the
 * window without animation. Exceptions during show and the final dismiss go to
 * CysavikApp.reportNonFatal instead of propagating.
 */
package com.cysavik.ui.view;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.AnimRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.popup.ActivityPopupWindow;

public final class AnimatedPopupWindow<T extends ActivityHost> extends ActivityPopupWindow<T> {
    private ViewGroup contentView;

    //region anim stuff
    private ViewGroup contentChild;
    /**
     * These defaults can be switched by setShowAnimation and setHideAnimation; the resources are
     * loaded only when a show or dismiss runs.
     */
    @AnimRes
    private int showAnimRes = R.anim.popup_show;
    @AnimRes
    private int hideAnimRes = R.anim.popup_hide;
    //endregion

    public AnimatedPopupWindow(View anchor, ActivityHost activity) {
        super(anchor, (T) activity);
    }

    /**
     * The byte overload of the base constructor creates a focusable window; the value passed does
     * not matter.
     */
    public AnimatedPopupWindow(View anchor, ActivityHost activity, byte focusableMarker) {
        super(anchor, (T) activity, (byte) 0);
    }

    @Override
    public final void showAtLocation(View parent, int gravity, int x, int y) {
        // Returns silently when the parent has no window token, the popup is already showing, or
        // the host activity is missing, finishing, saved or stopped.
        if (getActivityIfShowable(parent) == null) return;

        showSafely(parent, gravity, x, y);
    }

    @Override
    public final void showSafely(View parent, int gravity, int x, int y) {
        try {
            // Animations are attached only after the base show, so if that show throws, the catch
            // below is reached and no animation is set up.
            super.showSafely(parent, gravity, x, y);

            contentView = (ViewGroup) getContentView();

            if (contentView != null) {
                AlphaAnimation windowShowAnim = new AlphaAnimation(0, 1);
                windowShowAnim.setDuration(150);
                contentView.setAnimation(windowShowAnim);
                windowShowAnim.start();
                // Casting assumes the content root and its first child are ViewGroups; any
                // ClassCastException is caught and reported below.
                contentChild = (ViewGroup) contentView.getChildAt(0);
                if (contentChild != null) {
                    Animation animation = AnimationUtils.loadAnimation(CysavikApp.getInstance(), showAnimRes);
                    contentChild.setAnimation(animation);
                    animation.start();
                }
            }
        } catch (IllegalArgumentException e) {
            CysavikApp.reportNonFatal(e);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    @Override
    public final void dismiss() {
        // With no activity, nothing is dismissed, not even without animation.
        if (getActivityOrNull() == null) return;

        dismissSafely();
    }

    @Override
    public final void dismissSafely() {
        if (contentView != null) {
            // Clearing first replaces a show animation that may still be running instead of
            // stacking with it.
            contentView.clearAnimation();
            AlphaAnimation windowHideAnim = new AlphaAnimation(1, 0);
            windowHideAnim.setDuration(150);
            contentView.setAnimation(windowHideAnim);
            windowHideAnim.start();

            if (contentChild != null) {
                contentChild.clearAnimation();
                Animation animation = AnimationUtils.loadAnimation(CysavikApp.getInstance(), hideAnimRes);
                contentChild.setAnimation(animation);
                // The duration is forced to 150 ms whatever the resource says, so the child ends
                // together with the 150 ms window fade.
                animation.setDuration(150);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // on KitKat and below the dismiss is posted instead of run inside the callback
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            // new Handler() binds to the looper of the thread running this
                            // callback, so the dismiss runs after the callback returns.
                            new Handler().post(this::endAnimation);
                        } else {
                            dismissWithoutAnimation();
                        }
                    }

                    private void endAnimation() {
                        dismissWithoutAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                animation.start();
            } else {
                // Without a first child there is no end callback to wait for, so the window closes
                // at once and cuts the window fade short.
                dismissWithoutAnimation();
            }
        } else {
            dismissWithoutAnimation();
        }
    }


    /**
     * Calls the base dismissSafely and bypasses this class's animated override; every animated
     * dismiss ends here.
     */
    public final void dismissWithoutAnimation() {
        try {
            super.dismissSafely();
        } catch (IllegalArgumentException e) {
            CysavikApp.reportNonFatal(e);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    //region sets

    public final void setShowAnimation() {
        // Takes effect only for shows that start after this call, since the resource is loaded in
        // showSafely.
        showAnimRes = R.anim.from_bottom_to_top;
    }

    /**
     * Takes effect only for later dismisses, since the resource is loaded in dismissSafely.
     */
    public final void setHideAnimation() {
        hideAnimRes = R.anim.from_top_to_bottom;
    }
    //endregion

}
