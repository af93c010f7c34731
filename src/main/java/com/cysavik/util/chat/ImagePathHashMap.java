/*
 * Keeps a process-wide map from ImagePath keys to ImageInfo values. It persists the map by
 * Java-serializing the whole singleton to a private file in the app's files directory. The
 * singleton is read from that file on the first getInstance call. Each put updates the in-memory
 * map and starts a background task that rewrites the entire file. Lookups accept a string path, a
 * File or an ImagePath. String and File lookups build a key from the file's path and current
 * length, and ImagePath lookups fall back to a scan by decoded path for video paths. put, get and
 * writeHashMap act on the singleton's map rather than on their receiver's.
 */
package com.cysavik.util.chat;

import android.content.Context;
import android.text.TextUtils;

import com.cysavik.app.CysavikApp;
import com.cysavik.util.CustomRuntimeException;
import com.cysavik.util.CysavikAsyncTask;
import com.cysavik.util.ThrowNonFatalType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePathHashMap implements Serializable {
    public static final String TAG = ImagePathHashMap.class.getSimpleName();
    /**
     * Fixed so a file written earlier can still be deserialized after compatible class changes. If
     * it changes, readObject fails on existing files, and readHashMap then returns an empty map.
     */
    private static final long serialVersionUID = 6529685098267757690L;
    public static final String IMAGEPATH_HASHMAP_FILENAME = "imagepath_hashmap";
    /**
     * This is the only serialized state. A ConcurrentHashMap lets puts from callers overlap with
     * iteration by a background serializer without ConcurrentModificationException.
     */
    private ConcurrentHashMap<ImagePath, ImageInfo> mHashMap = new ConcurrentHashMap<>();

    /**
     * Runs writeHashMap off the caller's thread. One task starts per put, so a burst of puts
     * rewrites the whole file once for each put.
     */
    public final class WriteTask extends CysavikAsyncTask {
        @Override
        protected final Object doInBackground(Object... params) {
            writeHashMap();
            return null;
        }
    }

    /**
     * The JVM initializes this holder class, and so reads the file, only on the first getInstance
     * call. It does this once, even when threads race.
     */
    private static final class InstanceHolder {
        private static final ImagePathHashMap instance = readHashMap();
    }

    public static ImagePathHashMap getInstance() {
        return InstanceHolder.instance;
    }

    public ImageInfo put(ImagePath pPath, ImageInfo pInfo) {
        // Writes go to the singleton's map whichever instance put is called on. The returned value
        // is the previous mapping for the key, or null.
        ImageInfo oldValue = getInstance().mHashMap.put(pPath, pInfo);
        new WriteTask().execute();
        return oldValue;
    }

    public ImageInfo get(String pFilePath) {
        if (TextUtils.isEmpty(pFilePath)) {
            return null;
        }

        // A null or empty path returns null before any File is built.
        return get(new File(pFilePath));
    }

    public ImageInfo get(File pFile) {
        // A file that does not exist yields null without consulting the map.
        if (!pFile.exists()) {
            return null;
        }

        // The key carries the file's current length as well as its path.
        ImagePath imagePath = new ImagePath(pFile.getPath(), pFile.length());

        return getInstance().mHashMap.get(imagePath);
    }

    public ImageInfo get(ImagePath pPath) {
        ImageInfo imageInfo = getInstance().mHashMap.get(pPath);

        // When nothing matches and the local path contains the videos directory segment tested
        // here, entries are scanned for a decoded path equal to the whole local path, and the
        // first match is returned. Otherwise the plain lookup result, possibly null, is returned.
        if (imageInfo == null && pPath.getLocalPath().contains("/Cysavik videos/")) {
            String camVideoPath = pPath.getLocalPath();
            // The scan runs over a snapshot list of the values, so puts during the loop do not
            // change what is iterated. Its cost grows linearly with the map size.
            List<ImageInfo> copy = new ArrayList<>(getInstance().mHashMap.values());
            for (ImageInfo info : copy) {
                if (info.getDecodedPath() != null && info.getDecodedPath().equals(camVideoPath)) {
                    return info;
                }
            }
            return null;
        }
        return imageInfo;
    }

    /**
     * Starts from a fresh empty map and returns it when the file is absent, too large or
     * unreadable, or holds another type. The result is never null.
     */
    public static ImagePathHashMap readHashMap() {
        ImagePathHashMap lResult = new ImagePathHashMap();
        File filesDir = CysavikApp.getInstance().getFilesDir();
        File file = new File(filesDir, IMAGEPATH_HASHMAP_FILENAME);
        if (!file.exists()) {
            return lResult;
        }
        if (file.length() > 500000) { // max 0.5 mb
            // The oversized file is deleted and an empty map is returned, so the entries it held
            // are lost.
            file.delete();
            return lResult;
        }

        FileInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            // openFileInput opens the file of that name in the app's private files directory, the
            // same file checked above.
            inputStream = CysavikApp.getInstance().openFileInput(IMAGEPATH_HASHMAP_FILENAME);
            objectInputStream = new ObjectInputStream(inputStream);
            long lStartTime = System.currentTimeMillis();
            Object lReadObject = objectInputStream.readObject();
            // A readable object of any other type yields an empty map instead of an error.
            lResult = lReadObject instanceof ImagePathHashMap ? (ImagePathHashMap) lReadObject : new ImagePathHashMap();

            new StringBuilder("read object time ").append(System.currentTimeMillis() - lStartTime)
                    .append("lResult.size=").append(lResult.mHashMap.size());
            objectInputStream.close();
            inputStream.close();
        } catch (Exception pE) {
            // A ClassCastException is reported with a distinct non-fatal type and a wrapping
            // message. Every other failure, including a corrupt or incompatible stream, is
            // reported plainly. In both cases lResult is returned as it stands.
            if (pE instanceof ClassCastException) {
                CysavikApp.reportNonFatalOfType(ThrowNonFatalType.SEND_TO_FABRIC, new CustomRuntimeException("ClassCastException on read ImagePathHashMap", pE));
            } else {
                CysavikApp.reportNonFatal(pE);
            }

        } finally {
            // The streams are closed again here so they also close on the failure path. A failing
            // close is reported, not thrown.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
        }
        return lResult;
    }

    /**
     * Synchronized on the receiver, so two writes through the same instance do not interleave in
     * the file. It always serializes the singleton. MODE_PRIVATE without append replaces the
     * previous file contents.
     */
    public synchronized void writeHashMap() {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = CysavikApp.getInstance().openFileOutput(IMAGEPATH_HASHMAP_FILENAME, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(outputStream);
            long lStartTime = System.currentTimeMillis();
            objectOutputStream.writeObject(getInstance());
            new StringBuilder("write object time ").append(System.currentTimeMillis() - lStartTime)
                    .append("object Count=").append(getInstance().mHashMap.size());
        } catch (Exception pE) {
            // A failed write is reported and dropped. The in-memory map still holds the entry, and
            // the next put writes the whole map again.
            CysavikApp.reportNonFatal(pE);
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
        }
    }

    /**
     * Overwrites the file with a newly constructed empty map. The singleton's in-memory entries
     * are left as they are.
     */
    public synchronized void clearHashMap() {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = CysavikApp.getInstance().openFileOutput(IMAGEPATH_HASHMAP_FILENAME, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(outputStream);
            long lStartTime = System.currentTimeMillis();
            objectOutputStream.writeObject(new ImagePathHashMap());
            new StringBuilder("write object time ").append(System.currentTimeMillis() - lStartTime)
                    .append("object Count=").append(getInstance().mHashMap.size());
        } catch (Exception pE) {
            CysavikApp.reportNonFatal(pE);
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException pE) {
                    CysavikApp.reportNonFatal(pE);
                }
            }
        }
    }
}
