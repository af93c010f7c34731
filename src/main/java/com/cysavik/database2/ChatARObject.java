/*
 * Holds an AR chat object: its id, title text and color, body text, and two attached lists of AR
 * models and media. It converts that object to and from an Android Parcel, clones it, and builds a
 * Gson JSON tree from it. writeToParcel and the Parcel constructor must keep the same field order,
 * with a one-byte presence flag before the id and before each list. The plain adders create a
 * missing list directly, while the other adders first call the base getter. toJson always reads
 * models through getAr_models, and reads media through either getter, chosen by its flag.
 */
package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cysavik.app.CysavikApp;

import java.util.ArrayList;
import java.util.List;

public class ChatARObject extends ChatARObjectBase implements Parcelable, Cloneable {
    public ChatARObject() {
        super();
    }

    public ChatARObject(Long id) {
        super(id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A 0 byte stands for a null id, and no long follows it; for id 42 the parcel gets 1 and
        // then 42, which the Parcel constructor reads back in that order.
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(title_text);
        dest.writeString(title_color);
        dest.writeString(text);
        // The list flags keep null apart from an empty list: a null list writes only 0, while an
        // empty list writes 1 and then an empty list.
        if (ar_models == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(ar_models);
        }
        if (media == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(media);
        }
    }

    public static final Creator<ChatARObject> CREATOR = new Creator<ChatARObject>() {
        @Override
        public ChatARObject createFromParcel(Parcel in) {
            return new ChatARObject(in);
        }

        @Override
        public ChatARObject[] newArray(int size) {
            return new ChatARObject[size];
        }
    };

    public ChatARObject(Long id, String title_text, String title_color, String text) {
        super(id, title_text, title_color, text);
    }

    protected ChatARObject(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; a change on one side must be
        // mirrored on the other, or every later field is read from the wrong bytes.
        if (in.readByte() == 0) {
            this.id = null;
        } else {
            this.id = in.readLong();
        }
        this.title_text = in.readString();
        this.title_color = in.readString();
        this.text = in.readString();
        if (in.readByte() == 1) {
            ar_models = new ArrayList<ARModelAttach>();
            // The element types' class loaders are passed so the parcel can rebuild the
            // ARModelAttach and ARMediaAttach items.
            in.readList(ar_models, ARModelAttach.class.getClassLoader());
        } else {
            ar_models = null;
        }
        if (in.readByte() == 1) {
            media = new ArrayList<ARMediaAttach>();
            in.readList(media, ARMediaAttach.class.getClassLoader());
        } else {
            media = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ChatARObject clone() {
        // If super.clone throws, the exception is reported as non-fatal and null is returned, so
        // callers must allow for a null clone.
        ChatARObject clone = null;
        try {
            clone = (ChatARObject) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

    /**
     * Uses only the field already in memory, never the getter, and stamps the model with this
     * object's current id, which is still null before the row is inserted.
     */
    public void addNonSafeArModel(ARModelAttach model) {
        if (ar_models == null) {
            ar_models = new ArrayList<ARModelAttach>();
        }
        model.setAr_obj_id(id);
        ar_models.add(model);
    }

    public void addArModel(ARModelAttach model) {
        // The getter is tried only when the field is null; if the field is still null afterwards,
        // a new empty list is made before the model is added.
        if (ar_models == null) {
            // the getter may load the models from the database
            getAr_models();
            if (ar_models == null) {
                ar_models = new ArrayList<ARModelAttach>();
            }
        }
        model.setAr_obj_id(id);
        ar_models.add(model);
    }

    public void addNonSafeArMedia(ARMediaAttach model) {
        if (media == null) {
            media = new ArrayList<ARMediaAttach>();
        }
        model.setAr_obj_id(id);
        media.add(model);
    }

    public void addArMedia(ARMediaAttach model) {
        if (media == null) {
            // the getter may load the media from the database
            getMedia();
            if (this.media == null) {
                this.media = new ArrayList<ARMediaAttach>();
            }
        }
        model.setAr_obj_id(id);
        media.add(model);
    }

    /**
     * Returns the field as it is, without the getter, so the result may be null.
     */
    public List<ARMediaAttach> getNonSafeMedia() {
        return media;
    }

    public List<ARModelAttach> getNonSafeModels() {
        return ar_models;
    }

    @Nullable
    public JsonElement toJson(boolean safe) {
        JsonObject result = new JsonObject();
        JsonObject chatArText = new JsonObject();
        if (getText() != null) {
            chatArText.addProperty("text", getText());
        }

        if (getTitle_text() != null) {
            JsonObject title = new JsonObject();
            title.addProperty("text", getTitle_text());
            // The color is added even when null, and Gson then stores a JSON null under "color".
            title.addProperty("color", getTitle_color());
            chatArText.add("title", title);
        }

        JsonArray ar_models = new JsonArray();
        for (final ARModelAttach model : getAr_models()) {
            JsonObject ar_model_entity = new JsonObject();
            JsonObject ar_model_obj = new JsonObject();
            // A model entry carries its model's id, or 1 for a model without one (the editor's
            // own). Animations are added only when the model has a list.
            ar_model_obj.addProperty("id", model.getAr_model_id() != null ? model.getAr_model_id() : Long.valueOf(1));
            ar_model_entity.add("ar_model", ar_model_obj);
            List<String> animations = model.getAnimations();
            if (animations != null) {
                JsonArray animations_obj = new JsonArray();
                for (String animation : animations) {
                    animations_obj.add(animation);
                }
                ar_model_entity.add("animations", animations_obj);
            }
            ar_models.add(ar_model_entity);
        }

        chatArText.add("ar_models", ar_models);

        if (safe ? getMedia() != null : getNonSafeMedia() != null) {
            JsonArray media = new JsonArray();
            for (ARMediaAttach m : safe ? getMedia() : getNonSafeMedia()) {
                JsonObject mediaObj = new JsonObject();
                mediaObj.addProperty("position", m.getPosition());
                // A media entry counts as an image when its in-memory image is set; any other
                // entry is written as a video, and the same upload id goes under "image_id" or
                // "video_id".
                if (m.getNonSafeImage() != null) {
                    mediaObj.addProperty("type", "image");
                    mediaObj.addProperty("image_id", m.getUploadId());
                } else {
                    mediaObj.addProperty("type", "video");
                    mediaObj.addProperty("video_id", m.getUploadId());
                }
                media.add(mediaObj);
            }
            chatArText.add("media", media);
        }

        result.add("ar_object", chatArText);

        return result;
    }
}
