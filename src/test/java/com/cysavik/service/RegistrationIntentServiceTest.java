package com.cysavik.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cysavik.TestServer;
import com.cysavik.pref.TinyDbWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

    private static final String SAVED_TOKEN = "sdfgnjqwlaxdpih234z";

    /** Job 64: the push token is registered with the server and kept once it is accepted. */
    @Test
    public void pushTokenIsRegisteredAndSaved() {
        TinyDbWrap.getInstance().setAuthToken(TestServer.get().signInByPhone("+15550007007"));
        Robolectric.buildService(RegistrationIntentService.class).create().get().onHandleWork(new Intent());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TinyDbWrap.getInstance().getString(SAVED_TOKEN, ""));
    }
}
