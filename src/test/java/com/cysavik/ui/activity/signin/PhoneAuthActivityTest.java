package com.cysavik.ui.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.PhoneEditLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Job 8: phone sign-in with the code the server sends by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneAuthActivityTest {

    /** The token is also held in memory beyond one test's preferences: start signed out. */
    @Before
    public void signOut() {
        TinyDbWrap.getInstance().clearAll();
    }

    /** Runs the main looper until done holds, for at most twenty seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Types a number on the phone screen, confirms it and returns the screen. */
    private static PhoneAuthActivity enterPhone(String code, String national) {
        PhoneAuthActivity activity = Robolectric.buildActivity(PhoneAuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.code_country)).setText(code);
        ((PhoneEditLayout) activity.findViewById(R.id.phone)).setText(national);
        activity.findViewById(R.id.menu_item_accept).performClick();
        return activity;
    }

    @Test
    public void signsInWithTheCodeFromTheSms() {
        StubServer server = TestServer.get();
        String phone = "+12025550143";
        PhoneAuthActivity phoneScreen = enterPhone("+1", "2025550143");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.yes).performClick();
        waitFor(() -> server.codeSentTo(phone) != null && shadowOf(phoneScreen).peekNextStartedActivity() != null);
        Intent next = shadowOf(phoneScreen).getNextStartedActivity();
        assertEquals(SmsConfirmAuthActivity.class.getName(), next.getComponent().getClassName());

        SmsConfirmAuthActivity codeScreen = Robolectric.buildActivity(SmsConfirmAuthActivity.class, next).setup().get();
        codeScreen.codeInput.setText(server.codeSentTo(phone));
        waitFor(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        assertEquals(PrepareUserActivity.class.getName(),
                shadowOf(codeScreen).getNextStartedActivity().getComponent().getClassName());
        String token = TinyDbWrap.getInstance().getAuthToken(false);
        assertEquals(server.userIdOf(token), TinyDbWrap.getInstance().getUserId());
    }

    @Test
    public void wrongCodeShowsTheErrorDialog() {
        StubServer server = TestServer.get();
        String phone = "+12025550177";
        PhoneAuthActivity phoneScreen = enterPhone("+1", "2025550177");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        waitFor(() -> shadowOf(phoneScreen).peekNextStartedActivity() != null);
        SmsConfirmAuthActivity codeScreen = Robolectric.buildActivity(SmsConfirmAuthActivity.class,
                shadowOf(phoneScreen).getNextStartedActivity()).setup().get();
        String wrong = "0000".equals(server.codeSentTo(phone)) ? "1111" : "0000";
        codeScreen.codeInput.setText(wrong);
        waitFor(() -> codeScreen.dialog.isShowing());
        assertNull(shadowOf(codeScreen).getNextStartedActivity());
        assertNotEquals(null, server.codeSentTo(phone));
    }

    @Test
    public void codeFieldTakesFourDigitsOnly() {
        TinyDbWrap.getInstance().putString("kjhgksdhjgnrsmnrr7743", "+12025550188");
        SmsConfirmAuthActivity codeScreen = Robolectric.buildActivity(SmsConfirmAuthActivity.class).setup().get();
        codeScreen.codeInput.setText("12ab");
        assertEquals("", codeScreen.codeInput.getText().toString());
    }

    @Test
    public void shortOrLetteredNumberIsNotSent() {
        PhoneAuthActivity activity = enterPhone("+1", "202");
        // too short: the button stays off and the tap offers to skip instead of sending
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.skip) != null);
        PhoneEditLayout phone = activity.findViewById(R.id.phone);
        phone.setText("20255abc");
        assertEquals("", phone.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
