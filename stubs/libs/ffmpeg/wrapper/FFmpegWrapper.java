// Stand-in for the repackaged FFmpeg-Android-Java wrapper (ffmpeg.wrapper): runs the device's ffmpeg binary.
package ffmpeg.wrapper;

import android.content.Context;

public class FFmpegWrapper {
    private static FFmpegWrapper instance;

    public Context context;
    public FFmpegLoadTask loadTask;
    public FFmpegExecuteAsyncTask executeTask;
    public long timeout = Long.MAX_VALUE;

    private FFmpegWrapper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FFmpegWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpegWrapper(context);
        }
        return instance;
    }

    public static synchronized void release() {
        if (instance != null) {
            instance.cancel();
            instance = null;
        }
    }

    /** Stops the load task and any running command. */
    public void cancel() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        killRunningProcesses();
    }

    public boolean killRunningProcesses() {
        if (executeTask != null && !Util.isProcessCompleted(executeTask.process)) {
            executeTask.sendTerminate();
            executeTask = null;
            return true;
        }
        return false;
    }

    public static String[] concatenate(String[] a, String[] b) {
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
