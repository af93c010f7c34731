package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.app.CysavikApp;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.fragment.editor.EditorV2Fragment;
import com.telrorix.presentation.main.EditorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditorV2ActivityTest {

    @Before
    public void signIn() {
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+15550010031");
        shadowOf(CysavikApp.getInstance()).grantPermissions(EditorView.PERMISSIONS);
    }

    private static EditorV2Activity openFromChat(long chatId) {
        Intent intent = new Intent(CysavikApp.getInstance(), EditorV2Activity.class)
                .putExtra("s786f98sd90f8a70s9df7a0978sf", "CHAT").putExtra("rtjkdjhsfh", chatId);
        EditorV2Activity activity = Robolectric.buildActivity(EditorV2Activity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditorV2Fragment editorOf(EditorV2Activity activity) {
        return (EditorV2Fragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EditorV2Fragment.class.getSimpleName());
    }

    /** An AR object chosen in the editor (the send popup's "to a chat") goes back to the chat as result 4321. */
    @Test
    public void chosenArObjectIsReturnedToTheChat() {
        EditorV2Activity activity = openFromChat(77L);
        ChatARObject object = new ChatARObject(5L, "Hi", "#ffffff", "hello");
        editorOf(activity).onActionArObject(object);
        assertTrue(activity.isFinishing());
        assertEquals(4321, shadowOf(activity).getResultCode());
        ChatARObject back = shadowOf(activity).getResultIntent().getParcelableExtra("sdfsdouoisiuon23");
        assertEquals(Long.valueOf(5L), back.getId());
    }

    /** An object to leave at a place goes to the map with the chat; the place picked there comes back with it as 4321. */
    @Test
    public void objectLeftAtAPlaceComesBackWithThePlace() {
        EditorV2Activity activity = openFromChat(78L);
        EditorV2Fragment editor = editorOf(activity);
        ChatARObject object = new ChatARObject(6L, "Here", "#000000", "look");
        editor.onActionMoisheObject(object);
        ShadowActivity.IntentForResult map = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MoisheActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(78L, map.intent.getLongExtra("rtjkdjhsfh", 0));
        Intent picked = new Intent().putExtra("ar_content", object)
                .putExtra("iorewpjpoerjtiojffig90i30u4t8re", new GeoPoint(1L, 55.75, 37.61, "Square"));
        // a cancelled map leaves the editor open
        editor.onActivityResult(6336, 0, null);
        assertFalse(activity.isFinishing());
        editor.onActivityResult(6336, 6336, picked);
        assertEquals(4321, shadowOf(activity).getResultCode());
        GeoPoint point = shadowOf(activity).getResultIntent().getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re");
        assertEquals(55.75, point.getLatitude(), 1e-9);
    }

    /** Only the results 202 to 204 of the screens it opens are passed on (and close the editor). */
    @Test
    public void onlyPostProcessingResultsArePassedOn() {
        EditorV2Activity activity = openFromChat(79L);
        activity.onActivityResult(300, 77, null);
        assertFalse(activity.isFinishing());
        activity.onActivityResult(300, 202, new Intent().putExtra("path", "/x"));
        assertTrue(activity.isFinishing());
        assertEquals(202, shadowOf(activity).getResultCode());
    }
}
