/*
 * Turns headset and media button presses into call actions. For a MEDIA_BUTTON broadcast that
 * carries a key event, a key-down of HEADSETHOOK or MEDIA_PLAY calls stopCallOrTake(true), and a
 * key-down of BREAK calls stopCallOrTake(false).
 */
package com.cysavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalromex.CallSessionManager;
import com.dalromex.LocalAppRTCAudioManager;

public class MediaButtonBroadcastReceiver extends BroadcastReceiver {

    /** Same tag as LocalAppRTCAudioManager. */
    public static String TAG = LocalAppRTCAudioManager.TAG;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        new StringBuilder().append(intentAction.toString()).append(" happended");
        // Any other action returns here, before the key-event extra is read.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A MEDIA_BUTTON broadcast without a key event is ignored.
        if (event == null) {
            return;
        }

        int keycode = event.getKeyCode();

        // Other keys are ignored. Only the down event of a press reaches this switch, so each press
        // acts once.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (keycode) {
            // HEADSETHOOK and MEDIA_PLAY share one path and act the same way.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                CallSessionManager.getInstance().stopCallOrTake(true);
                new StringBuilder().append("event.getKeyCode() = ").append(event.getKeyCode());
                break;
            case KeyEvent.KEYCODE_BREAK:
                CallSessionManager.getInstance().stopCallOrTake(false);
                break;
        }
    }
}
