/*
 * Extends the shared settings with width and height, each defaulting to 500.
 */
package com.fenlelix.imagepicker.data;

import android.content.Context;

public class BaseConfig extends AbstractConfig {

    protected int width = 500;

    protected int height = 500;


    public BaseConfig(Context context) {
        super(context);
    }

}
