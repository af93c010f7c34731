/*
 * Base fragment that shows a SizeNotifierPopupWindow at the bottom of the activity window and
 * tracks the soft keyboard height. The height is seeded from stored per-orientation values when
 * the view is created. The popup then reports new sizes, which are saved, forwarded to subclasses
 * through onKeyboardHeightChanged and pushed back into the popup. Showing is deferred to a post on
 * resume and cancelled on pause. The popup is dismissed when the view is destroyed.
 */
package com.cysavik.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;

import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.view.chat.attachments.KeyboardHeightProvider;
import com.cysavik.ui.view.chat.attachments.SizeNotifierPopupWindow;

public abstract class AttachmentsFragment extends Fragment implements KeyboardHeightProvider {

    public int keyboardHeight;
    private SizeNotifierPopupWindow attachmentsPopup;
    private Runnable showPopupRunnable;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The seed value depends on the current orientation, so portrait and landscape heights are
        // remembered separately.
        keyboardHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? TinyDbWrap.TinyDbHolder.getInstance().getPortraitKeyboardHeight() : TinyDbWrap.TinyDbHolder.getInstance().getLandscapeKeyboardHeight();
        // This needs the hosting activity to be an ActivityHost, or the cast throws.
        attachmentsPopup = new SizeNotifierPopupWindow<>((ActivityHost)getActivity(), this, false, this::updateKeyboardHeight);
        // The same Runnable instance is kept so onPause can remove exactly what onResume posted.
        showPopupRunnable = this::showAttachmentsPopup;
    }

    private void updateKeyboardHeight(int keyboardSize) {
        // Only positive sizes are saved, so a closed keyboard reported as 0 does not erase the
        // remembered height.
        if (keyboardSize > 0) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("dfjdflakfjoqei", keyboardSize);
            } else {
                TinyDbWrap.TinyDbHolder.getInstance().putInt("rieopiterptgtrhk", keyboardSize);
            }
        }
        // Subclasses get the old value before the field is overwritten. A repeated size causes no
        // callback.
        if (keyboardHeight != keyboardSize) {
            onKeyboardHeightChanged(keyboardHeight, keyboardSize);
            keyboardHeight = keyboardSize;
        }
        // The popup always receives the latest size, including 0.
        attachmentsPopup.keyboardSize = keyboardSize;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            // Posting waits until the view has been attached and laid out before the popup is
            // shown against the decor view.
            view.post(showPopupRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        View view = getView();
        if (view != null) {
            // This keeps a pending show from running after the fragment has paused.
            view.removeCallbacks(showPopupRunnable);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed here because it would otherwise outlive the view it belongs to.
        if (attachmentsPopup != null && attachmentsPopup.isShowing()) {
            attachmentsPopup.dismiss();
        }
    }

    public abstract void onKeyboardHeightChanged(int oldKeyboardHeight, int newKeyboardHeight);

    public void showAttachmentsPopup() {
        if (attachmentsPopup != null && !attachmentsPopup.isShowing()) {
            attachmentsPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }
}
