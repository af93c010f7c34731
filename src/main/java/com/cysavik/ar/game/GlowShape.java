/*
 * Base for shapes drawn with a soft white glow behind their content. render turns off depth
 * writes, turns on blending, draws a three-stop gradient rounded rectangle over the bounds, lets
 * the subclass draw on top, and then restores both states. setScale keeps a fifth of the base size
 * for the glow, and applyScale passes the world transform to the drawer.
 */
package com.cysavik.ar.game;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.ar.utils.RoundedRectDrawer;

public abstract class GlowShape extends BaseArObject
{
    protected RoundedRectDrawer drawer = new RoundedRectDrawer();
    protected float scale;

    GlowShape(Matrix4 transform)
    {
        super(transform);
    }

    @Override
    public boolean render(Matrix4 las, boolean onlyMvp)
    {
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        drawShapes(las, GLES20.GL_ZERO);
        drawContent(las);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);
        return true;
    }

    protected void drawShapes(Matrix4 matrix, int dstAlpha)
    {
        GLES20.glDepthMask(false);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source color is discarded and destination color kept, so the glow changes only alpha.
        // The new alpha is the source alpha squared plus dstAlpha times the old alpha; render
        // passes GL_ZERO, which replaces the old alpha outright.
        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_SRC_COLOR, dstAlpha);

        drawer.setMatrix(matrix);
        drawer.begin(ShapeRenderer.ShapeType.Filled);

        Color centerColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
        Color midColor = new Color(1.0f, 1.0f, 1.0f, 0.09f);
        Color outerColor = new Color(1.0f, 1.0f, 1.0f, 0.05f);

        drawer.drawGradientRoundedRect(bounds.x, bounds.y, bounds.width, bounds.height, scale, scale / 8.0f, outerColor, midColor, centerColor);
        drawer.end();
    }

    @Override
    public final void applyScale()
    {
        super.applyScale();
        drawer.applyTransform(worldTransform);
    }

    @Override
    public final void setScale(float baseSize)
    {
        super.setScale(baseSize);
        // Example: a base size of 1 gives a glow size of 0.2, and drawShapes passes 0.025 as its
        // second size.
        scale = baseSize / 5f;
    }

    protected abstract void drawContent(Matrix4 las);
}
