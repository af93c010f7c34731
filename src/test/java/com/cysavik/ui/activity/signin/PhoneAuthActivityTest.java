package com.cysavik.ui.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.view.PhoneEditLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Phone sign-in with the code the server sends by SMS. */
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

    /** Taps the word where it shows, a finger's size, once it reads on what lies under it (needs NATIVE graphics). */
    public static void tapReadable(View word) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = word.getRootView();
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        Rect at = new Rect();
        assertTrue("shown a finger's size: " + word, word.getGlobalVisibleRect(at) && at.height() >= 40 * root.getResources().getDisplayMetrics().density);
        float under = Color.luminance(drawn.getPixel(at.left + 1, at.top + 1));
        int letters = 0;
        for (int x = at.left; x < at.right; x++) for (int y = at.top; y < at.bottom; y++) {
            if (Math.abs(Color.luminance(drawn.getPixel(x, y)) - under) > 0.3f) letters++;
        }
        assertTrue("letters stand out: " + letters, letters > 15);
        ChatRoomScreen.tap(word);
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signsInWithTheCodeFromTheSms() {
        StubServer server = TestServer.get();
        String phone = "+12025550143";
        PhoneAuthActivity phoneScreen = enterPhone("+1", "2025550143");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        tapReadable(confirm.findViewById(R.id.yes));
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        tapReadable(codeScreen.dialog.findViewById(R.id.ok));
        assertFalse(codeScreen.dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void countriesOpenFromTheCodeAndBackLeavesThem() {
        PhoneAuthActivity phoneScreen = Robolectric.buildActivity(PhoneAuthActivity.class).setup().visible().get();
        waitFor(() -> {
            ChatRoomScreen.tap(phoneScreen.findViewById(R.id.code_country));
            return shadowOf(phoneScreen).peekNextStartedActivity() != null;
        });
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class,
                shadowOf(phoneScreen).getNextStartedActivity()).setup().visible().get();
        tapReadable(countries.findViewById(R.id.back));
        assertTrue(countries.isFinishing());
    }

    /** A number pasted whole keeps the digits that go past the chosen country's mask. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pastedNumberKeepsAllItsDigits() {
        PhoneAuthActivity phoneScreen = Robolectric.buildActivity(PhoneAuthActivity.class).setup().visible().get();
        waitFor(() -> {
            ChatRoomScreen.tap(phoneScreen.findViewById(R.id.code_country));
            return shadowOf(phoneScreen).peekNextStartedActivity() != null;
        });
        shadowOf(phoneScreen).receiveResult(shadowOf(phoneScreen).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().putExtra("name", "Russia").putExtra("code", "+7").putExtra("iso_code", "ru"));
        PhoneEditLayout phone = phoneScreen.findViewById(R.id.phone);
        phone.setText("89161234567");
        assertEquals("89161234567", phone.getText().toString().replace(" ", ""));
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
