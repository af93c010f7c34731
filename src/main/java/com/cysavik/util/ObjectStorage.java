/*
 * Saves and loads single objects with Java serialization, in files in the app's private storage.
 */
package com.cysavik.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectStorage {
    private ObjectStorage() {
    }

    public static void saveObject(final Context context, final String path, final Object object) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, so an existing file is overwritten; the object must be
        // Serializable or writeObject throws, and the file stream is closed in finally either way.
        final FileOutputStream fileOutputStream = context.openFileOutput(path, 0);
        try {
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.close();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * A missing file throws FileNotFoundException (MainActivity then fetches the data anew); an
     * unreadable one or one holding an unknown class gives null.
     */
    public static Object loadObject(final Context context, final String path) throws IOException {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        Object res = null;
        try {
            fileInputStream = context.openFileInput(path);
            objectInputStream = new ObjectInputStream(fileInputStream);
            res = objectInputStream.readObject();
        } catch (java.io.FileNotFoundException missing) {
            throw missing;
        } catch (Exception ignored) {
        }
        if (objectInputStream != null) objectInputStream.close();
        if (fileInputStream != null) fileInputStream.close();
        return res;
    }
}
