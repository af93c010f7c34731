// Stand-in for the repackaged FFmpeg-Android-Java wrapper: process helpers.
package ffmpeg.wrapper;

public class Util {
    public static boolean isProcessCompleted(Process process) {
        if (process == null) return true;
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    static void destroyProcess(Process process) {
        if (process != null && !isProcessCompleted(process)) process.destroy();
    }
}
