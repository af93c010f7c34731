package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.cysavik.ar.ShowARActivity;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ChinaMoisheActivity;
import com.cysavik.ui.activity.ChinaMoisheActivityTest;
import com.cysavik.ui.activity.NavigationActivityTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomArTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Jobs 36 and 39: his AR and geo-AR messages show; a tap opens the AR viewer and the map to the place. */
    @Test
    public void hisArBubbleOpensTheViewerAndHisGeoArBubbleTheMap() throws Exception {
        screen.chatWithHim("+15550003601", "+15550003602");
        ChatActivity room = screen.openFromChatList("look at this");
        ChatARObject arObject = new ChatARObject(1L);
        arObject.setText("look up");
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Arrays.asList("shy_hi"));
        arObject.addNonSafeArModel(model);
        arObject.__setDaoSession(CacheDatabase2.getCallbacks());
        screen.heSends("ar", arObject.toJson(true).getAsJsonObject(), null);
        JsonObject place = new JsonObject();
        place.addProperty("lat", 55.75);
        place.addProperty("lng", 37.62);
        screen.heSends("geo_ar", arObject.toJson(true).getAsJsonObject(), place);

        View ar = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "ar", false).stream().findFirst().orElse(null));
        View geoAr = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "geo_ar", false).stream().findFirst().orElse(null));
        assertNotNull("his AR message shows", ar);
        assertNotNull("his geo-AR message shows", geoAr);

        ar.findViewById(R.id.ar_image).performClick();
        Intent viewer = ChatRoomScreen.started(room, ShowARActivity.class);
        assertNotNull("the AR viewer opens", viewer);
        assertEquals("look up", ((ChatARObject) viewer.getParcelableExtra("ar_content")).getText());
        geoAr.findViewById(R.id.ar_image).performClick();
        Intent map = ChatRoomScreen.started(room, ChinaMoisheActivity.class);
        assertNotNull("the map opens", map);
        assertEquals(55.75, ((com.cysavik.database2.GeoPoint) map.getParcelableExtra("iorewpjpoerjtiojffig90i30u4t8re")).getLatitude(), 1e-6);

        // the map, location allowed: at the first fix its popup tells in four rows what to do
        System.setProperty("cysavik.directions", "http://127.0.0.1:" + screen.server.port());
        System.setProperty("cysavik.directions.key", "AIza-test");
        LocationManager locations = ChinaMoisheActivityTest.bindLocationService(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(ChinaMoisheActivity.class, map).setup();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.76);
        fix.setLongitude(37.62);
        fix.setAccuracy(8f);
        long[] n = {0};
        // (a fix each 2 s, the service's interval, as a GPS reports it)
        View popup = ChatRoomScreen.await(() -> {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(++n[0] * 2_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            return NavigationActivityTest.windowWith(R.id.popup_text);
        });
        assertEquals("A message is waiting for you at a place on the map.\nWalk to the marked place.\nWhen you are there, open the camera.\nLook around to find your message.",
                ((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
    }
}
