/*
 * Final settings class that also keeps the Context given to its constructor.
 */
package com.fenlelix.imagepicker.data;

import android.content.Context;

public final class ImagePickerConfig extends BaseConfig {

    Context context;

    public ImagePickerConfig(Context context) {
        super(context);
        this.context = context;
    }
}
