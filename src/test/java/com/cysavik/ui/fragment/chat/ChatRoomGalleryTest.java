package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;

import com.cysavik.app.AppStartTest;
import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.fenlelix.imagepicker.ui.GalleryActivityTest;
import com.fenlelix.imagepicker.ui.GalleryFragment;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomGalleryTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Two pictures picked in the full-screen gallery the room opens are sent to him with its Done, and show on my side. */
    @Test
    public void twoPicturesPickedInTheFullGalleryAreSent() throws Exception {
        screen.chatWithHim("+15550005701", "+15550005702");
        ChatActivity room = screen.openFromChatList("hello");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        GalleryActivityTest.Media.pictures.clear();
        Robolectric.setupContentProvider(GalleryActivityTest.Media.class, MediaStore.AUTHORITY);
        GalleryActivityTest.pictures("Camera", 2);
        ChatRoomScreen.tap(room.findViewById(R.id.gallery));
        // the panel shows the recent pictures in its strip
        android.view.View panel = room.getChatFragment().attachmentController.galleryFragment.getView();
        android.support.v7.widget.RecyclerView strip = panel.findViewById(R.id.gallery_list);
        Object recent = ChatRoomScreen.await(() -> {
            int shown = 0;
            for (int i = 0; i < strip.getChildCount(); i++) {
                android.view.View picture = strip.getChildAt(i).findViewById(R.id.srcImageView);
                android.graphics.Rect at = new android.graphics.Rect();
                if (picture.isShown() && picture.getGlobalVisibleRect(at) && at.width() > 40 && at.height() > 40
                        && ((android.widget.ImageView) picture).getDrawable() != null) shown++;
            }
            return shown == 2;
        });
        AppStartTest.show("chat-gallery-panel", room);
        org.junit.Assert.assertNotNull("the recent pictures show", recent);
        // the in-panel gallery's folder button reads Gallery and opens the full-screen gallery
        ChatRoomScreen.showsWord(panel.findViewById(R.id.gallery_photo), R.drawable.gallery_img);
        ChatRoomScreen.tap(panel.findViewById(R.id.gallery_photo));
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), pick.intent.getComponent().getClassName());

        // two pictures picked in its Camera album go with its Done
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        GalleryFragment album = GalleryActivityTest.openAlbum(gallery, 1, 2);
        GalleryActivityTest.pick(album, 0);
        GalleryActivityTest.pick(album, 1);
        AppStartTest.show("gallery-album", gallery);
        ChatRoomScreen.tap(album.getView().findViewById(R.id.selected_layout));
        assertTrue(gallery.isFinishing());
        shadowOf(room).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        assertTrue(ChatRoomScreen.await(() -> {
            int images = 0;
            try {
                for (JsonElement m : screen.serverMessages()) if (m.getAsJsonObject().get("type").getAsString().equals("loaded_image")) images++;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return images == 2;
        }));
        // with the gallery panel closed (back), my picture bubbles sit on the right, as my text rows do
        room.onBackPressed();
        android.view.View list = room.findViewById(R.id.messages_list);
        assertTrue(ChatRoomScreen.await(() -> {
            java.util.List<android.view.View> mine = ChatRoomScreen.rows(room, "loaded_image", true);
            for (android.view.View row : mine) {
                android.view.View picture = row.findViewById(R.id.image);
                int[] at = new int[2];
                picture.getLocationInWindow(at);
                if (((android.widget.ImageView) picture).getDrawable() == null || at[0] + picture.getWidth() / 2 <= list.getWidth() / 2) return false;
            }
            return mine.size() == 2;
        }));
    }
}
