/*
 * Abstract parcelable base for content placed in the AR scene, carrying a type tag and an
 * emptiness test that each subclass supplies. The static helpers reject null or empty content
 * first; toMediaAttach then builds an ARMediaAttach by casting to the concrete subclass chosen by
 * getType. Each Type constant names the ArBitmapHolderFactory.TYPE for its holder, or null for
 * CONTROL.
 */
package com.cysavik.ar.game;

import android.os.Parcelable;

import com.cysavik.ar.utils.ArBitmapHolderFactory;
import com.cysavik.database2.ARMediaAttach;
import com.cysavik.database2.ChatImage;
import com.cysavik.database2.ChatVideo;

import java.util.Locale;

public abstract class ArContent implements Parcelable {
    /**
     * Проверка содержимого
     *
     * @param content content
     * @return bool
     */
    public static boolean isValid(ArContent content) {
        // Relies on the subclass's isEmpty: a TitleContent with empty text is invalid, while image
        // and text content are never empty.
        return content != null && !content.isEmpty();
    }

    /**
     * Returns null for null or empty content. The type string is the lower-case constant name,
     * such as "image". Any content whose type is not IMAGE must be a VideoArHolder.VideoContent,
     * because the else branch casts to it.
     */
    public static ARMediaAttach toMediaAttach(ArContent content) {
        if (content == null || content.isEmpty()) return null;

        ARMediaAttach attach = new ARMediaAttach();
        attach.setType(content.getType().toString());

        if (content.getType() == Type.IMAGE) {
            ChatImage chatImage = new ChatImage();
            chatImage.setLocal_path(((ImageArHolder.ImageContent) content).path);

            attach.setImage(chatImage);
        } else {
            ChatVideo chatVideo = new ChatVideo();
            chatVideo.setOriginal_path(((VideoArHolder.VideoContent) content).path);

            attach.setVideo(chatVideo);
        }

        return attach;
    }

    public abstract Type getType();

    public abstract boolean isEmpty();

    public enum Type {
        IMAGE {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                return ArBitmapHolderFactory.TYPE.MEDIA;
            }
        },
        VIDEO {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                return ArBitmapHolderFactory.TYPE.MEDIA;
            }
        },
        TEXT {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                return ArBitmapHolderFactory.TYPE.TEXT;
            }
        },
        ANIMATIONS {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                return ArBitmapHolderFactory.TYPE.ANIMATION;
            }
        },
        TITLE {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                return ArBitmapHolderFactory.TYPE.TITLE;
            }
        },
        CONTROL {
            @Override
            public final ArBitmapHolderFactory.TYPE getArBitmapHolder() {
                // CONTROL has no holder type, so callers get null here.
                return null;
            }
        };

        @Override
        public String toString() {
            // Locale.ENGLISH makes the lower-casing independent of the device locale, so TITLE
            // always gives "title".
            return super.toString().toLowerCase(Locale.ENGLISH);
        }

        public abstract ArBitmapHolderFactory.TYPE getArBitmapHolder();
    }
}
