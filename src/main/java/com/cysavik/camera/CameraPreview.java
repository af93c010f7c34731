/*
 * Runs a legacy android.hardware.Camera on its own looper thread and drives it through messages.
 * restartPreview starts a CameraThread, blocks in getHandler until that thread has built its
 * CameraHandler, then posts a start message that opens the camera, configures it and binds it to
 * the surface texture from the inherited surfaceListener. Switching facing, flash mode, photo
 * capture and shutdown are each messages handled by CameraHandler on that thread. An
 * OrientationEventListener keeps deviceOrientation in 90-degree steps, which takePicture uses to
 * pick the rotation of the saved photo. An unavailable camera or a failed setup is reported to
 * cameraFailedListener with a Runnable that posts a delayed reopen.
 */
package com.cysavik.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.Toast;

import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.gl.audiovideosample.CameraSource;
import com.cysavik.service.download.FileUtils;
import com.cysavik.ui.MessageHelper;
import com.cysavik.ui.view.FlashBtn;
import com.cysavik.util.AppUtils;
import com.cysavik.util.PermissionUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.functions.BiConsumer;

public class CameraPreview extends CameraSource {
    private static final String TAG = "a";

    /**
     * Facing id passed straight to Camera.open. It starts as CAMERA_FACING_BACK, is flipped by the
     * switch message and is overwritten by openCamera with the id it tries to open.
     */
    int cameraId;
    /**
     * Last device angle snapped to 0, 90, 180 or 270 by orientationListener. takePicture reads it
     * once, when the capture is requested.
     */
    int deviceOrientation;
    /**
     * Handler of the current camera thread, or null when none is running. restartPreview sets it;
     * stopPreview and pausePreview clear it, and so does releaseCamera(true) when it still points
     * at the stopping thread's handler.
     */
    public CameraHandler handler;
    private @Nullable Context context;
    /**
     * Result of AppUtils.setCameraDisplayOrientation from the last configuration that got that
     * far; it is not reset when the camera closes.
     */
    private int displayOrientation;
    private OrientationEventListener orientationListener;
    @Nullable
    public OnCameraFailedListener cameraFailedListener;

    /**
     * The Runnable given here posts a reopen, 1000 ms later, to whatever handler the owner holds
     * at the time it is run.
     */
    public interface OnCameraFailedListener {
        void onFailedCamera(Runnable retryOpen);
    }


    /**
     * Executes every camera command on the camera thread's looper. Because it is also the
     * FlashController, flash modes set from the button arrive here as messages.
     */
    public static final class CameraHandler extends Handler implements FlashBtn.FlashController {
        private CameraThread cameraThread;

        public CameraHandler(CameraThread cameraThread) {
            this.cameraThread = cameraThread;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case MSG_PREVIEW_START:
                    // arg1 and arg2 carry the requested preview size, and the facing comes from
                    // the owner. Passing true lets an unavailable camera schedule one automatic
                    // delayed retry instead of going straight to the listener.
                    cameraThread.openCamera(msg.arg1, msg.arg2, cameraThread.owner.get().cameraId, true);
                    break;
                case MSG_PREVIEW_STOP:
                    // Releases the camera and unlinks this handler from the owner. It then wakes
                    // any shutdown(true) waiting on this handler, and quits the looper so
                    // CameraThread.run can finish and clear running.
                    cameraThread.releaseCamera(true);
                    // notifyAll must hold the same monitor that shutdown waits on, or it throws
                    // IllegalMonitorStateException.
                    synchronized (CameraHandler.this) {
                        notifyAll();
                    }
                    Looper.myLooper().quit();
                    // From here on isAvailable reports false.
                    cameraThread = null;
                    break;
                case MSG_SWITCH_CAMERA:
                    new StringBuilder("switchCamera hash ").append(cameraThread.hashCode()).append(" mCamera != null ")
                            .append(cameraThread.camera != null);

                    final CameraThread thread = cameraThread;
                    final CameraPreview preview = thread.owner.get();
                    // The switch only happens while a camera is open. Otherwise the message is
                    // ignored and cameraId keeps its value.
                    if (preview != null && thread.camera != null) {
                        if (preview.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            preview.cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        } else {
                            preview.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                        }

                        // killLink is false so owner.handler keeps pointing here and the reopen,
                        // plus later messages, still reach this thread.
                        thread.releaseCamera(false);
                        // On API 21+, while the app reports the camera unavailable, the reopen is
                        // deferred to an AvailabilityCallback stored on the app object. Whichever
                        // callback fires first reopens at the last requested size and clears the
                        // field.
                        if (CysavikApp.getInstance().isCameraUnavailable() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            CysavikApp.getInstance().cameraCallback = new CameraManager.AvailabilityCallback() {
                                @Override
                                public void onCameraAvailable(@NonNull String cameraId) {
                                    thread.openCamera(thread.previewWidth, thread.previewHeight, preview.cameraId, true);
                                    CysavikApp.getInstance().cameraCallback = null;
                                }

                                @Override
                                public void onCameraUnavailable(@NonNull String cameraId) {
                                    thread.openCamera(thread.previewWidth, thread.previewHeight, preview.cameraId, true);
                                    CysavikApp.getInstance().cameraCallback = null;
                                }
                            };
                        } else {
                            // Reopens at once with the size used for the previous open.
                            thread.openCamera(thread.previewWidth, thread.previewHeight, preview.cameraId, true);
                        }
                    }
                    break;
                case MSG_TAKE_PICTURE:
                    // msg.obj must be a BiConsumer<File, Throwable>; any other object fails the
                    // cast here on the camera thread.
                    cameraThread.takePicture((BiConsumer<File, Throwable>) msg.obj);
                    break;
                case MSG_SET_FLASH_PARAMS:
                    final String mode = (String) msg.obj;
                    new StringBuilder("performFlashParams hash ").append(cameraThread.hashCode()).append(" mCamera != null ")
                            .append(cameraThread.camera != null);
                    // With no open camera, the flash mode is dropped and no message is shown.
                    if(cameraThread.camera != null) {
                        try {
                            Camera.Parameters params = cameraThread.camera.getParameters();
                            params.setFlashMode(mode);
                            cameraThread.camera.setParameters(params);
                        } catch (Exception e) {
                            MessageHelper.postStringToast(R.string.camera_not_init, Toast.LENGTH_LONG);
                        }
                    }
                    break;
                case MSG_PREVIEW_START_AFTER_ERROR:
                    // showToast is false here, so a camera that is still unavailable goes to
                    // cameraFailedListener instead of scheduling another automatic retry.
                    cameraThread.openCamera(msg.arg1, msg.arg2, cameraThread.owner.get().cameraId, false);
                    break;
                default:
                    // Only the six codes below are posted by this class; any other code throws on
                    // the camera thread.
                    throw new RuntimeException("unknown message:what=" + msg.what);
            }
        }

        @Override
        public boolean isAvailable() {
            // Stays true until the stop message has been handled.
            return cameraThread != null;
        }

        @Override
        public int getCameraId() {
            // Delegates to CameraThread.getCameraId, which answers front facing once the owner has
            // been collected.
            return cameraThread.getCameraId();
        }

        /**
         * Posts the stop and, when fullStop is set and the thread still runs, blocks the caller
         * until handleMessage calls notifyAll. The message is sent while the monitor is held, and
         * the stop handler needs that monitor to notify, so the wake-up cannot happen before wait
         * begins. An interrupt ends the wait early.
         */
        public void shutdown(boolean fullStop) {
            synchronized (CameraHandler.this) {
                sendEmptyMessage(MSG_PREVIEW_STOP);
                if (fullStop && cameraThread.running) {
                    try {
                        CameraHandler.this.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        @Override
        public void setMode(String mode) {
            // The mode travels as msg.obj and is applied on the camera thread by the flash case
            // above.
            Message message = obtainMessage(MSG_SET_FLASH_PARAMS);
            message.obj = mode;
            sendMessage(message);
        }
    }

    /**
     * Starts on the back camera. The orientation listener is created here but only enabled by
     * openCamera or restartPreview.
     */
    public CameraPreview(@NonNull Context context) {
        this.context = context;
        this.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int angle) {
                // Each 90-degree band is centred on its step. For example, 100 gives 90, 200 gives
                // 180, 300 gives 270, and both 320 and 10 give 0. The unknown angle, -1, also
                // lands on 0.
                if (angle >= 45 && angle < 315) {
                    if (angle >= 45 && angle < 135) {
                        deviceOrientation = 90;
                    } else if (angle >= 135 && angle < 225) {
                        deviceOrientation = 180;
                    } else if (angle >= 225 && angle < 315) {
                        deviceOrientation = 270;
                    }
                } else {
                    deviceOrientation = 0;
                }
            }
        };
    }

    /**
     * Message codes for CameraHandler. arg1 and arg2 carry width and height for both start
     * messages.
     */
    private static final int MSG_PREVIEW_START = 1;
    private static final int MSG_PREVIEW_STOP = 2;
    private static final int MSG_SWITCH_CAMERA = 3;
    private static final int MSG_TAKE_PICTURE = 4;
    private static final int MSG_SET_FLASH_PARAMS = 5;
    private static final int MSG_PREVIEW_START_AFTER_ERROR = 6;

    /**
     * Holds the Camera and a looper. Its owner is held only weakly, so every method first checks
     * that the CameraPreview still exists.
     */
    public static final class CameraThread extends Thread {
        /**
         * Guards handing handler and running from run to getHandler.
         */
        private final Object lock = new Object();
        private volatile boolean running = false;
        private Camera camera;
        private final WeakReference<CameraPreview> owner;
        private CameraHandler handler;

        int previewWidth;
        int previewHeight;

        public CameraThread(CameraPreview cameraPreview) {
            super("Camera thread");
            owner = new WeakReference<>(cameraPreview);
        }

        /**
         * Returns at once if the handler already exists; otherwise it waits once for run to
         * publish it. An interrupt makes it return whatever is set, possibly null.
         */
        public CameraHandler getHandler() {
            synchronized (lock) {
                try {
                    if (handler == null) lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            return handler;
        }

        @Override
        public void run() {
            // The looper must exist before the CameraHandler is built, so that the handler binds
            // to this thread.
            Looper.prepare();
            synchronized (lock) {
                handler = new CameraHandler(this);
                running = true;
                // Wakes a getHandler caller that is waiting for the handler.
                lock.notify();
            }
            // Processes messages until the stop message quits the looper.
            Looper.loop();
            synchronized (lock) {
                handler = null;
                running = false;
            }
        }

        /**
         * Returns without doing anything if the owner is gone, a camera is already open, context
         * or surfaceListener is null, or the CAMERA permission is missing.
         */
        private void openCamera(int width, int height, int cameraId, boolean showToast) {
            final CameraPreview owner = this.owner.get();
            // An open camera makes a repeated start message a no-op.
            if (owner == null || camera != null) {
                return;
            }

            Context context;
            SurfaceListener listener;
            if((context = owner.context) == null || (listener = owner.surfaceListener) == null){
                return;
            }

            if(!PermissionUtils.hasPermission(Manifest.permission.CAMERA)){
                return;
            }

            // When unavailable: with showToast, one retry at 1280x720 is scheduled after 1000 ms;
            // otherwise the retry is handed to cameraFailedListener.
            if(CysavikApp.getInstance().isCameraUnavailable()){
                // Without a cameraFailedListener, an unavailable camera is neither retried nor
                // reported.
                if(owner.cameraFailedListener != null){
                    if(showToast) {
                        // If the owner's handler is already null, for example after a pause, the
                        // call throws and the exception is caught, so no retry is posted.
                        final CameraHandler handler = owner.handler;
                        try {
                            // try another time, just in case it is really unavailable
                            handler.sendMessageDelayed(handler.obtainMessage(MSG_PREVIEW_START_AFTER_ERROR, 1280, 720), 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        owner.cameraFailedListener.onFailedCamera(() -> retryOpenCamera(owner));
                    }
                }
                return;
            }

            try {
                // The id, width and height are stored before opening. Switch and retries then
                // reuse them even when the open fails.
                owner.cameraId = cameraId;
                previewWidth = width;
                previewHeight = height;
                // Camera.open throws a RuntimeException when the camera is busy; that path is
                // handled by the RuntimeException catch below.
                camera = Camera.open(owner.cameraId);
                Camera.Parameters params = camera.getParameters();
                AppUtils.setFocusModeAuto(params, camera);
                List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
                // Takes the last entry of the supported fps-range list as the range to use.
                int[] maxFps_range = fpsRanges.get(fpsRanges.size() - 1);

                String.format("fps:%d-%d", maxFps_range[0], maxFps_range[1]);
                params.setPreviewFpsRange(maxFps_range[0], maxFps_range[1]);
                params.setRecordingHint(true);

                // Preview and picture sizes are each chosen as the supported size nearest to the
                // requested width and height.
                Camera.Size previewSize = findClosestSize(params.getSupportedPreviewSizes(), width, height);
                params.setPreviewSize(previewSize.width, previewSize.height);
                new StringBuilder("setPreviewSize: ").append(previewSize.width).append(" ").append(previewSize.height);

                Camera.Size pictureSize = findClosestSize(params.getSupportedPictureSizes(), width, height);
                params.setPictureSize(pictureSize.width, pictureSize.height);

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int rotation = wm.getDefaultDisplay().getRotation();

                boolean frontFacing = owner.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // Display orientation depends on the screen rotation and on the facing, and it is
                // stored for getDisplayOrientation.
                owner.displayOrientation = AppUtils.setCameraDisplayOrientation(camera, frontFacing, rotation);
                camera.setParameters(params);

                // Parameters are read back so the listener gets the preview size the driver
                // actually applied.
                params = camera.getParameters();
                previewSize = params.getPreviewSize();
                String.format("previewSize(%d, %d)", previewSize.width, previewSize.height);

                listener.onSizeChanged(previewSize.width, previewSize.height);
                // The texture is asked for at twice the preview size, so a 1280x720 preview
                // requests 2560x1440.
                SurfaceTexture surfaceTexture = listener.getSurfaceTexture(2 * previewSize.width, 2 * previewSize.height);
                long start = System.currentTimeMillis();
                // Polls every 30 ms for up to 2000 ms. After that the texture is passed on even if
                // it is still null.
                while (surfaceTexture == null && System.currentTimeMillis() - start < 2000){
                    SystemClock.sleep(30);
                    surfaceTexture = listener.getSurfaceTexture(2 * previewSize.width, 2 * previewSize.height);
                }
                camera.setPreviewTexture(surfaceTexture);
            } catch (IOException ex) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if(owner.cameraFailedListener != null){
                    owner.cameraFailedListener.onFailedCamera(() -> retryAfterIoError(owner));
                }
            } catch (RuntimeException ex) {
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if(owner.cameraFailedListener != null){
                    owner.cameraFailedListener.onFailedCamera(() -> retryAfterRuntimeError(owner));
                }
            }

            // camera is non-null here only when every configuration step succeeded.
            if (camera != null) {
                try {
                    camera.startPreview();
                } catch (Exception e) {
                    // A failed startPreview is reported and the camera released with a toast;
                    // cameraFailedListener is not called.
                    CysavikApp.reportNonFatal(e);
                    camera.release();
                    camera = null;
                    MessageHelper.showStringToast(R.string.camera_not_init, Toast.LENGTH_LONG);
                }
            }
        }

        /**
         * Posts the after-error start at 1280x720, 1000 ms later, to the owner's current handler.
         * A null handler is caught and only printed.
         */
        private static void retryOpenCamera(@NonNull CameraPreview owner) {
            final CameraHandler handler = owner.handler;
            try {
                // try another time, just in case it is really unavailable
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PREVIEW_START_AFTER_ERROR, 1280, 720), 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Posts the same delayed reopen, used after an IOException during setup.
         */
        private static void retryAfterIoError(@NonNull CameraPreview owner) {
            final CameraHandler handler = owner.handler;
            try {
                // try another time, just in case it is really unavailable
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PREVIEW_START_AFTER_ERROR, 1280, 720), 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Posts the same delayed reopen, used after a RuntimeException during setup.
         */
        private static void retryAfterRuntimeError(@NonNull CameraPreview owner) {
            final CameraHandler handler = owner.handler;
            try {
                // try another time, just in case it is really unavailable
                handler.sendMessageDelayed(handler.obtainMessage(MSG_PREVIEW_START_AFTER_ERROR, 1280, 720), 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private static void onShutter() { }

        /**
         * Picks the size with the smallest |dw| + |dh|, keeping the first one found on a tie. For
         * a 1280x720 target, 1920x1080 scores 1000, 1024x768 scores 304 and 1280x960 scores 240,
         * so 1280x960 wins. An empty list throws NoSuchElementException, which openCamera catches
         * as a RuntimeException.
         */
        private static Camera.Size findClosestSize(List<Camera.Size> sizeList, final int width, final int height) {
            Camera.Size chosenSize = Collections.min(sizeList, new Comparator<Camera.Size>() {
                private int sizeDistance(Camera.Size size){
                    return Math.abs(width - size.width) + Math.abs(height - size.height);
                }

                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return sizeDistance(lhs) - sizeDistance(rhs);
                }
            });
            return chosenSize;
        }

        /**
         * Stops the preview before releasing the camera. With killLink set, it also unlinks the
         * owner from this thread's handler.
         */
        private void releaseCamera(boolean killLink) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if(killLink){
                final CameraPreview owner = this.owner.get();
                if (owner == null) {
                    return;
                }
                // a resume after the pause may have started the next thread: its handler stays
                if (owner.handler == handler) owner.handler = null;
            }
        }

        /**
         * Falls back to front facing when the owner has been collected.
         */
        private int getCameraId() {
            final CameraPreview owner = this.owner.get();
            if (owner != null) {
                return owner.cameraId;
            }
            return Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        /**
         * Captures a JPEG, rotates it by deviceOrientation and facing, and saves it as PNG to a
         * tmp.cache file under the files directory. Success calls listener with (file, null). No
         * open camera, a takePicture error or a failure while processing calls it with (null,
         * throwable).
         */
        public void takePicture(BiConsumer<File, Throwable> listener){
            final CameraPreview observedContainer = owner.get();
            if (camera != null && observedContainer != null) {
                // The angle is taken when the photo is requested, not when the JPEG arrives.
                final int deviceOrientation = observedContainer.deviceOrientation;
                try {
                    camera.takePicture(
                            CameraThread::onShutter, null, (data, camera1) -> {
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    float angle;
                                    // The rotation depends on device angle, facing and
                                    // AppUtils.isProblemDevice. For example, angle 0 on the back
                                    // camera gives 90, and on a front camera gives 270 unless it
                                    // is a problem device. Unlisted angles fall through to the 0
                                    // case.
                                    switch (deviceOrientation) {
                                        default:
                                        case 0:
                                            angle = getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && !AppUtils.isProblemDevice() ? 270 : 90;
                                            break;
                                        case 90:
                                            angle = getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && AppUtils.isProblemDevice() ? 0 : 180;
                                            break;
                                        case 180:
                                            angle = getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && !AppUtils.isProblemDevice() ? 90 : 270;
                                            break;
                                        case 270:
                                            angle = getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT && AppUtils.isProblemDevice() ? 180 : 0;
                                            break;
                                    }
                                    bitmap = AppUtils.rotateBitmap(bitmap, angle);
                                    File fileTemp = FileUtils.createFileIn(new File(FileUtils.getFilesDirPath() + "/tmp/"), "/tmp.cache");
                                    AppUtils.saveBitmapAsPng(fileTemp.getPath(), bitmap);
                                    listener.accept(fileTemp, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        listener.accept(null, e);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                    // Returning here keeps a successful request out of the error reporting below.
                    return;
                } catch (Exception ex) {
                    try {
                        listener.accept(null, ex);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                try {
                    listener.accept(null, new IllegalStateException("Camera is not open"));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void openCamera() {
        // A thread is started only when none is linked; the orientation listener is enabled in
        // either case.
        if(handler == null){
            restartPreview();
        }
        orientationListener.enable();
    }

    @Override
    public final synchronized void restartPreview() {
        if (handler == null) {
            final CameraThread thread = new CameraThread(this);
            thread.start();
            handler = thread.getHandler();
        }
        CameraHandler handler = this.handler;
        handler.sendMessage(handler.obtainMessage(MSG_PREVIEW_START, 1280, 720));
        orientationListener.enable();
    }

    @Override
    public final int getCameraFacing(){
        return cameraId;
    }

    @Override
    public final void stopPreview() {
        orientationListener.disable();
        if (handler != null) {
            handler.shutdown(true);
        }
        handler = null;
    }

    @Override
    public final void pausePreview() {
        // Does not wait for the stop; the handler is dropped at once, so a resume that comes
        // before the stop starts a new camera thread.
        orientationListener.disable();
        if (handler != null) {
            handler.shutdown(false);
        }
        handler = null;
    }

    @Override
    public final void clearListener() {
        super.clearListener();
        this.context = null;
        cameraFailedListener = null;
    }

    @Override
    public final int getDisplayOrientation(){
        return displayOrientation;
    }
}
