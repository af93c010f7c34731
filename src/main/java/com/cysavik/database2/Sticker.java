package com.cysavik.database2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cysavik.app.CysavikApp;
import com.cysavik.database1.StickerCategory;
import com.cysavik.database1.StickerPack;
import com.cysavik.database1.StickerStruct;
import com.cysavik.util.ids.StickerFrameCache;
import com.cysavik.util.sticker.StickerCache;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker. The key is the server id. Names carry the "sticker_" prefix; the name without it
 * names the bundled art and the downloaded frame files. The fields below the stored ones only
 * live in memory (selection source, progress in the store, play state).
 */
public class Sticker extends StickerBase implements Parcelable, Cloneable, com.cysavik.model.stickers.StickerListItem {

    public static final String NAME_PREFIX = "sticker_";

    public enum ProgressStatus {
        UNCERTAIN, SHOW, HIDE, AFTER_FULL_LOAD
    }

    private transient String selectFromTagId;
    private transient String selectFromCategoryId;
    private transient ProgressStatus progressStatus = ProgressStatus.HIDE;
    private transient boolean needPlaySticker;

    public Sticker() {
    }

    public Sticker(Long server_id) {
        super(server_id);
    }

    public Sticker(Long server_id, String name, Long group, String file_url, String preview, boolean visible, int position, String prediction_str, String tags_ids) {
        super(server_id, name, group, file_url, preview, visible, position, prediction_str, tags_ids);
    }

    /** "sticker_hello" gives "hello"; a name without the prefix is returned as it is. */
    public String getNameWithoutPrefix() {
        if (name == null) {
            return null;
        }
        return name.startsWith(NAME_PREFIX) ? name.substring(NAME_PREFIX.length()) : name;
    }

    /** The frames of a downloaded sticker, or null when it has none yet. */
    public StickerStruct getStruct() {
        return server_id == null ? null : StickerFrameCache.getInstance().getStruct(server_id);
    }

    /**
     * The bundled resource of a sticker that ships with the app, as a one-frame movie, or null
     * when its frames must come from the download (getStruct).
     */
    public int[] getRawMovie() {
        Integer resId = StickerCache.getByName(getNameWithoutPrefix());
        return resId == null ? null : new int[]{resId};
    }

    /**
     * True when the sticker can be shown and sent at once: its art ships with the app or its
     * frames are downloaded (see StickerStruct.isIntegrityWeak).
     */
    public boolean isIntegrityWeak() {
        if (StickerPack.isPresetPack(group) || getRawMovie() != null) {
            return true;
        }
        StickerStruct struct = getStruct();
        return struct != null && struct.isIntegrityWeak();
    }

    /** The preview image to show; the file url stands in when there is no preview. */
    public String obtainPreview() {
        return preview != null ? preview : file_url;
    }

    /**
     * The server ids of the predicted stickers, read from the stored "predictions" JSON: either an
     * array of ids or an array of objects with an "id". Unreadable JSON gives an empty list.
     */
    public List<Long> getPredictionIdList() {
        List<Long> result = new ArrayList<>();
        if (prediction_str == null || prediction_str.isEmpty()) {
            return result;
        }
        try {
            JsonElement root = new JsonParser().parse(prediction_str);
            if (root.isJsonArray()) {
                JsonArray array = root.getAsJsonArray();
                for (JsonElement e : array) {
                    if (e.isJsonPrimitive()) {
                        result.add(e.getAsLong());
                    } else if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                        result.add(e.getAsJsonObject().get("id").getAsLong());
                    }
                }
            }
        } catch (RuntimeException e) {
            CysavikApp.reportNonFatal(e);
        }
        return result;
    }

    public String getSelectFromTagId() {
        return selectFromTagId;
    }

    public void setSelectFromTagId(String selectFromTagId) {
        this.selectFromTagId = selectFromTagId;
    }

    public String getSelectFromCategoryId() {
        return selectFromCategoryId;
    }

    public void setSelectFromCategoryId(String selectFromCategoryId) {
        this.selectFromCategoryId = selectFromCategoryId;
    }

    public ProgressStatus getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(ProgressStatus progressStatus) {
        this.progressStatus = progressStatus;
    }

    public boolean isNeedPlaySticker() {
        return needPlaySticker;
    }

    public void setNeedPlaySticker(boolean needPlaySticker) {
        this.needPlaySticker = needPlaySticker;
    }

    /** Equality is by server id. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Sticker)) {
            return false;
        }
        Long other = ((Sticker) o).server_id;
        return server_id != null && server_id.equals(other);
    }

    @Override
    public int hashCode() {
        return server_id == null ? 0 : server_id.hashCode();
    }

    @Override
    public Sticker clone() {
        Sticker clone = null;
        try {
            clone = (Sticker) super.clone();
        } catch (Exception e) {
            CysavikApp.reportNonFatal(e);
        }
        return clone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(server_id);
        dest.writeString(name);
        dest.writeValue(group);
        dest.writeString(file_url);
        dest.writeString(preview);
        dest.writeByte(visible ? (byte) 1 : (byte) 0);
        dest.writeInt(position);
        dest.writeString(prediction_str);
        dest.writeString(tags_ids);
        dest.writeString(selectFromTagId);
        dest.writeString(selectFromCategoryId);
    }

    protected Sticker(Parcel in) {
        server_id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        group = (Long) in.readValue(Long.class.getClassLoader());
        file_url = in.readString();
        preview = in.readString();
        visible = in.readByte() != 0;
        position = in.readInt();
        prediction_str = in.readString();
        tags_ids = in.readString();
        selectFromTagId = in.readString();
        selectFromCategoryId = in.readString();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    /** Item type of a sticker row in sticker search lists (categories are 1). */
    @Override
    public int getItemType() {
        return 2;
    }

    @Override
    public StickerCategory getStickerCategory() {
        return null;
    }

    @Override
    public Sticker getSticker() {
        return this;
    }
}
