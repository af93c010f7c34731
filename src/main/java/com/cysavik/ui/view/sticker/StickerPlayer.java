package com.cysavik.ui.view.sticker;

/**
 * Callbacks of {@link StickerView}, driven by the messages of its handler.
 */
public interface StickerPlayer
{
    /**
     * Handler codes: 30 stop, 20 advanceFrame, 25 clearCache, 10 onFrameReady.
     */
    void stop();

    void advanceFrame();

    void clearCache();

    void onFrameReady();
}
