package com.dalromex.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.NavigationActivity;
import com.dalromex.CallSessionManager;
import com.dalromex.TestCall;
import com.dalromex.consts.Consts;
import com.dalromex.ui.activity.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class IncomeCallFragmentTest {

    private TestCall call;

    @After
    public void tearDown() {
        if (call != null) call.close();
    }

    /** Waits (at most about 20 s) for the app to start the given screen and returns its intent. */
    private static Intent started(Class<?> screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) return next;
            if (next == null) Thread.sleep(50);
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    private String messagesSeenByHim() throws Exception {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/messages/")
                .header("Authorization", "Token " + call.hisToken).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /** A canned reply on the incoming-call screen rejects the call and goes to his chat. */
    @Test
    public void cannedReplyRejectsTheCallAndIsSentInHisChat() throws Exception {
        call = new TestCall("+15550043101", "+15550043102");
        call.start(Consts.CallDirectionType.INCOMING, "Dina");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, started(CallActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        IncomeCallFragment incoming = (IncomeCallFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(CallActivity.INCOME_CALL_FRAGMENT);

        incoming.getView().findViewById(R.id.message_call).performClick();
        ListView replies = incoming.mAlertDialog.getListView();
        assertEquals(4, replies.getAdapter().getCount());
        replies.performItemClick(replies.getAdapter().getView(0, null, replies), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());
        assertTrue(screen.isFinishing());

        // the main screen opens his chat with the reply typed in, and it is sent as it stands
        Robolectric.buildActivity(NavigationActivity.class, started(NavigationActivity.class)).setup();
        Intent chat = started(ChatActivity.class);
        ChatActivity chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).create().start().resume().get();
        shadowOf(Looper.getMainLooper()).idle();
        String reply = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.call_message_array)[0];
        EditText input = chatScreen.findViewById(R.id.message_input);
        assertNotNull(input);
        assertEquals(reply, input.getText().toString());
        chatScreen.findViewById(R.id.send_button).performClick();
        String seen = "";
        for (int i = 0; i < 100 && !seen.contains(reply); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            seen = messagesSeenByHim().replace("\\u0027", "'");
        }
        assertTrue(seen, seen.contains(reply));
    }

    /** The incoming-call screen brought back from its saved state, with no retained fragment, can reject. */
    @Test
    public void incomingCallScreenRestoredFromSavedStateRejects() throws Exception {
        call = new TestCall("+15550043103", "+15550043104");
        call.start(Consts.CallDirectionType.INCOMING, "Dina");
        Intent intent = started(CallActivity.class);
        ActivityController<CallActivity> killed = Robolectric.buildActivity(CallActivity.class, intent).setup();
        Bundle saved = new Bundle();
        killed.pause().saveInstanceState(saved).stop();

        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        IncomeCallFragment incoming = (IncomeCallFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(CallActivity.INCOME_CALL_FRAGMENT);
        incoming.getView().findViewById(R.id.rejectBtn).performClick();
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());
    }
}
