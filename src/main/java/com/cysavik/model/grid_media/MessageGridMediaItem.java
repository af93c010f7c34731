/*
 * Grid entry pairing a stored message with a numeric duration value.
 */
package com.cysavik.model.grid_media;

import com.cysavik.database2.Message;

public final class MessageGridMediaItem extends GridMediaItem {
    public Message message;
    public double duration;
}
