// Stand-in for the repackaged FFmpeg-Android-Java wrapper: checks that the device binary is present and executable.
package ffmpeg.wrapper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

public class FFmpegLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final LoadBinaryHandler handler;

    public FFmpegLoadTask(Context context, LoadBinaryHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void start() {
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File binary = new File(FileUtils.getFFmpeg(context));
        return binary.exists() && (binary.canExecute() || binary.setExecutable(true));
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (handler == null) return;
        if (loaded) handler.onSuccess(); else handler.onFailure();
        handler.onFinish();
    }
}
