package com.cysavik.database1;

import com.cysavik.database2.Sticker;
import com.cysavik.model.stickers.StickerListItem;
import com.google.gson.annotations.SerializedName;

/**
 * A sticker search category: a name and preview picture that stand for one tag.
 */
public class StickerCategory implements StickerListItem {

    /** Item type of a category row in sticker search lists (stickers are 2). */
    public static final int ITEM_TYPE = 1;

    @SerializedName(value = "id")
    protected Long id;
    @SerializedName(value = "name")
    protected String name;
    @SerializedName(value = "preview")
    protected String preview;
    @SerializedName(value = "tag_id")
    protected long tag_id;

    public StickerCategory() {
    }

    public StickerCategory(Long id) {
        this.id = id;
    }

    public StickerCategory(Long id, String name, String preview, long tag_id) {
        this.id = id;
        this.name = name;
        this.preview = preview;
        this.tag_id = tag_id;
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

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public long getTag_id() {
        return tag_id;
    }

    public void setTag_id(long tag_id) {
        this.tag_id = tag_id;
    }

    @Override
    public int getItemType() {
        return ITEM_TYPE;
    }

    @Override
    public StickerCategory getStickerCategory() {
        return this;
    }

    @Override
    public Sticker getSticker() {
        return null;
    }
}
