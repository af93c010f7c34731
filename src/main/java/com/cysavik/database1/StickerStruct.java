package com.cysavik.database1;

import com.cysavik.service.download.FileUtils;

import java.io.File;

/**
 * The frames of one downloaded sticker: its id (the sticker's server id), its name, the
 * comma-separated frame names (the digits after the last "_" of each frame file) and its pack.
 * Frame i is the file {stickers dir}/{name}/{name}_{frame i}.png.
 */
public class StickerStruct {

    protected Long id;
    protected String name;
    protected String frames;
    protected long group_id;

    private transient String[] listFrames;

    public StickerStruct() {
    }

    public StickerStruct(Long id) {
        this.id = id;
    }

    public StickerStruct(Long id, String name, String frames, long group_id) {
        this.id = id;
        this.name = name;
        this.frames = frames;
        this.group_id = group_id;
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

    public String getFrames() {
        return frames;
    }

    public void setFrames(String frames) {
        this.frames = frames;
        this.listFrames = null;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }

    /** The folder that holds the sticker's own folder. */
    public String getPlace() {
        return FileUtils.getStickersDir();
    }

    public String[] getListFrames() {
        if (listFrames == null) {
            listFrames = frames == null || frames.isEmpty() ? new String[0] : frames.split(",");
        }
        return listFrames;
    }

    public int getFrameName(int index) {
        return Integer.parseInt(getListFrames()[index]);
    }

    public String getPathToFrame(int index) {
        return getPlace() + "/" + name + "/" + name + "_" + getListFrames()[index] + ".png";
    }

    /** True when the struct has frames and every frame file is on disk. */
    public boolean isIntegrity() {
        String[] list = getListFrames();
        if (list.length == 0) {
            return false;
        }
        for (int i = 0; i < list.length; i++) {
            if (!new File(getPathToFrame(i)).exists()) {
                return false;
            }
        }
        return true;
    }

    /** True when the struct has frames and its first frame file is on disk. */
    public boolean isIntegrityWeak() {
        return getListFrames().length > 0 && new File(getPathToFrame(0)).exists();
    }
}
