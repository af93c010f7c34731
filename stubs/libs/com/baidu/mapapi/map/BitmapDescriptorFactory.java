// Stand-in for the Baidu Map SDK (com.baidu.mapapi): a map renderer; makes marker icons.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(null, 0);
    }
}
