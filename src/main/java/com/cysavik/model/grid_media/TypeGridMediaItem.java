/*
 * Kinds a grid entry can be tagged with: month, image, video, audio.
 */
package com.cysavik.model.grid_media;

public enum TypeGridMediaItem {
    MONTH, IMAGE, VIDEO, AUDIO
}
