package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cysavik.TestServer;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.MessageDao;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.ChatListFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private static final String SAVED_TOKEN = "sdfgnjqwlaxdpih234z";

    /** The push token is registered with the server and kept once it is accepted. */
    @Test
    public void pushTokenIsRegisteredAndSaved() {
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+15550007007"));
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TinyDbWrap.getInstance().getString(SAVED_TOKEN, ""));
    }

    private static boolean syncStartedWithin(String throttleKey) {
        return System.currentTimeMillis() - TinyDbWrap.getInstance().getLong(throttleKey, 0L) < 5000;
    }

    /**
     * When the server has forgotten the saved token, the next run (as the wake-up alarm
     * starts it) fails the check, syncs the messages that pushes could not bring, and registers
     * the token again.
     */
    @Test
    public void forgottenTokenFailsTheCheckAndIsRegisteredAgain() throws Exception {
        com.cysavik.cache.TestDatabase.useThisTestsFile();
        StubServer server = TestServer.get();
        long me = server.userIdOf(TestServer.signIn("+15550007008"));
        // the app has made its first full chat sync: later ones fetch what changed
        TinyDbWrap.getInstance().putBoolean("jhh6533fklldsewq", false);
        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onHandleWork(new Intent());
        server.dropPushTokens(me);
        long chat = ChatListFragmentTest.openChat(me, server.signInByPhone("+15550007009"), "did you get this?");

        // the app starts a sync at most every 5 s: one the user socket started on connecting holds it back
        for (int i = 0; i < 120 && (syncStartedWithin("9sd8f79a87df987798d7b98f9d87g") || syncStartedWithin("jh4g6jgfhf897gh897fgh789")); i++) {
            Thread.sleep(50);
        }
        service.onHandleWork(new Intent());
        assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()), server.pushTokensOf(me));
        boolean synced = false;
        for (int i = 0; i < 400 && !synced; i++) {
            synced = CacheDatabase2.getCallbacks().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat.eq(chat), MessageDao.Properties.Text.eq("did you get this?")).count() > 0;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(synced);
    }
}
