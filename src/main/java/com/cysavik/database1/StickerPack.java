package com.cysavik.database1;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysavik.cache.CacheDatabase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.StickerDao;
import com.google.gson.annotations.SerializedName;

/**
 * A sticker pack (group). Stored fields go to the STICKER_PACK table; resource, downloaded,
 * downloading, partDownloaded and selected only live in memory.
 */
public class StickerPack implements Parcelable {

    protected Long id;
    @SerializedName(value = "name")
    protected String name;
    @SerializedName(value = "short_description")
    protected String short_description;
    @SerializedName(value = "description")
    protected String description;
    @SerializedName(value = "available")
    protected boolean available;
    @SerializedName(value = "default")
    protected boolean default_pack;
    @SerializedName(value = "stickers_count")
    protected int stickers_count;
    @SerializedName(value = "preview")
    protected String preview;
    @SerializedName(value = "position")
    protected int position;
    protected long updated;

    protected transient int resource;
    protected transient boolean downloaded;
    protected transient boolean downloading;
    protected transient boolean partDownloaded;
    protected transient boolean selected;

    public StickerPack() {
    }

    public StickerPack(Long id) {
        this.id = id;
    }

    public StickerPack(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public StickerPack(Long id, String name, int resource) {
        this.id = id;
        this.name = name;
        this.resource = resource;
    }

    public StickerPack(Long id, String name, String short_description, String description, boolean available,
                       boolean default_pack, int stickers_count, String preview, int position, long updated) {
        this.id = id;
        this.name = name;
        this.short_description = short_description;
        this.description = description;
        this.available = available;
        this.default_pack = default_pack;
        this.stickers_count = stickers_count;
        this.preview = preview;
        this.position = position;
        this.updated = updated;
    }

    /** The packs whose art ships with the app: 2, 3 and 5. */
    public static boolean isPresetPack(Long group) {
        return group != null && (group == 2L || group == 3L || group == 5L);
    }

    public boolean isPresetPack() {
        return isPresetPack(id);
    }

    public boolean isMostUsed() {
        return id != null && id == 0L;
    }

    public boolean isSearch() {
        return id != null && id == -1L;
    }

    /** Stickers of this pack held in the sticker table. */
    public long getModelsCount() {
        return CacheDatabase2.getCallbacks().getStickerDao().queryBuilder()
                .where(StickerDao.Properties.Group.eq(id)).count();
    }

    private long countStructs(boolean checkFiles) {
        long count = 0;
        for (StickerStruct struct : CacheDatabase.getCallbacks().getStickerStructDao().queryBuilder()
                .where(StickerStructDao.Properties.Group_id.eq(id)).list()) {
            if (!checkFiles || struct.isIntegrity()) {
                count++;
            }
        }
        return count;
    }

    /** True (and marked downloaded) when every sticker of the pack has its frames on disk. */
    public boolean isIntegrity() {
        downloaded = isPresetPack() || (stickers_count > 0 && countStructs(true) >= stickers_count);
        return downloaded;
    }

    /** Like isIntegrity, but trusts the stored structs without looking at the files. */
    public boolean isIntegrityWeak() {
        downloaded = isPresetPack() || (stickers_count > 0 && countStructs(false) >= stickers_count);
        return downloaded;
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

    public String getShort_description() {
        return short_description;
    }

    public void setShort_description(String short_description) {
        this.short_description = short_description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getAvailable() {
        return available;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean getDefault_pack() {
        return default_pack;
    }

    public void setDefault_pack(boolean default_pack) {
        this.default_pack = default_pack;
    }

    public int getStickers_count() {
        return stickers_count;
    }

    public void setStickers_count(int stickers_count) {
        this.stickers_count = stickers_count;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public int getResource() {
        return resource;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isPartDownloaded() {
        return partDownloaded;
    }

    public void setPartDownloaded(boolean partDownloaded) {
        this.partDownloaded = partDownloaded;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Packs are the same pack when their ids match. */
    @Override
    public boolean equals(Object o) {
        return o instanceof StickerPack && id != null && id.equals(((StickerPack) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(short_description);
        dest.writeString(description);
        dest.writeInt(available ? 1 : 0);
        dest.writeInt(default_pack ? 1 : 0);
        dest.writeInt(stickers_count);
        dest.writeString(preview);
        dest.writeInt(position);
        dest.writeLong(updated);
        dest.writeInt(resource);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(downloading ? 1 : 0);
        dest.writeInt(partDownloaded ? 1 : 0);
        dest.writeInt(selected ? 1 : 0);
    }

    private StickerPack(Parcel in) {
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        short_description = in.readString();
        description = in.readString();
        available = in.readInt() != 0;
        default_pack = in.readInt() != 0;
        stickers_count = in.readInt();
        preview = in.readString();
        position = in.readInt();
        updated = in.readLong();
        resource = in.readInt();
        downloaded = in.readInt() != 0;
        downloading = in.readInt() != 0;
        partDownloaded = in.readInt() != 0;
        selected = in.readInt() != 0;
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        public StickerPack createFromParcel(Parcel source) {
            return new StickerPack(source);
        }

        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
