package com.cysavik.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cysavik.TestServer;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.User;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.LocationService;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubserver.StubServer;

/** A geo-AR message opened at its destination; the scene is led there by location. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShowMoisheActivityTest {

    private User friend;

    @Before
    public void signInWithCameraAndLocation() throws Exception {
        ArScene.noFrames();
        StubServer server = TestServer.get();
        String token = TestServer.signIn("+1554" + (System.nanoTime() % 10000000));
        friend = new User(server.userIdOf(server.signInByPhone("+1553" + (System.nanoTime() % 10000000))));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    /** Opens the screen as the geo-AR map does once the user asks to see the message there. */
    private ShowMoisheActivity open(double lat, double lng) {
        ChatARObject arObject = new ChatARObject(41L);
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Collections.singletonList("shy_hi"));
        arObject.addNonSafeArModel(model);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMoisheActivity.class)
                .putExtra("ar_content", arObject)
                .putExtra("ieriogjoiegj4i9hti0yh9mglfk", ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE.name())
                .putExtra("sd8f9s87df98778fd14", new com.baidu.mapapi.model.LatLng(lat, lng))
                .putExtra("afagadgadgczb", (android.os.Parcelable) friend);
        ShowMoisheActivity activity = Robolectric.buildActivity(ShowMoisheActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sceneIsAimedAtTheDestinationAndFollowsTheUsersLocation() throws Exception {
        ShowMoisheActivity activity = open(31.2304, 121.4737);
        ShowMoisheView view = (ShowMoisheView) activity.game;
        assertTrue("ARCore scene", view.arRenderer instanceof ArSceneRenderer);
        assertEquals(new LatLng(31.2304, 121.4737), view.gameController.targetLocation);
        // without a gyroscope the marker way is not offered: placing is allowed at once
        assertEquals(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE, view.state);

        Location here = fix(31.2310, 1);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 200 && view.gameController.lastLocation == null; i++) {
            shadowOf(locations).simulateLocation(here);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the scene got the user's location", view.gameController.lastLocation);
        assertEquals(31.2310, view.gameController.lastLocation.getLatitude(), 1e-9);

        // walking on: the device's next fix (its interval is 2 s), 90 m south of the place, a coarser one
        Location next = fix(31.2304 - 90 / 111195.0, 2);
        next.setAccuracy(12f);
        shadowOf(locations).simulateLocation(next);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.2304 - 90 / 111195.0, view.gameController.lastLocation.getLatitude(), 1e-9);
        com.cysavik.app.AppStartTest.show("show-moishe", activity);
        com.cysavik.ui.activity.NavigationActivityTest.textsApart(activity.getWindow().getDecorView());
        // its Close closes it
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(activity.findViewById(R.id.editor_close), R.drawable.ic_close_white_24dp);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.editor_close));
        assertTrue(activity.isFinishing());
    }

    /** The n-th fix of a GPS reporting every 2 s, at the place's longitude. */
    private static Location fix(double lat, int n) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(121.4737);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(n * 2_000_000_000L);
        return fix;
    }
}
