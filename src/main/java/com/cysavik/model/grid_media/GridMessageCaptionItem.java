/*
 * Grid entry pairing a stored message with a caption string for display.
 */
package com.cysavik.model.grid_media;

import com.cysavik.database2.Message;

public final class GridMessageCaptionItem extends GridMediaItem {
    public Message message;
    public String  caption;
}
