// Stand-in for the repackaged FFmpeg-Android-Java wrapper: the device cannot run the binary.
package ffmpeg.wrapper.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
