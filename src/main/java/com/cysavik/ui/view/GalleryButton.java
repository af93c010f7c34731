/*
 * A thumbnail button that shows the newest photo or video from the MediaStore, clipped to rounded
 * corners. loadLatestPhoto and loadLatestVideo cancel any earlier load, query the media provider
 * on the io scheduler and show the result on the main thread. The path is shown only if the file
 * exists; any error or missing file shows the placeholder. Detaching from the window disposes the
 * pending load.
 */
package com.cysavik.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.cnsn.R;
import com.cysavik.util.AppUtils;
import com.cysavik.util.image.ImageOptions;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;

public class GalleryButton extends AppCompatImageView {

    /**
     * Only one load is tracked at a time. Each new load and each detach disposes the previous one.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    public GalleryButton(Context context) {
        super(context);
    }

    public GalleryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private RectF mClipRect;
    private Path mClipPath = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The rect is created once and updated to the current size on every draw.
        if (mClipRect == null) mClipRect = new RectF();
        // The rect follows the current view size, so the clip stays right after a resize.
        mClipRect.set(0, 0, this.getWidth(), this.getHeight());
        mClipPath.reset();
        // Both corner radii are 5dp, converted to pixels on every draw.
        mClipPath.addRoundRect(mClipRect, AppUtils.dpToPx(5, getContext()), AppUtils.dpToPx(5, getContext()), Path.Direction.CW);
        // The clip is applied before super draws, so the image is cut to the rounded shape.
        canvas.clipPath(mClipPath);

        super.onDraw(canvas);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        disposeLoad();
    }

    public final void loadLatestPhoto() {

        disposeLoad();

        loadDisposable = queryLatest(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPhotoLoaded);
    }

    /**
     * The BiConsumer gets either a path or an error. On error the path is null, so showPath falls
     * back to the placeholder.
     */
    private void onPhotoLoaded(String s, Throwable e) throws Exception {

        showPath(s);
    }

    public final void loadLatestVideo()  {

        disposeLoad();

        loadDisposable = queryLatest(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVideoLoaded);
    }

    private void onVideoLoaded(String s, Throwable e) throws Exception {
        showPath(s);
    }

    private void showPath(String path){

        // A path from the media provider may point at a file that no longer exists, so existence
        // is checked before loading.
        if (path != null && new File(path).exists()) {

            ImageLoader.getInstance().displayImage("file://" + path, this,
                    ImageOptions.DisplayOptions.getInstance().profileSmallOptions);
        } else {
            setImageResource(R.drawable.gallery_img);
        }
    }

    private void disposeLoad() {
        if (loadDisposable != null) loadDisposable.dispose();
    }

    /**
     * fromCallable delays the query until subscription, and cache replays its single result to any
     * further subscriber.
     */
    private Single<String> queryLatest(final boolean isPhoto){
        return Single.fromCallable(()-> queryLatestPath(isPhoto))
                .cache();
    }

    private String queryLatestPath(final boolean isPhoto) throws Exception {

        String[] projections = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.MediaColumns.MIME_TYPE,
        };
        // Rows are sorted by DATE_TAKEN descending, so the first row is the newest item. The same
        // column name is used for the video query.
        Cursor cursor = getContext().getContentResolver()
                .query(isPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projections, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

        // An empty result throws FileNotFoundException, which reaches the callback as an error and
        // so shows the placeholder.
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            return filePath;
        }
        cursor.close();
        throw new FileNotFoundException();
    }
}
