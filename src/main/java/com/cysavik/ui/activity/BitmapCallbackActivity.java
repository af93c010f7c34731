/*
 * Abstract LifecycleActivity whose subclasses are handed a ready Bitmap through onBitmapReady.
 */
package com.cysavik.ui.activity;

import android.graphics.Bitmap;

public abstract class BitmapCallbackActivity extends LifecycleActivity {
	public abstract void onBitmapReady(Bitmap bitmap);
}
