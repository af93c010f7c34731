/*
 * Decodes a picked image for PhotoCropActivity in the background, downsampled toward half the
 * given maximum height and rotated upright. decodeBitmap reads the stream twice: first only the
 * bounds, to choose a power-of-two sample size, then the pixels at that size. readExifRotation
 * supplies the angle from the media store or, failing that, from the file's EXIF data.
 * onPostExecute shows the bitmap and enables the accept button, or sets result code 230 and
 * finishes the activity when decoding failed.
 */
package com.cysavik.asynctask;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.cysavik.app.CysavikApp;
import com.cysavik.ui.activity.PhotoCropActivity;
import com.cysavik.util.CysavikAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class PhotoDecodeTask extends CysavikAsyncTask {

    /**
     * Held weakly so the task does not keep a closed activity alive; cleared at the end of
     * onPostExecute.
     */
    private final WeakReference<PhotoCropActivity> activityRef;
    private final Point maxSize;

    @Override
    protected final Object doInBackground(Object[] params) {
        // the executor hands the Uri over in an Object[], which cannot be cast to Uri[]
        return decodeBitmap((Uri) params[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;
        PhotoCropActivity activity = activityRef.get();
        if (activity != null) {
            activity.progressView.setVisibility(View.GONE);
            if (bitmap != null) {
                activity.acceptButton.setAlpha(1.0F);
                activity.acceptButton.setClickable(true);
                if (activity.photoView != null) {
                    activity.photoView.setImageBitmap(bitmap);
                }
            } else {
                activity.setResult(230);
                activity.finish();
            }
        }
        activityRef.clear();
    }

    public PhotoDecodeTask(PhotoCropActivity activity, Point maxSize) {
        this.activityRef = new WeakReference<>(activity);
        this.maxSize = maxSize;
    }

    private Bitmap decodeBitmap(Uri... params) {
        Bitmap resultImage = null;
        try {
            Uri uri = params[0];
            // The target is half of maxSize.y, for example 800 for a maxSize.y of 1600.
            int requiredSize = maxSize.y / 2;
            new StringBuilder("uri = ").append(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated, so a second stream has to be opened for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = CysavikApp.getInstance().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            // largest power-of-two sample size that keeps both halves above the required size
            while (true) {
                // Worked example with requiredSize 800 and a 4000x3000 image: the halves 2000 and
                // 1500 both exceed 800, so the loop moves to 2000x1500 with scale 2. The next
                // halves are 1000 and 750, and 750 is not above 800, so the loop stops at scale 2.
                if (height_tmp / 2 <= requiredSize || width_tmp / 2 <= requiredSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            int angle = readExifRotation(uri);

            new StringBuilder("decodeUri  requiredSize = ").append(requiredSize).append(" scale = ").append(scale).append(" width_tmp = ").append(width_tmp).append(" height_tmp = ").append(height_tmp);

            BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
            sampleOptions.inSampleSize = scale;
            Bitmap bitmap;
            try (InputStream pixelStream = CysavikApp.getInstance().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(pixelStream, null, sampleOptions);
            }
            // readExifRotation returns -1 when the angle is unknown and 0 for no rotation, so only
            // positive angles make the rotated copy. The unrotated source is recycled once the
            // copy exists.
            if (angle > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                bitmap = rotated;
            }

            resultImage = bitmap;
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return resultImage;
    }

    /**
     * Returns the rotation in degrees. It reads the ORIENTATION column when the content resolver
     * answers the query, and otherwise the EXIF tag of the file the URI points at; -1 means the
     * angle could not be found.
     */
    private static int readExifRotation(Uri uri) {
        Cursor cursor = CysavikApp.getInstance().getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);
        if (cursor == null) {
            try {
                CysavikApp.getInstance().getContentResolver().notifyChange(uri, null);
                String file = uri.toString().replace("file://", "");
                String encode = file.replace("%20", " ");
                File image = new File(encode);
                ExifInterface exif = new ExifInterface(image.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (Exception e) {
                CysavikApp.reportNonFatal(e);
            }
            return -1;
        } else {
            // Only a single matching row is used; zero or several rows give -1, and the cursor is
            // closed on both paths.
            if (cursor.getCount() != 1) {
                cursor.close();
                return -1;
            }
            cursor.moveToFirst();
            int rotationAngle = cursor.getInt(0);
            cursor.close();
            return rotationAngle;
        }
    }

}
