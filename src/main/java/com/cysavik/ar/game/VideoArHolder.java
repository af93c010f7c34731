/*
 * Plays a video file on a flat quad in the AR scene. The constructor builds a placeholder
 * four-vertex mesh, an external-texture shader and a SurfaceTexture on the given texture id, then
 * creates a MediaPlayer. canDraw, also reached through loadVideo, stops playback, resets the
 * player, opens the file or asset, reads rotation metadata and prepares asynchronously.
 * PreparedListener then sizes the bounds, rebuilds the quad with rotated texture coordinates and
 * marks the video prepared. Frames signalled through onFrameAvailable are latched into the texture
 * by render, and selection starts playback while release pauses it.
 */
package com.cysavik.ar.game;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Parcel;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Surface;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.app.CysavikApp;
import com.cysavik.ar.utils.ArLifecycle;

import java.io.FileNotFoundException;
import java.io.IOException;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public final class VideoArHolder extends ArBaseRenderable implements SurfaceTexture.OnFrameAvailableListener, ArPlaceable, ArLifecycle
{
    /**
     * Two triangles, 0-1-2 and 2-3-0, cover the quad whose corners the vertex arrays list in order
     * around its edge.
     */
    private static final short INDICES[] =
            {
                    0, 1, 2,
                    2, 3, 0
            };
    /**
     * The vertex shader multiplies each position by camTransform and passes the texture coordinate
     * through unchanged.
     */
    String vertexShaderSource =  "attribute highp vec4 a_position; \n" +
            "attribute highp vec2 a_texCoord0;" +
            "uniform highp mat4 camTransform;" +
            "varying highp vec2 varTexCoordinate;" +
            "void main() \n" +
            "{ \n" +
            " gl_Position = camTransform * a_position; \n" +
            " varTexCoordinate = a_texCoord0;\n" +
            "} \n";
    /**
     * The fragment shader samples an external OES texture, the kind a SurfaceTexture fills with
     * decoded frames, so the image-external extension is required.
     */
    String fragmentShaderSource =  "#extension GL_OES_EGL_image_external : require\n" +
            "uniform samplerExternalOES texture;" +
            "varying highp vec2 varTexCoordinate;" +
            "void main()                 \n" +
            "{                           \n" +
            "  gl_FragColor = texture2D(texture, varTexCoordinate);    \n" +
            "}";
    private MediaPlayer mediaPlayer;
    private VideoContent content;
    /**
     * Set when playback is asked for before preparation finishes, or after a failed start, so
     * onPrepared leaves the player running instead of pausing it.
     */
    private boolean resumeRequested;
    /**
     * Rotation metadata as text. onPrepared handles "90", "180" and "270", and any other value
     * uses the unrotated coordinates.
     */
    private String rotation = "0";
    private SurfaceTexture surfaceTexture;
    private ShaderProgram shaderProgram;
    private Mesh mesh;
    private int textureId;
    private int[] textureHandles = new int[1];
    private boolean videoPrepared = false;
    /**
     * Written by the SurfaceTexture callback and read in renderVideo, both under this object's
     * monitor.
     */
    private boolean frameAvailable = false;
    /** Dimensions of the rendered video */
    private int videoWidth;
    private int videoHeight;

    private boolean selected = false;
    /**
     * Set by stopPlayback or a player error, and cleared by canDraw after resetting the player.
     * renderVideo draws nothing while it is true.
     */
    private boolean released = false;
    /**
     * The constructor always sets this to true. onReady acts only when it is false, and dispose
     * frees the mesh only when it is true.
     */
    private boolean ownsMesh = false;

    /**
     * Counts player rebuilds after a failed start in onPrepared; at most three are tried.
     */
    private int retryCount = 0;

    private Matrix4 tmpMatrix = new Matrix4();

    private int drawMode = GLES20.GL_TRIANGLES;
    private com.badlogic.gdx.graphics.Camera camera;
    private ArSizeListener readyListener;

    public VideoArHolder(Matrix4 transform, com.badlogic.gdx.graphics.Camera camera, int textureId)
    {
        super(transform);

        mesh = new Mesh( true, 4, 6,
                VertexAttribute.Position(),
                VertexAttribute.TexCoords(0));
        // Each vertex is five floats: x, y, z, then u, v. The positions are all zero until
        // onPrepared replaces them with the fitted bounds.
        mesh.setVertices(new float[]
                {
                        0, 0, 0,
                        0, 1,
                        0, 0, 0,
                        1, 1,
                        0, 0, 0,
                        0, 1,
                        0, 0, 0,
                        0, 0
                });
        mesh.setIndices(INDICES);
        this.camera = camera;
        drawMode = GLES20.GL_TRIANGLES;
        ownsMesh = true;
        shaderProgram = new ShaderProgram(vertexShaderSource, fragmentShaderSource);

        this.textureId = textureId;
        // SurfaceTexture attaches to the GL context current on this thread, so the constructor
        // must run on the GL thread, with the texture bound to unit 0 first.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);

        initializeMediaPlayer();
    }

    private void initializeMediaPlayer()
    {
        // The player is created under playerLock and one waiter is woken, so a canDraw blocked on
        // a null player can continue.
        synchronized (playerLock)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            new StringBuilder("initializeMediaPlayer after w ").append(Gdx.graphics.getWidth()).append(" h ").append(Gdx.graphics.getHeight());
            playerLock.notify();
        }

    }

    @Override
    public final boolean canDraw(FileHandle fileHandle) throws FileNotFoundException
    {
        // A missing file throws before any state changes.
        if (!fileHandle.exists()) throw new FileNotFoundException("Could not find file: " + fileHandle.path());

        content = new VideoContent(fileHandle.path());
        // stopPlayback clears videoPrepared and sets released, so nothing renders until the new
        // file is prepared.
        stopPlayback();

        // If onPrepared has nulled the player during a retry, this waits on playerLock until
        // initializeMediaPlayer sets a new one. An interrupt returns false without loading.
        if (mediaPlayer == null)
        {
            synchronized (playerLock)
            {
                while (mediaPlayer == null)
                {
                    try
                    {
                        playerLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return false;
                    }
                }
            }
        }

        // reset returns the player to its idle state so a new data source can be set; released is
        // cleared only after that.
        mediaPlayer.reset();
        released = false;
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnPreparedListener(new PreparedListener());
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // An error marks the video released so it stops rendering. Returning false lets
                // the player go on to call its completion listener.
                released = true;
                String.format("Error occured: %d, %d\n", what, extra);
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
            }
        });

        String fileName = fileHandle.file().getAbsolutePath();
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        try
        {
            try
            {
                // Classpath files and internal files missing on disk are read from the APK assets
                if (fileHandle.type() == Files.FileType.Classpath || (fileHandle.type() == Files.FileType.Internal && !fileHandle.file().exists()))
                {
                    // The asset is looked up by file name alone, so directories in the handle's
                    // path play no part. The descriptor is closed once both the player and the
                    // retriever have been given it.
                    AssetFileDescriptor descriptor = ((AndroidApplicationBase) Gdx.app).getContext().getAssets()
                                                         .openFd(fileHandle.file().getName());
                    try
                    {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        metaRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    }
                    finally
                    {
                        descriptor.close();
                    }
                }
                else
                {
                    mediaPlayer.setDataSource(fileName);
                    metaRetriever.setDataSource(fileName);
                }

                // Rotation defaults to "0" and is read only on API 17 and above; an empty or
                // missing value keeps "0".
                this.rotation = "0";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    String rotation = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (!TextUtils.isEmpty(rotation)) {
                        this.rotation = rotation;
                    }
                }
            }
            finally
            {
                // The retriever is released whether or not setting the source or reading metadata
                // threw.
                metaRetriever.release();
            }

            // The Surface routes decoded frames into the SurfaceTexture's GL texture; the local
            // Surface object is released after the player has been given it.
            Surface surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();
            // prepareAsync returns at once, and PreparedListener.onPrepared continues the setup.
            mediaPlayer.prepareAsync();
        }
        catch (IOException e)
        {
            new StringBuilder("e ").append(e.getMessage());
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public final void onReady()
    {
        if (!ownsMesh && readyListener != null) readyListener.onReady();
    }



    @Override
    public final boolean render(Matrix4 las, boolean onlyMvp)
    {
        return renderVideo(las, onlyMvp);
    }

    @Override
    public final void onSelected()
    {
        super.onSelected();
        selected = true;
        resume();
    }

    @Override
    public final void releaseItem()
    {
        super.releaseItem();
        pause();
        selected = false;
    }

    /**
     * Returns false once released and true while preparation is pending. Otherwise it returns the
     * negated released flag after drawing.
     */
    private boolean renderVideo(Matrix4 combinedMatrix, boolean onlyMvp)
    {
        //Don't render the video if it has been released
        if (released) return false;
        if (videoPrepared)
        {
            if (!onlyMvp)
            {
                synchronized (this)
                {
                    // At most one pending frame is latched per call. onlyMvp passes skip the
                    // texture update but still draw, always passing false to the base render.
                    if (frameAvailable)
                    {
                        surfaceTexture.updateTexImage();
                        frameAvailable = false;
                    }
                }
            }
            super.render(combinedMatrix, false);
            return !released;
        }
        return true;
    }

    @Override
    protected final void drawContent(Matrix4 matrixToUse)
    {

        // The result is source times one minus destination alpha plus destination times its alpha.
        // Video shows where destination alpha is low, and existing color stays where it is high.
        GLES20.glBlendFunc(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        // The matrix is copied first so the caller's matrix is left untouched. Matrix4.mul stores
        // the product of the copy and baseTransform back in the copy.
        tmpMatrix.set(matrixToUse);
        Matrix4.mul(this.tmpMatrix.val, this.baseTransform.val);

        shaderProgram.begin();
        shaderProgram.setUniformMatrix("camTransform", tmpMatrix);

        mesh.render(shaderProgram, drawMode);
        shaderProgram.end();
    }

    /**
     * Stops the player only if it is playing, then marks the video unprepared and released so
     * render and pause skip it.
     */
    private void stopPlayback()
    {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
        videoPrepared = false;
        released = true;
    }

    @Override
    public final void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // May be called on another thread. Only a flag is set here, and the texture update happens
        // on the GL thread in renderVideo.
        synchronized (this)
        {
            frameAvailable = true;
        }
    }

    @Override
    public final ArContent getContent()
    {
        return content;
    }

    @Override
    public final void pause()
    {
        // Pausing is skipped before preparation, when the player has no prepared stream to pause.
        if (videoPrepared)
        {
            mediaPlayer.pause();
        }
    }

    /**
     * Playback starts only while selected, and before preparation the request is kept for
     * onPrepared. selected is cleared on every call, so each start needs a new onSelected.
     */
    @Override
    public final void resume()
    {
        new StringBuilder("resume ").append(videoPrepared).append(" mSelected ").append(selected);
        if (selected)
        {
            if (videoPrepared)
            {
                mediaPlayer.start();
            }
            else
            {
                resumeRequested = true;
            }
        }
        selected = false;
    }

    @Override
    protected final float getHeight()
    {
        return videoHeight;
    }

    @Override
    protected final float getWidth()
    {
        return videoWidth;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public final void dispose()
    {
        // Playback stops before the player is released. detachFromGLContext requires the GL
        // context current on the calling thread, so dispose must run on the GL thread.
        stopPlayback();
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
        }
        surfaceTexture.detachFromGLContext();
        surfaceTexture.release();
        if (shaderProgram != null) shaderProgram.dispose();
        if (ownsMesh && mesh != null) mesh.dispose();
        super.dispose();
    }

    @Override
    public final boolean isVisible()
    {
        return true;
    }

    @Override
    protected final Matrix4 createTransform()
    {
        return new Matrix4();
    }

    @Override
    public final void loadVideo(String path) throws FileNotFoundException
    {
        // content is set here and set again from the handle's path inside canDraw, which reads
        // from Gdx internal files.
        content = new VideoContent(path);
        canDraw(Gdx.files.internal(path));
    }

    /**
     * Activation is ignored; playback follows onSelected and releaseItem instead.
     */
    @Override
    public final void setActive(boolean active)
    {

    }

    /**
     * Guards creation of mediaPlayer and lets canDraw wait while the player is being replaced.
     */
    Object playerLock = new Object();

    private final class PreparedListener implements MediaPlayer.OnPreparedListener
    {
        @Override
        public final void onPrepared(MediaPlayer mediaPlayer)
        {
            // The video dimensions become the source size that getWidth and getHeight return to
            // fitBounds.
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            // For example, x -0.5, y -0.25, width 1 and height 0.5 give x from -0.5 to 0.5 and y
            // from -0.25 to 0.25.
            fitBounds(baseSize, getWidth(), getHeight(), bounds);
            new StringBuilder("onPrepared mRadius ").append(baseSize).append(" getSourceWidth ").append(getWidth()).append(" getSourceHeight ").append(getHeight());

            new StringBuilder("setMeshVertices() mRotation = ").append(rotation);
            // Texture coordinates are rotated to match the video's rotation metadata
            float verts[];
            // Corner positions stay the same in every case, and only the texture corner mapped to
            // each changes. By default v 0 lies on the top edge, at y + height, and the 90, 180
            // and 270 cases turn this mapping.
            switch (rotation)
            {
                case "90":
                    verts = new float[]
                            {
                                    bounds.x, bounds.y, 0, 1, 1,
                                    bounds.x + bounds.width, bounds.y, 0, 1, 0,
                                    bounds.x + bounds.width, bounds.y + bounds.height, 0, 0, 0,
                                    bounds.x, bounds.y + bounds.height, 0, 0, 1
                            };
                    break;
                case "180":
                    verts = new float[]
                            {
                                    bounds.x, bounds.y, 0, 1, 0,
                                    bounds.x + bounds.width, bounds.y, 0, 0, 0,
                                    bounds.x + bounds.width, bounds.y + bounds.height, 0, 0, 1,
                                    bounds.x, bounds.y + bounds.height, 0, 1, 1
                            };
                    break;
                case "270":
                    verts = new float[]
                            {
                                    bounds.x, bounds.y, 0, 0, 0,
                                    bounds.x + bounds.width, 0 + bounds.y, 0, 0, 1,
                                    bounds.x + bounds.width, bounds.y + bounds.height, 0, 1, 1,
                                    bounds.x, bounds.y + bounds.height, 0, 1, 0
                            };
                    break;
                default:
                    verts = new float[]
                            {
                                    bounds.x, bounds.y, 0, 0, 1,
                                    bounds.x + bounds.width, bounds.y, 0, 1, 1,
                                    bounds.x + bounds.width, bounds.y + bounds.height, 0, 1, 0,
                                    bounds.x, bounds.y + bounds.height, 0, 0, 0
                            };
            }
            mesh.setVertices(verts);
            new StringBuilder("mX = ").append(bounds.x).append(" mY = ").append(bounds.y).append(" mWidth = ").append(bounds.width).append(" mHeight = ").append(bounds.height);
            // The rebuilt vertices are moved by localTransform once here; drawContent applies
            // baseTransform on every frame after that.
            mesh.transform(localTransform);

            // The listener first gets the new size, and then onReady is posted to run on the
            // libGDX render thread.
            if (readyListener != null)
            {
                readyListener.onSizeChanged(bounds.width, bounds.height);
                Gdx.app.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        readyListener.onReady();
                    }
                });
            }

            // The start is tried after videoPrepared is set. The player is paused again at once
            // unless resumeRequested is true, so it waits for onSelected.
            videoPrepared = true;
            try
            {
                mediaPlayer.start();
                if (resumeRequested) return;
                mediaPlayer.pause();
            }
            catch (Exception e)
            {
                // A failed start counts as a resume request. Up to three times, the player is
                // released and rebuilt, and canDraw reloads the same path as an internal file.
                CysavikApp.reportNonFatal(e);
                resumeRequested = true;
                if (retryCount < 3)
                {
                    retryCount++;
                    mediaPlayer.release();
                    VideoArHolder.this.mediaPlayer = null;
                    initializeMediaPlayer();
                    try
                    {
                        canDraw(Gdx.files.internal(content.path));
                    }
                    catch (Exception e1)
                    {
                        CysavikApp.reportNonFatal(e1);
                    }
                }

            }
        }
    }

    /**
     * Parcelable content that carries only the video path. writeToParcel and the Parcel
     * constructor must write and read the same single string in the same order.
     */
    public static class VideoContent extends ArContent
    {
        public String path;

        public VideoContent(String path)
        {
            this.path = path;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(this.path);
        }

        protected VideoContent(Parcel in)
        {
            this.path = in.readString();
        }

        @Override
        public final Type getType()
        {
            return Type.VIDEO;
        }

        @Override
        public final boolean isEmpty()
        {
            return false;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Android's Parcel uses CREATOR to rebuild a VideoContent from the written path.
         */
        public static final Creator<VideoContent> CREATOR = new Creator<VideoContent>()
        {
            @Override
            public VideoContent createFromParcel(Parcel source)
            {
                return new VideoContent(source);
            }

            @Override
            public VideoContent[] newArray(int size)
            {
                return new VideoContent[size];
            }
        };

    }

}
