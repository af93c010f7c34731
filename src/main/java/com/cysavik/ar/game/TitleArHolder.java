/*
 * Draws a title bitmap as a TextureShape passed 0.0017f, and keeps a TitleContent built from the
 * title text and the colour given to the constructor. TitleContent stores that colour as style and
 * parcels style first, then text.
 */
package com.cysavik.ar.game;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.text.TextUtils;

import com.badlogic.gdx.math.Matrix4;

public final class TitleArHolder extends TextureShape {
    TitleContent content;

    public TitleArHolder(Matrix4 matrix, Bitmap title, String text, int color) {
        super(matrix, title, 0.0017f);
        content = new TitleContent(text, color);
    }

    @Override
    public final ArContent getContent() {
        return content;
    }

    public static class TitleContent extends ArContent {
        public static final Creator<TitleContent> CREATOR = new Creator<TitleContent>() {
            @Override
            public TitleContent[] newArray(int i) {
                return new TitleContent[i];
            }

            @Override
            public TitleContent createFromParcel(Parcel parcel) {
                return new TitleContent(parcel);
            }
        };

        public int style;
        public String text;

        public TitleContent(String text, int style) {
            this.style = style;
            this.text = text;
        }

        @Override
        public final boolean isEmpty() {
            // Null or empty text counts as empty, so ArContent.isValid rejects it and
            // toMediaAttach returns null.
            return TextUtils.isEmpty(text);
        }

        @Override
        public final Type getType() {
            return Type.TITLE;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(style);
            parcel.writeString(text);
        }

        protected TitleContent(Parcel parcel) {
            style = parcel.readInt();
            text = parcel.readString();
        }
    }
}
