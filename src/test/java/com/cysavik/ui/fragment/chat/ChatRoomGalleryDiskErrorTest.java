package com.cysavik.ui.fragment.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.provider.MediaStore;

import com.cysavik.cnsn.R;
import com.cysavik.ui.activity.ChatActivity;
import com.fenlelix.imagepicker.ui.GalleryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRoomGalleryDiskErrorTest {

    /** The device's media store, whose videos table fails with a disk I/O error. */
    public static final class BrokenVideos extends GalleryActivityTest.Media {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) throw new SQLiteDiskIOException("disk I/O error");
            return super.query(uri, projection, selection, args, order);
        }
    }

    /** When the device's videos can't be read from its disk, the room's gallery says so. */
    @Test
    public void aDiskErrorOnTheVideosIsShown() throws Exception {
        ChatRoomScreen screen = new ChatRoomScreen();
        screen.chatWithHim("+15550005703", "+15550005704");
        ChatActivity room = screen.openFromChatList("hello");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(BrokenVideos.class, MediaStore.AUTHORITY);
        ChatRoomScreen.tap(room.findViewById(R.id.gallery));
        assertTrue("the storage error shows", ChatRoomScreen.await(
                () -> room.getString(R.string.memory_not_available).equals(ShadowToast.getTextOfLatestToast())) != null);
    }
}
