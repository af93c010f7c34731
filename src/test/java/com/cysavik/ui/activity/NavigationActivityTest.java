package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.cysavik.TestServer;
import com.cysavik.ar.ArScene;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.ar.share.ShareChatterChooserActivityTest;
import com.cysavik.ar.share.ShareFragment;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.map.ui.ARChinaCityTourFragment;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.LocationService;
import com.cysavik.ui.fragment.chat.ChatRoomScreen;
import com.cysavik.ui.view.CallBar;
import com.dalromex.TestCall;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.telrorix.presentation.main.EditorView;
import com.telrorix.presentation.main.control.StickerAdapter;
import com.telrorix.presentation.post_proc.EditorPostProcessingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import stubserver.StubServer;

/** The main screen's camera, map and call bar, from the app's start as a user goes. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceSleepClock.class)
public class NavigationActivityTest {

    private TestCall call;

    @After
    public void tearDown() {
        if (call != null) call.close();
    }

    /** Waits (at most 20 s) for the condition, letting the main thread's clock and tasks run meanwhile. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        for (int i = 0; i < 400 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not met in 20 s", met);
    }

    private org.robolectric.android.controller.ActivityController<NavigationActivity> controller;

    private NavigationActivity openMain() {
        // as on a new install: the camera's tutorial not yet seen
        TinyDbWrap.getInstance().putBoolean("sd;njobihunxmsqo48", true);
        controller = Robolectric.buildActivity(NavigationActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The user taps the camera tab; the camera gets ready behind the page. */
    private static EditorView openCamera(NavigationActivity main) throws Exception {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        shadowOf(CysavikApp.getInstance()).grantPermissions(EditorView.PERMISSIONS);
        ChatRoomScreen.tap(main.findViewById(R.id.tab_camera));
        // the pager slides to the camera page frame by frame, as the device draws it
        View pager = main.findViewById(R.id.pager);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
        // a new user's first look at the camera: its tutorial, closed
        View[] tutorial = new View[1];
        waitFor(() -> (tutorial[0] = windowWith(R.id.second_title)) != null);
        assertEquals("Camera", ((TextView) tutorial[0].findViewById(R.id.deprecated_text)).getText().toString());
        assertEquals("Take a photo or a video, add effects and send it to your friends.", ((TextView) tutorial[0].findViewById(R.id.hint)).getText().toString());
        ChatRoomScreen.tap(tutorial[0].findViewById(R.id.close));
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.editor_view);
    }

    /** The view under the root that shows this string. */
    public static View word(View root, int string) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(string), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The shown window (a popup's) that holds a view with the id, or null. */
    @SuppressWarnings("unchecked")
    public static View windowWith(int id) {
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (View root : new ArrayList<>((List<View>) views.get(global))) {
                View view = root.findViewById(id);
                if (view != null && root.isShown()) return root;
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Takes a photo with a tap on the shutter's word, where it shows, and returns the post-processing screen it opened. */
    private static EditorPostProcessingActivity takePhoto(NavigationActivity main, EditorView editor) throws Exception {
        com.cysavik.camera.CameraPreview camera = (com.cysavik.camera.CameraPreview)
                ((com.cysavik.gl.audiovideosample.CameraGLView) editor.findViewById(R.id.cameraView)).contentProvider;
        waitFor(() -> camera.handler != null);
        ChatRoomScreen.tap(word(editor, R.string.editor_shutter_label));
        Intent[] next = new Intent[1];
        // (the editor asks for its storage permissions on the way, an intent without a component)
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(EditorPostProcessingActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("MAIN", next[0].getStringExtra("s786f98sd90f8a70s9df7a0978sf"));
        EditorPostProcessingActivity screen = Robolectric.buildActivity(EditorPostProcessingActivity.class, next[0]).setup().get();
        waitFor(() -> screen.getPreviewBitmap() != null);
        return screen;
    }

    /** On the camera page the first-run tutorial closes, the gallery button opens the gallery and the shutter opens post-processing. */
    @Test
    public void cameraPageTutorialGalleryAndShutter() throws Exception {
        TestServer.signIn("+15550025029");
        NavigationActivity main = openMain();
        EditorView editor = openCamera(main);

        takePhoto(main, editor);
        // the camera opened without the popup that tells of a GL that can't show it
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(null, windowWith(R.id.invite_text_1));

        ChatRoomScreen.tap(editor.findViewById(R.id.gallery));
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
    }

    /** A photo taken on the camera page, with two stickers, goes to two chats I choose, and another time to my wall. */
    @Test
    public void cameraPagePhotoReachesTwoChatsAndMyWall() throws Exception {
        String ann = ShareChatterChooserActivityTest.signInWithChat("+15550025030", "+15550025031");
        String bob = ShareChatterChooserActivityTest.signInWithChat("+15550025030", "+15550025032");
        String token = TestServer.get().signInByPhone("+15550025030");
        // the app's start syncs the stickers at most once a minute: an earlier test's start may have had it
        new com.cysavik.asynctask.StickerSyncTask((byte) 0).run();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NavigationActivity main = openMain();
        EditorView editor = openCamera(main);

        EditorPostProcessingActivity screen = takePhoto(main, editor);
        com.cysavik.app.AppStartTest.show("post-processing", screen);
        // two stickers on the photo, each picked from the sticker panel where it shows
        for (int n = 1; n <= 2; n++) {
            int at = n;
            ChatRoomScreen.tap(screen.findViewById(R.id.sticker));
            android.widget.GridView[] grid = {null};
            waitFor(() -> screen.findViewById(R.id.gridView) instanceof android.widget.GridView
                    && (grid[0] = screen.findViewById(R.id.gridView)).isShown() && grid[0].getChildCount() > at
                    && grid[0].getChildAt(at).findViewById(R.id.sticker_preview).getHeight() > 0);
            ChatRoomScreen.tap(grid[0].getChildAt(n).findViewById(R.id.sticker_preview));
            waitFor(() -> ((com.cysavik.ui.overlay.camera.DragStickerFragment) screen.getSupportFragmentManager()
                    .findFragmentById(R.id.stickers_drug)).stickers.size() == at);
        }
        // the photo shows with its buttons, each with a word; the user taps Send, where it shows
        assertEquals(screen.getString(R.string.new_editors_send_to), ((android.widget.TextView) screen.findViewById(R.id.send_text)).getText().toString());
        ChatRoomScreen.tap(screen.findViewById(R.id.send));
        ShareFragment picker = (ShareFragment) screen.getSupportFragmentManager().findFragmentById(R.id.top);
        assertEquals("Send to", ((TextView) picker.toolbar.findViewById(R.id.title)).getText().toString());
        // the chosen panel slides in after the first pick and takes no taps meanwhile: the device's
        // animations are off, as a user waits for the panel
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        pick(picker, chatWith(ann), chatWith(bob));
        // the chooser lies on its own background over the photo; its bar's send word is tapped
        com.cysavik.app.AppStartTest.show("send-chooser", screen);
        assertNotNull(picker.getView().getBackground());
        ChatRoomScreen.tap(picker.getView().findViewById(R.id.menu_item_accept));
        waitFor(() -> get(ann, "messages/").contains("\"type\":\"video_ar\"") && get(bob, "messages/").contains("\"type\":\"video_ar\""));

        // back on the main screen at once, while the camera thread is busy (as on a loaded machine): its close
        // comes after the return; another photo
        com.cysavik.camera.CameraPreview camera = (com.cysavik.camera.CameraPreview)
                ((com.cysavik.gl.audiovideosample.CameraGLView) editor.findViewById(R.id.cameraView)).contentProvider;
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        camera.handler.post(() -> { try { busy.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } });
        controller.pause().resume();
        busy.countDown();
        EditorPostProcessingActivity again = takePhoto(main, editor);
        ChatRoomScreen.tap(again.findViewById(R.id.profile));
        waitFor(() -> "Photo posted to your profile".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(get(token, "users/self/wall/").contains("\"type\":\"image\""));
    }

    private static String get(String token, String path) {
        Request request = new Request.Builder().url(System.getProperty("cysavik.server") + "/en/api/2.0/" + path)
                .header("Authorization", "Token " + token).build();
        try {
            return new OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A new user's first look at the map page is the tour's tutorial; then the
     * page shows the pins the server has near my position, and not one far off; a tap on the pin
     * 56 m away shows its distance and Examine apart, and Examine opens its AR scene.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void mapPageShowsThePinsNearMe() throws Exception {
        System.setProperty("cysavik.directions", "http://127.0.0.1:" + TestServer.get().port());
        System.setProperty("cysavik.directions.key", "AIza-test");
        StubServer server = TestServer.get();
        TestServer.signIn("+15550025040");
        server.addPin(52.5510, 13.4050, "Gate", "ar_museum_gamble"); // Gate and Tower: the edges the map fits itself to
        server.addPin(52.4900, 13.4050, "Tower", "ar_museum_gamble");
        server.addPin(52.5205, 13.4050, "Fountain", "ar_museum_gamble");
        server.addPin(53.5500, 10.0000, "Harbour", "ar_museum_gamble");
        TinyDbWrap.getInstance().putBoolean("spdFDNfoeioMOIEkc42", false);
        Context app = CysavikApp.getInstance();
        shadowOf(CysavikApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(CysavikApp.getInstance()).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));

        NavigationActivity main = openMain();
        ChatRoomScreen.tap(main.findViewById(R.id.tab_map));
        // the pager slides to the map page frame by frame, as the device draws it
        View pager = main.findViewById(R.id.pager);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();
        }
        View[] tutorial = new View[1];
        waitFor(() -> (tutorial[0] = windowWith(R.id.popup_text)) != null);
        com.cysavik.app.AppStartTest.show("city-tour-tutorial", tutorial[0]);
        assertEquals(main.getString(R.string.arcitytour_tutorialpopup_row2),
                ((TextView) tutorial[0].findViewById(R.id.popup_text)).getText().toString().split("\n")[1]);
        ChatRoomScreen.tap(tutorial[0].findViewById(R.id.close));
        ARChinaCityTourFragment map = (ARChinaCityTourFragment) main.getPageFragment(main.mapPage);
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5200);
        here.setLongitude(13.4050);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        MapView mapView = map.getView().findViewById(R.id.baiduMapView);
        waitFor(() -> pinsOn(mapView).size() == 3);
        List<String> shown = pinsOn(mapView);
        assertTrue(shown.toString(), shown.contains("Gate") && shown.contains("Tower") && shown.contains("Fountain"));

        // the user taps the pin nearby: its distance reads in metres, apart from Examine
        tapMarker(mapView, "Fountain");
        TextView distance = map.getView().findViewById(R.id.bottom_title);
        View examine = map.getView().findViewById(R.id.examine_btn);
        // the device reports its fix every 2 s (the service's interval), as a GPS does, while the route is found
        long[] n = {1};
        waitFor(() -> {
            here.setTime(System.currentTimeMillis());
            here.setElapsedRealtimeNanos(++n[0] * 2_000_000_000L);
            shadowOf(locations).simulateLocation(here);
            return distance.getText().toString().matches(".*\\(5\\d m\\)") && examine.isShown();
        });
        com.cysavik.app.AppStartTest.show("city-tour-pin", main);
        textsApart(map.getView());
        ArScene.noFrames();
        ChatRoomScreen.tap(examine);
        Intent exhibit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(com.cysavik.ar.ARExamineCityTourActivity.class.getName(), exhibit.getComponent().getClassName());
        com.cysavik.ar.ARExamineCityTourActivity scene = Robolectric.buildActivity(com.cysavik.ar.ARExamineCityTourActivity.class, exhibit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("city-tour-exhibit-from-map", scene);
        assertEquals("Fountain", ((TextView) scene.findViewById(R.id.title)).getText().toString());
        textsApart(scene.getWindow().getDecorView());
    }

    /** Taps the map where the marker with this title shows. */
    private static void tapMarker(MapView mapView, String title) {
        for (Overlay overlay : mapView.getMap().getOverlays()) {
            if (overlay instanceof Marker && title.equals(((Marker) overlay).getTitle())) {
                android.graphics.Point at = mapView.getMap().getProjection().toScreenLocation(((Marker) overlay).getPosition());
                int[] origin = new int[2];
                mapView.getLocationInWindow(origin);
                long now = android.os.SystemClock.uptimeMillis();
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + at.x, origin[1] + at.y, 0);
                    mapView.getRootView().dispatchTouchEvent(event);
                    event.recycle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The titles of the pins' markers on the map (my own position's marker has none). */
    private static List<String> pinsOn(MapView mapView) {
        List<String> titles = new ArrayList<>();
        for (Overlay overlay : mapView.getMap().getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getTitle() != null) {
                titles.add(((Marker) overlay).getTitle());
            }
        }
        return titles;
    }

    /** During a call the bar shows on the main screen and in a chat. */
    @Test
    public void callBarShowsOnTheMainScreenAndInAChat() throws Exception {
        call = new TestCall("+15550025046", "+15550025047");
        call.talking("Eve");

        NavigationActivity main = openMain();
        CallBar mainBar = main.findViewById(R.id.call_bar);
        assertEquals(View.VISIBLE, mainBar.getVisibility());
        assertTrue(mainBar.isShown());

        // (not made visible, as ChatActivityTest opens it: a shown window prepares the options menu)
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(CysavikApp.getInstance(), ChatActivity.class).putExtra("rtjkdjhsfh", call.chatId)).create().start().resume().get();
        CallBar chatBar = chat.findViewById(R.id.call_bar);
        assertEquals(View.VISIBLE, chatBar.getVisibility());
    }

    /** On the camera page: the AR message made on its AR tab goes to two chats I choose. */
    @Test
    public void cameraPageArMessageReachesTwoChats() throws Exception {
        String ann = ShareChatterChooserActivityTest.signInWithChat("+15550025035", "+15550025036");
        String bob = ShareChatterChooserActivityTest.signInWithChat("+15550025035", "+15550025037");
        NavigationActivity main = openMain();
        sendFromArTab(openCamera(main));

        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("ar", chooser.getStringExtra("w98r9w789r78w9e87r21"));
        ShareFragment picker = (ShareFragment) Robolectric.buildActivity(ShareChatterChooserActivity.class, chooser).setup().get()
                .getSupportFragmentManager().findFragmentByTag(ShareFragment.class.getSimpleName());
        // (with the device's animations off, as for the photo above)
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        pick(picker, chatWith(ann), chatWith(bob));
        ChatRoomScreen.tap(picker.getView().findViewById(R.id.menu_item_accept));
        waitFor(() -> get(ann, "messages/").contains("\"type\":\"ar\"") && get(bob, "messages/").contains("\"type\":\"ar\""));
        assertTrue(get(ann, "messages/").contains("acrobat"));
    }

    /** Taps the rows of these chats in the picker's list where they show (scrolled to as a user does). */
    private static void pick(ShareFragment picker, long... chats) throws Exception {
        for (long chat : chats) {
            int[] row = {-1};
            waitFor(() -> (row[0] = rowOf(picker, chat)) >= 0);
            picker.contactsList.scrollToPosition(row[0]);
            android.support.v7.widget.RecyclerView.ViewHolder[] holder = {null};
            waitFor(() -> (holder[0] = picker.contactsList.findViewHolderForAdapterPosition(row[0])) != null);
            ChatRoomScreen.tap(holder[0].itemView);
            waitFor(() -> picker.chosenUsers.stream().anyMatch(c -> c.getChatterId() == chat));
        }
    }

    /** My one-to-one chat with the user of this token. */
    private static long chatWith(String token) throws Exception {
        return ChatRepository.getInstance().fetchChatById(TestServer.get().userIdOf(token)).getId();
    }

    /** The picker's row that shows this chat, or -1. */
    private static int rowOf(ShareFragment picker, long chatId) {
        for (int i = 0; i < picker.adapter.getItemCount(); i++) {
            if (picker.adapter.getItem(i).getChatterId() == chatId) return i;
        }
        return -1;
    }

    /** The texts shown under the root, each with where it shows: none lies over another. */
    public static void textsApart(View root) {
        List<TextView> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (int i = 0; i < texts.size(); i++) {
            for (int j = i + 1; j < texts.size(); j++) {
                android.graphics.Rect a = new android.graphics.Rect(), b = new android.graphics.Rect();
                texts.get(i).getGlobalVisibleRect(a);
                texts.get(j).getGlobalVisibleRect(b);
                assertFalse("\"" + texts.get(i).getText() + "\" over \"" + texts.get(j).getText() + "\"", android.graphics.Rect.intersects(a, b));
            }
        }
    }

    private static void collectTexts(View view, List<TextView> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * On the camera editor, as a user makes an AR message: taps the AR-message tab (and closes its
     * first-time tutorial); once the camera is handed over the scene is made on the GL thread and
     * shows the placeholder model; taps the list's first animation and the shutter, where they show, and
     * "AR message" in the send popup.
     */
    static void sendFromArTab(EditorView editor) throws Exception {
        ArScene.noFrames();
        ChatRoomScreen.tap(editor.bannerLayout.getLayoutManager().findViewByPosition(0));
        View[] tutorial = new View[1];
        waitFor(() -> (tutorial[0] = windowWith(R.id.deprecated_text)) != null);
        assertEquals("AR messages", ((TextView) tutorial[0].findViewById(R.id.deprecated_text)).getText().toString());
        assertEquals("Start", ((TextView) tutorial[0].findViewById(R.id.close)).getText().toString());
        ChatRoomScreen.tap(tutorial[0].findViewById(R.id.close));

        ArGameRenderer[] scene = new ArGameRenderer[1];
        waitFor(() -> (scene[0] = ArScene.sceneOf(editor.arAnimationController)) != null);
        assertFalse("no shutter before the model is placed", editor.controlPanel.recordButton.isEnabled());
        ArScene.created(scene[0]);
        ArScene.frames();
        assertTrue("placeholder model with its idle animation", scene[0].hasAnimation("idle"));
        assertNotNull("the scene's view in the AR tab", ((ViewGroup) editor.findViewById(R.id.libgdx_view)).getChildAt(0));
        ArScene.callbacksOf(scene[0]).onModelReady();
        shadowOf(Looper.getMainLooper()).idle();
        com.cysavik.app.AppStartTest.show("editor-ar-tab", editor.getRootView());
        textsApart(editor);
        StickerAdapter animations = editor.controlPanel.effectsAdapter;
        waitFor(() -> animations.getItemCount() == 16);
        shadowOf(Looper.getMainLooper()).idle();
        // the strip shows several animations side by side
        assertTrue(editor.controlPanel.effectsRecycler.getChildCount() >= 4);
        ChatRoomScreen.tap(editor.controlPanel.effectsRecycler.findViewHolderForAdapterPosition(0).itemView);
        waitFor(() -> {
            ArScene.frames();
            return animations.selectedAnimations.contains("acrobat") && scene[0].hasAnimation("acrobat");
        });
        assertTrue(editor.controlPanel.recordButton.isEnabled());
        ChatRoomScreen.tap(word(editor, R.string.editor_shutter_label));
        View[] popup = new View[1];
        waitFor(() -> (popup[0] = windowWith(R.id.ar_message)) != null);
        popup[0].findViewById(R.id.ar_message).performClick();
    }
}
