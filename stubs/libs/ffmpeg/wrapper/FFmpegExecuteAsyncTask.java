// Stand-in for the repackaged FFmpeg-Android-Java wrapper: runs one command with the device binary.
package ffmpeg.wrapper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FFmpegExecuteAsyncTask extends AsyncTask<Void, String, Boolean> {
    private final String[] cmd;
    private final long timeout;
    private final ExecuteBinaryResponseHandler handler;
    private final long startTime = System.currentTimeMillis();
    private final StringBuilder output = new StringBuilder();
    public volatile Process process;

    public FFmpegExecuteAsyncTask(String[] cmd, long timeout, ExecuteBinaryResponseHandler handler) {
        this.cmd = cmd;
        this.timeout = timeout;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        if (handler != null) handler.onStart();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (System.currentTimeMillis() - startTime > timeout) {
                    output.append("FFmpeg timed out");
                    return false;
                }
                if (isCancelled()) return false;
                output.append(line).append('\n');
                publishProgress(line);
            }
            return process.waitFor() == 0;
        } catch (Exception e) {
            output.append(e.getMessage());
            return false;
        } finally {
            Util.destroyProcess(process);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (handler != null && values != null && values[0] != null) handler.onProgress();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (handler == null) return;
        if (success) handler.onSuccess(); else handler.onFailure(output.toString());
        handler.onFinish();
    }

    void sendTerminate() {
        Util.destroyProcess(process);
        cancel(true);
    }
}
