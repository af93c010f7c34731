package com.dalromex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.cysavik.cnsn.R;
import com.cysavik.events.Event;
import com.dalromex.CallSessionManager;
import com.dalromex.TestCall;
import com.dalromex.consts.Consts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    /** What the call screens hear from the service. */
    public static class Listener {
        final BlockingQueue<Integer> tasks = new LinkedBlockingQueue<>();

        public void onEvent(Event.ConversationCallBack event) {
            tasks.add(event.callTask);
        }

        void await(int task) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            Integer t;
            while ((t = tasks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (t == task) return;
            }
            throw new AssertionError("no event " + task);
        }
    }

    private final Listener listener = new Listener();
    private TestCall call;

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(listener);
        if (call != null) call.close();
    }

    @Test
    public void outgoingCallRunsInForegroundWithHangUpActionAndEndsWhenCalleeRejects() throws Exception {
        call = new TestCall("+15550044001", "+15550044002");
        EventBus.getDefault().register(listener);
        CallService service = call.start(Consts.CallDirectionType.OUTGOING, "Bob Callee");

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(service.getString(R.string.notif_call_out), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob Callee", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notification.actions.length);
        assertEquals(service.getString(R.string.call_action_hang_up), notification.actions[0].title.toString());
        assertEquals("com.cysavik.HANGUP", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("com.cysavik.RESTORE", shadowOf(notification.contentIntent).getSavedIntent().getAction());

        listener.await(20222113); // connected to the call room
        call.room().send("{\"type\":\"bye\",\"reason\":" + Consts.ConferenceStatus.REASON_REJECTED + "}");

        listener.await(11112); // the callee rejected, as the caller sees it
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());
        assertFalse(CallSessionManager.getInstance().isCallInit());
    }
}
