package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "STICKER_TAG".
 */
public class StickerTag {

    @SerializedName("id")
    protected Long id;
    @SerializedName("name")
    protected String name;
    protected java.util.List<String> stickers_ids;

    public StickerTag() {
    }

    public StickerTag(Long id) {
        this.id = id;
    }

    public StickerTag(Long id, String name, java.util.List<String> stickers_ids) {
        this.id = id;
        this.name = name;
        this.stickers_ids = stickers_ids;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.List<String> getStickers_ids() {
        return stickers_ids;
    }

    public void setStickers_ids(java.util.List<String> stickers_ids) {
        this.stickers_ids = stickers_ids;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
