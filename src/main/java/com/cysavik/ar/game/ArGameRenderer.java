/*
 * Drives an AR scene on the libGDX render thread. Each frame it advances asset-loading progress,
 * updates the AR session, pauses after a run of lost-tracking frames, drags the clickable objects
 * under the finger, and draws models, info holders and a placement cursor according to the ARState
 * read from ArStateCallbacks. Distance updates, plus a handshake between the balloon load and a
 * 2-second timer, move that state between loading, 3D-marker, placing and at-place phases, with 50
 * as the distance threshold. Models load asynchronously through ModelLoader, and most public
 * setters post their work with Gdx.app.postRunnable; the shared models, clickables, holder map and
 * stash are guarded by lock. Selecting an exhibit stashes the base scene, and reloadDefaultModel
 * restores it or loads it afresh. create() builds the camera, loader, holder map and input
 * multiplexer, so it must run before any method that touches them.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.google.android.gms.maps.model.LatLng;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.ARState;
import com.cysavik.ar.helper.ArHelper;
import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.ar.utils.ModelLoader;
import com.cysavik.exception.FatalException;
import com.cysavik.gl.audiovideosample.ObtainBitmapTask;
import com.cysavik.gl.bitmap.BitmapRenderer;
import com.cysavik.gl.timing.VideoEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;

/**
 * attachGlListener registers this class as the VideoEncoder's SceneRenderer, and render() notifies
 * the encoder after each frame renderScene draws. renderScene(true) is the offscreen pass: it
 * skips the viewport reset, the camera update from the session, the animation step and the cursor
 * circle.
 */
@RequiresApi(16)
public class ArGameRenderer extends com.badlogic.gdx.ApplicationAdapter implements VideoEncoder.SceneRenderer {

    /**
     * Start position for the non-compact camera. renderScene also scales its x, y and z to place
     * the balloon marker, so moving this vector moves the marker as well.
     */
    public static final Vector3 CAMERA_POSITION = new Vector3(0, 10, 20);
    public static final String TAG = ArGameRenderer.class.getSimpleName();
    /**
     * The base scene model. isBaseModelLoaded compares modelController.name with this name, and
     * that test decides which load path, cursor and restore branches run.
     */
    private static final String DEFAULT_MODEL_NAME = "cysavik_base_model.g3db";
    /**
     * Parsed from the constructor's packed ARGB ints. skyColor is also handed to the placement
     * cursor and the ArCell glow; fogColor is the shader colour of the bitmap panels from
     * setBitmapToHolder.
     */
    private final com.badlogic.gdx.graphics.Color skyColor;
    private final com.badlogic.gdx.graphics.Color fogColor;
    /**
     * Pan position written by the gesture controller's onDrag and consumed by renderScene, which
     * moves every clickable to the ground point under it.
     */
    @NonNull
    private final ScreenTouchPan touchState;
    public ArObject arSession;
    /**
     * Set once by onLoadingDone, two seconds after construction. renderScene draws no model until
     * it is true, and it decides whether a freshly loaded balloon changes state at once or waits.
     */
    private volatile boolean loadingDone;
    private ModelBatch modelBatch;
    /**
     * Model instance built by loadCityTourModel; it replaces the scene once placement is confirmed
     * in SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE.
     */
    private BoundsArObject cachedModel;
    private Environment environment;
    private com.badlogic.gdx.graphics.g3d.utils.AnimationController animationController;
    /**
     * Created after a base model load and on restore from the stash. createHolder and
     * refreshVideoHolder use it without a null check, so they must run after a model has loaded.
     */
    private ArTouchHandler arGame;
    /**
     * Holders keyed by slot index; the TreeMap makes holder drawing go in ascending key order.
     * Restoring the stash replaces it with the HashMap copy made in prepareExhibitLoad, whose
     * iteration order is not by key.
     */
    private Map<Integer, ArPlaceable> arHolders;
    private ModelLoader assetsLoader;
    @NonNull
    private ModelController modelController;
    /**
     * Placement cursor drawn while no model is placed; updateViewportState keeps its pressed flag
     * in step with plane detection.
     */
    private CursorArObject viewportState;
    private com.badlogic.gdx.InputMultiplexer inputManager;
    private com.badlogic.gdx.input.GestureDetector inputProcessor;
    /**
     * Progress sink for the first load only: create passes it on and then sets it to null.
     */
    public ModelLoader.LoadProgress loadProgress;
    /**
     * Three-second timer started when tracking is lost; renderScene cancels it on the first good
     * frame after that.
     */
    private ScheduledFuture<?> pauseTask;
    @Nullable
    private VideoEncoder glListener;
    private ArStateCallbacks callbacks;
    private boolean paused;
    private com.badlogic.gdx.audio.Music music;
    private float panOffset;
    /**
     * Consecutive frames on which the session update failed while a model was placed; any good
     * frame resets it to 0.
     */
    private int lostTrackingFrames;
    /**
     * Step counter for the placing state, cycling 0 to SELECTED_ANIMATION_COUNT - 1. Starting at
     * -1 makes the first placing frame step 0.
     */
    private int animationIndex = -1;
    /**
     * Scratch vectors reused each frame. panPoint holds the drag target and later the main model's
     * visibility probe; panAnchor holds the last controller hit point for which panOffset was
     * computed.
     */
    private Vector3 panPoint = new Vector3();
    private Vector3 panAnchor = new Vector3();
    /**
     * One-shot guard so onModelReady or onArObjectLoaded fires once per placement. It is cleared
     * on pause, on tracking loss and when the base scene is reloaded.
     */
    private boolean selectionPending;
    private ArCell arCell;
    public Location lastLocation;
    private float distance;
    private BoundsArObject currentModel;
    /**
     * Holds the previous frame's onPlane value. Together with the previous pressed flag it
     * rebuilds last frame's placing availability in updateViewportState.
     */
    private boolean firstUpdate = true;
    /**
     * Set the first time changeState posts a placement model load and cleared nowhere in this
     * class, so at most one of the two placement loads is posted per renderer.
     */
    private boolean placementRequested;
    /**
     * Yaw in degrees applied to the marker after its transform is rebuilt. It grows by 0.5 each
     * marker frame, so at 60 frames per second the balloon turns 30 degrees per second.
     */
    private float rotationAngle = 0.5f;
    private ScheduledFuture<?> loadTask;

    /**
     * Last main-model visibility reported to callbacks. surfaceChecked false forces the next frame
     * to report again, and isSurfaceVisibleAndTracking needs both fields true.
     */
    private boolean surfaceVisible;
    private boolean surfaceChecked;
    private boolean hasMedia;
    /**
     * Height of the ArCell glow in bottom-up screen pixels, passed to the constructor as offset.
     */
    private int screenOffset;
    /**
     * Two GL texture names made in create, one per video slot, and deleted in dispose. playVideo
     * indexes this array by key, so video keys must be 0 or 1.
     */
    private int[] textures = new int[2];
    public LatLng targetLocation;
    private com.badlogic.gdx.graphics.Color groundColor;
    /**
     * Material ids whose face culling is switched off when a model loads, so both sides of their
     * faces draw. Ids not listed here that start with "shadow" get blending instead.
     */
    private Set<String> unlitMaterialIds;
    private ArHelper arHelper;
    /**
     * Receives holder clicks and selections from ArHolderListener; dispose sets it to null.
     */
    public ArHolderCallbacks listener;

    /**
     * Stores the arguments, parses the three colours, schedules onLoadingDone, and sets up lock
     * and the default model controller. No GL call is made until create().
     */
    public ArGameRenderer(ArObject arSession, int topColor, int groundColor, int fogColor,
                          boolean hasMedia, ArStateCallbacks callbacks, LatLng targetLocation,
                          int offset) {
        this.arSession = arSession;
        this.hasMedia = hasMedia;
        this.callbacks = callbacks;
        this.screenOffset = offset;
        this.targetLocation = targetLocation;

        this.skyColor = new com.badlogic.gdx.graphics.Color();
        // argb8888ToColor unpacks the alpha, red, green and blue bytes: 0xFF336699 becomes a 1, r
        // 0.2, g 0.4, b 0.6.
        com.badlogic.gdx.graphics.Color.argb8888ToColor(this.skyColor, topColor);

        this.groundColor = new com.badlogic.gdx.graphics.Color();
        com.badlogic.gdx.graphics.Color.argb8888ToColor(this.groundColor, groundColor);

        this.fogColor = new com.badlogic.gdx.graphics.Color();
        com.badlogic.gdx.graphics.Color.argb8888ToColor(this.fogColor, fogColor);

        // If the shared scheduler is null no timer starts, so loadingDone stays false and
        // renderScene never draws models.
        ScheduledExecutorService scheduler = CysavikApp.getInstance().getCommonScheduler();
        if (scheduler != null) {
            loadTask = scheduler.schedule(ArGameRenderer.this::onLoadingDone, 2, TimeUnit.SECONDS);
        }

        // lock is final, so it is assigned here; it must exist before any posted runnable or
        // render call synchronizes on it.
        lock = new Object();

        unlitMaterialIds = new HashSet<>();
        unlitMaterialIds.add("furajka");
        unlitMaterialIds.add("gamble_table1");
        unlitMaterialIds.add("skateboard_lp_skate");
        unlitMaterialIds.add("cysavik_main_mat");
        unlitMaterialIds.add("tourist");

        touchState = new ScreenTouchPan();

        // Starts on the base name with forceLoad false, so for the base name create() loads
        // nothing unless setModelName ran first.
        modelController = new ModelController(DEFAULT_MODEL_NAME);
    }

    /**
     * Runs on the scheduler thread and shares this object's monitor with onBalloonModelLoaded.
     * Whichever of the timer and the balloon load finishes second is the one that runs
     * onBalloonModelPrepared.
     */
    private synchronized void onLoadingDone() {
        loadingDone = true;

        new StringBuilder("LoadingDone mBalloonModelPrepared = ").append(mBalloonModelPrepared);
        if (mBalloonModelPrepared) {
            mBalloonModelPrepared = false;
            onBalloonModelPrepared();
        }
    }

    /**
     * Called by libGDX on the GL thread once the context exists. It builds the camera, lights,
     * loader, holder map and input, then starts the first load chosen by the current state.
     */
    @Override
    public final void create() {
        arHelper = new ArHelper();

        animationNames = new ArrayList<>();

        try {
            // Raising the thread priority can throw; a failure is only logged.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new StringBuilder("create mARState ").append(callbacks.getState());

        // The session is created and resumed here; pause() and resume() below drive it again
        // later.
        arSession.create();
        arSession.resume();
        inputManager = new com.badlogic.gdx.InputMultiplexer();

        modelBatch = new ModelBatch();

        environment = new Environment();
        // Ambient light is black, so all shading comes from the two lights added below.
        environment.set(new com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute(com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute.AmbientLight, new com.badlogic.gdx.graphics.Color(0)));

        // Two specific Build.MODEL values get directional lights at 0.45 grey; every other device
        // gets the two point lights.
        if(Build.MODEL.equals("SM-G930F") || Build.MODEL.equals("SM-G935F")) {
            com.badlogic.gdx.graphics.Color color =  new com.badlogic.gdx.graphics.Color(0.45f, 0.45f, 0.45f, 1f);
            environment.add(new com.badlogic.gdx.graphics.g3d.environment.DirectionalLight().set(color, -10000f, -10000f, 20000f)); // y -10000: each direction is a PointLight position below, negated
            environment.add(new com.badlogic.gdx.graphics.g3d.environment.DirectionalLight().set(color, 10000f, -10000f, -20000f));
        } else {
            // libGDX's default shader multiplies the light colour by intensity and divides by 1 +
            // distance². At the origin distance² is 6e8, so 0.8 × 325000000 / 6e8 leaves about
            // 0.43 per light.
            environment.add(new com.badlogic.gdx.graphics.g3d.environment.PointLight().set(.8f, .8f, .8f, 10000f, 10000f, -20000f, 325000000f));
            environment.add(new com.badlogic.gdx.graphics.g3d.environment.PointLight().set(.8f, .8f, .8f, -10000f, 10000f, 20000f, 325000000f));

        }

        camera = new com.badlogic.gdx.graphics.PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); // 67: libGDX's fieldOfView default
        // Compact mode uses a close camera, 1.6 in front and 0.6 up, with a short 1–30 depth
        // range.
        if (arSession.isCompactMode()) {
            camera.position.set(0, 0.6f, 1.6f);
            camera.lookAt(0, .3f, 0); // x, z 0: the camera sits on x 0 and looks at the origin side
            camera.near = 1;
            camera.far = 30;
        } else {
            // The non-compact camera sits at CAMERA_POSITION with far 1000; its near plane comes
            // from the state via updateCameraHeight.
            camera.position.set(CAMERA_POSITION);
            camera.lookAt(0, .0f, 0);
            updateCameraHeight();
            camera.far = 1000;
        }
        camera.update();

        // One texture per video slot; see playVideo.
        GLES20.glGenTextures(2, textures, 0);

        assetsLoader = new ModelLoader();

        arHolders = new TreeMap<>();

        // Marker and loading states of both flows start from the balloon model. Any other state
        // loads the base model or the name set by setModelName.
        switch (callbacks.getState()) {
            case SHOWING_LOAD_AR_CITY_TOUR:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
            case SHOWING_3D_MARKER_CITY_TOUR:
            case SHOWING_LOAD_AR_MOISHE_MESSAGE:
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
            case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
                assetsLoader.loadModel("balloon.g3db",
                        model -> ArGameRenderer.this.onBalloonModelLoaded(model),
                        ArGameRenderer::logMarkerModelError,
                        null);
                break;
            }
            default: {

                // With the constructor's controller (base name, forceLoad false) this returns at
                // once. setModelName before create turns forceLoad on, so the chosen model does
                // load.
                if (isBaseModelLoaded()) {
                    reloadDefaultModel(loadProgress);
                } else {
                    selectModel(modelController.name, loadProgress);
                }
                // Cleared so the progress sink is used by this first load only.
                loadProgress = null;
                break;
            }
        }

        Gdx.input.setInputProcessor(inputManager);
        // Back-face culling is enabled here, but renderScene disables GL_CULL_FACE before drawing
        // models on each frame that reaches its model block.
        Gdx.gl.glEnable(GLES20.GL_CULL_FACE);

        Gdx.gl.glCullFace(GLES20.GL_BACK);

        // Sent after the input processor is set; resize sends it again when the session asks for
        // it.
        sendCenterTouch();

        viewportState = new CursorArObject(new Matrix4(), camera, skyColor, groundColor);

        // ArCell marks the horizontal screen centre at height screenOffset. gridY is bottom-up,
        // matching the ortho projection set in resize.
        arCell = new ArCell(Gdx.graphics.getWidth() / 2, screenOffset, skyColor);
    }

    /**
     * Reports a failed balloon load as non-fatal. onBalloonModelLoaded then never runs, so the
     * loading state is not advanced by the balloon step.
     */
    private static void logMarkerModelError(Throwable throwable) throws Exception {

        new StringBuilder("loadMarkerModel ERROR ").append(throwable.getMessage());

        CysavikApp.reportNonFatal(new FatalException(throwable));

    }

    /**
     * Compares names only, not the loaded flag. Right after selectModel("x") it is false even
     * though x is still loading.
     */
    private boolean isBaseModelLoaded() {
        return DEFAULT_MODEL_NAME.equals(modelController.name);
    }

    private void updateCameraHeight() {
        // the near plane is chosen by the state's position in ARState
        switch (callbacks.getState().ordinal()) {
            case 8:
            case 9:
            case 10: {
                // Everything nearer than 80 units is clipped in these states. Callers follow with
                // camera.update(), as create and changeState do, for the change to take effect.
                camera.near = 80;
                break;
            }
            default: {
                camera.near = 1;
                break;
            }
        }
    }

    /**
     * Keeps the latest fix for the marker maths; location must be non-null, since its accuracy is
     * read first.
     */
    public final void onNewLocation(Location location) {
        new StringBuilder("handleNewLocation ").append(location.getAccuracy());
        lastLocation = location;
    }

    /**
     * RxJava Consumer that feeds each distance to onDistanceChanged. It runs on the emitting
     * stream's thread, which need not be the GL thread.
     */
    public final io.reactivex.functions.Consumer<Float> distanceListener() {
        return ArGameRenderer.this::onDistanceChanged;
    }

    /**
     * Stores the distance, then flips each loading or marker state with its "available placing"
     * twin around START_FIND_PLANE_DISTANCE (50): below 50 moves in, 50 or more moves back.
     * SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR has no case here, so once it is reached,
     * distance no longer changes the city-tour state in this method.
     */
    private void onDistanceChanged(final Float distance) throws Exception {
        ArGameRenderer.this.distance = distance;
        new StringBuilder(" actionOnDistanceChanged mDistance = ").append(ArGameRenderer.this.distance);

        ARState arState = callbacks.getState();
        switch (arState) {
            case SHOWING_3D_MARKER_CITY_TOUR: {
                // Written as !(d >= 50), so a NaN distance counts as near. A distance of 49.9
                // moves SHOWING_3D_MARKER_CITY_TOUR to the placing state, while 50 keeps it.
                if (!(ArGameRenderer.this.distance >= START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance < START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_3D_MARKER_CITY_TOUR);
                    changeState(ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR);
                }
                break;
            }
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR: {
                // At the place, distance only drives the music volume.
                updateVolume(distance);
                break;
            }
            case SHOWING_LOAD_AR_CITY_TOUR: {
                if (!(ArGameRenderer.this.distance >= START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance < START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_LOAD_AR_CITY_TOUR);
                    changeState(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR);
                }
                break;
            }
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR: {
                // The opposite test: 50 or more returns to SHOWING_LOAD_AR_CITY_TOUR, so distances
                // alternating between 49 and 51 alternate the two states.
                if (!(ArGameRenderer.this.distance < START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance >= START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR);
                    changeState(ARState.SHOWING_LOAD_AR_CITY_TOUR);
                }
                break;
            }
            case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
                if (!(ArGameRenderer.this.distance >= START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance < START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_3D_MARKER_MOISHE_MESSAGE);
                    changeState(ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                }
                break;
            }
            case SHOWING_LOAD_AR_MOISHE_MESSAGE: {
                if (!(ArGameRenderer.this.distance >= START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance < START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE);
                    changeState(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                }
                break;
            }
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                if (!(ArGameRenderer.this.distance < START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance >= START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                    changeState(ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE);
                }
                break;
            }
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                if (!(ArGameRenderer.this.distance < START_FIND_PLANE_DISTANCE)) {
                    new StringBuilder(" actionOnDistanceChanged (mDistance >= START_FIND_PLANE_DISTANCE) mARState = ").append(ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                    changeState(ARState.SHOWING_3D_MARKER_MOISHE_MESSAGE);
                }
                break;
            }
            default:
                break;
        }
        new StringBuilder("onLocationResult() mDistance = ").append(ArGameRenderer.this.distance);
    }

    /**
     * Uses its argument only in the log line and reads the field instead. At 50 or more the volume
     * is 0.3, at 5 or less it is 1, and in between it rises linearly. At 20 it is 0.3 + 30 ×
     * 0.015555555 ≈ 0.77, and at 5 the line reaches 1.0, so there is no jump. With no music loaded
     * nothing happens.
     */
    private void updateVolume(final Float distance) {
        if( music != null ) {
            float currentDistance = ArGameRenderer.this.distance;
            float volume = 0.3f;
            if (!(currentDistance >= START_FIND_PLANE_DISTANCE)) {
                if (currentDistance <= 5) {
                    volume = 1;
                } else {
                    volume = 0.3f + (50.0f - currentDistance) * 0.015555555f;
                }
            }
            music.setVolume(volume);
            new StringBuilder(" actionOnDistanceChanged setVolume = ").append(volume).append(" distance = ").append(distance);
        }
    }

    /**
     * Reports the new state and the current surface visibility to callbacks, then starts the work
     * that state needs. It does not store the state, so later branches see it only through
     * callbacks.getState().
     */
    private void changeState(ARState state) {
        callbacks.onStateChanged(state, isSurfaceVisibleAndTracking());
        switch (state) {
            case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR: {
                // The near plane depends on the state, so it is recomputed and applied before the
                // placing model arrives.
                updateCameraHeight();
                camera.update();

                // Read on the calling thread; the load itself is posted to the GL thread, where
                // render() pumps the asset manager.
                String modelName = callbacks.getCityTourModelName();
                if (!placementRequested) {
                    placementRequested = true;
                    Gdx.app.postRunnable( () -> ArGameRenderer.this.loadModelByName(modelName) );
                }
                return;
            }
            case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                if (!placementRequested) {
                    placementRequested = true;
                    // Loads the callbacks' model list with forceDefault true and keeps the
                    // instance as cachedModel rather than adding it to models.
                    Gdx.app.postRunnable(ArGameRenderer.this::loadCityTourModel);
                }
                return;
            }
            case CYSAVIK_IS_AT_PLACE_CITY_TOUR: {
                updateVolume(distance);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Scale 0.01 and hidden, like the base model; renderScene swaps it in once placement succeeds.
     */
    private void onInitialModel(com.badlogic.gdx.graphics.g3d.Model model) throws Exception {
        cachedModel = createModelInstance(model, .01f);
    }

    private void loadCityTourModel() {
        loadCurrentModel(true, ArGameRenderer.this::onInitialModel, null);
    }

    /**
     * Maps the loader's 0–1 fraction onto 10–90 through current 10 and maxValue 80. It returns at
     * once, completing progress, when the base name is current and not forced. Otherwise it swaps
     * in a fresh base controller before posting, so isBaseModelLoaded is already true for every
     * call after this one, and the unload and restore run on the GL thread.
     */
    public final void reloadDefaultModel(@Nullable ModelLoader.LoadProgress progress) {
        if (progress != null) {
            progress.current = 10;
            progress.maxValue = 80;
        }
        new StringBuilder("reloadDefaultModel AssetsModelLoader.DEFAULT_MODEL_NAME.equals(mCurrentModelController.mName) && !mCurrentModelController.mStart = ")
                .append(DEFAULT_MODEL_NAME.equals(modelController.name))
                .append(" !mCurrentModelController.mStart = ").append(!modelController.forceLoad);
        // A forced controller from setModelName(DEFAULT_MODEL_NAME) is the only way past this test
        // while the base name is current.
        if (isBaseModelLoaded() && !modelController.forceLoad) {
            if (progress != null) {
                progress.subject.onComplete();
            }
            return;
        }

        if (progress != null) {
            progress.publish(5);
        }

        // Captured before the swap so the GL-thread step knows which asset to unload and whether
        // it had loaded.
        ModelController oldModelController = modelController;

        new StringBuilder("reloadDefaultModel mCurrentModelController = ").append(modelController)
                .append(" oldModelController.mLoaded = ").append(oldModelController.loaded);
        modelController = new ModelController(DEFAULT_MODEL_NAME);
        Gdx.app.postRunnable( () -> unloadAndApplyTempModels(progress, oldModelController) );
    }

    /**
     * Runs on the GL thread under lock. If the old model had loaded, it is removed from the scene
     * and its asset and music are released. The stashed base scene from prepareExhibitLoad is then
     * put back if there is one; otherwise the base models are loaded afresh.
     */
    private void unloadAndApplyTempModels(ModelLoader.LoadProgress progress, ModelController oldModelController) {
        synchronized (lock) {
            if (progress != null) {
                progress.publish(10);
            }

            if (oldModelController.loaded) {

                new StringBuilder("reloadDefaultModel unloadModelByName = ").append(oldModelController.name);

                models.clear();

                if (cameraController != null) {
                    cameraController.clearSelection();
                }

                String modelPath = getModelPath(oldModelController.name);

                // Unloaded through getModelPath, the same path shape prepareExhibitLoad loaded it
                // with.
                assetsLoader.unloadModel(modelPath);

                if (music != null) {
                    music.dispose();
                    music = null;
                }
            }

            // Cleared so renderScene calls onModelReady again for the restored or reloaded base
            // model.
            selectionPending = false;

            new StringBuilder("reloadDefaultModel tempCysavikInstances == null || tempCysavikInstances.size == 0 = ")
                    .append(tempModels == null || tempModels.size == 0);
            // With no stash, or an empty one, the base models load again, and onModelLoaded(Model)
            // adds the instance to models and clickables.
            if (tempModels == null || tempModels.size == 0) {
                loadCurrentModel(false,  model -> ArGameRenderer.this.onModelLoaded(model), progress);
            } else {
                // Each stash field moves back into its live field and is nulled, so a later reload
                // takes the fresh-load path.
                models = tempModels;
                tempModels = null;
                clickables = tempClickables;
                tempClickables = null;
                arHolders = tempHolders;
                tempHolders = null;
                animationController = tempAnimationController;
                tempAnimationController = null;

                // Rebuilt with the restored clickables, since clickables now refers to a different
                // array.
                setupInputProcessor();

                // Clears the animationController.paused flag that prepareExhibitLoad set when the stash
                // was made.
                animationController.paused = false;
                // A new touch handler over the restored clickables as well.
                arGame = new ArTouchHandler(camera, clickables, arSession.isCompactMode());
                modelController.loaded = true;

                if(progress != null) {
                    progress.subject.onComplete();
                }
            }
            // Cleared so the next exhibit load finds no earlier exhibit to take a transform from.
            currentModel = null;
        }
    }

    /**
     * Replaces the controller with forceLoad true and loaded false. The next selectModel or
     * reloadDefaultModel for this same name then loads instead of returning early, and create()
     * uses the name to pick its first load.
     */
    public final void setModelName(@NonNull String modelName) {
        modelController = new ModelController(modelName, true);
    }

    /**
     * Uses the same 10–90 progress mapping as reloadDefaultModel and returns at once if the name
     * is current and not forced. The controller is swapped before posting, so a second call before
     * the first load finishes makes the first result stale, and prepareExhibitLoad drops it.
     */
    public final void selectModel(@NonNull String modelName, @Nullable ModelLoader.LoadProgress progress) {
        if (progress != null) {
            progress.current = 10;
            progress.maxValue = 80;
        }


        if (modelName.equals(modelController.name) && !modelController.forceLoad) {
            if (progress != null) {
                progress.subject.onComplete();
            }
            return;
        }

        ModelController oldModelController = modelController;
        modelController = new ModelController(modelName);


        if (progress != null) {
            progress.publish(5);
        }
        Gdx.app.postRunnable( () -> prepareExhibitLoad(progress, oldModelController, modelName) );
    }

    /**
     * GL-thread step of selectModel. If the base scene is loaded, it moves into the temp stash
     * under lock; then the exhibit asset starts loading. The callback replaces any earlier
     * exhibit, discards a result that is no longer current, and adds the new instance to models
     * and clickables.
     */
    private void prepareExhibitLoad(ModelLoader.LoadProgress progress, ModelController oldModelController, String modelName) {
        if (progress != null) {
            progress.publish(10);
        }

        // The pause lasts only until the next frame that passes renderScene's tracking check,
        // which unpauses the controller.
        if (animationController != null) {
            animationController.paused = true;
        }

        // The stash is made only from a loaded base scene; switching between two exhibits leaves
        // it alone.
        if (oldModelController.loaded && DEFAULT_MODEL_NAME.equals(oldModelController.name)) {

            synchronized (lock) {
                // models and arHolders are emptied without disposing anything, since the stash now
                // owns those holders; clickables is copied and keeps its items.
                tempModels = new com.badlogic.gdx.utils.Array<>(models);
                tempClickables = new com.badlogic.gdx.utils.Array<>(clickables);
                tempHolders = new HashMap<>(arHolders);
                tempAnimationController = animationController;

                models.clear();
                arHolders.clear();
                resetControllerState();
            }
        }

        String modelPath = getModelPath(modelName);

        assetsLoader.loadModel(modelPath,  model -> {

            if (progress != null) {
                progress.publish(95);
            }

            synchronized (lock) {
                Matrix4 currentTransform = null;
                // Runs when an earlier exhibit differs from the current name and had loaded: its
                // asset is unloaded, and currentModel, which that load set, must be non-null here.
                // Its transform is carried over, so the new exhibit appears where the old one
                // stood.
                if (!oldModelController.name.equals(modelController.name) && oldModelController.loaded && !DEFAULT_MODEL_NAME.equals(oldModelController.name)) {
                    new StringBuilder("reloadExhibitModel unload old model = ").append(oldModelController.name);

                    models.clear();
                    if (cameraController != null) {
                        cameraController.clearSelection();
                    }
                    String oldModelPath = getModelPath(oldModelController.name);

                    assetsLoader.unloadModel(oldModelPath);

                    currentTransform = currentModel.getTransform();
                    clickables.removeValue(currentModel, false);
                }

                new StringBuilder("reloadExhibitModel loaded name = ").append(modelName)
                        .append(" mCurrentModelController.mName = ").append(modelController.name);

                // Stale result: another selectModel changed the controller during the load. For
                // example, select "a" then "b": a's callback sees "b", unloads a and completes
                // progress without touching the scene.
                if (!modelName.equals(modelController.name)) {
                    assetsLoader.unloadModel(modelPath);

                    if (progress != null) {
                        progress.subject.onComplete();
                    }
                    return;
                }

                modelController.loaded = true;

                // Listed ids lose face culling. Other ids starting with "shadow" get libGDX's
                // default BlendingAttribute, which is source alpha over one minus source alpha.
                for (Material material : model.materials) {
                    new StringBuilder("material.id = ").append(material.id).append(" name = ").append(modelName);
                    if (unlitMaterialIds.contains(material.id)) {
                        material.set(com.badlogic.gdx.graphics.g3d.attributes.IntAttribute.createCullFace(0)); // 0 (GL_NONE): IntAttribute's default value
                    } else if (material.id.startsWith("shadow")) {
                        material.set(new com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute());
                    }
                }

                // The scale comes from the session mode; see getModelScale.
                currentModel = createModelInstance(model, getModelScale(modelName));

                if(currentTransform != null) {
                    currentModel.getTransform().set(currentTransform);
                }

                models.add(currentModel);
                new StringBuilder("modelDoneLoading clickableObjects ").append(clickables.size);
                clickables.add(currentModel);

                // Music is disposed before the new sound is set up, so createAnimationController
                // below always takes its new-controller branch.
                if (music != null) {
                    music.dispose();
                    music = null;
                }

                // For modelName "m" this plays ar_museum/sounds/m.mp3, started 500 ms later
                // through the main handler.
                String musicFile = "ar_museum/sounds/" + modelName + ".mp3";
                createAnimationController(musicFile);

                callbacks.onModelLoaded();

                // Ready is reported here only if placement already happened; otherwise renderScene
                // reports it once the model is placed.
                if (arSession.isModelPlaced() && !paused) {
                    callbacks.onModelReady();
                }

                // Forces the next frame to report visibility for the new model.
                surfaceChecked = false;
            }

            // Outside lock; rebuilds the gesture controller so it sees the new clickable.
            setupInputProcessor();

            if (progress != null) {
                progress.subject.onComplete();
            }
        }, throwable -> {
            if(progress != null) {
                progress.subject.onComplete();
            }

            new StringBuilder("loadCysavikModel ERROR ").append(throwable.getMessage());

            CysavikApp.reportNonFatal(new FatalException(throwable));

        }, progress);
    }

    /**
     * "exhibit" becomes "ar_museum/exhibit.g3db".
     */
    @NonNull
    private static String getModelPath(String modelName) {
        return "ar_museum/" + modelName + ".g3db";
    }

    /**
     * Loads "<name>.g3db" from the asset root, not from ar_museum/, and sets currentModel without
     * adding it to the scene; renderScene's placing step adds it. The gesture controller is
     * rebuilt at once, before the load completes.
     */
    private void loadModelByName(String modelName) {
        assetsLoader.loadModel(modelName + ".g3db", model -> applyMaterials(modelName, model), ArGameRenderer::logCysavikModelError, null);
        setupInputProcessor();
    }

    /**
     * Only builds currentModel; onArObjectLoaded later makes it the sole scene model.
     */
    private void applyMaterials(String modelName, com.badlogic.gdx.graphics.g3d.Model model) throws Exception {
        for (Material material : model.materials) {
            new StringBuilder("material.id = ").append(material.id).append(" name = ").append(modelName);
            if (unlitMaterialIds.contains(material.id)) {
                material.set(com.badlogic.gdx.graphics.g3d.attributes.IntAttribute.createCullFace(0)); // 0 (GL_NONE): IntAttribute's default value
            } else if (material.id.startsWith("shadow")) {
                material.set(new com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute());
            }
        }

        currentModel = createModelInstance(model, getModelScale(modelName));
    }

    private static void logCysavikModelError(Throwable throwable) throws Exception {
        new StringBuilder("loadCysavikModel ERROR ").append(throwable.getMessage());

        CysavikApp.reportNonFatal(new FatalException(throwable));
    }

    /**
     * Relative to the default 0.007, compact mode is 3× (0.021), enlarged mode is 2× (0.014), and
     * names containing "ar_museum_calisthenics" get 0.7× (0.0049).
     */
    private float getModelScale(String modelName) {
        float scale;
        if (arSession.isCompactMode()) {
            scale = .021f;
        } else if(arSession.isEnlargedMode()) {
            scale = .014f;
        } else {
            scale = modelName.contains("ar_museum_calisthenics") ? .0049f : .007f;
        }
        return scale;
    }

    /**
     * Set when the balloon finished loading before loadingDone was set; onLoadingDone clears it
     * and runs the state step.
     */
    private volatile boolean mBalloonModelPrepared;

    /**
     * Advances each loading state once the balloon is ready and the timer has fired. Plain loading
     * goes to the matching 3D-marker state; loading-with-placing goes to the placing state in the
     * city tour, or to marker-with-placing in the MOISHE_MESSAGE flow. Other states are left
     * unchanged.
     */
    private void onBalloonModelPrepared() {
        switch (callbacks.getState()) {
            case SHOWING_LOAD_AR_CITY_TOUR: {
                new StringBuilder(" onBalloonModelPrepared  mARState = ").append(ARState.SHOWING_LOAD_AR_CITY_TOUR);
                changeState(ARState.SHOWING_3D_MARKER_CITY_TOUR);
                break;
            }
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR: {
                new StringBuilder(" onBalloonModelPrepared  mARState = ").append(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR);
                changeState(ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR);
                break;
            }
            case SHOWING_LOAD_AR_MOISHE_MESSAGE: {
                new StringBuilder(" onBalloonModelPrepared  mARState = ").append(ARState.SHOWING_LOAD_AR_MOISHE_MESSAGE);
                changeState(ARState.SHOWING_3D_MARKER_MOISHE_MESSAGE);
                break;
            }
            case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                new StringBuilder(" onBalloonModelPrepared  mARState = ").append(ARState.SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                changeState(ARState.SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Posts to the GL thread; name becomes the holder's text.
     */
    public final void setBitmapToHolder(final String name, final Bitmap bitmap, int index) {
        Gdx.app.postRunnable( () -> createBitmapHolder(index, bitmap, name) );
    }

    /**
     * Replaces the holder at index after disposing it. Unlike text and title holders, this panel
     * is not added to clickables, and its listener reports key 0 whatever index is.
     */
    private void createBitmapHolder(int index, Bitmap bitmap, String url) {
        synchronized (lock) {
            ArPlaceable prevHolder = arHolders.get(index);
            if (prevHolder != null) {
                prevHolder.dispose();
                arHolders.remove(index);
            }
            FilledPanelArObject texturedPanel = new FilledPanelArObject(new Matrix4(), bitmap);
            // The panel takes the surface size at creation; resize does not update holders
            // afterwards.
            texturedPanel.setViewportSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            new StringBuilder("resize width = ").append(Gdx.graphics.getWidth()).append(" height = ").append(Gdx.graphics.getHeight());
            texturedPanel.listener = new ArHolderListener(0, ArBitmapHolderFactory.TYPE.TEXT);
            texturedPanel.setShader(fogColor);
            texturedPanel.setText(url);
            texturedPanel.key = index;
            arHolders.put(index, texturedPanel);
        }
    }

    /**
     * Same as setBitmapToHolder, but builds an ArcIndicator shaded white.
     */
    public final void setBitmapHolderAsync(final String name, final Bitmap bitmap, int index) {
        Gdx.app.postRunnable( () -> addBitmapHolder(index, bitmap, name) );
    }

    private void addBitmapHolder(int index, Bitmap bitmap, String url) {
        synchronized (lock) {
            ArPlaceable prevHolder = arHolders.get(index);
            if (prevHolder != null) {
                prevHolder.dispose();
                arHolders.remove(index);
            }
            ArcIndicator bitmapIndicator = new ArcIndicator(new Matrix4(), bitmap);
            bitmapIndicator.setViewportSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            new StringBuilder("resize width = ").append(Gdx.graphics.getWidth()).append(" height = ").append(Gdx.graphics.getHeight());
            bitmapIndicator.listener = new ArHolderListener(0, ArBitmapHolderFactory.TYPE.TEXT);
            bitmapIndicator.setShader(com.badlogic.gdx.graphics.Color.WHITE);
            bitmapIndicator.setText(url);
            bitmapIndicator.key = index;
            arHolders.put(index, bitmapIndicator);
        }
    }

    /**
     * Stores the encoder at once. On API 18 and up a non-null encoder is attached on the GL
     * thread, because EGL14.eglGetCurrentContext returns the calling thread's context; below 18 it
     * is stored but never attached.
     */
    public final void setGlListener(@Nullable VideoEncoder glListener) {
        this.glListener = glListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (this.glListener != null) {
                Gdx.app.postRunnable( this::attachGlListener );
            }
        }
    }

    /**
     * Shares the GL thread's current EGL context with the encoder and registers this renderer as
     * its scene source.
     */
    private void attachGlListener() {
        this.glListener.setupContext(EGL14.eglGetCurrentContext(), -2);
        this.glListener.setRenderer(ArGameRenderer.this);
    }

    /**
     * Describes one requested model. loaded turns true once its instance is in the scene, and
     * forceLoad lets a request for the already current name go through.
     */
    private final class ModelController {
        @NonNull
        String name;
        boolean loaded;
        boolean forceLoad;

        public ModelController(@NonNull String name) {
            this.name = name;
        }

        public ModelController(@NonNull String name, boolean forceLoad) {
            this.name = name;
            this.forceLoad = forceLoad;

            new StringBuilder("create ModelController name = ").append(name).append(" start = ").append(forceLoad);
        }

        @Override
        public String toString() {
            return "ModelController{" +
                    "mName='" + name + '\'' +
                    ", mLoaded=" + loaded +
                    ", mForceLoad=" + forceLoad +
                    '}';
        }
    }

    /**
     * Loads the names from callbacks.getModelNames() and passes the result through
     * onModelLoaded(progress, onSuccess, model). A failure completes progress and is reported as
     * non-fatal.
     */
    private void loadCurrentModel(final boolean forceDefault, final io.reactivex.functions.Consumer<com.badlogic.gdx.graphics.g3d.Model> onSuccess, @Nullable ModelLoader.LoadProgress progress) {
        assetsLoader.loadModels(callbacks.getModelNames(), forceDefault, model -> onModelLoaded(progress, onSuccess, model), throwable -> {

            if (progress != null) {
                progress.subject.onComplete();
            }

            new StringBuilder("loadCysavikModel ERROR ").append(throwable.getMessage());

            CysavikApp.reportNonFatal(new FatalException(throwable));

        }, progress);
    }

    /**
     * Completes progress first, then drops the result if an exhibit was selected in the meantime,
     * since the base name is no longer current. Otherwise it marks the base model loaded, runs
     * onSuccess, builds a new touch handler and turns tracking on. When hasMedia is set it adds
     * placeholder holders at keys 0 and 1 (media), 2 (text) and 4 (title); key 3 gets none.
     */
    private void onModelLoaded(ModelLoader.LoadProgress progress, io.reactivex.functions.Consumer<com.badlogic.gdx.graphics.g3d.Model> onSuccess, com.badlogic.gdx.graphics.g3d.Model model) throws Exception {
        if(progress != null) {
            progress.subject.onComplete();
        }

        if(!isBaseModelLoaded()) {
            return;
        }
        modelController.loaded = true;

        onSuccess.accept(model);

        arGame = new ArTouchHandler(camera, clickables, arSession.isCompactMode());

        setSceneTracking(true);

        if (hasMedia) {

            // Add media holders
            Bitmap iconBitmap = ArBitmapHolderFactory.createBackgroundBitmap(ArBitmapHolderFactory.TYPE.MEDIA);
            Bitmap textBitmap = ArBitmapHolderFactory.createHolderBitmap(ArBitmapHolderFactory.TYPE.MEDIA);
            // Both media slots share the same two bitmaps.
            addControlHolder(new Matrix4(), iconBitmap, textBitmap, 0, ArBitmapHolderFactory.TYPE.MEDIA);
            addControlHolder(new Matrix4(), iconBitmap, textBitmap, 1, ArBitmapHolderFactory.TYPE.MEDIA);

            iconBitmap = ArBitmapHolderFactory.createBackgroundBitmap(ArBitmapHolderFactory.TYPE.TEXT);
            textBitmap = ArBitmapHolderFactory.createHolderBitmap(ArBitmapHolderFactory.TYPE.TEXT);
            addControlHolder(new Matrix4(), iconBitmap, textBitmap, 2, ArBitmapHolderFactory.TYPE.TEXT);

            iconBitmap = ArBitmapHolderFactory.createBackgroundBitmap(ArBitmapHolderFactory.TYPE.TITLE);
            textBitmap = ArBitmapHolderFactory.createHolderBitmap(ArBitmapHolderFactory.TYPE.TITLE);
            addControlHolder(new Matrix4(), iconBitmap, textBitmap, 4, ArBitmapHolderFactory.TYPE.TITLE);
        }

        // Rebuilt so the gesture controller sees the new holders.
        setupInputProcessor();
    }

    /**
     * Replaces the gesture controller and its GestureDetector. The old detector is removed from
     * the multiplexer first, so at most one is active, and the controller works on the shared
     * transform and the current clickables array.
     */
    private void setupInputProcessor() {
        cameraController = new ArTouchController(transform, clickables, new ArTouchController.RayCaster() {
            @Override
            public Ray screenToRay(float x, float y) {
                // Picks through the libGDX camera, which takes top-left-origin touch pixels.
                return camera.getPickRay(x, y);
            }

            @Override
            public void onDrag(float x, float y) {
                // dirty is set only when the position actually changed, so a repeated onDrag at
                // the same point does not move the objects again. A non-null dirty also switches
                // on the pan block in renderScene.
                if (touchState.x != x) {
                    touchState.x = x;
                    touchState.dirty = true;
                }
                if (touchState.y != y) {
                    touchState.y = y;
                    touchState.dirty = true;
                }
            }

            @Override
            public boolean isBusy() {

                // Until a model is placed, every gesture is consumed here: the cursor is rendered
                // with its second argument true and the controller is told the scene is busy.
                if (!arSession.isModelPlaced()) {
                    arSession.render(viewportState, true);
                    return true;
                }

                return false;
            }
        });

        inputManager.removeProcessor(inputProcessor);
        inputProcessor = new com.badlogic.gdx.input.GestureDetector(cameraController);

        inputManager.getProcessors().add(inputProcessor);
    }

    /**
     * A 1080 × 1920 surface gives 540 here and 960 below.
     */
    private static float halfScreenWidth() {
        return Gdx.graphics.getWidth() / 2f;
    }

    private static float halfScreenHeight() {
        return Gdx.graphics.getHeight() / 2f;
    }

    private void sendCenterTouch() {
        // A synthetic touch at the screen centre.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, halfScreenWidth(), halfScreenHeight(), 0);
        // Sent with down and event time 0 and no meta state, at the centre of the current surface.
        arSession.onTouch(event);
    }

    /**
     * Position comes from placeHolder, with CONTROL scale 0.15; transform is null when
     * createHolder had no previous holder. A holder already at key is overwritten in the map
     * without being disposed, so callers that replace one dispose it first, as createHolder does.
     */
    private void addControlHolder(Matrix4 transform, Bitmap iconBitmap, Bitmap textBitmap,
                                  int key, ArBitmapHolderFactory.TYPE type) {
        synchronized (lock) {
            BaseArObject controlItem = new RevealArSprite(transform, iconBitmap, textBitmap);
            placeHolder(controlItem, key, ArContent.Type.CONTROL);

            controlItem.listener = new ArHolderListener(key, type);
            controlItem.key = key;
            arHolders.put(key, controlItem);
            clickables.add(controlItem);
        }
    }

    /**
     * Does nothing until the first model load creates the touch handler. renderScene sets it false
     * once the model is shown, and true again on pause or tracking loss.
     */
    public final void setSceneTracking(boolean enabled) {
        if (arGame != null) {
            arGame.pressed = enabled;
        }
    }

    /**
     * Null when no holder sits at key.
     */
    @Nullable
    public final ArContent getContentAt(int key) {
        final ArPlaceable marker = arHolders.get(key);
        return marker != null ? marker.getContent() : null;
    }

    /**
     * Adds a hidden 0.01-scale instance to models and clickables and starts the first animation of
     * models.first(), which is this model only when models was empty.
     */
    private void onModelLoaded(com.badlogic.gdx.graphics.g3d.Model model) {
        new StringBuilder("modelDoneLoading model ").append(Thread.currentThread().getName());
        BoundsArObject smartModel = createModelInstance(model, .01f);
        models.add(smartModel);

        new StringBuilder("modelDoneLoading clickableObjects ").append(clickables.size);
        clickables.add(smartModel);

        createAnimationController(null);

        callbacks.onModelLoaded();
    }

    /**
     * Fetches the animations for name, copies them onto the first scene model with shared
     * keyframes, and emits the first animation id. models must not be empty when the stream emits.
     */
    public final io.reactivex.Flowable<String> loadAnimationSounds(String name) {
        return assetsLoader.getMaterials(name)
                .flatMap((io.reactivex.functions.Function<com.badlogic.gdx.utils.Array<com.badlogic.gdx.graphics.g3d.model.Animation>, Publisher<? extends String>>) animations -> {
                    models.get(0).copyAnimations(animations, true);
                    return io.reactivex.Flowable.just(animations.first().id);
                });
    }

    /**
     * Places the balloon marker at scale 0.006, 0.1 up, with its own controller on its first
     * animation. The state moves on now if the 2-second timer has fired; otherwise onLoadingDone
     * does it later.
     */
    private synchronized void onBalloonModelLoaded(com.badlogic.gdx.graphics.g3d.Model model) {
        new StringBuilder("balloonModelDoneLoading model ").append(Thread.currentThread().getName());

        BoundsArObject smartModel = new BoundsArObject(model);
        smartModel.transform.scl(.006f, .006f, .006f);
        smartModel.transform.setTranslation(0, .1f, 0);
        models.add(smartModel);

        animationController = new com.badlogic.gdx.graphics.g3d.utils.AnimationController(smartModel);
        animationController.setAnimation(model.animations.first().id);

        if (!loadingDone) {
            mBalloonModelPrepared = true;
        } else {
            onBalloonModelPrepared();
        }
    }

    /**
     * The instance stays hidden until the scene shows it. Scale and zero translation go on
     * baseTransform, and resetTransform runs only after both are set.
     */
    @NonNull
    private static BoundsArObject createModelInstance(final com.badlogic.gdx.graphics.g3d.Model model, float scale) {
        BoundsArObject smartModel = new BoundsArObject(model);

        smartModel.hidden = true;

        smartModel.baseTransform.scl(scale);

        smartModel.baseTransform.setTranslation(0, 0, 0);

        smartModel.resetTransform();

        return smartModel;
    }

    /**
     * Render list; element 0 is the main model used for animation, the visibility check and the 3D
     * marker.
     */
    private com.badlogic.gdx.utils.Array<BoundsArObject> models = new com.badlogic.gdx.utils.Array<>();
    /**
     * Objects hit-tested by the gesture controller and dragged together to the pan point.
     */
    private com.badlogic.gdx.utils.Array<ArItem> clickables = new com.badlogic.gdx.utils.Array<>();
    /**
     * Stash of the base scene while an exhibit is shown; non-null only between prepareExhibitLoad
     * and the restore in unloadAndApplyTempModels.
     */
    private com.badlogic.gdx.utils.Array<BoundsArObject> tempModels;
    private com.badlogic.gdx.utils.Array<ArItem> tempClickables;
    private Map<Integer, ArPlaceable> tempHolders;
    private com.badlogic.gdx.graphics.g3d.utils.AnimationController tempAnimationController;
    /**
     * Matrix shared with each gesture controller that setupInputProcessor builds.
     */
    private Matrix4 transform = new Matrix4();
    private ArTouchController cameraController;
    private com.badlogic.gdx.graphics.PerspectiveCamera camera;
    /**
     * Capture request: after a drawn frame, render() reads its rectangle from the framebuffer,
     * passes the bitmap to its callback and clears the field.
     */
    public ObtainBitmapTask pendingBitmap;
    /**
     * Last list passed to selectAnimation.
     */
    public List<String> animationNames;
    /**
     * Guards models, clickables, arHolders and the stash. render() holds it for the whole of
     * renderScene, and posted runnables take it before changing holders.
     */
    public final Object lock;

    /**
     * When both music and a controller exist, it only resumes them. Otherwise it builds a
     * controller on models.first() that restarts an animation set again with the same id. Given a
     * sound file, it waits 500 ms on the main handler before startMusic runs back on the GL
     * thread; without one, the first animation starts now. models must not be empty.
     */
    private void createAnimationController(String musicName) {

        new StringBuilder("createAnimationController ").append(models.first().animations.size);

        new StringBuilder("createAnimationController mMusic != null ->").append(music != null)
                .append(" controller != null -> ").append(animationController != null)
                .append(" musicFile == null -> ").append(musicName == null);

        if (music != null && animationController != null) {
            music.play();
            animationController.paused = false;
        } else {
            animationController = new com.badlogic.gdx.graphics.g3d.utils.AnimationController(models.first());
            animationController.allowSameAnimation = true;
            if (musicName != null) {
                CysavikApp.getInstance().mainHandler.postDelayed( () -> ArGameRenderer.this.startMusicAsync(musicName), 500 );
            } else {
                animationController.setAnimation(models.first().animations.first().id);
            }
        }
    }

    /**
     * Hops from the main handler back to the GL thread, where audio and the controller are used.
     */
    private void startMusicAsync(String musicName) {
        Gdx.app.postRunnable( () -> ArGameRenderer.this.startMusic(musicName) );
    }

    /**
     * Replaces any earlier track, loads the file from internal assets and leaves it stopped and
     * paused. The listener stops the music whenever the animation loops, so on a later frame
     * renderScene's play check restarts the track from the beginning if its conditions hold.
     */
    private void startMusic(String musicName) {
        if( music != null ) {
            music.dispose();
            music = null;
        }
        music = Gdx.audio.newMusic(Gdx.files.internal(musicName));
        music.play();
        music.stop();
        music.pause();
        com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener listener = new com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener() {

            @Override
            public void onEnd(com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc type) {
            }

            public void a() {
                if( music != null ) {
                    music.play();
                }
            }

            @Override
            public void onLoop(com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc type) {
                if( music != null ) {
                    music.stop();
                }
            }
        };
        animationController.paused = false;
        animationController.setAnimation(models.first().animations.first().id, listener);
    }

    /**
     * Pumps the asset manager and progress every frame, even while rendering is paused. It then
     * draws the scene under lock and, after a drawn frame, serves a pending capture and notifies
     * the encoder.
     */
    @Override
    public final void render() {
        ModelLoader loader = assetsLoader;
        // update() returns true once the asset queue is empty; the progress sink is then dropped.
        if (loader.assets.update()) {
            loader.waiting = false;
            loader.progress = null;
        }
        if( loader.progress != null ) {
            float progressValue = loader.assets.getProgress();
            ModelLoader.LoadProgress progress = loader.progress;

            new StringBuilder("onNextForAssetManager progress = ").append(progressValue).append(" mProgress = ").append(progress.speed);
            // When real progress moves forward, the reported value is speed × maxValue + current,
            // for example 0.25 × 80 + 10 = 30.
            if (progressValue > progress.speed) {
                progress.speed = progressValue;
                progress.subject.onNext((int) (progress.speed * progress.maxValue + progress.current));
            } else if (progressValue <= progress.speed && progress.speed < 1.0f) {
                progress.speed = Math.min(1.0f, progress.speed + progress.threshold);
                progress.subject.onNext((int) (progress.speed * progress.maxValue + progress.current));
            }
        }

        // callbacks is null after dispose, which stops drawing.
        if (callbacks == null || callbacks.isRenderingPaused()) {
            return;
        }

        synchronized (lock) {
            // A false result skips the capture and the encoder, since no new frame was drawn.
            if (!renderScene(false)) {
                return;
            }
        }

        if (pendingBitmap != null) {
            // Read after drawing and before libGDX swaps buffers, so the bitmap holds this frame.
            Bitmap bitmap = BitmapRenderer.createBitmap(pendingBitmap.x, pendingBitmap.y, pendingBitmap.width, pendingBitmap.height);
            pendingBitmap.callback.obtainBitmap(bitmap);
            pendingBitmap = null;
        }

        // Same monitor as onLoadingDone and onBalloonModelLoaded.
        synchronized (this) {
            if (glListener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                glListener.onFrameAvailable();
            }
        }
    }

    /**
     * Returns false when nothing new was drawn: tracking lost for long enough, no model yet, or
     * the 2-second timer still pending. Loading states return true after only clearing the screen.
     */
    public final boolean renderScene(boolean offscreen) {

        if (!offscreen) {
            Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        Gdx.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Lost means the session update failed while a model is placed; failures before placement
        // do not count.
        boolean sessionLost = !arSession.update(offscreen) && arSession.isModelPlaced();
        if (sessionLost) {

            // The first 11 consecutive lost frames still draw while the counter runs 0 to 10. The
            // 12th pauses holders, music and animation, starts the 3-second timer and reports the
            // loss, and later lost frames return false at once.
            if (lostTrackingFrames > 10) {

                if (paused) {
                    return false;
                }

                pauseHolders();
                ScheduledExecutorService scheduler = CysavikApp.getInstance().getCommonScheduler();
                if (scheduler != null) {
                    // onPauseTimeout runs on the scheduler thread.
                    pauseTask = scheduler.schedule(ArGameRenderer.this::onPauseTimeout, 3, TimeUnit.SECONDS);
                }

                callbacks.onTrackingLost(true);
                paused = true;
                // Tracking on, the one-shot ready guard cleared and the gesture controller
                // enabled, matching pause().
                setSceneTracking(true);
                selectionPending = false;
                if (cameraController != null) {
                    cameraController.setEnabled(true);
                }
                return false;
            } else {
                lostTrackingFrames += 1;
            }
        } else {
            lostTrackingFrames = 0;
        }
        // First good frame after a pause: the timer is cancelled, recovery is reported only if a
        // model is placed, and holders resume; music and animation resume in the steps below.
        if (paused) {
            pauseTask.cancel(true);
            if (arSession.isModelPlaced()) {
                callbacks.onTrackingLost(false);
            }
            paused = false;
            resumeHolders();
        }

        if (!offscreen) {
            // Offscreen passes reuse the camera from the last on-screen frame.
            arSession.updateCamera(camera);
        }

        // Music plays, or restarts after onLoop stopped it, at the city-tour place or while an
        // exhibit is placed.
        if ((callbacks.getState() == ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR || (!isBaseModelLoaded() && arSession.isModelPlaced())) && music != null && !music.isPlaying()) {
            music.play();
        }

        // Unpaused on each frame that passes the tracking check, undoing pauseHolders and
        // prepareExhibitLoad.
        if (animationController != null) {
            animationController.paused = false;
        }

        if (models.size != 0 && loadingDone) {

            // move the clickable objects to the point under the dragged finger
            if(touchState.dirty != null) {
                // A new onDrag position always moves the objects. With no new position they are
                // still moved while the controller drags and Gdx.input.setInputProcessor() holds, except in compact
                // mode. Otherwise the pan state is reset to null, and this block is skipped until
                // the next onDrag.
                if (touchState.dirty  ||
                        ((cameraController != null
                                        && cameraController.isItemSelected()
                                        && Gdx.input
                                        .isTouched())
                                && !arSession.isCompactMode())) {
                    // Consumed now; the block keeps running on later frames only under the
                    // conditions described above.
                    touchState.dirty = false;
                    Ray camRay = camera.getPickRay(touchState.x, touchState.y);

                    new StringBuilder("handleUpdatedPanValue ray = ").append(camRay.toString())
                            .append(" mScreenTouchPan.mX = ").append(touchState.x)
                            .append(" mScreenTouchPan.mY = ").append(touchState.y);

                    // panOffset is recomputed only when the controller's hit point changes. With
                    // ray origin height o, direction y d and anchor height a, t = -o / (d +
                    // a·d/(o−a)) simplifies to (a−o)/d, the distance to the plane y = a through
                    // the grabbed point. For example, o 0.5, d −0.8 and a 0.1 give offset −0.2, t
                    // 0.5 and hit height 0.1.
                    float drayY = camRay.direction.y;
                    if (!cameraController.hitPoint.equals(panAnchor)) {
                        panAnchor.set(cameraController.hitPoint);
                        panOffset = panAnchor.y * drayY / (camRay.origin.y - panAnchor.y);
                    }
                    float dy = drayY + panOffset;
                    float t = -camRay.origin.y / dy;

                    // A hit behind the camera or farther than 1.5 falls back to the ray point 1.5
                    // units out.
                    if (t > 1.5f || t < 0) {
                        camRay.getEndPoint(panPoint, 1.5f);
                    } else {
                        panPoint.set(camRay.direction).scl(t).add(camRay.origin);
                    }

                    // Flattened to the ground at y 0 and shifted by the controller's grab offset
                    // in x and z.
                    panPoint.set(panPoint.x + cameraController.offset.x, 0,
                            panPoint.z + cameraController.offset.z);

                    // Every clickable, model and holders alike, gets the same translation and then
                    // reapplies its scale.
                    for (ArItem smartObjectsItem : clickables) {
                        Matrix4 transform = smartObjectsItem.getTransform();

                        transform.setTranslation(panPoint);

                        smartObjectsItem.applyScale();
                    }
                } else {
                    touchState.reset();
                }
            }

            if (cameraController != null) {
                // Disabled on each frame that reaches this point; pause() and tracking loss enable
                // it again.
                cameraController.setEnabled(false);
            }

            boolean findNewModelSurface = false;
            boolean showMarker = false;


            Gdx.gl.glDisable(GLES20.GL_CULL_FACE);

            switch (callbacks.getState()) {
                case CREATING_REGULAR_AR_MESSAGE:
                case CREATING_MOISHE_MESSAGE: {
                    // The cursor circle is drawn only while the base model is the one being
                    // placed.
                    findNewModelSurface =  isBaseModelLoaded();
                    break;
                }
                case SHOWING_LOAD_AR_CITY_TOUR:
                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                case SHOWING_LOAD_AR_MOISHE_MESSAGE:
                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                    // Loading states draw nothing beyond the cleared frame.
                    return true;
                }
                case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR: {
                    if(currentModel != null) {
                        // every 16th frame refreshes the placing cursor, the others try to place the model
                        if(animationIndex >= (SELECTED_ANIMATION_COUNT - 1)) {
                            // SELECTED_ANIMATION_COUNT 16 makes the index cycle 0–15. Step 0
                            // renders the cursor while unplaced; steps 1–15 wait for placement and
                            // then hand currentModel to onArObjectLoaded once.
                            animationIndex = 0;
                        } else {
                            animationIndex++;
                        }
                        if(animationIndex == 0) {
                            if (!arSession.isModelPlaced()) {
                                arSession.render(viewportState, false);
                            }
                        } else if (arSession.isModelPlaced() && !selectionPending) {
                            selectionPending = true;
                            onArObjectLoaded(currentModel);
                        }
                    }
                    return true;
                }
                case SHOWING_3D_MARKER_CITY_TOUR:
                case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
                    showMarker = true;
                    break;
                }
                case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE: {
                    // Order matters here. updateViewportState, which draws the cursor and returns
                    // true while unplaced, runs only when cachedModel exists; once the model is
                    // placed it returns false and the cached model replaces the scene.
                    if (cachedModel != null && !updateViewportState() && !selectionPending) {
                        selectionPending = true;
                        setSceneTracking(false);
                        onArObjectLoaded(cachedModel);
                        return true;
                    }
                    showMarker = true;
                    break;
                }
                default:
                    break;
            }

            if (!showMarker) {
                if (arGame != null) {
                    // gridY is bottom-up, so height − gridY gives the same point in top-down touch
                    // coordinates; display metrics are used when Gdx.graphics is null.
                    arGame.checkMovement(arCell.gridX, Gdx.graphics != null ? Gdx.graphics.getHeight() - arCell.gridY
                            : CysavikApp.getInstance().getResources()
                            .getDisplayMetrics().heightPixels - arCell.gridY);
                }

                // Until placement only the cursor is drawn.
                if (updateViewportState()) {
                    return true;
                }

                // On the first frame after placement, ready is reported once and tracking is
                // turned off.
                if (!selectionPending) {
                    selectionPending = true;
                    callbacks.onModelReady();
                    setSceneTracking(false);
                }

                // With the depth test off, holders draw over earlier output in map iteration
                // order.
                Gdx.gl.glDisable(GLES20.GL_DEPTH_TEST);

                for (ArPlaceable controlHolder : arHolders.values()) {
                    controlHolder.render(camera.combined, offscreen);
                }

                // Models are drawn after the holders here; offscreen passes do not advance
                // animations.
                updateHolderPositions(!offscreen);

                if (!offscreen && !arSession.isCompactMode() && findNewModelSurface) {
                    ArCell cell = arCell;
                    Gdx.gl.glEnable(GLES20.GL_BLEND);
                    // A filled glow and a 6-pixel circle with 100 segments at the ArCell point,
                    // blended.
                    cell.bounds.begin(ShapeRenderer.ShapeType.Filled);
                    cell.bounds.glow(cell.gridX, cell.gridY, cell.texture, cell.texture);
                    cell.bounds.setColor(cell.texture);
                    cell.bounds.circle(cell.gridX, cell.gridY, 6.0f, 100);
                    cell.bounds.end();
                    Gdx.gl.glDisable(GLES20.GL_BLEND);
                }
                return true;
            }

            // 3D marker: place the balloon in the direction of the target location
            if (lastLocation != null && targetLocation != null) {
                BoundsArObject marker = models.get(0);
                Quaternion rotation = new Quaternion();
                marker.transform.getRotation(rotation);
                // setToScaling below discards last frame's rotation and translation, so the
                // accumulated angle is applied in full each frame.
                rotationAngle += 0.5f;
                float currentDistance = distance;
                float scale = 0.006f;
                float distanceScale;
                // Within 20 the balloon keeps scale 0.006; beyond that the factor grows by 30 per
                // 480. At 260 it is 16 (scale 0.096), and at 500 it is 31 (scale 0.186).
                if (currentDistance < 20.0f) {
                    distanceScale = 1.0f;
                } else {
                    distanceScale = (distance - 20.0f) / 480.0f * 30.0f + 1.0f;
                    scale = 0.006f * distanceScale;
                }
                marker.transform.setToScaling(scale, scale, scale);
                // Flat conversion at 5000 units per degree: the longitude difference is shrunk by
                // the cosine of the mean latitude, and north maps to −z. A target 0.001° due north
                // gives offsetZ −5 and offsetX 0.
                float offsetX = (float) ((targetLocation.longitude - lastLocation.getLongitude())
                        * Math.cos(Math.toRadians((targetLocation.latitude + lastLocation.getLatitude()) * 0.5)) * 5000.0);
                float offsetZ = (float) (-(targetLocation.latitude - lastLocation.getLatitude()) * 5000.0);
                // The marker sits at the scaled CAMERA_POSITION plus that offset; at scale 0.006
                // the base point is (0, 0.16, 0.37).
                float markerX = offsetX + CAMERA_POSITION.x * scale;
                float markerY = CAMERA_POSITION.y * scale + 0.1f;
                float markerZ = offsetZ + (CAMERA_POSITION.z * scale + 0.25f);
                Vector3 position = new Vector3(markerX, markerY, markerZ);
                marker.transform.setTranslation(position);
                marker.transform.rotate(0.0f, 1.0f, 0.0f, rotationAngle);
                // Draws the marker and runs the visibility check before the labels.
                updateHolderPositions(!offscreen);
                // The label anchor is 0.3 above the marker. Both points are projected to screen
                // space, and each holder decides in checkTouch whether it is drawn.
                if (distance >= 0.0f) {
                    float labelY = CAMERA_POSITION.y * scale + 0.4f;
                    Vector3 labelPosition = new Vector3(markerX, labelY, markerZ);
                    camera.project(labelPosition);
                    Vector3 projected = position.cpy();
                    camera.project(projected);
                    for (ArPlaceable holder : arHolders.values()) {
                        if (holder.checkTouch(projected, position, distanceScale, camera, labelPosition)) {
                            holder.render(camera.combined, offscreen);
                        }
                    }
                }
            }

        } else {
            // No model yet, or the 2-second timer has not fired.
            return false;
        }

        return true;
    }

    /**
     * Runs on the scheduler thread 3 seconds after tracking loss, unless recovery cancelled it.
     * Outside the city-tour at-place state it only forwards the timeout. At the place it reports
     * the placing state directly, without changeState's camera update or model load.
     */
    private void onPauseTimeout() {
        if(callbacks == null) {
            return;
        }

        callbacks.onPauseTimeout();
        if(callbacks.getState() != ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR) {
            return;
        }
        callbacks.onStateChanged(ARState.SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR, isSurfaceVisibleAndTracking());
    }

    /**
     * Clears the session's placement, calls update and applyScale on each clickable, and returns
     * the pan state to idle. It returns quietly after dispose, which nulls arSession.
     */
    public final void onTouchReset() {

        if(arSession == null) {
            return;
        }

        arSession.resetPlacement();
        for (ArItem smartObject : clickables) {
            smartObject.update();
            smartObject.applyScale();
        }
        touchState.reset();
    }

    /**
     * Makes model the only scene object. It advances to the matching at-place state (the city tour
     * also picks its music) and clears models, holders (disposing them) and clickables. It then
     * starts the animation and reports the model loaded, and ready if it is already placed and not
     * paused.
     */
    private void onArObjectLoaded(@NonNull BoundsArObject model) {

        synchronized (lock) {

            String musicName = null;
            switch (callbacks.getState()) {
                case SHOWING_LOAD_AR_CITY_TOUR:
                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                case SHOWING_AVAILABLE_PLACING_CYSAVIK_CITY_TOUR:
                case SHOWING_3D_MARKER_CITY_TOUR: {
                    // changeState runs while lock is held; its at-place branch only sets the
                    // volume.
                    changeState(ARState.CYSAVIK_IS_AT_PLACE_CITY_TOUR);
                    musicName = callbacks.getCityTourMusicName();
                    break;
                }
                case SHOWING_LOAD_AR_MOISHE_MESSAGE:
                case SHOWING_LOAD_AR_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                case SHOWING_3D_MARKER_AND_AVAILABLE_PLACING_CYSAVIK_MOISHE_MESSAGE:
                case SHOWING_3D_MARKER_MOISHE_MESSAGE: {
                    changeState(ARState.CYSAVIK_IS_AT_PLACE_MOISHE_MESSAGE);
                    break;
                }
                default:
                    break;
            }

            models.clear();
            if (cameraController != null) {
                cameraController.clearSelection();
            }
            models.add(model);
            // Holders are disposed before clickables is cleared, and both happen under lock, so no
            // frame sees a disposed holder.
            clearHolders();
            clickables.clear();

            new StringBuilder("modelDoneLoading clickableObjects ").append(clickables.size);

            clickables.add(model);

            // In the MOISHE_MESSAGE flow musicName is null, so the animation starts at once
            // without sound.
            createAnimationController(musicName);

            callbacks.onModelLoaded();

            if (arSession.isModelPlaced() && !paused) {
                callbacks.onModelReady();
            }

            surfaceChecked = false;
        }
    }

    /**
     * Drops the gesture controller's selection, if a controller exists.
     */
    private void resetControllerState() {
        if (cameraController != null) {
            cameraController.clearSelection();
        }
    }

    /**
     * While unplaced, it reports placing availability (plane detected and cursor on a plane) when
     * that changes, draws the cursor and returns true; once placed it returns false and does
     * nothing. The previous availability is rebuilt as previous pressed && previous onPlane: if
     * last frame was true/true and onPlane is now false, false is reported.
     */
    private boolean updateViewportState() {
        if (!arSession.isModelPlaced()) {
            boolean pressed = arSession.isPlaneDetected();
            Boolean currentPressed = viewportState.pressed;
            boolean onPlane = viewportState.onPlane;

            boolean nextViewportState = pressed && onPlane;
            // pressed starts null, so the first call always reports.
            if (currentPressed == null || (currentPressed && firstUpdate) != nextViewportState) {
                callbacks.onPlacingAvailabilityChanged(nextViewportState, isSurfaceVisibleAndTracking());
            }
            firstUpdate = onPlane;
            viewportState.pressed = pressed;
            viewportState.render(this.camera.combined, false);
            return true;
        }
        return false;
    }

    /**
     * True only after a visibility check has run and found the main model in view.
     */
    private boolean isSurfaceVisibleAndTracking() {
        return surfaceChecked && surfaceVisible;
    }

    /**
     * Advances the animation (on-screen only), draws every model, and reports when the main
     * model's probe point, 0.2 above its origin, enters or leaves the camera frustum.
     */
    private void updateHolderPositions(boolean checkSurface) {

        if (animationController != null && checkSurface) {
            animationController.update(Gdx.graphics.getDeltaTime());
        }

        modelBatch.begin(camera);
        for (BoundsArObject smartModel : models) {
            modelBatch.render(smartModel, environment);
        }
        if (models.size > 0 ) {
            BoundsArObject mainModel = models.get(0);

            mainModel.transform.getTranslation(panPoint);
            panPoint.add(new Vector3(0, .2f, 0));

            // the model is visible when its point is not behind any frustum plane
            boolean visible = true;
            // A libGDX frustum has six planes; a point on the back side of any one is outside.
            for (int i = 0; i < camera.frustum.planes.length; i++) {
                Plane.PlaneSide result = camera.frustum.planes[i].testPoint(panPoint);
                if (result == Plane.PlaneSide.Back) {
                    visible = false;
                    break;
                }
            }

            // Reported on the first check after surfaceChecked was cleared, and on each change
            // after that.
            if (!surfaceChecked || surfaceVisible != visible) {
                surfaceVisible = visible;
                surfaceChecked = true;

                if(callbacks != null) {
                    callbacks.onModelVisibilityChanged(surfaceVisible);
                }
            }
        }
        modelBatch.end();
    }

    /**
     * Releases GL, audio and session resources on the GL thread. callbacks and arSession are
     * nulled, so render() stops drawing and onTouchReset returns.
     */
    @Override
    public final void dispose() {
        if (music != null) {
            music.dispose();
        }

        if (inputProcessor != null) {
            inputProcessor.reset();
            inputProcessor = null;
        }

        if (arGame != null) {
            arGame.selectedItem = null;
        }

        listener = null;
        callbacks = null;
        if (cameraController != null) {
            cameraController.rayProvider = null;
        }
        modelBatch.dispose();
        assetsLoader.dispose();
        models.clear();
        arSession.dispose();
        arSession = null;
        viewportState.dispose();
        clearHolders();
        GLES20.glDeleteTextures(2, textures, 0);

        arCell.bounds.dispose();
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            if (glListener != null) {
                glListener.setRenderer((ArGameRenderer) null);
                glListener = null;
            }
        }
    }

    /**
     * Disposes every holder and empties the map; clickables keeps them, so callers clear or edit
     * it themselves.
     */
    private void clearHolders() {
        for (ArPlaceable controlHolder : arHolders.values()) {
            controlHolder.dispose();
        }
        arHolders.clear();
    }

    /**
     * Keeps the ArCell shape projection in pixel units with a bottom-left origin, and recentres
     * the cursor's touch point; a 1080 × 1920 surface centres it at (540, 960).
     */
    @Override
    public final void resize(int width, int height) {
        arSession.resize(width, height);
        new StringBuilder("resize width = ").append(width).append(" height = ").append(height);
        arCell.bounds.projection.setToOrtho2D(0, 0, width, height);
        arCell.bounds.dirty = true;

        if (arSession.isCenterTouchNeeded()) {
            sendCenterTouch();
        }
        viewportState.touchX = halfScreenWidth();
        viewportState.touchY = halfScreenHeight();
    }

    /**
     * Leaves the same state as tracking loss (tracking on, guard cleared, gesture controller
     * enabled), but without the timer or callbacks.
     */
    @Override
    public final void pause() {
        pauseHolders();
        arSession.pause();

        setSceneTracking(true);
        selectionPending = false;
        if (cameraController != null) {
            cameraController.setEnabled(true);
        }
    }

    /**
     * Animation and music resume on the next frame that passes the tracking check, not here.
     */
    @Override
    public final void resume() {
        arSession.resume();
        resumeHolders();
    }

    /**
     * Shared by pause() and tracking loss.
     */
    private void pauseHolders() {
        if (music != null) {
            music.pause();
        }
        if (animationController != null) {
            animationController.paused = true;
        }
        for (ArPlaceable controlHolder : arHolders.values()) {
            controlHolder.pause();
        }
    }

    private void resumeHolders() {
        for (ArPlaceable controlHolder : arHolders.values()) {
            controlHolder.resume();
        }
    }

    /**
     * Slot layout: key 0 upper left, tilted 0.2; key 1 its mirror on the right; key 2 lower left;
     * key 4 top centre. Other keys keep their position. VIDEO and IMAGE scale to 0.25, CONTROL to
     * 0.15, and other types keep their scale.
     */
    public static void placeHolder(ArPlaceable holder, int key, ArContent.Type type) {
        switch (key) {
            case 0: {
                holder.setPosition(-0.27f, 0.7f, -0.1f);
                holder.setRotation(0.2f);
                break;
            }
            case 1: {
                holder.setPosition(0.27f, 0.7f, -0.1f);
                holder.setRotation(-0.2f);
                break;
            }
            case 2: {
                holder.setPosition(-0.2f, 0.45f, -0.1f);
                break;
            }
            case 4: {
                holder.setPosition(0, 0.9f, 0);
                break;
            }
            default:
                break;
        }

        switch (type) {
            case VIDEO: {
                holder.setScale(0.25f);
                break;
            }
            case CONTROL: {
                holder.setScale(0.15f);
                break;
            }
            case IMAGE: {
                holder.setScale(0.25f);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Empty or null text puts the slot back to its placeholder. Otherwise, on the GL thread, the
     * old holder is disposed and a text holder takes over its transform, key and clickable entry.
     */
    public final void setTextToHolder(final String text, final Bitmap bitmap, int index) {
        new StringBuilder("setTextToHolder text = ").append(text).append(" index = ").append(index);
        if (TextUtils.isEmpty(text)) {
            showHolderAsync(index, ArBitmapHolderFactory.TYPE.TEXT);
            return;
        }
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    Matrix4 prevMatrix = null;
                    ArPlaceable prevHolder = arHolders.get(index);
                    if (prevHolder != null) {
                        prevMatrix = prevHolder.getTransform();
                        prevHolder.dispose();
                        clickables.removeValue(prevHolder, false);
                        arHolders.remove(index);
                    }

                    // prevMatrix is null when the slot was empty.
                    TextArHolder textHolder = new TextArHolder(prevMatrix, bitmap);
                    textHolder.listener = new ArHolderListener(index, ArBitmapHolderFactory.TYPE.TEXT);
                    textHolder.content = new TextArHolder.TextContent(text);
                    textHolder.key = index;
                    arHolders.put(index, textHolder);
                    placeHolder(textHolder, index, ArContent.Type.TEXT);
                    clickables.add(textHolder);
                }
            }
        } );
    }

    /**
     * Same replacement as setTextToHolder, with a title holder limited to maxWidth; the icon may
     * be null.
     */
    public final void setTitleToHolder(final String text, @Nullable final Bitmap iconBitmap, int index, int maxWidth) {
        new StringBuilder("setTitleToHolder text = ").append(text).append(" index = ").append(index);
        if (TextUtils.isEmpty(text)) {
            showHolderAsync(index, ArBitmapHolderFactory.TYPE.TITLE);
            return;
        }
        Gdx.app.postRunnable( new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {

                    Matrix4 prevMatrix = null;
                    ArPlaceable prevHolder = arHolders.get(index);
                    if (prevHolder != null) {
                        prevMatrix = prevHolder.getTransform();
                        prevHolder.dispose();
                        clickables.removeValue(prevHolder, false);
                        arHolders.remove(index);
                    }

                    BaseArObject titleHolder = new TitleArHolder(prevMatrix, iconBitmap, text, maxWidth);
                    titleHolder.listener = new ArHolderListener(index, ArBitmapHolderFactory.TYPE.TITLE);
                    titleHolder.key = index;
                    arHolders.put(index, titleHolder);
                    placeHolder(titleHolder, index, ArContent.Type.TITLE);
                    clickables.add(titleHolder);
                }
            }
        } );
    }

    /**
     * Looks only at the first scene model; false when the scene is empty.
     */
    public final boolean hasAnimation(String animName) {
        if (models.size == 0) {
            return false;
        }
        BoundsArObject smartModel = models.get(0);
        for (com.badlogic.gdx.graphics.g3d.model.Animation animation : smartModel.animations) {
            if (animation.id.equals(animName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the given list object at once and starts the chain on the GL thread.
     */
    public final void selectAnimation(List<String> animation, String folderName) {
        animationNames = animation;

        new StringBuilder("selectAnimation model has animations selected ").append(animation.size())
                .append(" current ").append(folderName);

        Gdx.app.postRunnable( () -> ArGameRenderer.this.startAnimationChain(animation, folderName) );
    }

    /**
     * Builds one listener per name, each starting the next name when its animation ends, with the
     * last wrapping to the first: [a, b, c] plays a, b, c, a and so on. All listeners exist before
     * the first animate call, so each lookup finds its partner.
     */
    private void startAnimationChain(List<String> animation, String folderName) {

        new StringBuilder("selectAnimation anim ").append(animation);

        final List<com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener> listeners = new ArrayList<>();
        for(int i = 0; i < animation.size(); i++) {
            // A copy of i that the listener can capture.
            int index = i;
                com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener listener = new com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener() {
                    @Override
                    public void onEnd(com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc type) {
                        try {
                            String next;
                            com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationListener nextListener;
                            if (index + 1 == animation.size()) {
                                next = animation.get(0);
                                nextListener = listeners.get(0);
                            } else {
                                next = animation.get(index + 1);
                                nextListener = listeners.size() > index + 1 ? listeners.get(index + 1) : listeners.get(listeners.size() - 1);
                            }
                            // Transition time 0: the next animation replaces the current one at
                            // once.
                            animationController.animate(next, nextListener, 0f);
                            new StringBuilder("onEnd ").append(type.animation.id).append(" next ").append(next);
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLoop(com.badlogic.gdx.graphics.g3d.utils.AnimationController.AnimationDesc type) {

                    }

                    public void a() {

                    }
                };
            listeners.add(listener);
        }
        if (animation.size() > 0) {
            // If the last name equals folderName the chain starts there, otherwise at the first
            // name. An empty list loops the first scene animation continuously (-1) without a
            // listener.
            if (animation.get(animation.size() - 1).equals(folderName)) {
                animationController.animate(folderName, listeners.get(listeners.size() - 1), 0f);
            } else {
                animationController.animate(animation.get(0), listeners.get(0), 0f);
            }
        } else {
            animationController.setAnimation(models.get(0).animations.first().id, -1, null);
        }
    }

    /**
     * textures[key] is read here on the calling thread, so key must be 0 or 1; the holder change
     * runs on the GL thread.
     */
    public final void playVideo(int key, String path, String url) {
        new StringBuilder("playVideo original_path = ").append(path).append(" index = ").append(key)
                .append(" mTextures[index] = ").append(textures[key]);
        Gdx.app.postRunnable(() -> playVideoHolder(key, path, url));
    }

    /**
     * An existing VideoArHolder is reloaded in place, from url when path is empty. Any other
     * holder is replaced. An empty path builds a VideoArRenderable given the url; otherwise a
     * VideoArHolder loads the path, and if that file is missing nothing takes the old holder's place.
     */
    private void playVideoHolder(int index, String path, String url) {
        // A video holder already in the slot keeps its transform, listener and clickable entry;
        // I/O errors are only logged.
        synchronized (lock) {
            ArPlaceable prevHolder = arHolders.get(index);
            Matrix4 prevMatrix = null;
            if (prevHolder != null) {
                if (prevHolder instanceof VideoArHolder) {

                    try {
                        if (TextUtils.isEmpty(path)) {
                            prevHolder.loadVideo(url);
                        } else {

                            prevHolder.loadVideo(path);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                prevMatrix = prevHolder.getTransform();
                prevHolder.dispose();
                clickables.removeValue(prevHolder, false);
                arHolders.remove(index);
            }

            // textures[index] selects the slot's GL texture.
            ArBaseRenderable videoHolder = TextUtils.isEmpty(path) ?
                    new VideoArRenderable(prevMatrix, camera, textures[index]) :
                    new VideoArHolder(prevMatrix, camera, textures[index]);
            // onReady, listener, key and position are set before the source is loaded.
            videoHolder.onReady();
            videoHolder.listener = new ArHolderListener(index, ArBitmapHolderFactory.TYPE.MEDIA);
            videoHolder.key = index;
            placeHolder(videoHolder, index, ArContent.Type.VIDEO);

            if (TextUtils.isEmpty(path)) {
                videoHolder.load(url);
            } else {
                try {
                    videoHolder.canDraw(Gdx.files.internal(path));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    videoHolder.dispose();
                    return;
                }
            }

            // Added to the map and clickables only after a successful load.
            arHolders.put(index, videoHolder);
            clickables.add(videoHolder);
        }
    }

    /**
     * Posts to the GL thread.
     */
    public final void showPicture(final Uri uri, int index) {
        new StringBuilder("showPicture uri = ").append(uri).append(" index = ").append(index);
        Gdx.app.postRunnable( () -> showPictureHolder(index, uri) );
    }

    /**
     * An image holder already in the slot is reloaded from the URI's path and repositioned with
     * the VIDEO rule (scale 0.25, the same as IMAGE). Any other holder is disposed and replaced,
     * and if the new holder cannot read the file the slot stays empty.
     */
    private void showPictureHolder(int index, Uri uri) {
        synchronized (lock) {
            ArPlaceable prevHolder = arHolders.get(index);
            Matrix4 prevMatrix = null;
            if (prevHolder != null) {
                if (prevHolder instanceof ImageArHolder) {

                    try {
                        prevHolder.loadVideo(uri.getPath());
                        placeHolder(prevHolder, index, ArContent.Type.VIDEO);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                prevMatrix = prevHolder.getTransform();
                prevHolder.dispose();
                clickables.removeValue(prevHolder, false);
                arHolders.remove(index);
            }

            BaseArObject imageHolder;
            try {
                imageHolder = new ImageArHolder(prevMatrix, uri.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            imageHolder.listener = new ArHolderListener(index, ArBitmapHolderFactory.TYPE.MEDIA);
            imageHolder.key = index;
            arHolders.put(index, imageHolder);
            placeHolder(imageHolder, index, ArContent.Type.IMAGE);
            clickables.add(imageHolder);
        }
    }

    /**
     * Posts to the GL thread.
     */
    public final void showHolderAsync(int index, ArBitmapHolderFactory.TYPE type) {
        Gdx.app.postRunnable( () -> createHolder(index, type) );
    }

    /**
     * A placeholder already in the slot is left untouched; any other holder is disposed and
     * replaced by a placeholder that takes its transform. arGame must exist, since its touch time
     * and selected index are reset.
     */
    private void createHolder(int index,
                              ArBitmapHolderFactory.TYPE type) {

        synchronized (lock) {
            ArPlaceable prevHolder = arHolders.get(index);

            Matrix4 prevMatrix = null;
            if (prevHolder != null) {

                if (prevHolder instanceof RevealArSprite){
                    return;
                }

                prevMatrix = prevHolder.getTransform();
                prevHolder.dispose();
                clickables.removeValue(prevHolder, false);
                arHolders.remove(index);
            }

            Bitmap iconBitmap = ArBitmapHolderFactory.createBackgroundBitmap(type);
            Bitmap textBitmap = ArBitmapHolderFactory.createHolderBitmap(type);

            addControlHolder(prevMatrix, iconBitmap, textBitmap, index, type);
            arGame.touchTime = System.currentTimeMillis();
            arGame.selectedIndex = -1;
        }
    }

    /**
     * On the GL thread, deselects the current item if it is a video holder; arGame must exist.
     */
    public final void refreshVideoHolder() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (arGame.selectedItem != null) {
                    if (arGame.selectedItem instanceof VideoArHolder) {
                        arGame.setSelectedIndex(-1);
                    }
                }
            }
        });
    }

    /**
     * Binds a holder to its slot and type; both callbacks act only when a listener is set and
     * hasMedia is true.
     */
    final class ArHolderListener implements BaseArObject.Listener {

        private int index;
        private ArBitmapHolderFactory.TYPE type;

        public ArHolderListener(int key, ArBitmapHolderFactory.TYPE type) {
            this.index = key;
            this.type = type;
        }

        /**
         * Forwards the type, the slot and that slot's current content, which may be null.
         */
        @Override
        public void onShown() {
            new StringBuilder("ActionListener onClick ").append(type);

            if (ArGameRenderer.this.listener != null && hasMedia) {
                ArContent mediaContent = getContentAt(index);
                ArGameRenderer.this.listener.onHolderClick(type, index, mediaContent);
            }
        }

        /**
         * Forwards only the type.
         */
        @Override
        public void onHidden() {
            if (ArGameRenderer.this.listener != null && hasMedia) {
                ArHolderCallbacks holderCallbacks = ArGameRenderer.this.listener;
                ArBitmapHolderFactory.TYPE holderType = type;
                getContentAt(index);
                holderCallbacks.onHolderSelected(holderType);
            }
        }
    }

    /**
     * The renderer keeps no ARState of its own: each branch reads getState(), and transitions
     * leave only through onStateChanged, so later decisions see a new state once getState()
     * returns it.
     */
    public interface ArStateCallbacks {
        void onModelLoaded();

        List<String> getModelNames();

        void onTrackingLost(boolean lost);

        ARState getState();

        void onStateChanged(ARState arState, boolean surfaceVisible);

        boolean isRenderingPaused();

        String getCityTourModelName();

        String getCityTourMusicName();

        void onModelReady();

        void onPauseTimeout();

        void onModelVisibilityChanged(boolean visible);

        void onPlacingAvailabilityChanged(boolean available, boolean surfaceVisible);
    }

    /**
     * Distance threshold for the state flips in onDistanceChanged and for the volume curve.
     */
    private static final int START_FIND_PLANE_DISTANCE = 50;
    /**
     * Length of the placing step cycle in renderScene.
     */
    private static final int SELECTED_ANIMATION_COUNT = 16;

    /**
     * Implemented by whoever is set as listener.
     */
    public interface ArHolderCallbacks {
        void onHolderSelected(ArBitmapHolderFactory.TYPE type);

        void onHolderClick(ArBitmapHolderFactory.TYPE type, int key, @Nullable ArContent content);
    }

    /**
     * Pan state passed from onDrag to renderScene, with x and y in touch pixels. dirty null means
     * idle, true means a new position is waiting, and false means the last one was applied and the
     * drag may continue.
     */
    private final class ScreenTouchPan {
        float x;
        float y;
        @Nullable
        Boolean dirty;

        /**
         * Back to idle; renderScene skips the pan block until onDrag sets dirty again.
         */
        public final void reset() {
            dirty = null;
            x = .0f;
            y = .0f;
        }
    }
}
