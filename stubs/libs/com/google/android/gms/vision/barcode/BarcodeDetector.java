// Stand-in for Play services vision (com.google.android.gms.vision.barcode): finds a QR code in a bitmap frame with ZXing core.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> result = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return result;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            Rect box = new Rect(0, 0, width, height);
            ResultPoint[] points = decoded.getResultPoints();
            if (points != null && points.length > 0) {
                box.set(width, height, 0, 0);
                for (ResultPoint point : points) {
                    box.left = Math.min(box.left, (int) point.getX());
                    box.top = Math.min(box.top, (int) point.getY());
                    box.right = Math.max(box.right, (int) point.getX());
                    box.bottom = Math.max(box.bottom, (int) point.getY());
                }
            }
            result.put(decoded.getText().hashCode(), new Barcode(Barcode.QR_CODE, decoded.getText(), box));
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            // no QR code in this frame
        }
        return result;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
