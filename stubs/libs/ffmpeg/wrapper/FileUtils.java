// Stand-in for the repackaged FFmpeg-Android-Java wrapper: where the device binary lives.
package ffmpeg.wrapper;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static String getFFmpeg(Context context) {
        return new File(context.getFilesDir(), "ffmpeg").getAbsolutePath();
    }
}
