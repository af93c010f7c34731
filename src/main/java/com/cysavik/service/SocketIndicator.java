/*
 * Shows a small draggable panel in an overlay window above other apps, giving the state of the
 * chat and user sockets in green for on and red for off. onCreate builds all views in code, takes
 * the initial state from the appModel flags, and adds the panel through the WindowManager. Clients
 * bind and push later changes with setChatText and setUserText. Those calls work from any thread
 * because the updates are posted to the app's main handler. The close button removes the window,
 * stops the service and unbinds appModel's connection.
 */
package com.cysavik.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.util.AppUtils;

public class SocketIndicator extends Service {

    /**
     * Clients cast this to SocketIndicatorBinder to reach the instance directly, which works only
     * for clients in the same process.
     */
    private final IBinder binder = new SocketIndicatorBinder();
    /**
     * Kept so that dragging and the close button can update and remove the panel's window.
     */
    private WindowManager windowManager;
    /**
     * Root of the window: the text column (mLinearLayout) beside the close button (mClose).
     */
    private LinearLayout mLLContainer;
    private LinearLayout mLinearLayout;
    private FrameLayout mClose;
    private TextView mChatTextView;
    private TextView mUserTextView;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Deprecation is suppressed for Resources.getColor(int), used for every text colour here.
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public void onCreate() {

        super.onCreate();

        mLLContainer = new LinearLayout(this);
        mLinearLayout = new LinearLayout(this);
        mClose = new FrameLayout(this);
        mChatTextView = new TextView(this);

        mUserTextView = new TextView(this);

        ViewGroup.LayoutParams textViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The initial text reflects the flags at creation; later changes arrive only through
        // setChatText and setUserText.
        if (CysavikApp.getInstance().appModel.chatSocketConnected) {
            mChatTextView.setTextColor(getResources().getColor(R.color.light_green));
            mChatTextView.setText("Chat socket: on");
        } else {
            mChatTextView.setTextColor(getResources().getColor(R.color.red));
            mChatTextView.setText("Chat socket: off");
        }

        if (CysavikApp.getInstance().appModel.systemSocketConnected) {
            mUserTextView.setTextColor(getResources().getColor(R.color.light_green));
            mUserTextView.setText("User socket: on");
        } else {
            mUserTextView.setTextColor(getResources().getColor(R.color.red));
            mUserTextView.setText("User socket: off");
        }

        mChatTextView.setLayoutParams(textViewParams);
        mUserTextView.setLayoutParams(textViewParams);

        LinearLayout.LayoutParams containerLinearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLLContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Alpha 90 of 255, about 35% opaque white.
        mLLContainer.setBackgroundColor(Color.argb(90, 255, 255, 255));
        mLLContainer.setLayoutParams(containerLinearLayoutParams);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setLayoutParams(linearLayoutParams);
        // 5 dp of padding on every side, converted to pixels for this context's density.
        mLinearLayout.setPadding(AppUtils.dpToPx(5, mLinearLayout.getContext()),
                AppUtils.dpToPx(5, mLinearLayout.getContext()), AppUtils.dpToPx(5, mLinearLayout.getContext()),
                AppUtils.dpToPx(5, mLinearLayout.getContext()));

        LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mClose.setBackgroundResource(R.drawable.crop__ic_cancel);
        mClose.setLayoutParams(imageViewLayoutParams);
        mClose.setPadding(AppUtils.dpToPx(5, mClose.getContext()), AppUtils.dpToPx(5, mClose.getContext()),
                AppUtils.dpToPx(5, mClose.getContext()), AppUtils.dpToPx(5, mClose.getContext()));

        // The overlay type depends on API level: TYPE_APPLICATION_OVERLAY from Android O,
        // TYPE_SYSTEM_ALERT before. FLAG_NOT_FOCUSABLE leaves key input to the app underneath, and
        // TRANSLUCENT lets the semi-transparent background show.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams
                (WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With top-start gravity, x and y are pixel offsets from the top-left corner; the panel
        // starts 100 px down.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = 100;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Views are attached only when a WindowManager is available; otherwise nothing is shown,
        // though the listeners below are still set.
        if (windowManager != null) {
            mLinearLayout.addView(mChatTextView);
            mLinearLayout.addView(mUserTextView);
            mLLContainer.addView(mLinearLayout);
            mLLContainer.addView(mClose);
            windowManager.addView(mLLContainer, params);
        }

        // Lets the overlay be dragged around the screen
        mLLContainer.setOnTouchListener(new View.OnTouchListener() {
            // Window position and raw touch point at ACTION_DOWN; each move is computed relative
            // to them.
            double startX;
            double startY;
            double touchDownX;
            double touchDownY;
            WindowManager.LayoutParams layoutParams = params;

            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        touchDownX = event.getRawX();
                        touchDownY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the view itself moves with the
                        // window. Example: window at (0, 100), finger down at (50, 300) and moved
                        // to (80, 340) gives a new position of (30, 140).
                        layoutParams.x = (int) (startX + (event.getRawX() - touchDownX));
                        layoutParams.y = (int) (startY + (event.getRawY() - touchDownY));
                        windowManager.updateViewLayout(mLLContainer, layoutParams);
                }
                // Returning true consumes the event, so the move events that follow are delivered.
                return true;
            }
        });

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The window is removed first, then the service stops and the connection is
                // dropped.
                windowManager.removeView(mLLContainer);
                stopSelf();
                SocketNotificationManager socketManager = CysavikApp.getInstance().appModel;
                try {
                    // Unbinding throws if the connection is not bound; that is caught and printed,
                    // and indicator is then left as it was.
                    CysavikApp.getInstance().unbindService(socketManager.serviceConnection);
                    socketManager.indicator = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts to the main handler because the views may be touched only on the UI thread, so callers
     * on other threads can use it.
     */
    public final void setChatText(final String text) {
        new StringBuilder().append("setChatText = ").append(text).
                append(" mChatTextView != null ").append(mChatTextView != null).
                append(" mLinearLayout != null").append(mLLContainer != null).
                append(" mWindowManager != null").append(windowManager != null).toString();

        CysavikApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public final void run() {

                updateChatText(text);
            }
        });
    }

    private void updateChatText(String text) {
        // Green only when the text equals the R.string.on resource; any other value is shown in
        // red with the same label prefix.
        if (text.equals(getString(R.string.on))) {
            mChatTextView.setTextColor(getResources().getColor(R.color.light_green));
        } else {
            mChatTextView.setTextColor(getResources().getColor(R.color.red));
        }
        if (mChatTextView != null) {
            mChatTextView.setText("Chat socket: " + text);
        }
    }

    public final void setUserText(final String text) {

        new StringBuilder().append("setUserText = ").append(text).append(" mUserTextView != null ").append(mUserTextView != null).toString();
        CysavikApp.getInstance().mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                updateUserText(text);
            }
        });
    }

    private void updateUserText(String text) {

        // Same colour rule as updateChatText, for the user socket line.
        if (text.equals(getString(R.string.on))) {
            mUserTextView.setTextColor(getResources().getColor(R.color.light_green));
        } else {
            mUserTextView.setTextColor(getResources().getColor(R.color.red));
        }
        if (mUserTextView != null) {
            mUserTextView.setText("User socket: " + text);
        }
    }

    /**
     * Class used for the client Binder.
     */
    public final class SocketIndicatorBinder extends Binder {
        /**
         * Returns the running service so bound clients can call setChatText and setUserText.
         */
        public SocketIndicator getService() {
            return SocketIndicator.this;
        }
    }
}
