package com.cysavik.database1;

import com.cysavik.database2.ARModel;
import com.cysavik.service.download.FileUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pribelio.data.model.Scene;
import com.telrorix.effects.model.EffectItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;


/**
 * Entity mapped to table "ANIMATION": one downloadable video effect of an animation group. Its
 * zip unpacks into the effects folder as name/ with name.json copied beside it.
 */
public class Animation implements EffectItem {

    @SerializedName("id")
    private Long id;
    @SerializedName("name")
    private String name;
    @SerializedName("file_url")
    private String fileUrl;
    @SerializedName("preview")
    private String preview;
    @SerializedName("group_id")
    private Long groupId;
    private transient boolean disabled;

    public Animation() {
    }

    public Animation(Long id) {
        this.id = id;
    }

    public Animation(Long id, String name, String fileUrl, String preview, Long groupId) {
        this.id = id;
        this.name = name;
        this.fileUrl = fileUrl;
        this.preview = preview;
        this.groupId = groupId;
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

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /** True when the effect was downloaded: its json sits in the effects folder. */
    public boolean exist() {
        return name != null && new File(FileUtils.getFilesDirPath() + "/effects/", name + ".json").exists();
    }

    /**
     * The effect's scene, read from name.json in the effects folder (written when the download is
     * unpacked). Null when the file is missing or unreadable.
     */
    public Scene obtainStruct() {
        if (name == null) return null;
        File json = new File(FileUtils.getFilesDirPath() + "/effects/", name + ".json");
        if (!json.exists()) return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(json), "UTF-8")) {
            Scene scene = new Gson().fromJson(reader, Scene.class);
            if (scene != null && scene.getName() == null) {
                scene.setName(name);
            }
            return scene;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId() {
        return id != null ? id : 0L;
    }

    /** Video effects are type 1 of the editor's effect list. */
    @Override
    public int getItemType() {
        return 1;
    }

    @Override
    public ARModel getArModel() {
        return null;
    }

    @Override
    public String getArAnimation() {
        return null;
    }

    @Override
    public Animation getVideoEffect() {
        return this;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Animation)) return false;
        Animation other = (Animation) o;
        return id != null ? id.equals(other.id) : other.id == null && name != null && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : (name != null ? name.hashCode() : 0);
    }
}
