/*
 * Shows a still image from a file path as a textured sprite in the AR scene, with a glow supplied
 * by GlowShape. The constructor loads the image through loadVideo. That sets the content record,
 * rotates the shape to undo the EXIF orientation and uploads a downsampled bitmap into a Texture.
 * Drawing takes two passes: drawShapes writes the sprite only into destination alpha and lets the
 * glow blend against it, then drawContent paints the sprite colour weighted by that alpha.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.opengl.GLES20;
import android.os.Parcel;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.ar.utils.BitmapConverter;
import com.cysavik.util.AppUtils;

import java.io.IOException;

public final class ImageArHolder extends GlowShape {
    private com.badlogic.gdx.graphics.g2d.SpriteBatch spriteBatch;
    private Texture texture;
    private ImageContent content;

    public ImageArHolder(Matrix4 matrix, String path) throws IOException {
        super(matrix);
        loadVideo(path);
    }

    @Override
    protected final Matrix4 createTransform() {
        // The batch's own transform matrix becomes the shape transform, so moves applied through
        // the base class change where the batch draws.
        spriteBatch = new com.badlogic.gdx.graphics.g2d.SpriteBatch();
        return spriteBatch.getTransformMatrix();
    }

    @Override
    public final float getHeight() {
        return texture.getHeight();
    }

    @Override
    public final float getWidth() {
        return texture.getWidth();
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

    @Override
    public final boolean render(Matrix4 cameraView, boolean updateAll) {
        super.render(cameraView, updateAll);
        return true;
    }

    @Override
    protected final void drawShapes(Matrix4 matrix, int dstBlend) {
        spriteBatch.begin();

        GLES20.glDepthMask(false);
        // Source factors of zero and a destination RGB factor of one leave the colours unchanged,
        // and destination alpha becomes dstA*(1-srcA). An opaque texel sets it to 0 and a
        // transparent one leaves it as it was.
        spriteBatch.setBlendFunctionSeparate(GLES20.GL_ZERO, GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        spriteBatch.setProjectionMatrix(matrix);
        spriteBatch.draw(texture, bounds.x, bounds.y, bounds.width, bounds.height);
        spriteBatch.flush();

        spriteBatch.end();

        // The glow is drawn after the sprite.
        super.drawShapes(matrix, GLES20.GL_DST_ALPHA);
    }

    @Override
    protected final void drawContent(Matrix4 matrix) {
        spriteBatch.begin();

        spriteBatch.enableBlending();

        // Output is src*(1-dstA) + dst*dstA: where the mask pass left alpha 0 the sprite colour
        // shows fully, and where alpha is 1 the existing pixel stays.
        spriteBatch.setBlendFunctionSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA, GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_DST_ALPHA);
        spriteBatch.setProjectionMatrix(matrix);
        spriteBatch.draw(texture, bounds.x, bounds.y, bounds.width, bounds.height);
        spriteBatch.flush();
        spriteBatch.end();
    }

    @Override
    public final void dispose() {
        super.dispose();
        spriteBatch.dispose();
        texture.dispose();
    }

    @Override
    public final void loadVideo(String path) throws IOException {
        content = new ImageContent(path);

        ExifInterface exif = new ExifInterface(path);
        final int SCALE_SIZE = 1920;
        int orientationNum = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        orientationNum = AppUtils.exifOrientationToDegrees(orientationNum);
        // Resetting first keeps repeated loads from stacking rotations; an orientation of 90
        // degrees turns the shape by -90 about Z.
        resetLocalTransform();
        rotateZ(-orientationNum);

        Bitmap image = AppUtils.decodeSampledBitmap(path, SCALE_SIZE);
        Pixmap pixmap = BitmapConverter.toPixmap(image);
        if (texture != null) {
            texture.dispose();
        }
        texture = new Texture(pixmap.getWidth(), pixmap.getHeight(), Pixmap.Format.RGBA8888);

        texture.draw(pixmap, 0, 0);
        // The pixmap is freed once its pixels are drawn into the texture, which holds its own
        // copy.
        pixmap.dispose();
    }

    @Override
    public final ArContent getContent() {
        return content;
    }

    public static class ImageContent extends ArContent {
        public static final Creator<ImageContent> CREATOR = new Creator<ImageContent>() {
            @Override
            public ImageContent[] newArray(int i) {
                return new ImageContent[i];
            }

            @Override
            public ImageContent createFromParcel(Parcel parcel) {
                return new ImageContent(parcel);
            }
        };
        public String path;

        public ImageContent(String path) {
            this.path = path;
        }

        @Override
        public final Type getType() {
            return Type.IMAGE;
        }

        @Override
        public final boolean isEmpty() {
            // Always false, so any non-null ImageContent passes ArContent.isValid, whatever its
            // path.
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(path);
        }

        protected ImageContent(Parcel parcel) {
            this.path = parcel.readString();
        }
    }
}
