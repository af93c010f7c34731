package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.cysavik.ar.ShowARActivity;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ARModelAttach;
import com.cysavik.database2.ChatARObject;
import com.cysavik.ui.activity.ChatActivity;
import com.cysavik.ui.activity.ChinaMoisheActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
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
    }
}
