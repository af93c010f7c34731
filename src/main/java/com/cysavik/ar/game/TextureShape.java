/*
 * Base for flat objects that show a bitmap as a texture. The constructor uploads the bitmap into
 * an RGBA8888 texture, sizes the bounds as the texture's pixel size times the given factor,
 * centers them on the origin, and passes one side to setSize. Each render draws the texture over
 * the bounds through a SpriteBatch. The batch's own transform matrix serves as the object's
 * transform, the given matrix as projection, and the object's alpha as color alpha.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.ar.utils.BitmapConverter;

import java.io.IOException;

abstract class TextureShape extends BaseArObject
{
    protected Texture texture;
    protected com.badlogic.gdx.graphics.g2d.SpriteBatch batch;

    public TextureShape(Matrix4 transform, Bitmap bitmap, float radius)
    {
        super(transform);
        Pixmap pix = BitmapConverter.toPixmap(bitmap);
        texture = new Texture(pix.getWidth(), pix.getHeight(), Pixmap.Format.RGBA8888);
        texture.draw(pix, 0, 0);
        pix.dispose();
        alpha = 0.75f;

        float width = getWidth();
        float height = getHeight();

        // Example: a 200×100 texture with radius 0.01 gives a size of 2×1, with x -1 and y
        // -0.5.
        bounds.width = width * radius;
        bounds.height = height * radius;

        // The width is chosen whenever width divided by height is positive, as it is for any
        // non-empty texture with a positive factor. A 0/0 ratio is NaN, which falls back to the
        // height.
        float baseSize = bounds.width / bounds.height > 0 ? bounds.width : bounds.height;

        bounds.x = -bounds.width / 2;
        bounds.y = -bounds.height / 2;

        setSize(baseSize);
    }

    @Override
    protected final Matrix4 createTransform()
    {
        // The batch is created here and its own transform matrix is returned, so any edit to that
        // transform also moves what the batch draws.
        batch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
        return batch.getTransformMatrix();
    }

    @Override
    public boolean render(Matrix4 localTransform, boolean onlyMvp)
    {
        batch.begin();
        batch.setProjectionMatrix(localTransform);
        batch.setColor(batch.getColor().r, batch.getColor().g, batch.getColor().b, alpha);
        batch.draw(texture, bounds.x, bounds.y, bounds.width, bounds.height);
        batch.flush();
        batch.end();
        return true;
    }

    @Override
    public void loadVideo(String imagePath) throws IOException
    {

    }

    @Override
    public void dispose()
    {
        // The base dispose runs first, then the batch and texture are freed; neither may be used
        // afterwards.
        super.dispose();
        batch.dispose();
        texture.dispose();
    }

    @Override
    public float getWidth()
    {
        return texture.getWidth();
    }

    @Override
    public float getHeight()
    {
        return texture.getHeight();
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    @Override
    public float getRadius()
    {
        // A fixed pick radius: ArTouchHandler counts a ray passing within 0.15 of the position as
        // a hit.
        return .15f;
    }
}
