package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import com.cysavik.TestServer;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** Job 38: the AR scene at a city-tour pin, and the pin marked played on the server. */
@RunWith(RobolectricTestRunner.class)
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
}
