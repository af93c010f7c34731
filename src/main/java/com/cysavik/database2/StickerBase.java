package com.cysavik.database2;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "STICKER".
 */
public abstract class StickerBase {

    @SerializedName("id")
    protected Long server_id;
    @SerializedName("name")
    protected String name;
    @SerializedName("group")
    protected Long group;
    @SerializedName("file_url")
    protected String file_url;
    @SerializedName("preview")
    protected String preview;
    @SerializedName("visible")
    protected boolean visible;
    @SerializedName("position")
    protected int position;
    protected String prediction_str;
    protected String tags_ids;

    public StickerBase() {
    }

    public StickerBase(Long server_id) {
        this.server_id = server_id;
    }

    public StickerBase(Long server_id, String name, Long group, String file_url, String preview, boolean visible, int position, String prediction_str, String tags_ids) {
        this.server_id = server_id;
        this.name = name;
        this.group = group;
        this.file_url = file_url;
        this.preview = preview;
        this.visible = visible;
        this.position = position;
        this.prediction_str = prediction_str;
        this.tags_ids = tags_ids;
    }

    public Long getServer_id() {
        return server_id;
    }

    public void setServer_id(Long server_id) {
        this.server_id = server_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPrediction_str() {
        return prediction_str;
    }

    public void setPrediction_str(String prediction_str) {
        this.prediction_str = prediction_str;
    }

    public String getTags_ids() {
        return tags_ids;
    }

    public void setTags_ids(String tags_ids) {
        this.tags_ids = tags_ids;
    }

    /** Hook run by the DAO just before the values are bound for a save. */
    public void onBeforeSave() {
    }

}
