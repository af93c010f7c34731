/*
 * Reads the app's cache directory once at construction and keeps it in a public field.
 */
package com.cysavik.util;

import com.cysavik.app.CysavikApp;

import java.io.File;

public final class CacheDirHolder {
    public File cacheDir;

    public CacheDirHolder(final CysavikApp context) {
        cacheDir = context.getCacheDir();
    }
}
