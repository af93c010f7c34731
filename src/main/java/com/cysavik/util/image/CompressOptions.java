/*
 * Pairs a Bitmap.CompressFormat with quality 100, the top of the 0 to 100 range that
 * Bitmap.compress takes.
 */
package com.cysavik.util.image;

import android.graphics.Bitmap;

public final class CompressOptions {
	public final Bitmap.CompressFormat format;
	public final int quality;

	public CompressOptions(Bitmap.CompressFormat format) {
		this.format = format;
		quality = 100;
	}
}
