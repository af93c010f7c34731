package com.cysavik.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.cysavik.ar.share.ShareChatterChooserActivity;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.GeoPoint;
import com.cysavik.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 39, Baidu map variant: the place of a new geo-AR message is the user's own position. */
@RunWith(RobolectricTestRunner.class)
public class ChinaMoisheActivityTest {

    @Test
    public void approvingTheFixSendsItsPlaceWithTheArContentToTheChatPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));

        // as the AR screen opens it for a new geo-AR message: its content, no place yet
        ChatARObject content = new ChatARObject();
        content.setTitle_text("look up");
        ChinaMoisheActivity activity = Robolectric.buildActivity(ChinaMoisheActivity.class,
                new Intent(app, ChinaMoisheActivity.class).putExtra("ar_content", content)).setup().get();
        View approve = activity.findViewById(R.id.ar_send_msg);
        assertEquals(View.VISIBLE, approve.getVisibility());
        assertFalse("nothing to approve before a fix", approve.isEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        for (int i = 0; i < 200 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the user's marker is on the Baidu map", approve.isEnabled());

        approve.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(ShareChatterChooserActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1002, picker.requestCode);
        assertEquals("geo_ar", picker.intent.getStringExtra("w98r9w789r78w9e87r21"));
        GeoPoint point = picker.intent.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re");
        assertEquals(39.9042, point.getLatitude(), 1e-6);
        assertEquals(116.4074, point.getLongitude(), 1e-6);
        assertEquals("look up", ((ChatARObject) picker.intent.getParcelableExtra("ar_content")).getTitle_text());
    }
}
