package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.cysavik.ar.ShowMoisheActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.GeoPoint;
import com.cysavik.database2.User;
import com.cysavik.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Flowable;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MoisheActivityTest {

    private static final double DEST_LAT = 48.8584;
    private static final double DEST_LNG = 2.2945;

    private Application app;
    private LocationManager locationManager;

    @Before
    public void locationOn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));
    }

    /**
     * Opens the screen for a received geo-AR message and lets the device report one fix at the
     * given distance north of the message's place.
     */
    private MoisheActivity openAt(double metresNorth) throws Exception {
        User owner = new User(77L);
        Intent intent = new Intent(app, MoisheActivity.class)
                .putExtra("iorewpjpoerjtiojffig90i30u4t8re", new GeoPoint(1L, DEST_LAT, DEST_LNG, "here"))
                .putExtra("afagadgadgczb", (android.os.Parcelable) owner);
        MoisheActivity activity = Robolectric.buildActivity(MoisheActivity.class, intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(DEST_LAT + metresNorth / 111_195d);
        fix.setLongitude(DEST_LNG);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // one fix only: a second one would ask the route of the outside Directions service
        for (int i = 0; i < 400 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.lastLocation);
        // The route can't be had here: the route stream fails as it does without an answer.
        activity.mMoishePresenter.resetRoute();
        activity.mMoishePresenter.attachView(activity);
        activity.mMoishePresenter.startRouting(Flowable.error(new java.io.IOException("no route")), DEST_LAT, DEST_LNG, "walking");
        android.widget.TextView state = activity.findViewById(R.id.bottom_title);
        for (int i = 0; i < 400 && state.getText().toString().equals(activity.getString(R.string.arcitytour_mapscreen_newroute)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Within 100 m of the message the examine button shows and opens the AR view of it. */
    @Test
    public void nearTheMessageExamineOpensAr() throws Exception {
        MoisheActivity activity = openAt(60);
        View examine = activity.findViewById(R.id.examine_btn);
        assertEquals(View.VISIBLE, examine.getVisibility());
        // the distance line reads its unit, apart from Examine
        String shown = ((android.widget.TextView) activity.findViewById(R.id.bottom_title)).getText().toString();
        assertTrue(shown, shown.endsWith("(60 m)"));
        com.cysavik.app.AppStartTest.show("moishe-map-near", activity);
        NavigationActivityTest.textsApart(activity.getWindow().getDecorView());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(examine);
        Intent ar = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShowMoisheActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals(77L, ((User) ar.getParcelableExtra("afagadgadgczb")).getId().longValue());
    }

    /** Farther than 100 m the examine button stays hidden and the distance is shown in km; Back leaves. */
    @Test
    public void farFromTheMessageThereIsNothingToExamine() throws Exception {
        MoisheActivity activity = openAt(1500);
        assertEquals(View.GONE, activity.findViewById(R.id.examine_btn).getVisibility());
        String shown = ((android.widget.TextView) activity.findViewById(R.id.bottom_title)).getText().toString();
        assertTrue(shown, shown.endsWith("(1.5 km)"));
        com.cysavik.ui.fragment.chat.ChatRoomScreen.showsWord(activity.findViewById(R.id.back), R.drawable.spet_back_editor);
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
    }

    /** Farther than 100 m the start button shows and hands the message's place to a navigation app. */
    @Test
    public void farFromTheMessageStartOpensNavigation() throws Exception {
        MoisheActivity activity = openAt(1500);
        View start = activity.findViewById(R.id.start_btn);
        assertEquals(View.VISIBLE, start.getVisibility());
        com.cysavik.ui.fragment.chat.ChatRoomScreen.tap(start);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertTrue(navigation.getData().toString(), navigation.getData().toString().startsWith("geo:48.858400,2.294500"));
    }
}
