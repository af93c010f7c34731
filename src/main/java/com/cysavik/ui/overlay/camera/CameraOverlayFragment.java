/*
 * Runs a portrait camera screen: a TextureView shows the live preview of the front or back camera,
 * and pinch, the seek bar and the plus/minus buttons zoom it by scaling the view's transform. A
 * capture hands the JPEG bytes to AppUtils.photoProcessor, then shows the saved temp image under a
 * crop overlay until the user retakes or reverses. Opening, releasing and restarting the camera
 * run on the app's common pool under cameraLock, and view work returns to the main thread through
 * the app's main handler. stopCamera's worker releases the camera and then, if switchingCamera is
 * set and the fragment is resumed, calls startCamera, so switching faces, resuming and error
 * recovery all share that path.
 */
package com.cysavik.ui.overlay.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.activity.BaseAppCompatActivity;
import com.cysavik.ui.overlay.activity.ImageCaptureActivity;
import com.cysavik.ui.view.CustomImageView;
import com.cysavik.util.AppUtils;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.overlay.GestureState;
import com.cysavik.util.ProgressObserver;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;
import java.util.List;

/**
 * The fragment is its own texture listener, so setting or clearing it on previewTexture turns
 * camera start on texture availability on or off.
 */
@SuppressWarnings("deprecation")
public class CameraOverlayFragment extends Fragment
        implements TextureView.SurfaceTextureListener {
  private static final String TAG = "a";

  TextureView previewTexture;

  /**
   * Written by the pool worker in startCamera, cleared by stopCamera's worker and by
   * releaseCamera; null while no camera is open.
   */
  @Nullable private Camera camera;
  // Held by the pool workers and the main thread around their uses of camera, so none of them
  // releases it while another opens or uses it.
  private final Object cameraLock = new Object();
  /**
   * Horizontal zoom, held in [1, 5] by applyZoom and passed to the photo processor at capture.
   */
  float scaleX = 1f;
  /**
   * Vertical zoom, held in [baseScale, 5 × baseScale]; its unzoomed value is baseScale, not 1,
   * because layoutPreview sets that stretch as the resting state.
   */
  float scaleY = 1f;
  /**
   * Stretch factor set by layoutPreview; e.g. a 1080×1080 view with a (720, 1280) picture gives
   * (1080/720)/(1080/1280) ≈ 1.78.
   */
  float baseScale;
  int previewWidth;
  int previewHeight;
  int pivotX;
  int pivotY;
  int minPictureSide;
  int maxPictureSide;
  /**
   * Pair ordered (height, width) of the camera size; null until a start picks one, and onScale
   * ignores gestures while it is null.
   */
  Pair<Integer, Integer> pictureSize;
  /**
   * Set while a start is in flight, so a second startCamera call returns early instead of opening
   * twice.
   */
  private volatile boolean starting;
  /**
   * Set while a stop task is queued; stopCamera calls made meanwhile are dropped.
   */
  private volatile boolean stopping;
  /**
   * Read by the 3 s watchdog in startCamera; set as soon as Camera.open returns.
   */
  private volatile boolean previewStarted;
  /**
   * Set after startPreview succeeds; onCaptureClick does nothing until then.
   */
  private boolean cameraReady = false;
  /**
   * Tells stopCamera's worker to start the camera again after releasing it.
   */
  private volatile boolean switchingCamera = false;
  /**
   * Capture guard; cleared inside the locked capture block and restored in its finally.
   */
  private boolean capturing = true;
  private ScaleGestureDetector scaleDetector;
  private Pair<Integer, Integer> previewSize;
  private View.OnClickListener captureClickListener;
  private View.OnClickListener switchCameraClickListener;
  private SurfaceTexture surfaceTexture;
  private boolean hasFrontCamera;
  private boolean hasCamera;
  private AudioManager audioManager;
  private int rotation = 0;
  private int pictureWidth = 0;
  private int captureOffsetY = 0;
  private int captureOffsetX = 0;
  /**
   * Largest height seen for the first supported picture size on the isNexusDevice path, used to
   * tell the two cameras apart there.
   */
  private int maxPictureHeight = 0;
  /**
   * Reused by applyZoom for every zoom change instead of allocating a matrix each time.
   */
  private Matrix transformMatrix;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    // The base Fragment returns null here by default, in which case the layout below is inflated.
    final View v =
            super.onCreateView(inflater, container, savedInstanceState);
    final ImageCaptureActivity activity = (ImageCaptureActivity) getActivity();
    // Screen stays portrait; device tilt is read through OrientationTracker instead.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    final View view;
    if (v == null) {
      view = inflater.inflate(R.layout.fragment_overlay_camera,
              container,
              false);
    } else {
      view = v;
    }

    scaleDetector =
            new ScaleGestureDetector(getContext(), new ZoomScaleListener());
    transformMatrix = new Matrix();
    controlsContainer =
            (ViewGroup) view.findViewById(R.id.controls_container);

    contentResolver = activity.getContentResolver();

    previewTexture =
            (TextureView) view.findViewById(R.id.texture_view);

    // Each touch shows the zoom controls and restarts the 3 s hide timer, removing any earlier
    // pending hide first, then feeds the pinch detector.
    previewTexture.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        zoomSeekBar.removeCallbacks(hideControlsRunnable);
        controlsContainer.setVisibility(View.VISIBLE);
        zoomSeekBar.postDelayed(hideControlsRunnable, 3000);
        scaleDetector.onTouchEvent(event);
        return true;
      }
    });

    zoomSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
    zoomSeekBar.setProgress(0);
    zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
        // Programmatic setProgress calls from the buttons and pinch arrive with fromUser false and
        // are skipped here, so zoom isn't applied twice.
        if (!fromUser) return;

        // Each seek step is 0.1 of zoom; e.g. progress 10 gives scaleX 2.0 and scaleY 2 ×
        // baseScale.
        scaleX = (progress + 10) / 10f;
        scaleY = baseScale * (progress + 10) / 10;
        applyZoom();
        controlsContainer.setVisibility(View.VISIBLE);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The hide timer is started only when the drag ends, so the controls stay up while
        // dragging.
        zoomSeekBar.postDelayed(hideControlsRunnable, 3000);
      }
    });
    plusButton = (Button) view.findViewById(R.id.plus);
    plusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A 0.5 step matches 5 seek steps of 0.1, keeping the bar in line with the zoom; applyZoom
        // clamps the result at the ends of the range.
        scaleX += .5f;
        scaleY += baseScale / 2;
        applyZoom();
        zoomSeekBar.setProgress(zoomSeekBar.getProgress() + 5);
      }
    });
    minusButton = (Button) view.findViewById(R.id.minus);
    minusButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        scaleX -= .5f;
        scaleY -= baseScale / 2;
        applyZoom();
        zoomSeekBar.setProgress(zoomSeekBar.getProgress() - 5);
      }
    });


    PackageManager packageManager = activity.getPackageManager();
    audioManager = (AudioManager) activity.getSystemService(
            Context.AUDIO_SERVICE);

    makePhotoButton =
            (CustomImageView) view.findViewById(R.id.make_photo);

    reverseButton =
            (CustomImageView) view.findViewById(R.id.reverse);

    // These flags gate switching (front) and starting at all (any camera) throughout the fragment.
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
      hasFrontCamera = true;
    }

    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      hasCamera = true;
    }

    retakeText = (TextView) view.findViewById(R.id.retake);

    orientationTracker = new OrientationTracker(activity);
    orientationTracker.enable();

    // Starts on the front camera when there is one. When isNexusDevice holds, it starts on the back
    // camera, and a simulated switch tap 200 ms later flips to front through the normal restart path.
    cameraFacing = hasFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
            : Camera.CameraInfo.CAMERA_FACING_BACK;
    // On these devices the start is on the back camera and the posted simulated switch tap flips
    // it through onSwitchCameraClick.
    if (AppUtils.isNexusDevice()) {
      cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
      CysavikApp.getInstance().mainHandler.postDelayed(
              () -> triggerReverseClick(), 200);
    }

    previewImage =
            (PhotoView) view.findViewById(R.id.preview);

    // The PhotoView asks the crop overlay for its image bounds through this listener.
    previewImage.setImageBoundsListener(new io.togoto.imagezoomcrop.photoview.IGetImageBounds() {
      @Override
      public Rect getImageBounds() {
        return cropOverlay.getImageBounds();
      }
    });

    cropOverlay =
            (CropOverlayView) view.findViewById(R.id.crop_overlay);
    // Kept in fields so resetCapture can put them back after showCapturedPhoto swaps in the retake
    // and reverse handlers.
    switchCameraClickListener = clickedView -> {
      onSwitchCameraClick(clickedView);
    };

    reverseButton.setOnClickListener(switchCameraClickListener);

    captureClickListener = clickedView -> onCaptureClick(clickedView);

    makePhotoButton.setOnClickListener(captureClickListener);

    // Next stays disabled until showCapturedPhoto has a photo on screen.
    activity.setNextEnabled(false);

    return view;
  }

  /**
   * Simulates a tap on the switch button so the scheduled flip uses the same handler as a user
   * tap.
   */
  private void triggerReverseClick() {
    if (reverseButton != null) {
      reverseButton.callOnClick();
    }
  }

  /**
   * Resets zoom to the unzoomed state and hides the controls before any switch, because the new
   * camera gets a new layout.
   */
  private void onSwitchCameraClick(View view) {
    scaleX = 1;
    scaleY = baseScale;
    controlsContainer.setVisibility(View.GONE);
    zoomSeekBar.setProgress(0);
    // With a switch already in flight or no front camera, a tap only posts a release of the
    // current camera and starts nothing.
    if (switchingCamera || !hasFrontCamera) {

      if (getActivity() == null) {
        return;
      }
      CysavikApp.getInstance().mainHandler.post(
              () -> releaseCamera());
      return;
    }

    String direction;
    if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
      cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
      direction = "Front";
    } else {
      cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
      direction = "Back";
    }

    // The flag must be set before stopCamera so its worker reopens the camera, now with the
    // flipped facing.
    switchingCamera = true;

    stopCamera();

    GoogleAnalyticsTracker.sendEvent(
            "Video overlay take photo",
            "Button camera switch pressed", direction);
  }

  private void onCaptureClick(View view) {
    controlsContainer.setVisibility(View.GONE);
    if (getActivity() == null) {
      return;
    }
    // Holding the lock keeps the pool workers from releasing the camera between the null check and
    // takePicture.
    synchronized (cameraLock) {
      try {
        if (!capturing || !cameraReady) {
          return;
        }
        if (camera == null) {
          MessageHelper.showStringToast(R.string.camera_not_init, 0);
          return;
        }
        capturing = false;
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
          new StringBuilder("takePicture  CAMERA_FACING_BACK set rotation orient = ")
                  .append(orientationTracker.getOrientation());
          Camera.Parameters params = camera.getParameters();
          // Back camera: e.g. orientation 270 gives 360, stored mod 360 as 0.
          rotation = orientationTracker.getOrientation() + 90;
          params.setRotation(rotation % 360);
          camera.setParameters(params);
        } else {
          new StringBuilder("takePicture  CAMERA_FACING_FRONT set rotation orient = ")
                  .append(orientationTracker.getOrientation());
          Camera.Parameters params = camera.getParameters();
          // Front camera: the distance from 270, e.g. 0 gives 270, 90 gives 180, 270 gives 0.
          rotation = Math.abs(orientationTracker.getOrientation() - 270);
          params.setRotation(rotation);
          camera.setParameters(params);
        }
        camera.takePicture(new Camera.ShutterCallback() {
          @Override
          public void onShutter() {
            audioManager.playSoundEffect(4);
          }
        }, null, new Camera.PictureCallback() {
          @Override
          public void onPictureTaken(byte[] data, Camera camera) {
            // Scales the texture's vertical offset into picture pixels; e.g. getY −100,
            // pictureSize.first 720 and view height 1080 give 66.
            captureOffsetY = (int) (Math.abs(previewTexture.getY()) * pictureSize.first
                    / previewTexture.getHeight());
            captureOffsetX = (int) ((float) previewTexture.getHeight() * pictureSize.first
                    / previewTexture.getHeight());
            // Stops orientation updates so the value passed to processPhoto stays the one at
            // capture; resetCapture turns them back on.
            orientationTracker.disable();
            // Kept in a field so onDestroyView can dispose a save still running.
            saveDisposable = new ProgressObserver<Void>() {
              @Override
              public void onError(Throwable e) {
                e.printStackTrace();
                if (CameraOverlayFragment.this.getActivity() != null) {
                  // A failed save returns to the live preview on the same camera.
                  resetCapture(false);
                }
              }

              @Override
              public void onNext(Void ignored) {
                showCapturedPhoto();
              }
            };
            // Zoom, tilt and facing go to the processor; onNext then shows the temp image file it
            // produces.
            AppUtils.photoProcessor.processPhoto(scaleX, scaleY, data,
                    orientationTracker.getOrientation(), cameraFacing)
                    .subscribe(saveDisposable);
            GoogleAnalyticsTracker.sendEvent(
                    "Video overlay take photo",
                    "Button capture pressed");
          }
        });
      } catch (Exception e) {
        CysavikApp.reportNonFatal(e);
      } finally {
        // Restored as soon as the locked block exits, whether or not takePicture threw.
        capturing = true;
      }
    }
  }

  private static final int TURN_180 = 180;
  /**
   * Rotates a captured bitmap by tilt bucket and facing, with brand-specific turns; orientation
   * 180 gets no turn apart from the first, problem-device step.
   */
  public static Bitmap correctOrientation(Bitmap bitmap,
                                          int orientation,
                                          int cameraFacing) {
    // On problem devices the front camera's output first gets a half turn.
    if (AppUtils.isProblemDevice() && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      bitmap = rotateBitmap(bitmap, TURN_180);
    }

    if (orientation == 270) {
      bitmap = rotateBitmap(bitmap, 90);
    }

    // Upright capture that came out landscape: the two listed brands' front cameras turn 270,
    // everything else 90.
    if (orientation == 0 && bitmap.getHeight() < bitmap.getWidth()) {
      String brand = Build.BRAND.toLowerCase();
      if ((brand.equals("samsung") || brand.equals("asus")) && cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        bitmap = rotateBitmap(bitmap, 270);
      } else {
        bitmap = rotateBitmap(bitmap, 90);
      }
    }

    // Tilt 90 turns the other way on the two listed brands than on the rest.
    if (orientation == 90) {
      String brand = Build.BRAND.toLowerCase();
      if (brand.equals("samsung") || brand.equals("asus")) {
        bitmap = rotateBitmap(bitmap, 90);
      } else {
        bitmap = rotateBitmap(bitmap, 270);
      }
    }
    return bitmap;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                          int width,
                                          int height) {

  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {

  }

  /**
   * After onPause isResumed() is false, so the stop worker does not restart the camera even if
   * switchingCamera is set.
   */
  @Override
  public void onPause() {
    super.onPause();

    stopCamera();
  }

  /**
   * While a captured photo is shown, the camera is not restarted; the listener is reattached only
   * if the camera is gone, so a new texture can start it.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (previewImage.getVisibility() == View.VISIBLE) {

      boolean localCamera = camera == null;
      if (localCamera)
      previewTexture.setSurfaceTextureListener(this);

      new StringBuilder("onResume return ").append(localCamera);

      return;
    }

    try {

      // Sets the switch flag before stopCamera so its worker releases any leftover camera and
      // starts a fresh one.
      switchingCamera = true;
      previewTexture.setSurfaceTextureListener(this);
      stopCamera();

    } catch (Exception e) {
      CysavikApp.reportNonFatal(e);
    }
  }

  /**
   * Pinch multiplies both axes by the same factor, keeping their ratio at baseScale until
   * applyZoom clamps one of them.
   */
  private final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      if (pictureSize == null)
        return false;

      scaleX *= detector.getScaleFactor();
      scaleY *= detector.getScaleFactor();
      new StringBuilder(" ").append(detector.getScaleFactor());
      applyZoom();
      // Maps the zoom back to seek steps; e.g. scaleX 2.34 rounds to 23, giving progress 13.
      zoomSeekBar.setProgress(Math.round(scaleX * 10) - 10);
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
    }
  }


  /**
   * Synchronized on the fragment so two threads can't both pass the starting check and open the
   * camera twice.
   */
  private synchronized void startCamera() {

    new StringBuilder("startCamera = ").append(starting);
    if (starting)
      return;

    if (CysavikApp.getInstance().isCameraUnavailable()) {
      CysavikApp.getInstance().mainHandler.post(
              this::showCameraUnavailable);
      return;
    }

    starting = true;

    // Watchdog: if no camera has opened within 3 s, the main thread releases whatever is held.
    CysavikApp.getInstance().mainHandler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                if (!previewStarted) {
                  releaseCamera();
                }
              }
            }, 3000);


    CysavikApp.getInstance().executeOnCommonPool(
            new Runnable() {
              @Override
              public void run() {

                // The fragment may be detached by the time the pool runs this, so the start is
                // skipped then.
                final FragmentActivity activity = getActivity();

                if (activity == null)
                  return;

                synchronized (cameraLock) {
                  try {
                    new StringBuilder("startCamera id = ")
                            .append(Thread.currentThread()
                                    .getId())
                            .append(" isStopping = ").append(stopping);
                    // Uses the facing constant directly as the camera id.
                    camera = Camera.open(cameraFacing);

                    previewStarted = true;

                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // Mount info is read for the back camera id; only the Nexus branch below
                    // changes its facing for the math.
                    Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

                    int degrees = 0;
                    switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                      case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                      case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                      case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                      case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    }

                    // On these devices, a first picture size smaller than the largest one seen so
                    // far is treated as the front camera.
                    if (AppUtils.isNexusDevice()) {
                      int pictureSize = camera.getParameters()
                              .getSupportedPictureSizes()
                              .get(0).height;

                      if (maxPictureHeight < pictureSize) {
                        maxPictureHeight = pictureSize;
                      } else if (maxPictureHeight > pictureSize) {
                        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                      }
                    }

                    int result;
                    // E.g. front mount 270 at display 0 gives 270, mirrored to 90; back mount 90
                    // at display 0 gives (90 − 0 + 360) % 360 = 90.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                      result = (info.orientation + degrees) % 360;
                      result = (360 - result) % 360;  // compensate the mirror
                    } else { // back-facing
                      result = (info.orientation - degrees + 360) % 360;
                    }
                    camera.setDisplayOrientation(result);

                    Camera.Parameters params = camera.getParameters();
                    // Prefers continuous-picture focus, then auto, then the first supported mode.
                    List<String> focusModes = camera.getParameters().getSupportedFocusModes();
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                      params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                      params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    else params.setFocusMode(focusModes.get(0));

                    List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
                    List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

                    // largest size supported both for preview and picture, with its longer side in (600, 1300)
                    Pair<Integer, Integer> finalSize  = null;
                    // Keeps the size with the greatest height among sizes listed for both preview
                    // and picture; e.g. 1280×720 passes the side limits, 1920×1080 does not.
                    for (Camera.Size previewSize : previewSizes) {
                      for (Camera.Size size : pictureSizes) {
                        if (previewSize.width == size.width && previewSize.height == size.height &&
                                Math.max(previewSize.height, previewSize.width) > 600 &&
                                Math.max(previewSize.height,
                                        previewSize.width) < 1300 &&
                                (finalSize == null || finalSize.first < size.height)) {
                          finalSize = new Pair<>(size.height,
                                  size.width);
                        }
                      }
                    }

                    // With no shared size, picture and preview are chosen separately by closeness
                    // to the screen's aspect.
                    if (finalSize != null) {
                      pictureSize = finalSize;
                      CameraOverlayFragment.this.previewSize = finalSize;
                    } else {
                      // capture size match aspect
                      // max capture side - 1600px
                      pictureSize = calculateOptimalSize(pictureSizes,
                              getDeviceDimensions(),
                              false);

                      previewSize = calculateOptimalSize(previewSizes,
                              getDeviceDimensions(),
                              true);
                    }

                    // samsung galaxy camera fix
                    if (Build.MODEL.equals("GT-I9300") &&
                            cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                      previewSize = new Pair<>(960, 720);
                    }

                    // Pairs are (height, width), so the width comes from .second; e.g. pair (720,
                    // 1280) sets 1280×720.
                    params.setPreviewSize(previewSize.second, previewSize.first);
                    params.setPictureSize(pictureSize.second, pictureSize.first);

                    pictureWidth = pictureSize.first;

                    new StringBuilder("pic size = ")
                            .append(pictureSize.first).append("x").append(
                            pictureSize.second);
                    // A rejected parameter set is reported and the preview still starts with
                    // whatever settings the camera kept.
                    try {
                      camera.setParameters(params);
                    } catch (Exception e) {
                      CysavikApp.reportNonFatal(e);
                    }

                    surfaceTexture = previewTexture.getSurfaceTexture();
                    camera.setPreviewTexture(surfaceTexture);
                    camera.startPreview();

                    // Capture is allowed only from here on, once the preview is running.
                    cameraReady = true;

                    // Layout touches views, so it is posted to the main thread.
                    CysavikApp.getInstance().mainHandler.post(
                            () -> layoutPreview());

                  } catch (NullPointerException e) {
                    CysavikApp.reportNonFatal(e);
                    CysavikApp.getInstance().mainHandler.post(
                            new Runnable() {
                              @Override
                              public void run() {
                                releaseCamera();
                              }
                            });
                  } catch (Exception e) {
                    // Other failures release through stopCamera and post the unavailable alert;
                    // starting is cleared here because this path returns early.
                    CysavikApp.reportNonFatal(e);
                    // With switchingCamera cleared, stopCamera's worker only releases what was
                    // opened, and the unavailable alert is shown.
                    switchingCamera = false;
                    stopCamera();
                    CysavikApp.getInstance().mainHandler.post(
                            CameraOverlayFragment.this::showCameraUnavailable);
                    starting = false;
                    return;
                  }
                }

                // Cleared only after a start attempt, so a stop worker that runs meanwhile still
                // sees the switch request.
                switchingCamera = false;
                starting = false;
              }

              private void layoutPreview() {
                layoutPreview(previewTexture.getWidth(),
                        previewTexture.getHeight());
              }

              // The parameters are not used; sizes come from the texture view.
              private void layoutPreview(int previewWidth,
                                         int previewHeight) {

                if (pictureSize != null) {
                  CameraOverlayFragment.this.previewWidth =
                          previewTexture.getWidth();
                  CameraOverlayFragment.this.previewHeight =
                          previewTexture.getHeight();

                  // Height is clamped to the width, so the preview area is at most square.
                  if (CameraOverlayFragment.this.previewHeight >
                          CameraOverlayFragment.this.previewWidth) {
                    CameraOverlayFragment.this.previewHeight =
                            CameraOverlayFragment.this.previewWidth;
                  }

                  minPictureSide =
                          Math.min(pictureSize.first, pictureSize.second);
                  maxPictureSide =
                          Math.max(pictureSize.first, pictureSize.second);

                  baseScale =
                          ((float) CameraOverlayFragment.this.previewWidth /
                                  (float) minPictureSide) /
                                  ((float) CameraOverlayFragment.this.previewHeight /
                                          (float) maxPictureSide);

                  scaleY = baseScale;

                  // center scale
                  pivotX = CameraOverlayFragment.this.previewWidth / 2;
                  pivotY = CameraOverlayFragment.this.previewHeight / 2;


                  Matrix matrix = new Matrix();
                  matrix.setScale(scaleX,
                          scaleY,
                          pivotX,
                          pivotY);

                  previewTexture.setTransform(matrix);
                  previewTexture.setLayoutParams(
                          new FrameLayout.LayoutParams(CameraOverlayFragment.this.previewWidth,
                                  CameraOverlayFragment.this.previewHeight));
                }
                // Hides the activity's placeholder once the preview is laid out, even when no
                // picture size was found.
                if(getActivity() != null) {
                  ((ImageCaptureActivity) getActivity()).hideStub();
                }
              }

            });
  }

  private void showCameraUnavailable() {

    final FragmentActivity activity = getActivity();

    if (activity == null) {
      return;
    }
    ((BaseAppCompatActivity) activity).showCameraNotAvailableAlert(null);
  }

  /**
   * Each stop runs on the pool under cameraLock; calls while one is queued are dropped by the
   * stopping flag.
   */
  private void stopCamera() {
    if (!stopping) {
      stopping = true;
      CysavikApp.getInstance().executeOnCommonPool(
              new Runnable() {
                @Override
                public void run() {

                  synchronized (cameraLock) {
                    try {
                      if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                      }
                    } catch (Exception e) {
                      CysavikApp.reportNonFatal(e);
                    }
                  }

                  // A restart needs a camera feature and a resumed fragment; otherwise the
                  // listener is cleared so a new texture won't start the camera.
                  if (switchingCamera) {
                    if (hasCamera && isResumed()) {
                      startCamera();
                    }
                  } else {
                    previewTexture.setSurfaceTextureListener(null);
                  }
                  stopping = false;
                }
              });
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    GoogleAnalyticsTracker.sendScreenView(
            "Video overlay take photo");

    final GestureState gestureState =
            CysavikApp.getInstance().getSyncHelper();

    // The flag on the shared GestureState makes the unique-show event fire once per app session
    // object.
    if (gestureState.cameraOverlayShown == false) {
      gestureState.cameraOverlayShown = true;
      GoogleAnalyticsTracker.sendEvent(
              "Video overlay take photo",
              "Show (unique)");
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Matches the enable in onCreateView so the sensor listener does not outlive the view.
    orientationTracker.disable();

    if (saveDisposable != null && !saveDisposable.isDisposed()) {
      saveDisposable.dispose();
    }
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                        int width,
                                        int height) {
    // Stored for later use; startCamera reads the texture from the view again before binding it.
    surfaceTexture = surface;

    if (hasCamera) {
      startCamera();
    }
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    stopCamera();
    // Returning true lets the TextureView release the surface texture itself.
    return true;
  }

  /**
   * Releases without stopping the preview, on the calling thread, holding cameraLock like the
   * workers.
   */
  public final void releaseCamera() {
    synchronized (cameraLock) {
      if (camera != null) {
        camera.release();
        camera = null;
      }
    }
  }

  /**
   * Returns a crop only while the captured photo is on screen; otherwise null.
   */
  @Nullable
  public final Bitmap getCroppedBitmap() {
    if (previewImage != null) {
      if (previewImage.getVisibility() == View.VISIBLE) {
        return previewImage.getCroppedImage();
      }
    }

    return null;
  }

  /**
   * Returns the input unrotated, after reporting, when the rotated copy runs out of memory.
   */
  private static Bitmap rotateBitmap(Bitmap bitmap, float degree) {

    Matrix matrix = new Matrix();
    matrix.postRotate(degree);

    Bitmap rotated = null;

    try {
      // The final true asks for filtered sampling while rotating.
      rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    } catch (OutOfMemoryError error) {
      CysavikApp.reportNonFatal(error);
    }

    return rotated != null ? rotated : bitmap;
  }

  private void onPostCaptureRetakeClick(View view) {
    resetCapture(false);
  }

  private void onPostCaptureReverseClick(View view) {
    resetCapture(true);
  }

  // shows either the live preview (INVISIBLE) or the captured photo with the crop overlay (VISIBLE)
  private void setPreviewVisibility(int visibility) {
    previewTexture.setVisibility(visibility == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    previewImage.setVisibility(visibility);
    cropOverlay.setVisibility(visibility);
  }

  @Nullable private ProgressObserver<Void> saveDisposable;


  /**
   * Deletes the temp photo, restores the live preview, capture listeners and tilt tracking, then
   * either switches camera or resumes the current one.
   */
  private void resetCapture(boolean reverse) {
    final File picFile = MediaStorage.getTempImageFile();

    if (picFile.exists()) {
      picFile.delete();
    }

    retakeText.setVisibility(View.INVISIBLE);

    setPreviewVisibility(View.INVISIBLE);

    orientationTracker.enable();

    makePhotoButton.setOnClickListener(captureClickListener);
    reverseButton.setOnClickListener(switchCameraClickListener);

    if (reverse) {
      // Reverse goes through the switch handler, which resets zoom and starts the other camera.
      reverseButton.callOnClick();
    } else {
      try {
        // If the camera was released meanwhile, the resulting exception lands in the catch, which
        // restarts the camera through stopCamera with the switch flag.
        camera.startPreview();
        scaleY = baseScale;
        scaleX = 1;
        zoomSeekBar.setProgress(0);
        applyZoom();
      } catch (Exception e) {
        e.printStackTrace();
        setPreviewVisibility(View.INVISIBLE);
        switchingCamera = true;
        stopCamera();
      }
    }

    ImageCaptureActivity activity = (ImageCaptureActivity) getActivity();
    activity.setNextEnabled(false);
  }

  /**
   * Posted with a 3 s delay by the touch and seek handlers; removed and re-posted on each touch.
   */
  private Runnable hideControlsRunnable = new Runnable() {
    @Override
    public void run() {
      controlsContainer.setVisibility(View.GONE);
    }
  };

  /**
   * Ratio of longer to shorter side, always ≥ 1 whatever the orientation; e.g. (1280, 720) and
   * (720, 1280) both give 1.78.
   */
  private static float aspectRatio(float x, float y) {
    return Math.max(x, y) / Math.min(x , y);
  }

  public final BaseAppCompatActivity.ScreenDimensions getDeviceDimensions() {
    return ((BaseAppCompatActivity) getActivity()).getDeviceDimensions();
  }

  /**
   * Clamps both axes to their ranges, then applies them as one transform about the preview centre.
   */
  public final void applyZoom() {

    scaleX = Math.max(1f, Math.min(scaleX, 5f));
    scaleY = Math.max(baseScale, Math.min(scaleY,  baseScale * 5f));

    transformMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
    previewTexture.setTransform(transformMatrix);
  }

  private void showCapturedPhoto() {
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      // Evicts the temp file's URI from both caches, since each capture reuses the same path and
      // the loader would otherwise show the previous image.
      ImageLoader.getInstance().getDiskCache().remove("file://" + MediaStorage.getTempImageFile());
      ImageLoader.getInstance().getMemoryCache().remove("file://" + MediaStorage.getTempImageFile());
      setPreviewVisibility(View.VISIBLE);
      CropOverlayView overlay = cropOverlay;
      // Sizes the crop frame from the overlay's measured width; the overlay is then drawn once
      // onto a throwaway canvas.
      overlay.setCropSize(activity, overlay.getMeasuredWidth(), -1);
      cropOverlay.drawOverlay(new Canvas());
      AppUtils.loadImage(Uri.fromFile(MediaStorage.getTempImageFile()), contentResolver,
              previewImage, getResources());
      retakeText.setVisibility(View.VISIBLE);
      // Swaps the buttons to retake and reverse while the photo is shown; resetCapture restores
      // the originals.
      makePhotoButton.setOnClickListener(clickedView -> onPostCaptureRetakeClick(clickedView));
      reverseButton.setOnClickListener(clickedView -> onPostCaptureReverseClick(clickedView));
      ((ImageCaptureActivity) activity).setNextEnabled(true);
    }
  }


  // return size closest to screen aspect; without anySize the longer side is limited to 1600px
  private static Pair<Integer, Integer> calculateOptimalSize(
          List<Camera.Size> sizes,
          BaseAppCompatActivity.ScreenDimensions dimensions,
          boolean anySize) {
    // Each pass keeps a size whose aspect is no further from the target than the current pick and
    // which is larger, or strictly closer in aspect; minAspectDiff holds the picked size's ratio,
    // not a difference.
    float targetAspectRatio = aspectRatio(dimensions.height, dimensions.width);
    int targetSizeW = 0;
    int targetSizeH = 0;
    float minAspectDiff = 0f;
    for (Camera.Size size : sizes) {

      // choose size with aspect closest to target
      float aspectDiff = Math.abs(aspectRatio(size.width, size.height)
              - targetAspectRatio);
      // The first bound is the target itself (ratio 0 picked so far); e.g. target 1.78: 1280×720
      // (diff 0) is picked, then 640×480 (diff 0.44) is skipped.
      if (aspectDiff > Math.abs(minAspectDiff - targetAspectRatio)) {
        continue;
      }

      // Picture sizes only: any side over 1600 px is skipped.
      if (!anySize && Math.max(size.height, size.width) > 1600) {
        continue;
      }

      // A size with no more pixels than the current pick is taken only if its aspect is strictly
      // closer.
      if ((size.width * size.height) <= (targetSizeW * targetSizeH)) {
        // don't use a size that is not larger unless its aspect is closer than current
        if (Math.abs(aspectRatio(size.width, size.height) - targetAspectRatio) >= Math.abs(minAspectDiff - targetAspectRatio)) {
          continue;
        }
      }

      targetSizeW = size.width;
      targetSizeH = size.height;
      minAspectDiff = aspectRatio(size.width, size.height);
    }

    new StringBuilder(" size : w = ")
            .append(targetSizeW)
            .append(" h = ")
            .append(targetSizeH);

    // The pair is (height, width). It is (0, 0) when no size passed the filters.
    return new Pair<>(targetSizeH, targetSizeW);
  }

  /**
   * Camera facing constant, passed to Camera.open as the id and to the photo processor at capture.
   */
  private int cameraFacing;
  private CustomImageView makePhotoButton;
  private CustomImageView reverseButton;
  private TextView retakeText;
  private ContentResolver contentResolver;
  private CropOverlayView cropOverlay;
  private PhotoView previewImage;
  private SeekBar zoomSeekBar;
  private Button plusButton;
  private Button minusButton;
  private ViewGroup controlsContainer;

  private OrientationTracker orientationTracker;

  /**
   * Snaps the sensor angle to 0, 90, 180 or 270, keeping the last bucket when an update matches
   * none.
   */
  final class OrientationTracker extends OrientationEventListener {
    private int orientation;

    public OrientationTracker(Context context) {
      super(context);
    }

    @Override
    public void onOrientationChanged(int degrees) {

      // The listener's unknown value −1 also falls below 45 and maps to 0; angles of exactly 45,
      // 135, 225 or 315 match no branch and keep the old bucket.
      if (degrees < 45 || degrees > 315)
      {
        orientation = 0;
        return;
      }

      if (degrees > 45 && degrees < 135)
      {
        orientation = 90;
        return;
      }

      if (degrees > 135 && degrees < 225) {
        orientation = 180;
        return;
      }

      if (degrees > 225 && degrees < 315) {
        orientation = 270;
        return;
      }
    }

    public int getOrientation() {
      new StringBuilder("getOrientation orientation = ").append(orientation);
      return orientation;
    }
  }
}
