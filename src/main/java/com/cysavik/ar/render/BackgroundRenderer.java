/*
 * Draws the camera image as a full-screen quad from an external OES texture. The GL program,
 * attribute locations, buffers and texture id are public fields filled in elsewhere, and all must
 * be ready before draw. Each draw refreshes the display UVs only when the frame reports a geometry
 * change. It also turns depth testing and depth writes off for the quad and back on afterwards.
 */
package com.cysavik.ar.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.Nullable;

import com.google.ar.core.Frame;

import java.nio.FloatBuffer;

/**
 * Рисовалка фона
 */
public class BackgroundRenderer {
    public static final String TAG = "a";

    public static final float[] QUAD_COORDS =
            new float[]{
                    -1.0f, -1.0f, 0.0f, -1.0f, +1.0f, 0.0f, +1.0f, -1.0f, 0.0f, +1.0f, +1.0f, 0.0f,
            };

    /**
     * Texture v runs opposite to y: the bottom-left vertex (-1,-1) samples (0,1).
     */
    public static final float[] QUAD_TEXCOORDS =
            new float[]{
                    0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f,
            };

    public int texCoordAttrib;
    public int positionAttrib;
    public FloatBuffer quadCoords;
    public FloatBuffer uvCoords;
    public FloatBuffer displayUvCoords;
    public int program;
    public int textureId = -1;
    public int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;


    /**
     * A null frame skips the UV refresh, so the last displayUvCoords are reused.
     */
    public final void draw(@Nullable Frame frame) {
        if (frame != null && frame.hasDisplayGeometryChanged()) {
            // If display rotation changed (also includes viewport size change), uvs need refresh.
            frame.transformDisplayUvCoords(uvCoords, displayUvCoords);
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUseProgram(program);

        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, quadCoords);
        GLES20.glVertexAttribPointer(
                texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, displayUvCoords);

        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        // Four vertices in strip order make the two triangles that cover clip space.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);

        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        ShaderUtil.checkGLError("Draw");
    }
}
