/*
 * Builds app file paths, using the hidden external app directory when external storage is mounted
 * and the internal files directory otherwise. getAppFile joins a base path and a name by plain
 * string concatenation. The directory helpers create missing folders, and the file helpers give
 * back a newly created empty file, first deleting any file already at that path.
 */
package com.cysavik.service.download;

import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cysavik.app.CysavikApp;

import java.io.File;

/**
 * Path helpers. Files live under external ".cysavik" when storage is mounted, otherwise under the
 * internal files dir.
 */
public final class FileUtils {

    @NonNull
    public static String getFilesDirPath() {
        // Concatenation with the empty string turns the absolute path into a string.
        return "" + CysavikApp.getInstance().getFilesDir().getAbsolutePath();
    }

    private static String getExternalDirPath() {
        return Environment.getExternalStorageDirectory() + "/.cysavik";

    }

    @NonNull
    public static File getAppFile(String fileName) {
        final File file;
        if (isExternalStorageMounted()) {
            // The name is added with no separator, so callers pass names starting with "/", for
            // example "/stickers/" gives the stickers folder under the external app directory.
            file = new File(getExternalDirPath() + fileName);
        } else {
            file = new File(getFilesDirPath() + fileName);
        }
        return file;
    }

    public static String getStickersDir() {
        File stickersDir = getAppFile("/stickers/");
        if (!stickersDir.exists()) {
            // The mkdirs result is not checked, so the path is returned even if the folder could
            // not be made.
            stickersDir.mkdirs();
        }
        return stickersDir.getPath();
    }

    public static String getEffectsDir() {
        File effectsDir = getAppFile("/effects/");
        if (!effectsDir.exists()) {
            effectsDir.mkdirs();
        }
        return effectsDir.getPath();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void createNoMediaFile(String destDirPath) {
        // A ".nomedia" file tells Android's media scanner to skip the folder; an existing one is
        // left as it is.
        final File f = new File(destDirPath, ".nomedia");
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(e);
        }
    }

    @NonNull
    public static File createFileIn(File dir, String fileName) {
        // The .nomedia marker is added only when this call has to create the folder.
        if (!dir.exists()) {
            boolean mkdir = dir.mkdirs();
            createNoMediaFile(dir.getPath());
        }
        File file = new File(dir, fileName);
        // An existing file is deleted, so the caller always starts with an empty file; a failure
        // to create it is only printed and the File is still returned.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return file;
    }

    @Nullable
    public static File getShareFile(String fileName) {
        File shareDir = null;
        // Sharing uses only external storage; when it is not mounted the result is null.
        if (isExternalStorageMounted()) {
            shareDir = new File(getExternalDirPath() + "/share/");
        }
        return shareDir == null ? null : createFileIn(shareDir, fileName);
    }

    public static File getTmpFile(String fileName) {
        File tmpDir;
        tmpDir = getAppFile("/tmp/");
        // Unlike getShareFile, this uses getAppFile, so it falls back to internal storage when
        // external storage is not mounted.
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            createNoMediaFile(tmpDir.getPath());
        }
        File file = new File(tmpDir.getPath() + "/" + fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return file;
    }
}
