// Stand-in for the repackaged FFmpeg-Android-Java wrapper: a command is already running.
package ffmpeg.wrapper.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
