/*
 * Base grid entry; subclasses add their own data, and the type field says which kind.
 */
package com.cysavik.model.grid_media;

public class GridMediaItem {
    public TypeGridMediaItem type;
}
