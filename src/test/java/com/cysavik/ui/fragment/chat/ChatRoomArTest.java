package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.ar.ShowARActivity;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.database2.ChatImage;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomArTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /**
     * His AR and geo-AR messages show; his AR message's picture (left slot) is
     * brought onto the device by a tap on its grey bubble, and a tap then opens the AR viewer with
     * it; a tap on the geo-AR one opens the map to the place.
     */
    @Test
    public void hisArBubbleOpensTheViewerAndHisGeoArBubbleTheMap() throws Exception {
        screen.chatWithHim("+15550003601", "+15550003602");
        ChatActivity room = screen.openFromChatList("look at this");
        ChatARObject arObject = new ChatARObject(1L);
        arObject.setText("look up");
        ARModelAttach model = new ARModelAttach();
        model.setAnimations(Arrays.asList("shy_hi"));
        arObject.addNonSafeArModel(model);
        JsonObject geoArContent = arObject.toJson(false).getAsJsonObject();
        byte[] png = ChatRoomScreen.png(400, 300);
        ARMediaAttach picture = new ARMediaAttach();
        picture.setType("image");
        picture.setLeftPosition();
        picture.setUploadId(screen.heUploads("images", "image", png));
        picture.setImage(new ChatImage());
        arObject.addNonSafeArMedia(picture);
        arObject.__setDaoSession(CacheDatabase2.getCallbacks());
        screen.heSends("ar", arObject.toJson(true).getAsJsonObject(), null);
        JsonObject place = new JsonObject();
        place.addProperty("lat", 55.75);
        place.addProperty("lng", 37.62);
        screen.heSends("geo_ar", geoArContent, place);

        View ar = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "ar", false).stream().findFirst().orElse(null));
        View geoAr = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "geo_ar", false).stream().findFirst().orElse(null));
        assertNotNull("his AR message shows", ar);
        assertNotNull("his geo-AR message shows", geoAr);

        ImageView arImage = ar.findViewById(R.id.ar_image);
        assertNotNull("grey until its picture is here", arImage.getColorFilter());
        shadowOf(room.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatRoomScreen.tap(arImage);
        View ready = ChatRoomScreen.await(() -> ChatRoomScreen.rows(room, "ar", false).stream()
                .filter(row -> ((ImageView) row.findViewById(R.id.ar_image)).getColorFilter() == null).findFirst().orElse(null));
        assertNotNull("its picture is brought", ready);
        ChatRoomScreen.tap(ready.findViewById(R.id.ar_image));
        Intent viewer = ChatRoomScreen.started(room, ShowARActivity.class);
        assertNotNull("the AR viewer opens", viewer);
        ChatARObject shown = viewer.getParcelableExtra("ar_content");
        assertEquals("look up", shown.getText());
        assertTrue(shown.getNonSafeMedia().get(0).isLeft());
        assertArrayEquals("with his picture, on the device", png,
                Files.readAllBytes(new File(shown.getNonSafeMedia().get(0).getNonSafeImage().getLocal_path()).toPath()));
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
