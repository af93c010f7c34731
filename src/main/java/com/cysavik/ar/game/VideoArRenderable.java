/*
 * Plays a video with ExoPlayer into a SurfaceTexture backed by an external OES texture and draws
 * it on a four-vertex quad. The constructor needs a current GL context; load builds the player,
 * attaches the video surface and prepares the media, and size callbacks refit the quad on the GL
 * thread through updateVertices. onFrameAvailable marks new frames, renderFrame latches them with
 * updateTexImage before calling the superclass render, and drawContent binds the texture and draws
 * the mesh. Selecting the item resumes by reloading, releasing it frees the player while keeping
 * the position, and dispose frees the player, surfaces, shader and mesh.
 */
package com.cysavik.ar.game;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.Surface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.alsavio.PlayerActivity;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.utils.ArLifecycle;

import java.io.FileNotFoundException;

/**
 * Renderable for video. The video is decoded into an external OES texture
 * and drawn on a mesh fitted to the video size.
 * Use the size listener to get the size when it is available.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public final class VideoArRenderable extends ArBaseRenderable implements SurfaceTexture.OnFrameAvailableListener, ArPlaceable, ArLifecycle {

    /// Size of the content
    private int sourceWidth;
    /**
     * Video size reported by the player, 0 until the first size callback runs on the GL thread;
     * getWidth and getHeight return these values.
     */
    private int sourceHeight;

    /// Player of the video
    private SimpleExoPlayer player;
    /**
     * Kept so a reload can detach the previous listener before adding a new one.
     */
    private VideoListener sizeListener;

    /// Shader
    String vertexShader = "attribute highp vec4 a_position; \n" +
            "attribute highp vec2 a_texCoord0;" +
            "uniform highp mat4 camTransform;" +
            "varying highp vec2 varTexCoordinate;" +
            "void main() \n" +
            "{ \n" +
            " gl_Position = camTransform * a_position; \n" +
            " varTexCoordinate = a_texCoord0;\n" +
            "} \n";
    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external extension line first in the fragment
     * source; the vertex shader only multiplies each position by camTransform and passes texture
     * coordinates through.
     */
    String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" +
            "uniform samplerExternalOES texture;" +
            "varying highp vec2 varTexCoordinate;" +
            "void main()                 \n" +
            "{                           \n" +
            "  gl_FragColor = texture2D(texture, varTexCoordinate);    \n" +
            "}";

    // Handle array for an external texture; not used
    private int[] textureHandle = new int[1];

    /// Flags help to sync state between background and GL threads
    private boolean prepared = false;
    /**
     * Written by onFrameAvailable and read in renderFrame, both inside synchronized(this).
     */
    private boolean frameAvailable = false;
    /**
     * Set by dispose and cleared by load; posted size updates and renderFrame check it so they
     * leave freed resources alone.
     */
    private boolean released = false;
    /**
     * Set in the constructor and not cleared in this class, so onReady skips the listener here;
     * updateVertices notifies the listener directly instead.
     */
    private boolean placeholder = false;

    /// Source of the video
    private String sourcePath;

    /// Video surface
    private int textureId;
    private SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture and is created once, then reused for every player built by load.
     */
    private Surface videoSurface;

    /// Playback state saved when the player is released
    private long playbackPosition;
    /**
     * Saved by releasePlayer and passed to seekTo when the next player is built, so a reload
     * continues where playback stopped.
     */
    private int windowIndex;

    /// Primitive type passed to the mesh render call
    private int primitiveType = GLES20.GL_TRIANGLES;

    /// Play video when ready default.
    private boolean playWhenReady = true;

    /// Mesh to draw
    private Mesh mesh = new Mesh(true, 4, 6,
            new com.badlogic.gdx.graphics.VertexAttribute[]{com.badlogic.gdx.graphics.VertexAttribute.Position(), com.badlogic.gdx.graphics.VertexAttribute.TexCoords(0)});

    private com.badlogic.gdx.graphics.Camera region;
    private com.badlogic.gdx.graphics.glutils.ShaderProgram shader;

    /**
     * Guards creating and releasing the player in load and releasePlayer.
     */
    Object lock = new Object();
    /**
     * Selects the texture coordinate layout in updateVertices; any value other than 90, 180 or 270
     * uses the default case.
     */
    private String rotation = "0";
    private boolean resumePending;
    private boolean selected = false;
    private ArSizeListener readyListener;
    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad whose corners updateVertices lists as (x, y),
     * (x+w, y), (x+w, y+h), (x, y+h).
     */
    private final short[] indices = {0, 1, 2, 2, 3, 0};

    /**
     * Needs a current GL context: it compiles the shader, binds the external texture and creates
     * the SurfaceTexture on the texture name supplied by the caller.
     */
    public VideoArRenderable(Matrix4 matrix, com.badlogic.gdx.graphics.Camera region, int textureId) {
        super(matrix);

        // Five floats per vertex, position then texture coordinate; all four positions are zero,
        // so the quad covers no area until updateVertices refits it.
        mesh.setVertices(new float[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        mesh.setIndices(indices);
        this.region = region;
        this.primitiveType = GLES20.GL_TRIANGLES;
        this.placeholder = true;

        shader = new com.badlogic.gdx.graphics.glutils.ShaderProgram(vertexShader, fragmentShader);

        /// bind texture id
        this.textureId = textureId;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        /// set OES Surface texture. The output of the decoder is stored here for render
        surfaceTexture = new SurfaceTexture(this.textureId);
        /// set frame available callback
        surfaceTexture.setOnFrameAvailableListener(this);
    }



    /**
     * Initialize the player and load the video.
     */
    @Override
    public final boolean load(String path) {
        // Source and content are recorded on every call, including reloads from resume.
        sourcePath = path;
        content = new VideoArHolder.VideoContent(sourcePath);
        /// initialize player on given path
        synchronized (lock) {
            // A player is built only when none exists; releasePlayer sets it to null, so each
            // reload after a pause builds a new one, seeks to the saved window and position, loops
            // all items and uses the saved play-when-ready flag.
            if (player == null) {
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);
                // Create a player instance.
                player = new SimpleExoPlayer.Builder(CysavikApp.getInstance()).setTrackSelector(trackSelector).build();
                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                player.setPlayWhenReady(playWhenReady);
                player.seekTo(windowIndex, playbackPosition);
            }
            new StringBuilder("initializeMediaPlayer after w ").append(Gdx.graphics.getWidth()).append(" h ").append(Gdx.graphics.getHeight());
        }
        // Cleared here so size updates posted after a new load are applied again.
        released = false;

        /// set listener to get video dimensions
        /// when video will be loaded
        if (sizeListener != null) {
            // Keeps listeners from piling up across reloads.
            player.removeVideoListener(sizeListener);
        }
        sizeListener = new VideoListener() {
            @Override
            public void onVideoSizeChanged(final int width, final int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // The size arrives from the player on its own thread. The mesh is then refitted to
                // the real aspect on the GL thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // dispose may run before this posted runnable, so a released instance
                        // skips the refit.
                        if (released) {
                            return;
                        }
                        sourceWidth = width;
                        sourceHeight = height;
                        updateVertices();
                    }
                });
            }

            @Override
            public void onRenderedFirstFrame() {

            }
        };
        player.addVideoListener(sizeListener);

        // Refits at once with the size already known, which on a reload is the size stored from an
        // earlier callback.
        updateVertices();

        /// set target to player and specify what to play
        if (videoSurface == null) {
            // Created once and reused, so each new player renders into the same SurfaceTexture.
            videoSurface = new Surface(surfaceTexture);
        }
        player.setVideoSurface(videoSurface);
        MediaSource mediaSource = PlayerActivity.buildMediaSource(Uri.parse(path), CysavikApp.getInstance());
        // Both flags false keep the position set by seekTo instead of resetting it.
        player.prepare(mediaSource, false, false);

        // Marks the instance ready to draw as soon as prepare is called, without waiting for the
        // first frame.
        prepared = true;

        return true;
    }

    /**
     * Transform vertices to fit texture
     */
    public final void updateVertices() {
        // bounds is filled by the inherited fitBounds from baseSize and the source size, then used
        // for all four corners.
        fitBounds(this.baseSize, this.sourceWidth, this.sourceHeight, bounds);
        new StringBuilder("onPrepared mRadius ").append(this.baseSize).append(" getSourceWidth ").append((float) this.sourceWidth)
                .append(" getSourceHeight ").append((float) this.sourceHeight);
        /// fill buffer with source vertices
        new StringBuilder("setMeshVertices() mRotation = ").append(rotation);

        float[] vertices;
        // Corner positions are the same in every case; only texture coordinates rotate. In the
        // default case vertex (x, y) samples (0, 1) and (x, y+h) samples (0, 0), so image rows run
        // against the quad's y axis; cases 90, 180 and 270 give vertex i the default coordinates
        // of vertex i+1, i+2 and i+3, counting modulo 4.
        switch (rotation) {
            case "90":
                vertices = new float[]{
                        bounds.x, bounds.y, 0, 1, 1,
                        bounds.x + bounds.width, bounds.y, 0, 1, 0,
                        bounds.x + bounds.width, bounds.y + bounds.height, 0, 0, 0,
                        bounds.x, bounds.y + bounds.height, 0, 0, 1};
                break;
            case "180":
                vertices = new float[]{
                        bounds.x, bounds.y, 0, 1, 0,
                        bounds.x + bounds.width, bounds.y, 0, 0, 0,
                        bounds.x + bounds.width, bounds.y + bounds.height, 0, 0, 1,
                        bounds.x, bounds.y + bounds.height, 0, 1, 1};
                break;
            case "270":
                vertices = new float[]{
                        bounds.x, bounds.y, 0, 0, 0,
                        bounds.x + bounds.width, bounds.y, 0, 0, 1,
                        bounds.x + bounds.width, bounds.y + bounds.height, 0, 1, 1,
                        bounds.x, bounds.y + bounds.height, 0, 1, 0};
                break;
            default:
                vertices = new float[]{
                        bounds.x, bounds.y, 0, 0, 1,
                        bounds.x + bounds.width, bounds.y, 0, 1, 1,
                        bounds.x + bounds.width, bounds.y + bounds.height, 0, 1, 0,
                        bounds.x, bounds.y + bounds.height, 0, 0, 0};
                break;
        }
        mesh.setVertices(vertices);
        new StringBuilder("mX = ").append(bounds.x).append(" mY = ").append(bounds.y).append(" mWidth = ").append(bounds.width)
                .append(" mHeight = ").append(bounds.height);

        // The same two triangles are set again after the vertices change.
        mesh.setIndices(indices);

        // The size is reported at once on the calling thread, while onReady is posted to run on
        // the GL thread later.
        if(readyListener != null) {
            readyListener.onSizeChanged(bounds.width, bounds.height);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    readyListener.onReady();
                }
            });
        }
    }

    @Override
    public final void onReady() {
        // Does nothing while placeholder is set.
        if(!(placeholder)) {
            if (readyListener != null)
                readyListener.onReady();
        }
    }

    @Override
    public boolean render(Matrix4 transform, boolean withoutCamera) {
        return renderFrame(transform, withoutCamera);
    }

    @Override
    public void onSelected() {
        // selected must be true before resume, which reloads only for a selected item and clears
        // the flag afterwards.
        super.onSelected();
        selected = true;
        resume();
    }

    @Override
    public void releaseItem() {
        super.releaseItem();
        // pause frees the player but keeps its position for the next load.
        pause();
        selected = false;
    }

    /**
     * Updates the video texture when a new frame is available and draws it.
     */
    private boolean renderFrame(Matrix4 transform, boolean withoutCamera) {
        // Returns false after dispose; before load it returns true without drawing.
        if (released) {
            return false;
        }

        // wait the video
        if (!prepared) {
            return true;
        }

        // New frames are latched only on calls that draw with the camera; updateTexImage must run
        // on the thread that owns the texture's GL context, and clearing frameAvailable latches
        // each signalled frame once.
        if (!withoutCamera) {
            synchronized (this) {
                if (frameAvailable) {
                    surfaceTexture.updateTexImage();
                    frameAvailable = false;
                }
            }
        }
        // The base class always receives false for withoutCamera.
        super.render(transform, false);

        // Reflects the released flag as it stands after drawing.
        return !released;
    }

    // reused instance to avoid allocations while drawing
    private Matrix4 transform = new Matrix4();

    @Override
    protected final void drawContent(Matrix4 cameraTransform) {
        // Weights the video by one minus the destination alpha and the existing colour by the
        // destination alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA);

        /// bind texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // Matrix4.mul stores camera times base transform in the first array, so the quad is placed
        // by its base transform and then projected by the camera; the reused field avoids
        // allocating a matrix per frame.
        transform.set(cameraTransform);
        Matrix4.mul(transform.val, baseTransform.val);

        shader.begin();
        shader.setUniformMatrix("camTransform", transform);
        // Draws the six indices as two triangles with the external texture bound to unit 0.
        mesh.render(shader, primitiveType);

        shader.end();
    }

    /* ###################################### EVENTS ########################################## */

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only sets the flag that renderFrame consumes on the GL thread.
        synchronized (this) {
            frameAvailable = true;
        }
    }

    @Override
    public void pause() {
        // Only a prepared instance has a player to free; prepared stays true, so a later resume
        // reloads.
        if (prepared) {
            releasePlayer();
        }
    }

    @Override
    public void resume() {
        new StringBuilder("resume ").append(prepared).append(" mSelected ").append(selected);
        // Reloads only if onSelected set the flag; when not yet prepared, the request is only
        // recorded.
        if (selected) {
            if (prepared) {
                load(sourcePath);
            } else {
                resumePending = true;
            }
        }
        // Cleared after every call, so a second resume without a new selection does nothing.
        selected = false;
    }

    private void releasePlayer() {
        synchronized (lock) {
            if (player != null) {
                // Position, window and play-when-ready are saved before release so the next load
                // restores them.
                playbackPosition = player.getCurrentPosition();
                windowIndex = player.getCurrentWindowIndex();
                playWhenReady = player.getPlayWhenReady();
                player.release();
                player = null;
            }

        }
    }

    /* ###################################### GETTERS ########################################## */

    @Override
    protected final float getHeight() {
        // 0 until the player reports the video size.
        return this.sourceHeight;
    }

    @Override
    protected final float getWidth() {
        return this.sourceWidth;
    }


    /* ###################################### DISPOSING ###################################### */

    @Override
    @RequiresApi(api = 16)
    public void dispose() {
        /// set release flag
        prepared = false;
        // Flags are set first so renderFrame and pending size updates stop touching the resources
        // freed below.
        released = true;
        // release player
        if (player != null)
            releasePlayer();

        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        // detachFromGLContext needs the GL context current, so dispose has to run on the GL
        // thread.
        surfaceTexture.detachFromGLContext();
        surfaceTexture.release();
        if (shader != null) {
            shader.dispose();
        }
        if (mesh != null) {
            mesh.dispose();
        }

        super.dispose();
    }

    @Override
    protected Matrix4 createTransform() {
        // A fresh identity matrix.
        return new Matrix4();
    }

    @Override
    public void loadVideo(String source) throws FileNotFoundException {
        // The boolean from load is not passed on.
        load(source);
    }

    @Override
    public void setActive(boolean active) {

    }

    private VideoArHolder.VideoContent content;
    @Override
    public ArContent getContent() {
        // null until load has been called.
        return content;
    }

    @Override
    public boolean isVisible() {
        // Always visible, whether or not a video is loaded.
        return true;
    }
}
