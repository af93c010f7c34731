/*
 * Builds intents addressed to CallSoundPlayer and passes each one to CysavikApp.handleIntent; a
 * numeric start_type extra picks the sound action, and chat_id, uri or id extras are added where
 * the action needs them. The constructor also registers the instance on the default greenrobot
 * EventBus, and two onEvent handlers keep the latest server time and call state in public fields.
 */
package com.cysavik.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.service.CallSoundPlayer;

import de.greenrobot.event.EventBus;

public final class SoundNotifier {
    public long callState;
    public long serverTime;

    public Context context;

    public SoundNotifier(Context context) {
        this.context = context;
        // EventBus.register throws if the same subscriber is registered twice, so registration is
        // guarded by isRegistered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void playSound(long chatId, boolean isOutgoing) {
        // Each method sends a distinct start_type value and hands the intent to
        // CysavikApp.handleIntent rather than starting it directly.
        final Intent broadcastIntent = new Intent(context, CallSoundPlayer.class);
        // Outgoing and incoming sounds differ only in the start_type code; chat_id is added for
        // both.
        if (isOutgoing) {
            broadcastIntent.putExtra("start_type", 10243);
        } else {
            broadcastIntent.putExtra("start_type", 10231);
        }
        broadcastIntent.putExtra("chat_id", chatId);
        CysavikApp.getInstance().handleIntent(broadcastIntent);
    }

    public final void playFastReplySound(long chatId) {
        new StringBuilder(" playFastReplySound  context = ")
                .append(context != null);
        final Intent fastReplyIntent = new Intent(context, CallSoundPlayer.class);
        fastReplyIntent.putExtra("start_type", 10233);
        fastReplyIntent.putExtra("chat_id", chatId);
        CysavikApp.getInstance().handleIntent(fastReplyIntent);
    }

    /**
     * Unlike the other methods, this one passes a sound Uri and a caller-supplied id instead of a
     * chat id.
     */
    public final void playSoundUri(Uri uri, long id) {
        final Intent broadcastIntent = new Intent(context, CallSoundPlayer.class);
        broadcastIntent.putExtra("start_type", 10234);
        broadcastIntent.putExtra("uri", uri);
        broadcastIntent.putExtra("id", id);
        CysavikApp.getInstance().handleIntent(broadcastIntent);
    }

    /**
     * Sends only a start_type, with no chat or uri extras.
     */
    public final void startDefaultService() {
        final Intent broadcastIntent = new Intent(context, CallSoundPlayer.class);
        broadcastIntent.putExtra("start_type", 10238);
        CysavikApp.getInstance().handleIntent(broadcastIntent);
    }

    /**
     * EventBus finds subscriber methods by the name onEvent and picks the handler from the
     * parameter type of the posted event.
     */
    public final void onEvent(final Event.IdEvent idEvent) {
        serverTime = idEvent.id;
    }

    public final void onEvent(final Event.IntLongEvent intLongEvent) {
        // Only index 2 stores the event's id as the call state; any other index resets it to 0.
        if (intLongEvent.index == 2) {
            callState = intLongEvent.id;
        } else {
            callState = 0;
        }
    }
}
