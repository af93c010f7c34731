/*
 * libGDX Files implementation that gives no file access: every handle lookup and storage path
 * returns null, and both storage-availability checks return false.
 */
package com.cysavik.ar;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;

public final class NoOpFiles implements Files {

    /**
     * Callers get null instead of a handle, so any method call on the result throws
     * NullPointerException.
     */
    @Override
    public final FileHandle getFileHandle(String path, FileType type) {
        return null;
    }

    @Override
    public final FileHandle classpath(String path) {
        return null;
    }

    @Override
    public final FileHandle internal(String path) {
        return null;
    }

    @Override
    public final FileHandle external(String path) {
        return null;
    }

    @Override
    public final FileHandle absolute(String path) {
        return null;
    }

    @Override
    public final FileHandle local(String path) {
        return null;
    }

    @Override
    public final String getExternalStoragePath() {
        return null;
    }

    @Override
    public final boolean isExternalStorageAvailable() {
        // Reporting storage as unavailable lets callers that check first skip file access.
        return false;
    }

    @Override
    public final String getLocalStoragePath() {
        return null;
    }

    @Override
    public final boolean isLocalStorageAvailable() {
        return false;
    }
}
