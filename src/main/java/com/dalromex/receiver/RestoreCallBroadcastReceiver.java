/*
 * Turns the broadcasts from CallService's notification buttons into call actions. RESTORE reads an
 * int extra to either resume an outgoing call or open NavigationActivity. REJECT, ANSWER and
 * HANGUP each call the matching CallSessionManager method, log analytics when the
 * watch-notification flag is set, then close system dialogs. Intents with any other action are
 * ignored.
 */
package com.dalromex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysavik.app.CysavikApp;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.dalromex.CallSessionManager;
import com.dalromex.CallUtils;
import com.dalromex.service.CallService;

public class RestoreCallBroadcastReceiver extends BroadcastReceiver {
    final String TAG = RestoreCallBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch below calls equals on the action, so a null action must return first.
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals("com.cysavik.RESTORE")) {
            // The extra defaults to 0, so an intent without it matches neither branch and does
            // nothing.
            if (intent.getIntExtra("asd1e23dgu7uj", 0) == CallService.CALL) {
                CallUtils.outgoingResumeCall(CysavikApp.getInstance());
            } else if (intent.getIntExtra("asd1e23dgu7uj", 0) == 148){
                Intent i = new Intent(context, NavigationActivity.class);
                // A receiver's Context is not an Activity, so starting one from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("asd1e23dgu7uj", 148);
                context.startActivity(i);
            }
        } else if (intent.getAction().equals("com.cysavik.REJECT")) {
            CallSessionManager.getInstance().rejectCallNotFromActivity();

            // Only showWatchNotification sets this flag to true, so only taps from that
            // notification are counted.
            if (intent.getExtras() != null)
                if (intent.getExtras().getBoolean("safaagaqeqeqet", false))
                    GoogleAnalyticsTracker.sendEvent("Watches", "Call", "Declined");

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else if (intent.getAction().equals("com.cysavik.ANSWER")) {
            CallSessionManager.getInstance().acceptCallNotFromActivity();

            if (intent.getExtras() != null)
                if (intent.getExtras().getBoolean("safaagaqeqeqet", false))
                    GoogleAnalyticsTracker.sendEvent("Watches", "Call", "Accepted");

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } else if (intent.getAction().equals("com.cysavik.HANGUP")) {
            CallSessionManager.getInstance().hangUpNotFromActivity();

            if (intent.getExtras() != null)
                if (intent.getExtras().getBoolean("safaagaqeqeqet", false))
                    GoogleAnalyticsTracker.sendEvent("Watches", "Call", "Finished");

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
