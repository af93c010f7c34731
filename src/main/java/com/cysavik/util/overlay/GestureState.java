package com.cysavik.util.overlay;

/**
 * Which one-time hints of the editor and sticker-over-photo screens were shown in this run of the app
 * (drag, pinch, choose photo, camera overlay, sticker and audio tips, first video made).
 */
public class GestureState {
    public boolean dragging;
    public boolean pinching;
    public boolean choosePhotoShown;
    public boolean cameraOverlayShown;
    public boolean stickerTipShown;
    public boolean audioTipShown;
    public boolean overlayVideoCreated;
    public boolean imageEditorOpened;
    public boolean clearedOnEditorOpen;
    public boolean recordStarted;
    public boolean recordCompleted;
    public boolean photoChosen;
    public boolean photoEdited;
    public boolean sharingOpened;


}
