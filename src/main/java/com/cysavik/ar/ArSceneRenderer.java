/*
 * Drives an ARCore session as an ArObject renderer: create builds the GL programs, textures and
 * buffers, resize passes the surface geometry to the session, and update advances the session once
 * per frame, draws the camera background and turns queued touches into anchors. Touches arrive
 * through onTouch, are queued by drawContent and consumed one per update, which hit-tests them
 * against tracked planes; the anchor list never grows past 20. Once an anchor exists, update
 * derives a model-view-projection matrix from the oldest anchor's pose scaled by 3.5, and
 * updateCamera copies it into a libGDX camera; until then the ArCameraView delegate drives that
 * camera. create needs a current GL context and must run before update, since it registers the
 * camera texture with the session. pause, resume and resetPlacement keep the delegate's running
 * state tied to anchorsInitialized.
 */
package com.cysavik.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.badlogic.gdx.math.Matrix4;
import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.cysavik.ar.game.ArObject;
import com.cysavik.ar.render.BackgroundRenderer;
import com.cysavik.ar.render.PlaneComparator;
import com.cysavik.ar.render.PlaneRenderer;
import com.cysavik.ar.render.PointCloudRenderer;
import com.cysavik.ar.render.ShaderUtil;
import com.cysavik.camera.CameraPreview;
import com.cysavik.cnsn.R;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public final class ArSceneRenderer extends ArObject {

    /**
     * Fallback camera view: it sets the libGDX camera while no anchor exists, and it is paused
     * while an anchor drives the camera, as recorded by anchorsInitialized.
     */
    private final ArCameraView sceneDelegate;
    @Nullable
    private PointCloudRenderer pointCloudRenderer;
    @Nullable
    private PlaneRenderer planeRenderer;

    /**
     * Default display, read in resize for the rotation the session needs together with the surface
     * size.
     */
    private final Display display;
    private Context context;
    private Session session;

    private BackgroundRenderer backgroundRenderer = new BackgroundRenderer();

    /**
     * Scratch array for the oldest anchor's pose, rewritten in each frame where that anchor is
     * tracked.
     */
    private final float[] anchorMatrix = new float[16];

    /**
     * True when the last touch event lies inside a tracked plane's polygon as of the latest
     * update; read by isPlaneDetected.
     */
    private boolean planeHit;
    /**
     * True while the delegate is paused because an anchor drives the camera; set by
     * ensureAnchorsInitialized, cleared by pause and resetPlacement.
     */
    private boolean anchorsInitialized;

    /**
     * Outputs of update; updateCamera reads modelViewProjectionMatrix, so it holds the result of
     * the last frame in which the anchor was tracked.
     */
    private float[] modelMatrix = new float[16];
    private float[] modelViewMatrix = new float[16];
    private float[] modelViewProjectionMatrix = new float[16];
    private float[] viewMatrix = new float[16];

    /**
     * Starts true so the first resume call goes through; it becomes false only after
     * session.resume succeeds.
     */
    private boolean isPause = true;

    /**
     * The session is configured with a default Config before any other use, and the delegate
     * camera view is created here.
     */
    public ArSceneRenderer(Session session, Context context) {
        this.context = context;
        this.session = session;
        Config config = new Config(session);
        this.session.configure(config);

        this.sceneDelegate = new ArCameraView(context, false);
        this.display = context.getSystemService(WindowManager.class).getDefaultDisplay();
    }

    /**
     * Asks whether the session supports a default Config, the same configuration the constructor
     * applies.
     */
    public static boolean isArSupported(Session session) {
        return session.isSupported(new Config(session));
    }

    /**
     * Builds GL state, so it needs a current GL context; the texture it registers with the session
     * is where each session.update writes the camera image.
     */
    @Override
    public final void create() {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        // Camera texture and full-screen quad for the background.
        BackgroundRenderer backgroundRenderer = this.backgroundRenderer;
        // One texture receives camera frames; edge clamping and nearest filtering are set on the
        // background renderer's texture target.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        backgroundRenderer.textureId = textures[0];
        GLES20.glBindTexture(backgroundRenderer.textureTarget, backgroundRenderer.textureId);
        GLES20.glTexParameteri(backgroundRenderer.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(backgroundRenderer.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(backgroundRenderer.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(backgroundRenderer.textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        // QUAD_COORDS must hold exactly four xyz vertices, 12 floats; any other length stops setup
        // here instead of drawing a malformed quad.
        if (4 != BackgroundRenderer.QUAD_COORDS.length / 3) {
            throw new RuntimeException("Unexpected number of vertices in BackgroundRenderer.");
        }
        // Direct buffers in native byte order, 4 bytes per float, because GL reads vertex data
        // from native memory.
        ByteBuffer bbVertices = ByteBuffer.allocateDirect(BackgroundRenderer.QUAD_COORDS.length * 4);
        bbVertices.order(ByteOrder.nativeOrder());
        backgroundRenderer.quadCoords = bbVertices.asFloatBuffer();
        backgroundRenderer.quadCoords.put(BackgroundRenderer.QUAD_COORDS);
        ((Buffer) backgroundRenderer.quadCoords).position(0);
        // 32 bytes is 8 floats: one uv pair for each of the four quad corners.
        ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(32);
        bbTexCoords.order(ByteOrder.nativeOrder());
        backgroundRenderer.uvCoords = bbTexCoords.asFloatBuffer();
        backgroundRenderer.uvCoords.put(BackgroundRenderer.QUAD_TEXCOORDS);
        ((Buffer) backgroundRenderer.uvCoords).position(0);
        // Same size as uvCoords; it is allocated here but not filled.
        ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(32);
        bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
        backgroundRenderer.displayUvCoords = bbTexCoordsTransformed.asFloatBuffer();
        // Compile the quad shaders from raw resources, link them into one program and look up the
        // two attributes the background draw binds.
        int vertexShader = ShaderUtil.loadGLShader(context, GLES20.GL_VERTEX_SHADER, R.raw.screenquad_vertex);
        int fragmentShader = ShaderUtil.loadGLShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.screenquad_fragment_oes);
        backgroundRenderer.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(backgroundRenderer.program, vertexShader);
        GLES20.glAttachShader(backgroundRenderer.program, fragmentShader);
        GLES20.glLinkProgram(backgroundRenderer.program);
        GLES20.glUseProgram(backgroundRenderer.program);
        ShaderUtil.checkGLError("Program creation");
        backgroundRenderer.positionAttrib = GLES20.glGetAttribLocation(backgroundRenderer.program, "a_Position");
        backgroundRenderer.texCoordAttrib = GLES20.glGetAttribLocation(backgroundRenderer.program, "a_TexCoord");
        ShaderUtil.checkGLError("Program parameters");
        // From now on session.update writes each camera frame into this texture.
        this.session.setCameraTextureName(this.backgroundRenderer.textureId);

        // Plane and point-cloud resources are built only when both renderers are present; the same
        // check guards their drawing in update.
        if (pointCloudRenderer != null && planeRenderer != null) {
            try {
                PlaneRenderer planeRenderer = this.planeRenderer;
                int planeVertexShader = ShaderUtil.loadGLShader(context, GLES20.GL_VERTEX_SHADER, R.raw.plane_vertex);
                int planeFragmentShader = ShaderUtil.loadGLShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.plane_fragment);
                planeRenderer.planeProgram = GLES20.glCreateProgram();
                GLES20.glAttachShader(planeRenderer.planeProgram, planeVertexShader);
                GLES20.glAttachShader(planeRenderer.planeProgram, planeFragmentShader);
                GLES20.glLinkProgram(planeRenderer.planeProgram);
                GLES20.glUseProgram(planeRenderer.planeProgram);
                ShaderUtil.checkGLError("Program creation");
                // Grid texture drawn on detected planes.
                Bitmap textureBitmap = BitmapFactory.decodeStream(context.getAssets().open("trigrid.png"));
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Index 0 of bufferIds holds the grid texture, sampled with trilinear filtering
                // over mipmaps generated after upload.
                GLES20.glGenTextures(planeRenderer.bufferIds.length, planeRenderer.bufferIds, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeRenderer.bufferIds[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, textureBitmap, 0);
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                ShaderUtil.checkGLError("Texture loading");
                planeRenderer.planeAttrib = GLES20.glGetAttribLocation(planeRenderer.planeProgram, "a_XZPositionAlpha");
                planeRenderer.matrixUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_Model");
                planeRenderer.colorUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_ModelViewProjection");
                planeRenderer.distanceUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_Texture");
                planeRenderer.lightUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_lineColor");
                planeRenderer.textureUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_dotColor");
                planeRenderer.normalUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_gridControl");
                planeRenderer.sizeUniform = GLES20.glGetUniformLocation(planeRenderer.planeProgram, "u_PlaneUvMatrix");
                ShaderUtil.checkGLError("Program parameters");
            } catch (IOException ignore) {
            }

            // Vertex buffer and program for the point cloud.
            PointCloudRenderer pointCloudRenderer = this.pointCloudRenderer;
            ShaderUtil.checkGLError("before create");
            int[] buffers = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            pointCloudRenderer.vbo = buffers[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointCloudRenderer.vbo);
            // 16000 bytes is room for 1000 points at 16 bytes each; update doubles the size when a
            // cloud needs more.
            pointCloudRenderer.vboSize = 16000;
            // Passing null only reserves storage; points are uploaded per frame with
            // glBufferSubData.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCloudRenderer.vboSize, null, GLES20.GL_DYNAMIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            ShaderUtil.checkGLError("buffer alloc");
            int pointVertexShader = ShaderUtil.loadGLShader(context, GLES20.GL_VERTEX_SHADER, R.raw.point_cloud_vertex);
            int pointFragmentShader = ShaderUtil.loadGLShader(context, GLES20.GL_FRAGMENT_SHADER, R.raw.passthrough_fragment);
            pointCloudRenderer.programName = GLES20.glCreateProgram();
            GLES20.glAttachShader(pointCloudRenderer.programName, pointVertexShader);
            GLES20.glAttachShader(pointCloudRenderer.programName, pointFragmentShader);
            GLES20.glLinkProgram(pointCloudRenderer.programName);
            GLES20.glUseProgram(pointCloudRenderer.programName);
            ShaderUtil.checkGLError("program");
            pointCloudRenderer.positionAttribute = GLES20.glGetAttribLocation(pointCloudRenderer.programName, "a_Position");
            pointCloudRenderer.colorUniform = GLES20.glGetUniformLocation(pointCloudRenderer.programName, "u_Color");
            pointCloudRenderer.modelViewProjectionUniform = GLES20.glGetUniformLocation(pointCloudRenderer.programName, "u_ModelViewProjection");
            pointCloudRenderer.pointSizeUniform = GLES20.glGetUniformLocation(pointCloudRenderer.programName, "u_PointSize");
            ShaderUtil.checkGLError("program  params");
        }
    }

    @Override
    public final void resize(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        session.setDisplayGeometry(display.getRotation(), width, height);
    }

    @Override
    public final boolean update(boolean paused) {
        // While paused the session is not updated; the background is drawn with a null frame and
        // the call reports success.
        if (paused) {
            this.backgroundRenderer.draw(null);
            return true;
        }
        try {
            // session.update advances one camera frame; anything thrown from here on is caught at
            // the end and makes the frame return false.
            final Frame frame = session.update();
            final Camera cameraTracked = frame.getCamera();

            // Hit-test the last touch event, the tap field, every frame to report whether it lies
            // on a tracked plane; the first such hit ends the search.
            boolean isPlaneHit = false;
            if (tap != null && frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                for (HitResult hit : frame.hitTest(tap)) {
                    Trackable trackable = hit.getTrackable();
                    boolean hitTrackable = trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose());
                    if (hitTrackable) {
                        isPlaneHit = true;
                        break;
                    }
                }
            }
            planeHit = isPlaneHit;

            // At most one queued touch is consumed per frame; a hit inside a tracked plane's
            // polygon becomes an anchor, and with 20 anchors the oldest is detached first, so the
            // list stays at 20.
            MotionEvent tap = waitingForTap.poll();
            if (tap != null && cameraTracked.getTrackingState() == TrackingState.TRACKING) {
                for (HitResult hit : frame.hitTest(tap)) {
                    Trackable trackable = hit.getTrackable();
                    if (trackable instanceof Plane && ((Plane) trackable).isPoseInPolygon(hit.getHitPose())) {
                        if (anchors.size() >= 20) {
                            anchors.get(0).detach();
                            anchors.remove(0);
                        }
                        anchors.add(hit.createAnchor());
                        break;
                    }
                }
            }

            // The camera image is drawn before the tracking check, so the background shows even
            // when tracking is paused.
            this.backgroundRenderer.draw(frame);

            // If not tracking, don't draw 3d objects.
            if (cameraTracked.getTrackingState() == TrackingState.PAUSED) {
                return false;
            }

            // Near 0.1 and far 100, in ARCore's metre units, set the clipping range for everything
            // drawn this frame.
            float[] projmtx = new float[16];
            cameraTracked.getProjectionMatrix(projmtx, 0, 0.1f, 100.0f);
            float[] viewmtx = new float[16];
            cameraTracked.getViewMatrix(viewmtx, 0);

            if (pointCloudRenderer != null && planeRenderer != null) {
                // Acquired here and released once its points are drawn.
                PointCloud pointCloud = frame.acquirePointCloud();

                PointCloudRenderer pointCloudRenderer = this.pointCloudRenderer;
                // Upload the points only when the cloud has changed, growing the buffer if needed.
                if (pointCloudRenderer.lastPointCloud != pointCloud) {
                    ShaderUtil.checkGLError("before update");
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointCloudRenderer.vbo);
                    pointCloudRenderer.lastPointCloud = pointCloud;
                    // ARCore stores four floats per point (x, y, z, confidence), so each point
                    // takes 16 bytes.
                    pointCloudRenderer.numPoints = pointCloudRenderer.lastPointCloud.getPoints().remaining() / 4;
                    // Example: 2500 points need 40000 bytes; from 16000 the loop doubles to 32000,
                    // then 64000, and only then reallocates; the grown size is kept for later
                    // frames.
                    if (pointCloudRenderer.numPoints * 16 > pointCloudRenderer.vboSize) {
                        while (pointCloudRenderer.numPoints * 16 > pointCloudRenderer.vboSize) {
                            pointCloudRenderer.vboSize *= 2;
                        }
                        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, pointCloudRenderer.vboSize, null, GLES20.GL_DYNAMIC_DRAW);
                    }
                    GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, pointCloudRenderer.numPoints * 16, pointCloudRenderer.lastPointCloud.getPoints());
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                    ShaderUtil.checkGLError("after update");
                }
                float[] pointsModelViewProjection = new float[16];
                // Points are already in world space, so projection times view is their whole
                // transform.
                Matrix.multiplyMM(pointsModelViewProjection, 0, projmtx, 0, viewmtx, 0);
                ShaderUtil.checkGLError("Before draw");
                GLES20.glUseProgram(pointCloudRenderer.programName);
                GLES20.glEnableVertexAttribArray(pointCloudRenderer.positionAttribute);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pointCloudRenderer.vbo);
                // Four floats per vertex, a 16-byte stride, read from offset 0 of the bound
                // buffer.
                GLES20.glVertexAttribPointer(pointCloudRenderer.positionAttribute, 4, GLES20.GL_FLOAT, false, 16, 0);
                GLES20.glUniform4f(pointCloudRenderer.colorUniform, 0.12156863f, 0.7372549f, 0.8235294f, 1.0f);
                GLES20.glUniformMatrix4fv(pointCloudRenderer.modelViewProjectionUniform, 1, false, pointsModelViewProjection, 0);
                GLES20.glUniform1f(pointCloudRenderer.pointSizeUniform, 5.0f);
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pointCloudRenderer.numPoints);
                GLES20.glDisableVertexAttribArray(pointCloudRenderer.positionAttribute);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                ShaderUtil.checkGLError("Draw");
                pointCloud.release();

                PlaneRenderer planeRenderer = this.planeRenderer;

                // Only planes that are tracking and not subsumed by another plane are collected.
                Collection<Plane> planes = session.getAllTrackables(Plane.class);
                Pose camera = cameraTracked.getDisplayOrientedPose();

                List<PlaneRenderer.PlaneEntry> sortedPlanes = new ArrayList<>();
                float[] normal = new float[3];
                float cameraX = camera.tx();
                float cameraY = camera.ty();
                float cameraZ = camera.tz();
                for (Plane plane : planes) {
                    if (plane.getTrackingState() != TrackingState.TRACKING || plane.getSubsumedBy() != null) {
                        continue;
                    }

                    // Example: a floor at y 0 with normal (0, 1, 0) and the camera at y 1.5 gives
                    // distance 1.5; a camera at y -0.5 gives -0.5 and the plane is skipped.
                    Pose center = plane.getCenterPose();
                    // Get transformed Y axis of plane's coordinate system.
                    center.getTransformedAxis(1, 1.0f, normal, 0);
                    // Compute dot product of plane's normal with vector from plane center to camera.
                    float distance = (cameraX - center.tx()) * normal[0] + (cameraY - center.ty()) * normal[1] + (cameraZ - center.tz()) * normal[2];
                    if (distance < 0) { // Plane is back-facing.
                        continue;
                    }
                    sortedPlanes.add(new PlaneRenderer.PlaneEntry(distance, plane));
                }
                // Draw order comes from PlaneComparator applied to these distance entries.
                Collections.sort(sortedPlanes, new PlaneComparator(planeRenderer));

                // The inverse of the display-oriented camera pose serves as the view matrix for
                // planes.
                float[] cameraView = new float[16];
                camera.inverse().toMatrix(cameraView, 0);

                // Only the alpha channel is cleared to 1, leaving the camera image's colours; the
                // blend below reads that destination alpha.
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glColorMask(false, false, false, true);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glColorMask(true, true, true, true);

                // Depth writes are off so planes do not hide later geometry; colour becomes source
                // times destination alpha plus existing colour, and alpha becomes existing alpha
                // times one minus source alpha.
                GLES20.glDepthMask(false);
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFuncSeparate(
                        GLES20.GL_DST_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                GLES20.glUseProgram(planeRenderer.planeProgram);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, planeRenderer.bufferIds[0]);
                GLES20.glUniform1i(planeRenderer.distanceUniform, 0);
                GLES20.glUniform4fv(planeRenderer.normalUniform, 1, PlaneRenderer.LIGHT_PARAMS, 0);
                GLES20.glEnableVertexAttribArray(planeRenderer.planeAttrib);
                ShaderUtil.checkGLError("Setting up to draw planes");
                for (PlaneRenderer.PlaneEntry entry : sortedPlanes) {
                    Plane plane = entry.plane;
                    float[] modelMatrix = new float[16];
                    plane.getCenterPose().toMatrix(modelMatrix, 0);

                    planeRenderer.updateBoundary(modelMatrix, plane.getExtentX(), plane.getExtentZ(), plane.getPolygon());

                    // Get plane index. Keep a map to assign same indices to same planes.
                    Integer planeIndexBox = planeRenderer.planeIndices.get(plane);
                    int planeIndex;

                    if (planeIndexBox == null) {
                        // A new plane gets the map's current size as its index, so indices run 0,
                        // 1, 2 in first-seen order and stay fixed per plane.
                        planeIndex = planeRenderer.planeIndices.size();
                        planeRenderer.planeIndices.put(plane, planeIndex);
                    } else {
                        planeIndex = planeIndexBox;
                    }

                    // Set plane color.
                    int colorIndex = planeIndex % PlaneRenderer.COLORS.length;
                    // Example: if COLORS held five entries, plane index 7 would use colour 2.
                    PlaneRenderer.unpackColor(planeRenderer.planeColor, PlaneRenderer.COLORS[colorIndex]);
                    GLES20.glUniform4fv(planeRenderer.lightUniform, 1, planeRenderer.planeColor, 0);

                    GLES20.glUniform4fv(planeRenderer.textureUniform, 1, planeRenderer.planeColor, 0);
                    // Rotate and scale the grid per plane index.
                    float angle = planeIndex * 0.144f;
                    float scale = PlaneRenderer.SQRT3_INV * 10.0f;
                    planeRenderer.tmpVector[0] = 10.0f * (float) Math.cos(angle);
                    planeRenderer.tmpVector[1] = -scale * (float) Math.sin(angle);
                    planeRenderer.tmpVector[2] = 10.0f * (float) Math.sin(angle);
                    planeRenderer.tmpVector[3] = scale * (float) Math.cos(angle);
                    GLES20.glUniformMatrix2fv(planeRenderer.sizeUniform, 1, false, planeRenderer.tmpVector, 0);
                    // Set plane matrices and draw.
                    Matrix.multiplyMM(planeRenderer.viewMatrix, 0, cameraView, 0, planeRenderer.modelMatrix, 0);
                    Matrix.multiplyMM(planeRenderer.projectionMatrix, 0, projmtx, 0, planeRenderer.viewMatrix, 0);
                    // Buffers are rewound before being handed to GL, which reads from their
                    // current position.
                    planeRenderer.vertexBuffer.rewind();
                    GLES20.glVertexAttribPointer(planeRenderer.planeAttrib, 3, GLES20.GL_FLOAT, false, 3 * 4, planeRenderer.vertexBuffer);
                    GLES20.glUniformMatrix4fv(planeRenderer.matrixUniform, 1, false, planeRenderer.modelMatrix, 0);
                    GLES20.glUniformMatrix4fv(planeRenderer.colorUniform, 1, false, planeRenderer.projectionMatrix, 0);
                    planeRenderer.indexBuffer.rewind();
                    // The index buffer's limit is the number of indices drawn as one triangle
                    // strip.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, planeRenderer.indexBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, planeRenderer.indexBuffer);
                    ShaderUtil.checkGLError("Drawing plane");
                }

                GLES20.glDisableVertexAttribArray(planeRenderer.planeAttrib);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glDisable(GLES20.GL_BLEND);
                GLES20.glDepthMask(true);
                ShaderUtil.checkGLError("Cleaning up after drawing planes");
            }

            // From the first anchor on, the delegate is paused once and the model matrices follow
            // the oldest anchor, index 0.
            if (isModelPlaced()) {
                ensureAnchorsInitialized();

                Anchor anchor = anchors.get(0);
                boolean shouldUpdateAnchor = anchor.getTrackingState() == TrackingState.TRACKING;
                // If the anchor is not tracking, the matrices keep their last values and the frame
                // reports false.
                if (!shouldUpdateAnchor) {
                    return false;
                }

                anchor.getPose().toMatrix(anchorMatrix, 0);

                float[] mtx = anchorMatrix;
                float[] matrix = new float[16];

                // Scale the anchored model uniformly by 3.5.
                Matrix.setIdentityM(matrix, 0);
                matrix[0] = 3.5f;
                matrix[5] = 3.5f;
                matrix[10] = 3.5f;

                // Anchor pose times scale, so the model is scaled first and then placed: a model
                // point at (1, 0, 0) lands 3.5 units along the anchor's x axis.
                Matrix.multiplyMM(modelMatrix, 0, mtx, 0, matrix, 0);

                // viewMatrix now refers to this frame's view array; the product order is
                // projection times view times model.
                viewMatrix = viewmtx;
                Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                Matrix.multiplyMM(modelViewProjectionMatrix, 0, projmtx, 0, modelViewMatrix, 0);
            }
        } catch (Throwable ignore) {
            // Any exception or error thrown during the frame ends it with false.
            return false;
        }
        return true;
    }

    /**
     * Pauses the delegate once when an anchor starts driving the camera; later calls do nothing
     * until the flag is cleared.
     */
    private void ensureAnchorsInitialized() {
        if (!anchorsInitialized) {
            sceneDelegate.pause();
            anchorsInitialized = true;
        }
    }

    @Override
    public final void pause() {
        // After dispose the session is null, so pause does nothing.
        if (this.session == null) {
            return;
        }
        new StringBuilder("pause mARPaused = ").append(isPause);
        // Already paused, so session.pause runs at most once per successful resume.
        if (isPause) {
            return;
        }

        // Without an anchor driving the camera the delegate is still running and is paused here;
        // either way both are paused afterwards, and clearing the flag lets resume restart the
        // delegate.
        if (!anchorsInitialized) {
            sceneDelegate.pause();
        }
        anchorsInitialized = false;
        session.pause();
        isPause = true;
    }

    @Override
    public final void resume() {
        // The delegate is resumed only when anchors do not own the camera. isPause stays true
        // if session.resume() throws.
        if (!isPause) {
            return;
        }

        if (!this.anchorsInitialized) {
            sceneDelegate.resume();
        }

        try {
            session.resume();
        } catch (Exception ignore) {
            // Roll back the delegate resume so the delegate does not run while the session is
            // stopped.
            if (!this.anchorsInitialized) {
                sceneDelegate.pause();
            }
            return;
        }

        isPause = false;
    }

    @Override
    public final void dispose() {
        // After this, pause returns early and update only returns false through its catch.
        context = null;
        session = null;
    }

    @Override
    public final boolean isModelPlaced() {
        return anchors.size() > 0;
    }

    @Override
    public final void updateCamera(com.badlogic.gdx.graphics.PerspectiveCamera camera) {
        // With an anchor, the libGDX camera takes the matrix from the last tracked update, and its
        // inverse feeds the frustum; direction and up are set to fixed axes.
        if (isModelPlaced()) {
            camera.direction.set(0, 0, -1);
            camera.up.set(0, 1, 0);
            ensureAnchorsInitialized();
            camera.combined.set(modelViewProjectionMatrix);
            camera.invProjectionView.set(camera.combined);
            // Matrix4.inv inverts the array in place, so invProjectionView ends up as the inverse
            // of combined.
            Matrix4.inv(camera.invProjectionView.val);
            camera.frustum.update(camera.invProjectionView);
        } else {
            // Without an anchor, the delegate sets the camera.
            sceneDelegate.updateCamera(camera);
        }
    }

    /**
     * Latest touch event from onTouch; once set, isCenterTouchNeeded reports true and each
     * drawContent call queues it again.
     */
    private MotionEvent tap;
    /**
     * Bounded hand-off between drawContent and update; offer drops the event when 16 are already
     * waiting.
     */
    private ArrayBlockingQueue<MotionEvent> waitingForTap = new ArrayBlockingQueue<>(16);
    /**
     * Anchors oldest first; index 0 drives the model matrices and update caps the list at 20.
     */
    private ArrayList<Anchor> anchors = new ArrayList<>();

    @Override
    public final void onTouch(MotionEvent motionEvent) {
        tap = motionEvent;
    }

    @Override
    public final boolean isPlaneDetected() {
        return planeHit;
    }

    @Override
    public final boolean isCenterTouchNeeded() {
        return tap != null;
    }

    @Override
    public final void drawContent(Matrix4 view) {
        // Queues the latest touch for a later update to hit-test.
        if (tap != null) {
            this.waitingForTap.offer(tap);
        }
    }

    @Override
    public final void resetPlacement() {
        // Every anchor is detached so ARCore stops tracking it, then the camera goes back to the
        // delegate if an anchor had it.
        for (Anchor anchor : this.anchors) {
            anchor.detach();
        }
        this.anchors.clear();
        if (this.anchorsInitialized) {
            sceneDelegate.resume();
            this.anchorsInitialized = false;
        }
    }

    @Override
    public final void setCameraErrorListener(CameraPreview.OnCameraFailedListener callback) {

    }

    @Override
    public final boolean hasExcessiveMotion() {
        return false;
    }

    @Override
    public final boolean isReady() {
        return true;
    }
}
