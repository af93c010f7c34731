/*
 * Draws a text label as a translucent rounded panel with an arc and a circle beside it, then the
 * label texture on top. It is realigned to face the camera on each touch check. The shapes are
 * filled with blending on, using the inherited renderer and shader color. The texture is then
 * drawn through the inherited batch with the renderer's projection and the object's alpha, flipped
 * vertically by its negative height.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

public final class ArcIndicator extends TextArObject
{

    public ArcIndicator(Matrix4 transform, Bitmap bitmap)
    {
        super(transform, bitmap);
    }

    @Override
    public final boolean checkTouch(Vector3 position, Vector3 normal, float radius, com.badlogic.gdx.graphics.Camera camera, Vector3 fingerPoint)
    {
        // bounds.x is overwritten with -1100 on every touch check, before the object is
        // aligned.
        bounds.x = -1.1f * 1000;
        // The normal's y is raised by 18.5% of the radius before alignToCamera decides the result;
        // a radius of 0.2 lifts it by 0.037.
        return alignToCamera(position, camera, new Vector3(normal.x, radius * 0.185f + normal.y, normal.z), fingerPoint);
    }

    @Override
    public final boolean render(Matrix4 localTransform, boolean onlyMvp)
    {
        Gdx.gl.glEnable(GLES20.GL_BLEND);
        Gdx.gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(shader);
        float x = ( bounds.x-75);
        // Both sizes are negated. For example, a bounds width of 100 gives a width of -250.
        float width = -(bounds.width +150);
        float height = -(bounds.height +20);
        float y = (bounds.y+10);

        float ARC_RADIUS = -55f;
        // ARC_DISTANCE follows the negated width, so a width of -250 gives -175 and puts the arc
        // center at x + 175.
        float ARC_DISTANCE = width * 0.70f;

        float radius = height / 2f;

        // A radius of 0.02 or more, or NaN, is replaced by 0.02. Smaller values are kept, such as
        // the negative ones a positive bounds height produces.
        if (!(radius < 0.02f))
            radius = 0.02f;

        renderer.drawRoundedRect(x - width, y, width, height, radius);
        renderer.arc(x - ARC_DISTANCE, y, ARC_RADIUS, 180f, 180f, 20);

        new StringBuilder("radius = ").append(radius).append(" ARC_RADIUS = ").append(ARC_RADIUS).append(" arcX = ").append(x - ARC_DISTANCE).append(" x = ").append(x).append(" y = ").append(y);
        renderer.circle(x - ARC_DISTANCE + 88, y + 88, ARC_RADIUS + 22, 40);

        renderer.end();
        Gdx.gl.glDisable(GLES20.GL_BLEND);


        batch.begin();
        batch.setProjectionMatrix(renderer.projection);
        batch.setColor(batch.getColor().r, batch.getColor().g, batch.getColor().b, alpha);
        batch.draw(texture, bounds.x, bounds.y, bounds.width, -bounds.height);
        batch.flush();
        batch.end();
        return true;
    }
}
