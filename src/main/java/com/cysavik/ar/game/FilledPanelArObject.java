/*
 * Text panel that draws a filled rounded backing rectangle and then its text texture on top of it.
 * Alpha blending is on only while the rectangle is drawn, and the texture goes through the sprite
 * batch at the current alpha. Touch placement aligns the panel to the camera, with the text anchor
 * raised by 0.37 × yOffset.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class FilledPanelArObject extends TextArObject {
    public static String TAG2 = "k";

    public FilledPanelArObject(Matrix4 transform, Bitmap result) {
        super(transform, result);
    }

    @Override
    public final boolean render(Matrix4 arToWorld, boolean validPosition) {
        Gdx.gl.glEnable(GL10.GL_BLEND);
        Gdx.gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setShader(shader);
        // The panel is 150 wider and 20 taller than the text bounds, e.g. bounds x -50, width 100:
        // x = -125, w = -250, drawn from x - w = 125 with width -250, so it spans -125 to 125.
        float x = bounds.x - 75;
        float w = -(bounds.width + 150);
        float h = -(bounds.height + 20);
        float y = bounds.y + 10;
        float radius = .02f;
        if (radius > h / 2) radius = h / 2;
        renderer.drawRoundedRect(x - w, y, w, h, radius);
        renderer.end();
        Gdx.gl.glDisable(GL10.GL_BLEND);

        // draw text
        batch.begin();
        batch.setProjectionMatrix(renderer.projection);
        batch.setColor(batch.getColor().r, batch.getColor().g, batch.getColor().b, alpha);
        // The negative height flips the texture vertically so it draws the same way up as the
        // panel.
        batch.draw(texture, bounds.x, bounds.y, bounds.width, -bounds.height);
        batch.flush();
        batch.end();

        return true;
    }

    @Override
    public final boolean checkTouch(Vector3 modelPosition, Vector3 offsetPosition, float yOffset, com.badlogic.gdx.graphics.Camera camera, Vector3 fakeModelPosition) {
        // A new vector is passed because alignToCamera projects it in place, e.g. yOffset 1 raises
        // the anchor's y by 0.37.
        return alignToCamera(modelPosition, camera,
                new Vector3(offsetPosition.x, yOffset * .37f + offsetPosition.y, offsetPosition.z), fakeModelPosition);
    }
}
