// Stand-in for the repackaged FFmpeg-Android-Java wrapper: callbacks of the binary load.
package ffmpeg.wrapper;

public class LoadBinaryHandler {
    public void onFailure() {}
    public void onSuccess() {}
    public void onStart() {}
    public void onFinish() {}
}
