// Stand-in for the repackaged FFmpeg-Android-Java wrapper: callbacks of one ffmpeg command.
package ffmpeg.wrapper;

public class ExecuteBinaryResponseHandler {
    public void onFailure(String message) {}
    public void onSuccess() {}
    /** One line of ffmpeg output arrived. */
    public void onProgress() {}
    public void onStart() {}
    public void onFinish() {}
}
