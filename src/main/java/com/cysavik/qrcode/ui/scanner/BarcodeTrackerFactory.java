package com.cysavik.qrcode.ui.scanner;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.cysavik.qrcode.ui.scanner.camera.GraphicOverlay;

/**
 * Factory for creating a tracker and associated graphic to be associated with a new barcode. The
 * multi-processor uses this factory to create barcode trackers as needed -- one for each barcode.
 */
final class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private GraphicOverlay<BarcodeGraphic> overlay;
    private Context context;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, Context context) {
        overlay = barcodeGraphicOverlay;
        this.context = context;
    }

    /**
     * Called once per new barcode, and the barcode argument is not used. Each call builds its own
     * graphic, so each tracker gets the next colour in BarcodeGraphic's shared rotation.
     */
    @Override
    public final Tracker<Barcode> create(Barcode barcode) {
        final BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        return new BarcodeTracker(overlay, graphic, context);
    }
}
