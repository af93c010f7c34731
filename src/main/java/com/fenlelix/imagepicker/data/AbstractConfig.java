/*
 * Base picker settings kept by subclasses: the context's Resources plus enabled, show-camera and
 * cropping flags, where only enabled starts true.
 */
package com.fenlelix.imagepicker.data;

import android.content.Context;
import android.content.res.Resources;

public abstract class AbstractConfig {
    protected Resources    resources;
    private   boolean      enabled      = true;
    private   boolean      showCamera   = false;
    protected boolean      cropping     = false;
    private final Object lock = new Object();

    protected AbstractConfig(Context context) {
        resources = context.getResources();
    }

}
