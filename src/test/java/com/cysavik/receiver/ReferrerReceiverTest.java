package com.cysavik.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.pref.TinyDbWrap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Job 56: the install referrer broadcast keeps the app's own referrer parameter. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    /** The app's preferences outlive one test in memory: start from none. */
    @Before
    public void clearPreferences() {
        TinyDbWrap.getInstance().clearAll();
    }

    private static String deliver(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (referrer != null) intent.putExtra("referrer", referrer);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return TinyDbWrap.getInstance().getString("gfftershkvb", "");
    }

    @Test
    public void keepsTheInnerReferrerFromTheInstallBroadcast() {
        assertEquals("user42", deliver("utm_source=ads&inner_cysavik_referrer=user42&utm_medium=x"));
    }

    @Test
    public void ignoresReferrersWithoutTheInnerParameter() {
        assertEquals("", deliver("utm_source=ads&utm_medium=x"));
        assertEquals("", deliver(null));
    }
}
