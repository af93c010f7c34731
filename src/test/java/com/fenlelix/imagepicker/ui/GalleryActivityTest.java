package com.fenlelix.imagepicker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavik.cnsn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The gallery picker lists the device's pictures by album (MediaStore rows) and returns
 * up to 10 picked pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store: rows of picture files (newest first), no videos. */
    public static class Media extends ContentProvider {
        public static final List<String> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < pictures.size(); i++) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        // ids of a device's media store start at 1
                        row[c] = projection[c].equals(MediaStore.MediaColumns.DATA) ? pictures.get(i) : (Object) (long) (i + 1);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Real picture files in two folders, registered in the media store. */
    public static void pictures(String album, int count) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM/" + album);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            File file = new File(dir, "p" + i + ".png");
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
            Media.pictures.add(file.getPath());
        }
    }

    private static ActivityController<GalleryActivity> open(boolean storageAllowed) {
        Media.pictures.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        if (storageAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(GalleryActivity.class);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static GalleryFragment album(GalleryActivity activity) {
        return (GalleryFragment) activity.getFragmentManager().findFragmentByTag(GalleryFragment.class.getName());
    }

    /** Opens the album of the given position in the albums tab and waits for its pictures. */
    public static GalleryFragment openAlbum(GalleryActivity activity, int position, int pictures) throws Exception {
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.pager);
        RecyclerView albums = ((PhotoGridFragment) ((GalleryActivity.GalleryPagerAdapter) pager.getAdapter()).getItem(0))
                .getView().findViewById(R.id.recycler_view);
        waitFor(() -> albums.getAdapter().getItemCount() > position && albums.findViewHolderForAdapterPosition(position) != null);
        albums.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> album(activity) != null && album(activity).adapter.getItemCount() == pictures);
        return album(activity);
    }

    /** The album's Done (the grid cells carry views of that id too, after it). */
    private static View doneButton(GalleryFragment album) {
        return album.getView().findViewById(R.id.selected_layout);
    }

    /** Taps the selector of the picture at the position. */
    public static void pick(GalleryFragment album, int position) throws Exception {
        RecyclerView grid = album.getView().findViewById(R.id.recycler_view);
        grid.scrollToPosition(position);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selector_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picturesPickedInAnAlbumAreReturned() throws Exception {
        ActivityController<GalleryActivity> controller = open(true);
        pictures("Camera", 3);
        pictures("Holidays", 2);
        GalleryActivity activity = controller.setup().get();
        // all pictures, then the albums by name
        GalleryFragment camera = openAlbum(activity, 1, 3);
        assertEquals("Camera", camera.title);

        pick(camera, 0);
        pick(camera, 2);
        assertEquals(2, activity.selectedItems.size());
        doneButton(camera).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Uri> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("f987a9fds7987sdf9a87df8");
        assertEquals(2, picked.size());
        assertTrue(picked.toString(), picked.contains(Uri.parse(Media.pictures.get(0))) && picked.contains(Uri.parse(Media.pictures.get(2))));
    }

    @Test
    public void anEleventhPictureIsRefused() throws Exception {
        ActivityController<GalleryActivity> controller = open(true);
        pictures("Camera", 11);
        GalleryActivity activity = controller.setup().get();
        GalleryFragment camera = openAlbum(activity, 1, 11);
        for (int i = 0; i < 11; i++) {
            pick(camera, i);
        }
        assertEquals(10, activity.selectedItems.size());
        assertFalse(activity.isSelected(camera.adapter.items.get(10)));
    }

    @Test
    public void withoutStorageAccessThePickerClosesWithItsCode() {
        GalleryActivity activity = open(false).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(423, shadowOf(activity).getResultCode());
    }
}
