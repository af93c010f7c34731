package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.cysavik.TestServer;
import com.cysavik.ar.game.ArGameRenderer;
import com.cysavik.constants.EditorUrls;
import com.cysavik.gl.timing.VideoEncoder;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARModel;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.LocationService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** The AR scene at a city-tour pin, and the pin marked played on the server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ARExamineCityTourActivityTest {

    private long me;

    @Before
    public void signInWithCameraAndLocation() throws Exception {
        ArScene.noFrames();
        StubServer server = TestServer.get();
        String token = server.signInByPhone("+1556" + (System.nanoTime() % 10000000));
        me = server.userIdOf(token);
        TinyDbWrap.getInstance().setAuthToken(token);
        TinyDbWrap.getInstance().setUserId(me);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the system binds the app's location service for the screen's location tracker
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** The pin's AR content as the city-tour map holds it: one exhibit model. */
    private static ChatARObject exhibit() {
        ARModel model = new ARModel(5L);
        model.setName("tourist");
        ARModelAttach attach = new ARModelAttach();
        attach.setAr_model(model);
        attach.setAnimations(Collections.singletonList("hello"));
        ChatARObject arObject = new ChatARObject();
        arObject.addNonSafeArModel(attach);
        return arObject;
    }

    /** Opens the screen as the city-tour map does for a pin. */
    private static ARExamineCityTourActivity open(long pinId, int progress, String discoverText) {
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        ARExamineCityTourActivity.launch(map, exhibit(), new LatLng(55.75, 37.62), pinId, progress, discoverText);
        Intent intent = shadowOf(map).getNextStartedActivityForResult().intent;
        ARExamineCityTourActivity activity = Robolectric.buildActivity(ARExamineCityTourActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Where the view shows on the screen; fails when it doesn't show. */
    private static Rect shown(View view) {
        Rect rect = new Rect();
        assertTrue("shown: " + view, view.isShown() && view.getGlobalVisibleRect(rect) && !rect.isEmpty());
        return rect;
    }

    private List<Long> playedPins(int atLeast) throws InterruptedException {
        List<Long> played = TestServer.get().pinsPlayedBy(me);
        for (int i = 0; i < 200 && played.size() < atLeast; i++) {
            Thread.sleep(100);
            played = TestServer.get().pinsPlayedBy(me);
        }
        return played;
    }

    @Test
    public void exhibitPlacedAtThePinMarksItPlayedOnce() throws Exception {
        ARExamineCityTourActivity activity = open(7L, 10, "Find the tourist");
        assertEquals("Find the tourist", activity.titleView.getText().toString());
        assertTrue("ARCore scene", activity.arSession instanceof ArSceneRenderer);
        assertEquals(new LatLng(55.75, 37.62), activity.arEngine.targetLocation);

        // the scene places the exhibit at the pin
        ArScene.callbacksOf(activity.arEngine).onStateChanged(ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snaap_btn).getVisibility());
        // the pin's name on top and the shutter with its label below, apart
        com.cysavik.app.AppStartTest.show("city-tour-exhibit", activity);
        Rect title = shown(activity.titleView), label = shown(activity.findViewById(R.id.another_clip_text)),
                shutter = shown(activity.findViewById(R.id.record_btn));
        assertEquals(activity.getString(R.string.arcitytour_camerascreen_creating),
                ((TextView) activity.findViewById(R.id.another_clip_text)).getText().toString());
        assertFalse(Rect.intersects(title, label) || Rect.intersects(label, shutter) || Rect.intersects(title, shutter));
        assertEquals(54215, shadowOf(activity).getResultCode());
        assertEquals(7L, shadowOf(activity).getResultIntent().getLongExtra("pin_id", 0));
        assertEquals(Collections.singletonList(7L), playedPins(1));

        // placed again later (tracking lost and found): the pin is not marked a second time
        ArScene.callbacksOf(activity.arEngine).onStateChanged(ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR, false);
        ArScene.callbacksOf(activity.arEngine).onStateChanged(ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR, true);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(Collections.singletonList(7L), TestServer.get().pinsPlayedBy(me));
    }

    @Test
    public void startStateFollowsTheProgressAndTheGyroscopeAndTheTitleFallsBack() {
        // without a gyroscope the 3D-marker way is not offered: placing is allowed at once
        ARExamineCityTourActivity noGyro = open(8L, 80, null);
        assertEquals(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR, noGyro.arState);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.arcitytour_camerascreen_discover),
                noGyro.titleView.getText().toString());

        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        assertEquals(ARState.SHOWING_LOAD_AR_CITY_TOUR, open(8L, 80, "").arState);
        assertEquals(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR, open(8L, 49, "").arState);
        assertTrue("nothing marked before the exhibit is placed", TestServer.get().pinsPlayedBy(me).isEmpty());
    }

    /**
     * The AR message recorder (ArRecordingPresenter), wired to the record button of this AR screen: a
     * hold records the scene into a new mp4 in the editor folder at the screen's size fitted to
     * 720 x 1280 and hands the video encoder to the GL thread, where EGL takes over; release
     * stops it and shares the video. (The encoder's end of stream comes through its EGL input
     * surface, absent here, so the stop waits out the muxer's 5 s limit.)
     */
    @Test
    public void holdingRecordRecordsTheSceneAndReleaseSharesTheVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ARExamineCityTourActivity.REQUIRED_PERMISSIONS);
        ARExamineCityTourActivity activity = open(9L, 10, "");
        ArScene.callbacksOf(activity.arEngine).onStateChanged(ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR, true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
        // the GL host: a 1080 x 1920 screen, and the work queued for the GL thread
        List<Object> glThread = new ArrayList<>();
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class},
                (p, m, a) -> m.getName().equals("postRunnable") && glThread.add(a[0]) ? null : null);
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[]{Graphics.class},
                (p, m, a) -> m.getName().equals("getWidth") ? 1080 : 1920);
        File folder = new File(EditorUrls.baseEditorUrl);
        List<String> before = folder.exists() ? Arrays.asList(folder.list()) : Collections.emptyList();

        // a finger held where the shutter shows its word
        View record = activity.findViewById(R.id.record_btn);
        ArrayList<View> words = new ArrayList<>();
        record.getRootView().findViewsWithText(words, activity.getString(R.string.editor_shutter_label), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, words.size());
        Rect at = shown(words.get(0));
        assertTrue("the word lies on the shutter", shown(record).contains(at));
        View screen = record.getRootView();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // held, not tapped
        assertEquals(activity.getString(R.string.arcitytour_sharingscreen_stoprecording),
                ((TextView) activity.findViewById(R.id.another_clip_text)).getText().toString());
        List<String> made = new ArrayList<>(Arrays.asList(folder.list()));
        made.removeAll(before);
        assertEquals(1, made.size());
        assertTrue(made.get(0), made.get(0).endsWith(".mp4"));
        Field encoderOfScene = ArGameRenderer.class.getDeclaredField("glListener");
        encoderOfScene.setAccessible(true);
        VideoEncoder encoder = (VideoEncoder) encoderOfScene.get(activity.arEngine);
        assertEquals(720, encoder.width);
        assertEquals(1280, encoder.height);
        assertEquals(1, glThread.size());

        screen.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, at.exactCenterX(), at.exactCenterY(), 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        Intent share = null;
        for (int i = 0; i < 200 && (share = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(made.get(0), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
