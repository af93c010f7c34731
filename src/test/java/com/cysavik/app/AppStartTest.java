package com.cysavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavik.cnsn.R;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.activity.NavigationActivity;
import com.cysavik.ui.activity.signin.SocialAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import com.cysavik.TestServer;

import stubserver.StubServer;

/**
 * The start: the launcher with no stored token shows sign-in; with one, the main screen with its
 * chat list. Run with -Dstart.screens=DIR (the README's start command) it also prints what each
 * screen shows and saves its screenshot there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private StubServer server;

    @Before
    public void startServer() {
        server = TestServer.get();
    }

    @Test
    public void launcherWithoutTokenShowsSignIn() throws Exception {
        SocialAuthActivity launcher = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        assertTrue(launcher.findViewById(R.id.phone_auth).isShown());
        assertTrue(launcher.findViewById(R.id.email_auth).isShown());
        show("sign-in", launcher);
    }

    @Test
    public void launcherWithTokenOpensMainScreenOnTheChatList() throws Exception {
        String token = TestServer.signIn("+15550001111");
        SocialAuthActivity launcher = Robolectric.buildActivity(SocialAuthActivity.class).setup().get();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        assertEquals(main.homePage, main.getCurrentPage());
        assertNotNull(main.findViewById(R.id.pager));
        show("main", main);
    }

    /** Prints the visible texts of the screen and saves its picture, when asked to. */
    public static void show(String name, Activity activity) throws Exception {
        show(name, activity.getWindow().getDecorView());
    }

    /** The same for one window's views (a dialog's, a popup's). */
    public static void show(String name, View root) throws Exception {
        String dir = System.getProperty("start.screens");
        if (dir == null) return;
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== " + name + " (" + root.getContext().getClass().getSimpleName() + ")\n" + texts);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File(dir).mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
