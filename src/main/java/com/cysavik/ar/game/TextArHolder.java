/*
 * Draws a text bitmap as a TextureShape with a white rounded backing panel behind it. render fills
 * the panel and two small round marks below it with blending on, then lets the base class draw the
 * text texture over them. applyScale keeps the panel renderer on the same world transform.
 * TextContent parcels the plain text string.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Matrix4;
import com.cysavik.ar.utils.RoundedRectDrawer;

import java.io.IOException;

public class TextArHolder extends TextureShape {
    public static String TAG = "TextArHolder";
    TextContent content;
    private final RoundedRectDrawer shapeRenderer = new RoundedRectDrawer();

    public TextArHolder(Matrix4 matrix, Bitmap text) {
        super(matrix, text, 0.0005f);
    }

    @Override
    public final boolean render(Matrix4 view, boolean batchDraw) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        shapeRenderer.setMatrix(view);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.getColor().set(1.0f, 1.0f, 1.0f, 0.9f);

        float width = bounds.width;
        float pad = 0.07f;

        // The panel is at least 0.3 wide. For width 0.1 the pad grows from 0.07 to 0.2, giving
        // 0.3; for width 0.5 it stays 0.07, giving 0.57.
        if (width + pad < 0.3f) {
            pad += 0.3f - (width + pad);
        }

        float x = bounds.x - pad / 2;
        float w = bounds.width + pad;
        // Height gains 0.04 and y drops 0.02, leaving 0.02 above and below the text.
        float h = bounds.height + 0.04f;
        float y = bounds.y - 0.02f;
        float radius = h / 2;

        // The corner radius is half the height, capped at 0.04.
        radius = 0.04f > radius ? radius : 0.04f;
        shapeRenderer.drawRoundedRect(x, y, w, h, radius);

        float eX = 180f;
        float eR = 0.022f;
        // Both marks sit at 70% of the panel width on its bottom edge; the circle is offset 1.6
        // radii right and down and uses 0.6 of the radius.
        float cx = 0.7f * w + x;
        shapeRenderer.arc(cx, y, eR, eX, 180f, 20);
        shapeRenderer.circle(cx + eR * 1.6f, y - eR * 1.6f, eR * 0.6f, 40);

        shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);

        // Blending is turned off before the text pass, which the base class draws on top of the
        // panel.
        return super.render(view, batchDraw);
    }

    @Override
    public void dispose() {
        super.dispose();
        shapeRenderer.dispose();
    }

    @Override
    public final void applyScale() {
        super.applyScale();
        shapeRenderer.applyTransform(worldTransform);
    }

    @Override
    public final void loadVideo(String content) throws IOException {
    }

    @Override
    public final ArContent getContent() {
        return content;
    }

    public static class TextContent extends ArContent {
        public static final Creator<TextContent> CREATOR = new Creator<TextContent>() {
            @Override
            public TextContent[] newArray(int i) {
                return new TextContent[i];
            }

            @Override
            public TextContent createFromParcel(Parcel parcel) {
                return new TextContent(parcel);
            }
        };
        public String text;

        public TextContent(String text) {
            this.text = text;
        }

        @Override
        public final Type getType() {
            return Type.TEXT;
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(text);
        }

        protected TextContent(Parcel parcel) {
            this.text = parcel.readString();
        }
    }
}
