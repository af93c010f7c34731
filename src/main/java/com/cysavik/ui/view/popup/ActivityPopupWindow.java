/*
 * A PopupWindow base that holds its host activity weakly. It refuses to show when the host is
 * missing, finishing, saved or stopped, and refuses to dismiss when the host is missing.
 * showAtLocation checks getActivityIfShowable and then calls showSafely; dismiss checks for a
 * non-null activity and then calls dismissSafely. Both safe methods pass exceptions to
 * CysavikApp.reportNonFatal. Subclasses override the safe methods to add animation or to forward
 * to an inner popup. create picks the animated variant on Lollipop and newer.
 */
package com.cysavik.ui.view.popup;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cysavik.app.CysavikApp;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.AnimatedPopupWindow;

import java.lang.ref.WeakReference;

public class ActivityPopupWindow<T extends ActivityHost> extends PopupWindow {

    /**
     * Stays null until setActivity runs; getActivity treats both null and a cleared reference as
     * no activity.
     */
    private WeakReference<T> activityRef;

    /**
     * Leaves activityRef null, so dismiss does nothing until setActivity is called.
     */
    public ActivityPopupWindow() {
    }

    public ActivityPopupWindow(T activity) {
        super();
        setActivity(activity);
    }

    public ActivityPopupWindow(int width, int height, T activity) {
        super(width, height);
        setActivity(activity);
    }


    public ActivityPopupWindow(View anchor, T activity) {
        // The first argument becomes the popup's content view, sized to match the parent on both
        // axes.
        super(anchor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setActivity(activity);
    }

    public ActivityPopupWindow(View anchor, T activity, byte focusableMarker) {
        // Same as above but focusable, so the popup receives key input such as back.
        super(anchor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        setActivity(activity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (getActivityIfShowable(parent) == null) return;

        showSafely(parent, gravity, x, y);
    }

    public void showSafely(@NonNull View parent, int gravity, int x, int y) {
        try {
            super.showAtLocation(parent, gravity, x, y);
        } catch (IllegalArgumentException e) {
            CysavikApp.reportNonFatal(e);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    @Override
    public void dismiss() {
        if (getActivityOrNull() == null)
            return;

        dismissSafely();
    }

    /**
     * Called by {@link #dismiss()} only when the activity is not null
     */
    protected void dismissSafely() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            CysavikApp.reportNonFatal(e);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
    }

    //region getters and setters for activity


    @Nullable
    public T getActivityIfShowable(View parent) {
        new StringBuilder("parent = ").append(parent).append("   parent.getWindowToken() = ").append(parent != null ? parent.getWindowToken() : null);
        // A parent with no window token is not attached to a window, so showing on it would throw;
        // this check needs no activity, so it runs first.
        if (parent == null || parent.getWindowToken() == null) {
            return null;
        }

        new StringBuilder("isShowing() = ").append(isShowing());
        // Refuses while already showing, so repeated show calls are no-ops.
        if (isShowing()) {
            return null;
        }

        T activity = getActivity();
        if (activity == null) return null;
        new StringBuilder("activity.isFinishing() = ").append(activity.isFinishing()).append("   activity.isSavedInstanceState() = ").append(activity.isSavedInstanceState()).append("   activity.isStopped() = ").append(activity.isStopped()).append("   activity.isPaused() = ").append(activity.isPaused());

        // isPaused is not checked, so a paused activity that is not yet stopped can still show the
        // popup.
        if (activity.isFinishing() || activity.isSavedInstanceState() || activity.isStopped()) {
            return null;
        }

        return activity;
    }

    @Nullable
    public T getActivityOrNull() {
        // Same as getActivity; unlike getActivityIfShowable, it ignores the activity's state.
        return getActivity();
    }

    /**
     * Only call if need the activity,
     * else always check for null
     */
    public T getActiveActivity() {
        T activity = getActivity();

        if (activity == null) return null;

        // Rejects only a saved instance state; finishing or stopped activities are still returned.
        if (activity.isSavedInstanceState()) return null;

        return activity;
    }

    public T getActivity() {
        if (activityRef == null) return null;
        return activityRef.get();
    }

    public void setActivity(T activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    //endregion

    public static ActivityPopupWindow create(ViewGroup popupContent, ActivityHost activity) {
        // Both variants use popupContent as a full-size, non-focusable content view; only Lollipop
        // and newer get the fade animations.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            return new AnimatedPopupWindow<>(popupContent, activity);
        else
            return new ActivityPopupWindow<>(popupContent, activity);
    }

    /**
     * Default hooks: onPreShow shows nothing, handleBackPress returns false to leave the back
     * press unhandled, and priority is 0, below every value the popup subclasses return.
     */
    public void onPreShow() {
    }

    public boolean handleBackPress(boolean isManualBackClick) {
        return false;
    }

    public int getPriority() {
        return 0;
    }

}
