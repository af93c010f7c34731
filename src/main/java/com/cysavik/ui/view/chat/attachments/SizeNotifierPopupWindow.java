/*
 * Measures the on-screen keyboard height through an invisible full-height popup that resizes with
 * the soft input, and passes touches through to the host activity. showAtLocation registers a
 * global layout listener and a touch interceptor. Each layout pass runs updateKeyboardSize, which
 * stores the result in keyboardSize and reports it to the KeyboardSizeListener. dismiss removes
 * the layout listener again. The height provider is held weakly; once it is gone, both measuring
 * and touch forwarding stop.
 */
package com.cysavik.ui.view.chat.attachments;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.popup.ActivityPopupWindow;
import com.cysavik.util.AppUtils;

import java.lang.ref.WeakReference;

public class SizeNotifierPopupWindow<T extends ActivityHost> extends ActivityPopupWindow<T> {
    private static final String TAG = "g";

    private final View rootView;
    public int keyboardSize;
    /**
     * Weak, so the popup does not keep the provider alive. A cleared reference makes touches pass
     * unconsumed and skips measuring.
     */
    private WeakReference<KeyboardHeightProvider> providerRef;
    private View.OnTouchListener touchListener;
    private KeyboardSizeListener keyboardListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private final boolean subtractStatusBar;

    /**
     * Transparent popup that reports keyboard size changes through the listener
     * and forwards touches to the activity.
     *
     * @param context host activity
     * @param listener keyboard size change callback
     */
    public SizeNotifierPopupWindow(@NonNull final T context, @NonNull KeyboardHeightProvider provider, boolean subtractStatusBar, KeyboardSizeListener listener) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, context);
        providerRef = new WeakReference<KeyboardHeightProvider>(provider);
        this.subtractStatusBar = subtractStatusBar;
        keyboardListener = listener;
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dispatchTouchToActivity(v, event);
            }
        };
        rootView = context.getLayoutInflater().inflate(R.layout.view_size_notifier, null);
        setContentView(rootView);

        // Needing the input method and resizing for it makes this window's visible frame shrink
        // when the keyboard opens, which is what updateKeyboardSize measures.
        setInputMethodMode( PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setBackgroundDrawable(new ColorDrawable(CysavikApp.getInstance().getResources().getColor(android.R.color.transparent)));
        setOutsideTouchable( false);
        setSplitTouchEnabled( false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setAttachedInDecor(false);
        }

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateKeyboardSize();
            }
        };
    }

    private boolean dispatchTouchToActivity(View v, MotionEvent event) {
        KeyboardHeightProvider provider = providerRef.get();
        if (provider == null) {
            return false;
        }
        T activity = getActivity();
        if (activity == null) {
            dismiss();
            return false;
        }
        // Adds the status bar offset to y, then hands the same event to the activity.
        event.setLocation(event.getX(), event.getY() + AppUtils.getStatusBarOffset(getActivity().getWindow()));
        // A failure inside the activity's dispatch is reported as non-fatal, and the touch is
        // still returned as consumed.
        try {
            activity.dispatchTouchEvent(event);
        } catch (Exception e) {
            CysavikApp.reportNonFatal(new RuntimeException("SizeNotifierPopupWindow dispatchTouchEvent " + e.getMessage()));
        }
        return true;
    }

    private void updateKeyboardSize() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        KeyboardHeightProvider provider = providerRef.get();
        if (provider == null) {
            return;
        }
        // Example: a provider height of 1920 and a visible frame bottom of 1100 give 820. On
        // Lollipop and later with subtractStatusBar set, a navigation bar height of 126 leaves
        // 694.
        int keyboardHeight = provider.getWindowHeight() - (rect.bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && subtractStatusBar) {
            T activity = getActivity();
            // A gone activity dismisses the popup, and dismiss also removes this layout listener.
            if (activity == null) {
                dismiss();
                return;
            }
            WindowManager windowManager = activity.getWindowManager();
            if (windowManager == null) {
                return;
            }
            keyboardHeight -= AppUtils.getNavBarHeight(windowManager);
        }
        keyboardSize = keyboardHeight;
        if (keyboardListener != null) {
            keyboardListener.onKeyboardSizeChanged(keyboardSize);
        }
    }

    @Override
    public void showAtLocation(final View anchor, final int gravity, final int x, final int y) {
        if (getActivityIfShowable(anchor) == null) {
            return;
        }
        // Attached only after the activity check passes; dismiss removes the layout listener
        // again.
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        setTouchInterceptor(touchListener);
        showSafely(anchor, gravity, x, y);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
