package com.dalromex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cysavik.cnsn.R;
import com.dalromex.CallSessionManager;
import com.dalromex.TestCall;
import com.dalromex.consts.Consts;
import com.dalromex.service.CallService;
import com.dalromex.ui.activity.CallActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestoreCallBroadcastReceiverTest {

    private TestCall call;

    @After
    public void tearDown() {
        if (call != null) call.close();
    }

    /** He joins the room; I see him online. */
    private void heJoins() throws InterruptedException {
        call.room().send("{\"type\":\"join\",\"direction\":\"incoming\"}");
        TestCall.waitFor(CallSessionManager.getInstance()::getOpponentOnline);
    }

    @Test
    public void hangUpFromTheNotificationEndsTheOutgoingCallAndTellsTheCallee() throws Exception {
        call = new TestCall("+15550045001", "+15550045002");
        CallService service = call.start(Consts.CallDirectionType.OUTGOING, "Carl");
        heJoins();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        JsonObject bye = TestCall.next(call.roomFrames, "bye");
        assertEquals(call.me, bye.get("user_id").getAsLong());
        assertEquals(2, bye.get("reason").getAsInt()); // cancelled before he answered
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());
    }

    @Test
    public void incomingCallIsAnsweredFromTheNotificationAndRejectedByTheHeadsetStopKey() throws Exception {
        call = new TestCall("+15550045003", "+15550045004");
        CallService service = call.start(Consts.CallDirectionType.INCOMING, "Dina");
        heJoins();
        Application app = RuntimeEnvironment.getApplication();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.notif_call_in), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);
        assertEquals("com.cysavik.REJECT", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        boolean taken = false;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            taken |= CallActivity.class.getName().equals(started.getComponent().getClassName())
                    && started.getBooleanExtra("ifgdfg76df7g687d6fg", false);
        }
        assertTrue("answer opens the call screen taking the call", taken);

        // a media-button broadcast without a key, and a key the call does not use, change nothing
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CallSessionManager.getInstance().existSession());

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 121)));
        shadowOf(Looper.getMainLooper()).idle();
        JsonObject bye = TestCall.next(call.roomFrames, "bye");
        assertEquals(3, bye.get("reason").getAsInt()); // rejected
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());
        assertFalse(CallSessionManager.getInstance().isCallInit());
    }

    /** One press of the headset key takes the incoming call once: its down event takes it, its up event does nothing more. */
    @Test
    public void headsetKeyPressTakesTheIncomingCallOnce() throws Exception {
        call = new TestCall("+15550045005", "+15550045006");
        call.start(Consts.CallDirectionType.INCOMING, "Erin");
        heJoins();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue("the press takes the call", takes(app) > 0);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals("the release of the same press acts no more", 0, takes(app));
        assertTrue(CallSessionManager.getInstance().existSession());
    }

    /** How many call screens taking the call were started since the last look. */
    private static int takes(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        int taken = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (CallActivity.class.getName().equals(started.getComponent().getClassName())
                    && started.getBooleanExtra("ifgdfg76df7g687d6fg", false)) taken++;
        }
        return taken;
    }
}
