/*
 * Downloads one animation as a zip and installs it into the effects directory. createSubTasks runs
 * from the base constructor and yields at most one sub-task. When that download finishes,
 * AnimationSubTask.onComplete unzips the archive, adds a no-media marker to the extracted folder,
 * and moves the animation's JSON file into an effects folder under the app files directory. The
 * sub-task becomes COMPLETED only after all those steps succeed; any exception goes to onError,
 * which marks it ERROR and deletes the downloaded file.
 */
package com.cysavik.service.download.tasks;

import android.net.Uri;

import com.cysavik.database1.Animation;
import com.cysavik.service.download.FileUtils;
import com.cysavik.util.AppUtils;
import com.cysavik.util.ResultObserver;

import java.io.File;
import java.util.ArrayList;

public final class AnimationDownloadTask extends BaseDownloadTask<Animation> {

    public AnimationDownloadTask(Animation item, ResultObserver<Integer> subscriber, boolean showNotification) {
        super(item, subscriber, NOTIFICATION_TYPE.TYPE_ANIMATION, showNotification);
    }

    @Override
    public final int computeId() {
        // Equal animations give equal ids; this runs inside the base constructor, where only item
        // is already set.
        return item.hashCode();
    }

    @Override
    public final float getWeight() {
        return 1f;
    }

    @Override
    public final ArrayList<BaseDownloadSubTask> createSubTasks() {
        ArrayList<BaseDownloadSubTask> subTasks = new ArrayList<>();
        // The archive goes to <effects dir>/<name>.zip, the same file onComplete later opens
        // through destUrl.
        File file = new File(FileUtils.getEffectsDir(), item.getName() + ".zip");
        // An existing zip is left from a failed extraction, so it is removed and downloaded again.
        if (!file.exists() || file.delete()) {
            // Reached only when no zip is left or it was deleted; if deletion fails the list stays
            // empty and nothing is downloaded.
            subTasks.add(new AnimationSubTask(taskId, Uri.parse(item.getFileUrl()), Uri.parse(file.getPath()), item));
        }
        return subTasks;
    }

    static final class AnimationSubTask extends BaseDownloadSubTask<Animation> {

        AnimationSubTask(int taskId, Uri src, Uri dest, Animation item) {
            super(taskId, src, dest, item);
        }

        @Override
        public final void onComplete() {
            File fromFile = new File(destUrl.getPath());
            File toDir = new File(FileUtils.getEffectsDir());
            try {
                // On success unzip deletes the archive itself; if it throws, the zip stays until
                // onError removes it.
                unzip(toDir, fromFile);
                FileUtils.createNoMediaFile(toDir + "/" + item.getName());

                // The archive is expected to hold a folder named after the animation containing
                // <name>.json, e.g. effects/fire/fire.json for an animation named fire.
                File jsonFile = new File((toDir + "/" + item.getName()), item.getName() + ".json");
                File directory = new File(FileUtils.getFilesDirPath() + "/effects/");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // The target is <files dir>/effects/<name>.json; an older copy is deleted first so
                // the new copy replaces it.
                File ff = new File(directory, item.getName() + ".json");
                directory.mkdirs();
                if (ff.exists()) {
                    ff.delete();
                }
                AppUtils.copyFile(jsonFile, ff);
                // The extracted JSON is removed only once the copy exists, so a failed copy leaves
                // the original in place.
                if (ff.exists()) {
                    jsonFile.delete();
                }
                // Reached only after every step above succeeded, so COMPLETED means the JSON is
                // installed.
                super.onComplete();
            } catch (Exception e1) {
                e1.printStackTrace();
                onError(e1);
            }
        }

        @Override
        public final void onError(Throwable throwable) {
            super.onError(throwable);
            // destUrl was parsed from a plain file path, so its string form is that path and this
            // removes the downloaded zip.
            new File(destUrl.toString()).delete();
        }

    }
}
