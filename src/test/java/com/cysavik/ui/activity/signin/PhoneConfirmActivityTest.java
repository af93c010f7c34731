package com.cysavik.ui.activity.signin;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.PhoneEditLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** A signed-in account adds a phone and confirms it with the code sent to it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneConfirmActivityTest {

    /** The token is also held in memory beyond one test's preferences: start signed out. */
    @Before
    public void signOut() {
        TinyDbWrap.getInstance().clearAll();
    }

    private static SmsConfirmActivity sendPhone(String national) {
        PhoneConfirmActivity phoneScreen = Robolectric.buildActivity(PhoneConfirmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) phoneScreen.findViewById(R.id.code_country)).setText("+1");
        ((PhoneEditLayout) phoneScreen.findViewById(R.id.phone)).setText(national);
        phoneScreen.findViewById(R.id.menu_item_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(ShadowDialog.getLatestDialog().findViewById(R.id.yes));
        waitFor(() -> shadowOf(phoneScreen).peekNextStartedActivity() != null);
        Intent next = shadowOf(phoneScreen).getNextStartedActivity();
        assertEquals(SmsConfirmActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SmsConfirmActivity.class, next).setup().get();
    }

    @Test
    public void addsAndConfirmsAPhone() throws Exception {
        StubServer server = TestServer.get();
        long id = server.registerEmailAccount("dan@example.com", "pw", "Dan");
        TinyDbWrap.getInstance().setAuthToken(ApiService.getInstance().loginWithEmail("dan@example.com", "pw").token);
        SmsConfirmActivity codeScreen = sendPhone("2025550144");
        codeScreen.codeInput.setText(server.codeSentTo("+12025550144"));
        waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        assertEquals(PrepareUserActivity.class.getName(),
                shadowOf(codeScreen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(id, server.userIdOf(server.signInByPhone("+12025550144")));
    }

    @Test
    public void wrongCodeKeepsThePhoneUnconfirmed() {
        StubServer server = TestServer.get();
        TinyDbWrap.getInstance().setAuthToken(server.signInByPhone("+12025550998"));
        SmsConfirmActivity codeScreen = sendPhone("2025550145");
        String wrong = "0000".equals(server.codeSentTo("+12025550145")) ? "1111" : "0000";
        codeScreen.codeInput.setText(wrong);
        waitFor(() -> codeScreen.dialog.isShowing());
        assertNull(shadowOf(codeScreen).getNextStartedActivity());
        assertTrue(server.userIdOf(server.signInByPhone("+12025550145"))
                != server.userIdOf(TinyDbWrap.getInstance().getAuthToken(false)));
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(codeScreen.dialog.findViewById(R.id.ok));
        assertTrue(!codeScreen.dialog.isShowing());
    }
}
