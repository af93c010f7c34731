/*
 * Sprite that shows a front image and, while active, grows it toward its maximum size while a back
 * image expands behind it from nothing to that same maximum. When inactive, the reveal resets and
 * the front shrinks back to base size at a lower alpha. isLocked reports true once the reveal is
 * one step from completion. Both bitmaps are copied into textures at construction and freed in
 * dispose.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.ar.utils.BitmapConverter;
import com.cysavik.ar.utils.Bounds;

import java.io.FileNotFoundException;

public final class RevealArSprite extends BaseArObject {

    private Texture backTexture;
    private Texture frontTexture;

    private com.badlogic.gdx.graphics.g2d.SpriteBatch batch;
    private float revealStep;
    private float revealProgress;
    private boolean finished;
    private Bounds backBounds;

    public RevealArSprite(Matrix4 transform, Bitmap front, Bitmap back) {
        super(transform);

        // Each bitmap becomes a Pixmap, is drawn into a new RGBA8888 texture of the same size, and
        // the pixmap is then disposed because the texture holds the pixels.
        Pixmap pixmap = BitmapConverter.toPixmap(front);
        frontTexture = new Texture(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);
        frontTexture.draw(pixmap, 0, 0);
        pixmap.dispose();

        pixmap = BitmapConverter.toPixmap(back);
        backTexture = new Texture(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);
        backTexture.draw(pixmap, 0, 0);
        pixmap.dispose();
    }

    @Override
    protected Matrix4 createTransform() {
        // The batch's transform matrix becomes worldTransform, so applyScale writes straight into
        // what the batch draws with.
        batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
        return batch.getTransformMatrix();
    }

    @Override
    public void setScale(float unitScale) {
        // backBounds exists only after layout, so layout must run before the first active render.
        backBounds = new Bounds();
        super.setScale(unitScale);
        // With revealProgress at 0 and baseSize 0.4, maxSize is 0.6 and the step is 0.6 / 45 ≈
        // 0.0133, so the reveal takes about 45 active frames.
        revealStep = (maxSize - revealProgress) / 45;
    }

    @Override
    public float getHeight() {
        return frontTexture.getHeight();
    }

    @Override
    public float getWidth() {
        return frontTexture.getWidth();
    }

    @Override
    public boolean render(Matrix4 matrix4, boolean validPosition) {
        batch.begin();
        batch.setProjectionMatrix(matrix4);

        if (active) {
            alpha = 0.75f;

            if (currentSize < maxSize) {
                // Growth is 0.01 per frame, e.g. 0.4 to 0.6 takes about 20 frames, and the last
                // step can go past maxSize by less than 0.01.
                currentSize += 0.01;
                fitBounds(currentSize, frontTexture.getWidth(), frontTexture.getHeight(), bounds);
            }

            if (revealProgress < maxSize) {
                revealProgress += revealStep;
                fitBounds(revealProgress, backTexture.getWidth(), backTexture.getHeight(), backBounds);

                float nextStep = revealProgress + revealStep;
                // finished is set one step early, as soon as the next step would reach maxSize.
                if (nextStep >= maxSize && !finished) {
                    finished = true;
                }
            }

            batch.draw(backTexture, backBounds.x, backBounds.y, backBounds.width, backBounds.height);
        } else {
            // Turning inactive clears progress and finished, so the next activation restarts the
            // reveal from zero with the same step.
            finished = false;
            alpha = 0.4f;
            revealProgress = 0;
            if (currentSize > baseSize) {
                currentSize -= 0.01;
                fitBounds(currentSize, frontTexture.getWidth(), frontTexture.getHeight(), bounds);
            }
        }

        // setColor comes after the back texture is drawn, so this alpha applies to the front
        // texture.
        batch.setColor(batch.getColor().r, batch.getColor().g, batch.getColor().b, alpha);
        batch.draw(frontTexture, bounds.x, bounds.y, bounds.width, bounds.height);
        batch.flush();
        batch.end();
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        batch.dispose();
        frontTexture.dispose();
        backTexture.dispose();
    }

    @Override
    public boolean isLocked() {
        return finished;
    }

    @Override
    public ArContent getContent() {
        return null;
    }

    @Override
    public void loadVideo(String idString) throws FileNotFoundException {
    }
}
