/*
 * Shows a photo with an animated sticker over it, records audio for it through
 * VideoRecordingPresenter and opens the sharing screen once a video is saved. A Request parcel
 * from the intent carries the photo path, a thumbnail, the sticker, and the sticker's size and
 * offsets measured against screen width, which a layout listener rescales to the square container.
 * The activity becomes the presenter's router and view in onStart, and onStop stops the recorder,
 * disposes any live recording subscription and detaches the view. The router is cleared only in
 * onDestroy. The view methods give the presenter the sound list, the thumbnail, the sticker frames
 * and the progress overlay.
 */
package com.pribelio.presentation.imageeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.Sticker;
import com.cysavik.snapbutton.SnaapRecordBtn;
import com.cysavik.ui.activity.LifecycleActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.ui.view.sticker.ResizableSticker;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ids.AnimatedStickerLoader;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.image.ImageOptions;
import com.pribelio.data.model.Frame;
import com.pribelio.data.model.RandomSpec;
import com.pribelio.presentation.SharingCallback;
import com.pribelio.presentation.VideoRecordingPresenter;
import com.pribelio.presentation.contract.ImageEditorView;

import dagger.android.AndroidInjection;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OldImageEditorActivity extends LifecycleActivity implements ImageEditorView, SharingCallback
{
    public static String REQUEST_KEY = "requst";

    private ImageView backgroundView;
    private CustomImageView photoView;
    private ResizableSticker stickerView;
    private SoundListAdapter adapter;
    private View nextButton;

    /**
     * Set during injection in onCreate; onStart makes this activity its router and attached view,
     * and onStop detaches it.
     */
    @Inject
    public VideoRecordingPresenter presenter;

    private View progressView;
    private RecyclerView recyclerView;

    private List<Frame> items;

    private Bitmap currentBitmap;

    private int squareSize;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View squareContainer;
    /**
     * Loads the request's sticker frames. playSticker starts it on subscription, setStopCallback
     * hands it the finish consumer, and onDestroy cancels it.
     */
    private AnimatedStickerLoader stickerSession;
    /**
     * Last square container width the layout listener handled; it starts at 0, so the first real
     * layout always triggers a rescale.
     */
    private int stickerContainerWidth;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window draw under the system bars on KitKat and above;
        // the navigation bar margin set later in onCreate offsets the content for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                                 WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_imageeditor);

        backgroundView = findViewById(R.id.background);
        photoView = findViewById(R.id.photo);
        stickerView = findViewById(R.id.sticker);

        findViewById(R.id.editor_prev).setOnClickListener(this::onPrevClicked);
        AppUtils.setEnabledWithAlpha(findViewById(R.id.change_editor_view), false);
        AppUtils.setEnabledWithAlpha(findViewById(R.id.change_hero), false);

        progressView = findViewById(R.id.progress);
        nextButton = findViewById(R.id.editor_next);
        nextButton.setOnClickListener(this::onNextClicked);
        Intent intent = getIntent();
        if (intent != null) {
            request = intent.getParcelableExtra(REQUEST_KEY);
            backgroundView.setImageBitmap(request.thumbnail);
            ImageLoader.getInstance()
                       .displayImage("file://" + request.path,
                                     photoView,
                                     ImageOptions.DisplayOptions.getInstance().contactOptions,
                                     new SimpleImageLoadingListener() {
                                         @Override
                                         public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                                         {
                                             super.onLoadingComplete(imageUri, view, loadedImage);
                                             currentBitmap = loadedImage;
                                         }
                                     });
            stickerView.setSticker(request.sticker);
            stickerView.setInSampleSize(StickerFrameCache.getInstance().smallScreen ? 2 : 0);
            stickerSession = new AnimatedStickerLoader(request.sticker, false);
        }

        squareContainer = findViewById(R.id.square_container);
        // Layout passes can repeat many times, so the sticker is rescaled only when the
        // container's width actually changes, for example from 0 to 1080.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = squareContainer.getWidth();
                if (stickerContainerWidth != width) {
                    stickerContainerWidth = width;
                    updateStickerLayout(stickerContainerWidth);
                }
            }
        };
        squareContainer.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new SoundListAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        recordButton = findViewById(R.id.record_btn);
        recordButton.setSrcBitmap(R.drawable.spet_main_button_record_audio);
        recordButton.setMaxTime(15000L);
        recordButton.setRecordListener(new SnaapRecordBtn.RecordListener() {
            @Override
            public void onRecordStop(boolean success) {
                // Every stop, successful or not, ends the presenter's recording; only a successful
                // stop sets the shared recordCompleted flag.
                presenter.stopRecording();
                if (success && !CysavikApp.getInstance().getSyncHelper().recordCompleted) {
                    CysavikApp.getInstance().getSyncHelper().recordCompleted = true;
                }
            }

            @Override
            public void onTakePhoto() {

            }

            @Override
            public boolean canStartRecord() {
                // Starting is never refused: the presenter is prepared, the shared recordStarted
                // flag is set and the start time is noted before returning true.
                presenter.prepare();
                CysavikApp.getInstance().getSyncHelper().recordStarted = true;
                recordStartTime = System.currentTimeMillis();
                return true;
            }
        });

        items = new ArrayList<>();

        View mainContainer = findViewById(R.id.main_container);
        int navBarHeight = AppUtils.getNavBarHeight(getWindowManager());
        boolean hasNavBar = AppUtils.hasNavigationBar(getResources());
        // The bottom margin, equal to the navigation bar height, is added only when a bar exists
        // and reports a non-zero height.
        if (hasNavBar && navBarHeight != 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
            params.bottomMargin = navBarHeight;
            mainContainer.setLayoutParams(params);
        }

        CysavikApp.getInstance().getSyncHelper().clearedOnEditorOpen = false;
        CysavikApp.getInstance().getSyncHelper().recordStarted = false;
        if (!CysavikApp.getInstance().getSyncHelper().imageEditorOpened)
            CysavikApp.getInstance().getSyncHelper().imageEditorOpened = true;
    }

    private void onPrevClicked(View v)
    {
        finish();
    }

    private void onNextClicked(View v) {
        // Shows progress and blocks repeat taps; onVideoSaved makes the button clickable again.
        setProgressVisible(true);
        nextButton.setClickable(false);

        // While the button reports that it is recording, a click is sent to it instead of starting
        // anew. Otherwise the presenter is prepared, and cancelRecording, which calls
        // stopRecording, is posted to the main handler to run 100 ms later.
        if (recordButton.recording) {
            recordButton.callOnClick();
        } else {
            presenter.prepare();
            CysavikApp.getInstance().mainHandler.postDelayed(this::cancelRecording, 100);
        }
    }

    private void cancelRecording() {
        presenter.stopRecording();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("sdfsfadsf", false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The router is set before attachView, and the sticker animation restarts each time the
        // screen becomes visible again, matching its release in onStop.
        presenter.router = this;
        presenter.attachView(this);
        stickerView.startAnimation();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        VideoRecordingPresenter recordingPresenter = presenter;
        // The recorder is stopped and a still-active recording subscription is disposed before
        // detaching, so neither keeps running against a detached view. The sticker view's
        // resources are then released, to be restarted in onStart.
        recordingPresenter.recorder.stop();
        if (recordingPresenter.recordingDisposable != null && !recordingPresenter.recordingDisposable.isDisposed()) {
            recordingPresenter.recordingDisposable.dispose();
        }
        recordingPresenter.detachView();
        stickerView.release();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clears the players map that the adapter shares with its holders, stops the record button
        // and drops the presenter's reference to this activity as router.
        adapter.players.clear();
        adapter.players = null;
        recordButton.stopRecording(true, false);
        presenter.router = null;
        // removeGlobalOnLayoutListener is the method name available before API 16; later levels
        // use removeOnGlobalLayoutListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            squareContainer.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        } else {
            squareContainer.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        stickerSession.cancel();
    }

    @Override
    public void setItems(List<RandomSpec> items)
    {
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    @Override
    public Bitmap getBitmap() {
        // Returns the request's thumbnail, not the full photo held in currentBitmap, or null when
        // no request was read.
        return request != null ? request.thumbnail : null;
    }

    @Override
    public void setStopCallback(Consumer<Void> func) {
        // Stores the consumer on the sticker session, which holds it as its finish callback.
        stickerSession.finishConsumer = func;
    }

    @Override
    public Observable<Bitmap> playSticker() {
        // Each subscription starts the sticker session, so frames begin to flow only once someone
        // subscribes to frameSubject.
        return stickerSession.frameSubject.doOnSubscribe(d -> stickerSession.start());
    }

    @Override
    public void setProgressVisible(boolean show) {
        // Posts through runOnUiThread so that callers on any thread can toggle the overlay; on the
        // UI thread the change runs at once.
        runOnUiThread(() -> applyProgressVisibility(show));
    }

    private void applyProgressVisibility(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onVideoSaved(String path, Bitmap thumbnail) {
        // Re-enables the next button that onNextClicked disabled, and opens
        // SharingImageEditorActivity for a result with the saved path and thumbnail.
        nextButton.setClickable(true);
        SharingImageEditorActivity.startSharing(OldImageEditorActivity.this, path, thumbnail);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 360 is passed on to this activity's own caller, with the same data,
        // before the editor closes. The request code is not checked, and other results are
        // ignored.
        switch (resultCode) {
            case 360:
                setResult(resultCode, data);
                finish();
                break;
        }
    }

    @Override
    public int getStatusBarHeight() {
        return 0;
    }

    // Scales the sticker's position and size from screen width to the square container.
    private void updateStickerLayout(int width) {
        squareSize = width - getResources().getDimensionPixelSize(R.dimen.image_editor_square_margin) * 2;
        // Example: a 1080 px container with a 24 px margin gives a squareSize of 1032. On a 1080
        // px wide display the coeff is about 0.956, so a sticker 400 px wide with a leftMargin of
        // 100 becomes 382 px wide at a leftMargin of 95.
        float coeff = (float) squareSize / getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        params.topMargin =  (int)(request.topMargin * coeff);
        params.leftMargin = (int)(request.leftMargin * coeff);
        params.width = (int)(request.width * coeff);
        // Height copies width so the sticker box stays square, and setNewWidth gets the same
        // scaled width before the params are applied.
        params.height = params.width;
        stickerView.setNewWidth(params.width);
        stickerView.setLayoutParams(params);
        stickerView.startAnimation();
    }

    /**
     * Launch arguments: the photo path, the thumbnail, the sticker, and the sticker width and
     * offsets in screen-width pixels that updateStickerLayout scales.
     */
    public static class Request implements Parcelable {
        public String path;
        public Bitmap thumbnail;
        public Sticker sticker;
        public int width, leftMargin, topMargin;

        public Request() {}

        /**
         * Fields are written in the exact order the Parcel constructor reads them, so adding or
         * moving a field needs the same change on both sides.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeValue(thumbnail);
            dest.writeValue(sticker);
            dest.writeInt(width);
            dest.writeInt(leftMargin);
            dest.writeInt(topMargin);
        }

        protected Request(Parcel in) {
            path = in.readString();
            thumbnail = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
            sticker = (Sticker) in.readValue(Sticker.class.getClassLoader());
            width = in.readInt();
            leftMargin = in.readInt();
            topMargin = in.readInt();
        }

        public int describeContents() {
            return 0;
        }

        public static final Creator<Request> CREATOR = new Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };
    }

    private SnaapRecordBtn recordButton;
    private Request request;
    private long recordStartTime;
}
