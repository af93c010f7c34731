/*
 * Gives file locations for media in two places: fixed public folders under external storage, and a
 * private app folder named media reached through the app context. Each private-folder helper makes
 * that folder on every call, and they differ in whether the named file is created, deleted or left
 * alone. IOExceptions are reported as non-fatal and the File is still returned.
 */
package com.cysavik.api.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.cysavik.app.CysavikApp;

import java.io.File;
import java.io.IOException;

public class MediaStorage {
    private final static String TAG = "a";
    /**
     * Resolved once at class load, and every public dir below builds on it. For example, CHAT_DIR
     * ends in "/Cysavik/media/Cysavik videos/chat/".
     */
    private final static String STORAGE_ROOT = Environment.getExternalStorageDirectory().getPath() + "/Cysavik/";
    private final static String MEDIA_ROOT = STORAGE_ROOT + "media/";

    public static final String AUDIO_DIR = MEDIA_ROOT + "Cysavik audio/";
    public static final String VIDEO_DIR = MEDIA_ROOT + "Cysavik videos/";
    public static final String CHAT_DIR = VIDEO_DIR + "chat/";
    public final static String IMAGE_DIR = MEDIA_ROOT + "Cysavik images/";

    /**
     * Goes through createMediaFile, so temp.jpg is created if absent and keeps any old contents.
     */
    public static File getTempImageFile() {
        return createMediaFile("temp.jpg");
    }

    /**
     * Returns qr.jpg in the private folder without creating it and without adding a .nomedia
     * marker.
     */
    public static File getQrFile() {
        ContextWrapper cw = new ContextWrapper(CysavikApp.getInstance().getBaseContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        directory.mkdirs();

        return new File(directory, "qr.jpg");
    }

    /**
     * createNewFile leaves an existing file untouched, so two calls with the same name return the
     * same file with its contents intact.
     */
    public static File createMediaFile(final String fileName) {
        ContextWrapper cw = new ContextWrapper(CysavikApp.getInstance().getBaseContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        directory.mkdirs();

        final File root = new File(directory, fileName);
        // An empty .nomedia file tells the Android media scanner to skip this folder.
        final File nomedia = new File(directory, ".nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }

            root.createNewFile();
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
        }

        return root;
    }

    /**
     * Unlike the private helpers, this builds the public IMAGE_DIR path and creates it, with its
     * parents, only when it is missing.
     */
    public static File getImageDir() {
        final File file = new File(IMAGE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }


        return file;
    }


    /**
     * Deletes any earlier temp2.jpg but does not recreate it, so the caller gets the path of a
     * file that does not exist yet.
     */
    public static File getFreshTempFile() {
        ContextWrapper cw = new ContextWrapper(CysavikApp.getInstance().getBaseContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        directory.mkdirs();

        final File root = new File(directory, "temp2.jpg");
        final File nomedia = new File(directory, ".nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            if (root.exists()) {
                root.delete();
            }
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
        }

        return root;
    }

    /**
     * Returns the named file without creating or deleting it; only the folder and its .nomedia
     * marker are ensured.
     */
    public static File getMediaFile(final String fileName) {
        ContextWrapper cw = new ContextWrapper(CysavikApp.getInstance().getBaseContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        directory.mkdirs();

        final File root = new File(directory, fileName);
        final File nomedia = new File(directory, ".nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            CysavikApp.reportNonFatal(e);
        }

        return root;
    }

    /**
     * Uses the same folder as the other private helpers but returns a path string, and makes no
     * .nomedia marker.
     */
    public static String getMediaPath(final String fileName) {
        ContextWrapper cw = new ContextWrapper(CysavikApp.getInstance().getBaseContext());
        File directory = cw.getDir("media", Context.MODE_PRIVATE);
        directory.mkdirs();

        return new File(directory, fileName).getPath();
    }

}
