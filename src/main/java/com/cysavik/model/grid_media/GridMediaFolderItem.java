/*
 * Grid entry for a folder, holding its numeric id and display name.
 */
package com.cysavik.model.grid_media;

public final class GridMediaFolderItem extends GridMediaItem {
    public long    id;
    public String  name;
}
