package com.cysavik.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cysavik.app.CysavikApp;
import com.cysavik.events.Event;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.util.TimeFormatter;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    /** Collects the chat open/close events the receiver posts. */
    public static final class Listener {
        final List<Object> events = new ArrayList<>();

        public void onEvent(Event.ChatOpenEvent event) {
            events.add(event);
        }

        public void onEvent(Event.ChatCloseEvent event) {
            events.add(event);
        }
    }

    /** The receiver the app registers reacts to losing and regaining the network. */
    @Test
    public void losingAndRegainingNetworkPostChatEvents() {
        CysavikApp app = CysavikApp.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        try {
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            shadowOf(Looper.getMainLooper()).idle();
            // (the receiver is both declared and registered at run time: it may hear it twice)
            assertFalse(listener.events.isEmpty());
            for (Object event : listener.events) {
                assertEquals(Event.ChatOpenEvent.class, event.getClass());
            }
            listener.events.clear();
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(listener.events.isEmpty());
            for (Object event : listener.events) {
                assertEquals(Event.ChatCloseEvent.class, event.getClass());
            }
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    /** A time-zone change rebuilds the formatter, which rereads the stored server delta. */
    @Test
    public void timeZoneChangeRefreshesFormatter() {
        TinyDbWrap.getInstance().putLong("mzcnvngmnjgdcbhg", 4321L);
        new TimeZoneReceiver().onReceive(CysavikApp.getInstance(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(4321L, TimeFormatter.getInstance().getServerTimeDelta());
    }
}
