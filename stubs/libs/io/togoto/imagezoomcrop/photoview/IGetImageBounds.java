// Stand-in for ImageZoomCrop (io.togoto.imagezoomcrop): tells the photo view where the crop window is.
package io.togoto.imagezoomcrop.photoview;

import android.graphics.Rect;

public interface IGetImageBounds {
    Rect getImageBounds();
}
