package com.cysavik.qrcode.ui.scanner;

import android.content.Context;

import com.cysavik.qrcode.ui.scanner.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Tracks one barcode on the overlay: its graphic is shown while the barcode is in view, and the
 * screen (a {@link BarcodeCallback}) is told of every update.
 */
public final class BarcodeTracker extends Tracker<Barcode> {

    /** Receives each barcode seen by the camera. */
    public interface BarcodeCallback {
        void onBarcodeDetected(Barcode barcode);
    }

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeCallback callback;

    BarcodeTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, Context context) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.callback = context instanceof BarcodeCallback ? (BarcodeCallback) context : null;
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        graphic.mBarcode = item;
        synchronized (overlay.lock) {
            overlay.graphics.add(graphic);
        }
        overlay.postInvalidate();
        if (callback != null) {
            callback.onBarcodeDetected(item);
        }
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.removeGraphic(graphic);
    }

    @Override
    public void onDone() {
        overlay.removeGraphic(graphic);
    }
}
