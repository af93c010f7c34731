package com.cysavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Back from the overlay permission screen, the main screen binds SocketIndicator, which
 * floats the user and chat socket states over other apps; its close button takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketIndicatorTest {

    @After
    public void restore() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void overlayShowsTheSocketStatesAndClosesOnTap() throws Exception {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+447000400001");
        System.setProperty("robolectric.bindRealServices", "true");
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        SocketNotificationManager sockets = CysavikApp.getInstance().appModel;
        sockets.onBecameForeground();
        long end = System.currentTimeMillis() + 20000;
        while (!sockets.systemSocketConnected && System.currentTimeMillis() < end) Thread.sleep(20);

        ShadowSettings.setCanDrawOverlays(true);
        main.onActivityResult(114, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(sockets.indicator);
        TextView user = overlayText("User socket: ");
        assertEquals("User socket: on", user.getText().toString());
        assertEquals("Chat socket: off", overlayText("Chat socket: ").getText().toString());

        ViewGroup overlay = (ViewGroup) user.getParent().getParent();
        overlay.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sockets.indicator);
        assertNull(findOverlayText("User socket: "));
    }

    private static TextView overlayText(String prefix) {
        TextView view = findOverlayText(prefix);
        assertNotNull(view);
        return view;
    }

    private static TextView findOverlayText(String prefix) {
        WindowManager windows = (WindowManager) CysavikApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
        List<View> all = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews());
        for (int i = 0; i < all.size(); i++) {
            View view = all.get(i);
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) all.add(((ViewGroup) view).getChildAt(c));
            }
        }
        return null;
    }
}
