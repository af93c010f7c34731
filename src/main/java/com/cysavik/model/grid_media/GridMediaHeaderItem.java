/*
 * Grid entry that carries only a text label beside its inherited type.
 */
package com.cysavik.model.grid_media;

public final class GridMediaHeaderItem extends GridMediaItem {
    public String label;
}
