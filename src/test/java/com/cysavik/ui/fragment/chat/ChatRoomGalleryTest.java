package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.fenlelix.imagepicker.ui.GalleryActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomGalleryTest {

    private final ChatRoomScreen screen = new ChatRoomScreen();

    /** Job 57: two pictures picked in the full-screen gallery the room opens are sent to him, and show on my side. */
    @Test
    public void twoPicturesPickedInTheFullGalleryAreSent() throws Exception {
        screen.chatWithHim("+15550005701", "+15550005702");
        ChatActivity room = screen.openFromChatList("hello");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        room.findViewById(R.id.gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the in-panel gallery's folder button opens the full-screen gallery
        room.getChatFragment().attachmentController.galleryFragment.getView().findViewById(R.id.gallery_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());

        // two pictures picked in its pictures tab come back as the gallery returns them
        ArrayList<Uri> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick" + i + ".png");
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", picture);
            picked.add(Uri.parse(picture.getPath()));
        }
        Intent result = new Intent().putExtra("f987a9fds7987sdf9a87df8", picked).putExtra("348c7n5938745m89", -1).putExtra("is_video", false);
        shadowOf(room).receiveResult(gallery.intent, Activity.RESULT_OK, result);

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
