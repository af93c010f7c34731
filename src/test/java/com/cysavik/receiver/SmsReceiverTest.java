package com.cysavik.receiver;

import static com.cysavik.ui.activity.signin.PhoneAuthActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.api.ApiService;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.signin.PrepareUserActivity;
import com.cysavik.ui.activity.signin.SmsConfirmAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import stubserver.StubServer;

/** SMS auto-fill: the code in an incoming SMS fills the code field and signs in. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private static final String PHONE = "+12025550171";

    @Before
    public void signOut() {
        TinyDbWrap.getInstance().clearAll();
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, 7-bit text) from a fixed sender. */
    private static byte[] pdu(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                   // no SMSC
        out.write(0x04);                                   // SMS-DELIVER
        out.write(0x04);                                   // sender: 4 digits, unknown type
        out.write(0x81);
        out.write(0x21);
        out.write(0x43);                                   // "1234"
        out.write(0x00);                                   // PID
        out.write(0x00);                                   // 7-bit default alphabet
        for (int i = 0; i < 7; i++) out.write(0x00);       // time stamp
        out.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc & 0xff);
        return out.toByteArray();
    }

    private static SmsConfirmAuthActivity openCodeScreen() throws Exception {
        ApiService.getInstance().sendAuthCode(PHONE);
        TinyDbWrap.getInstance().putString("kjhgksdhjgnrsmnrr7743", PHONE);
        return Robolectric.buildActivity(SmsConfirmAuthActivity.class).setup().get();
    }

    private static void receive(String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu(text)}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeFromTheSmsSignsIn() throws Exception {
        StubServer server = TestServer.get();
        SmsConfirmAuthActivity activity = openCodeScreen();
        String code = server.codeSentTo(PHONE);
        receive("Cysavik code: " + code);
        assertEquals(code, activity.codeInput.getText().toString());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PrepareUserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherSmsIsIgnored() throws Exception {
        TestServer.get();
        SmsConfirmAuthActivity activity = openCodeScreen();
        receive("Your parcel 5521 is on its way");
        assertEquals("", activity.codeInput.getText().toString());
    }
}
