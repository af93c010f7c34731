package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CallBar;
import com.dalromex.CallSessionManager;
import com.dalromex.TestCall;
import com.dalromex.consts.Consts;
import com.dalromex.ui.activity.CallActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class CallBarControllerTest {

    private TestCall call;

    @After
    public void tearDown() {
        if (call != null) call.close();
    }

    @Test
    public void barOverAScreenShowsTheTalkedCallResumesItOnTapAndHidesWhenItEnds() throws Exception {
        call = new TestCall("+15550046001", "+15550046002");
        call.talking("Eve");

        MediaPreviewActivity screen = Robolectric.buildActivity(MediaPreviewActivity.class).setup().get();
        CallBar bar = screen.findViewById(R.id.call_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Chronometer timer = bar.findViewById(R.id.call_bar_timer);
        assertTrue("the timer counts from the call's start", timer.getBase() < SystemClock.elapsedRealtime());

        bar.performClick();
        Intent resumed = shadowOf(screen).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(Long.valueOf(call.chatId), resumed.getSerializableExtra("asbnliuytresdcvl8543d"));

        call.room().send("{\"type\":\"bye\",\"reason\":0}");
        TestCall.waitFor(() -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void callRefusedForBlacklistShowsTheBlockedDialogOnTheOpenScreen() throws Exception {
        call = new TestCall("+15550046003", "+15550046004");
        // he blocks me, as his own app would
        Request block = new Request.Builder()
                .url(System.getProperty("cysavik.server").replaceAll("/$", "") + "/en/api/2.0/users/" + call.me + "/blacklist/")
                .header("Authorization", "Token " + call.hisToken)
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        try (Response response = new OkHttpClient().newCall(block).execute()) {
            assertEquals(201, response.code());
        }
        MediaPreviewActivity screen = Robolectric.buildActivity(MediaPreviewActivity.class).setup().get();
        CallBar bar = screen.findViewById(R.id.call_bar);
        assertEquals(View.GONE, bar.getVisibility());

        call.start(Consts.CallDirectionType.OUTGOING, "Fred");
        TestCall.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.cant_call_someone_blocked),
                ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        TestCall.waitFor(() -> !CallSessionManager.getInstance().existSession());

        dialog.findViewById(R.id.ok).performClick();
        assertTrue(!dialog.isShowing());
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** From the app's start: in the room opened from the chat list the running call's bar reads on its own colour, and a tap on it goes back to the call, whose Video and Chat read their words. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void barInTheRoomReadsAndResumesTheCall() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        call = new TestCall("+15550046005", "+15550046006");
        com.cysavik.ui.fragment.chat.ChatRoomScreen screen = new com.cysavik.ui.fragment.chat.ChatRoomScreen();
        screen.server = call.server;
        screen.me = call.me;
        screen.him = call.hisToken;
        screen.chatId = call.chatId;
        call.talking("Eve");
        ChatActivity room = screen.openFromChatList("are you there?");
        CallBar bar = room.findViewById(R.id.call_bar);
        assertTrue(com.cysavik.ui.fragment.chat.ChatRoomScreen.await(() -> bar.isShown() && bar.getHeight() > 0));
        com.cysavik.app.AppStartTest.show("room-call-bar", room);
        TextView label = bar.findViewById(R.id.call_bar_text);
        assertTrue(label.isShown());
        assertEquals(room.getString(R.string.call_bar_return), label.getText().toString());
        // the white words stand on an opaque colour of the bar's own, not on the room's light window
        int colour = 0;
        for (View v = label; v != bar.getParent() && colour == 0; v = (View) v.getParent()) {
            if (v.getBackground() instanceof android.graphics.drawable.ColorDrawable) colour = ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
        }
        assertEquals("opaque", 0xFF, android.graphics.Color.alpha(colour));
        assertTrue("dark enough for white words", android.graphics.Color.red(colour) + android.graphics.Color.green(colour) + android.graphics.Color.blue(colour) < 3 * 0xC0);

        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(bar);
        Intent resumed = com.cysavik.ui.fragment.chat.ChatRoomScreen.started(room, CallActivity.class);
        assertEquals(Long.valueOf(call.chatId), resumed.getSerializableExtra("asbnliuytresdcvl8543d"));
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, resumed).setup().visible().get();
        com.cysavik.app.AppStartTest.show("call-screen", callScreen);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(callScreen.findViewById(R.id.switch_type), R.drawable.ic_call_switch_type);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(callScreen.findViewById(R.id.to_chat), R.drawable.ic_call_to_chat);
    }
}
