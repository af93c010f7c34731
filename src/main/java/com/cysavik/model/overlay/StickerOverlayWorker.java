/*
 * Turns a still image and an animated sticker into an MP4 clip by running ffmpeg. render wraps
 * runOverlay in a Flowable that does the work on the app's common pool and delivers results on the
 * main thread. runOverlay copies sticker frames out of raw resources when needed and writes an
 * ffmpeg concat list that loops those frames. It then stamps a watermark onto a 720x720 copy of
 * the image and starts ffmpeg with a filter that overlays the scaled sticker. The response handler
 * turns ffmpeg callbacks into listener percentages and into onNext, onError and onComplete on the
 * emitter. The progress counters and output path are instance fields that each run resets or
 * replaces, so overlapping runs on one worker would share them.
 */
package com.cysavik.model.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cnsn.R;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.Sticker;
import com.cysavik.util.ids.StickerFrames;

import ffmpeg.wrapper.FFmpegWrapper;
import ffmpeg.wrapper.FFmpegExecuteAsyncTask;
import ffmpeg.wrapper.ExecuteBinaryResponseHandler;
import ffmpeg.wrapper.exceptions.FFmpegCommandAlreadyRunningException;
import ffmpeg.wrapper.Util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class StickerOverlayWorker
{
    static final String TAG        = "StickerOverlayWorker";
    /**
     * Finished clips go here; runOverlay creates the directory on every run and names each clip by
     * the current time in milliseconds.
     */
    public static final String CLIP_DIR = MediaStorage.VIDEO_DIR + "Cysavik clips/";
    public ProgressListener listener;
    /**
     * Expected number of ffmpeg progress callbacks for a full run, used as the denominator when
     * computing percentages.
     */
    int     maxProgress;
    /**
     * Reset at the start of each run and incremented once per ffmpeg progress callback.
     */
    int     progressCount;
    /**
     * Reset at the start of each run and set by the first progress callback; the two-second start
     * check reads it.
     */
    boolean overlayStarted;
    long startTime;

    /**
     * Clip path of the most recent run; onSuccess emits it and deleteOutput removes that file
     * after a failure.
     */
    String outputPath;

    public StickerOverlayWorker(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each subscription starts a new overlay. On success the stream emits the output path once and
     * then completes, and failures from setup or ffmpeg arrive as onError. BUFFER holds the single
     * item until the main thread takes it.
     */
    public final Flowable<String> render(final OverlayRequest overlayRequest)
    {
        return Flowable.<String>create(emitter -> runOverlay(overlayRequest, emitter), BackpressureStrategy.BUFFER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.from(
CysavikApp.getInstance().commonPool));
    }

    private void runOverlay(final OverlayRequest overlayRequest, final FlowableEmitter observer)
    {
        try
        {
            progressCount = 0;
            overlayStarted = false;

            // Frames come either as raw resource ids or from the struct, which supplies file paths
            // itself. The concat list needs files on disk, so raw resources are copied out first.
            StickerFrames stickerMovie = StickerFrames.create(overlayRequest.sticker.getRawMovie(), overlayRequest.sticker.getStruct());

            if (stickerMovie.resourceIds != null)
            {
                for (int frame : stickerMovie.resourceIds)
                {
                    File tempDir = new File(CysavikApp.getInstance().getFilesDir().getPath() + "/stickers/");
                    File tempFrame = new File(tempDir, frame + ".png");

                    // Copies are kept under the files directory and reused across runs, keyed by
                    // resource id. A failed copy deletes the partial file, so the next run tries
                    // again.
                    if (!tempFrame.exists())
                    {
                        tempDir.mkdirs();
                        InputStream inputStream = CysavikApp.getInstance().getResources().openRawResource(frame);
                        OutputStream output = null;

                        try {

                            tempFrame.createNewFile();

                            output = new FileOutputStream(tempFrame);

                            byte[] buffer = new byte[4 * 1024]; // or other buffer size
                            int read;

                            while ((read = inputStream.read(buffer)) != -1)
                            {
                                output.write(buffer, 0, read);
                            }
                            output.flush();

                        } catch (Exception e) {
                            e.printStackTrace();
                            tempFrame.delete();
                        }
                        finally {
                            try {
                                if (output != null)
                                    output.close();
                                if (inputStream != null)
                                    inputStream.close();
                            }
                            catch (IOException e)
                            {
                                // A failure to close a stream is reported but does not stop the
                                // run.
                                CysavikApp.reportNonFatal(e);
                            }
                        }
                    }
                }
            }

            int totalIterCount = getIterCount(stickerMovie.getFrameCount(), overlayRequest);
            // Example: 30 frames looped 3 times gives maxProgress 30 * 3 + 50 = 140.
            maxProgress = stickerMovie.getFrameCount() * totalIterCount + 50;

            String framesPath = writeConcatList(stickerMovie, totalIterCount);

            File outputFile = new File(CLIP_DIR);
            outputFile.mkdirs();

            outputPath = CLIP_DIR + "video_" +System.currentTimeMillis() + ".mp4";

            // Size and position are measured against sourceWidth and rescaled to the 720-pixel
            // frame; with sourceWidth 1080, a 300-pixel sticker at left 540 becomes 200 at 360.
            int scaledSticker = scaleForWidth(overlayRequest.sourceWidth, overlayRequest.stickerWidth);
            int scaledX = scaleForWidth(overlayRequest.sourceWidth, overlayRequest.positionX);
            int scaledY = scaleForWidth(overlayRequest.sourceWidth, overlayRequest.positionY);

            // Quarter of the 720x720 frame that holds the sticker's center
            int centerX = scaledX + scaledSticker / 2;
            int centerY = scaledY + scaledSticker / 2;
            // Example: scaledX 400 and scaledSticker 200 give centerX 500, which counts as right;
            // a center of exactly 360 counts as left or top.
            Square stickerSquare = centerX <= 360
                    ? (centerY <= 360 ? Square.LEFT_TOP : Square.LEFT_BOTTOM)
                    : (centerY <= 360 ? Square.RIGHT_TOP : Square.RIGHT_BOTTOM);

            // Returns a new temp JPEG with the watermark, or the original path when the watermark
            // drawable cannot be loaded.
            String pathToVideo = addWatermark(overlayRequest.videoPath, stickerSquare);

            // Input 0 is the watermarked image and input 1 is the concat list read at 30 fps.
            // Without audio, both audio slots become empty strings, which flattenArgs removes. The
            // filter scales input 0 to 720x720 and the sticker to a scaledSticker square, then
            // overlays it at scaledX, scaledY.
            String command[] = {"-i", pathToVideo ,"-f", "concat", "-safe", "0", "-r", "30",  "-i", framesPath,
                    overlayRequest.audio != null ? "-i" : "", overlayRequest.audio != null ? overlayRequest.audio.getFile_url() : "",
                    "-filter_complex",
                    "[0]scale=" + SCALE_SIZE + ":" + SCALE_SIZE + "[b],[1]scale=" + scaledSticker + ":" + scaledSticker + "[w],[b][w]overlay=" + scaledX + ":" + scaledY, "-preset", "ultrafast", outputPath};
            String[] args = flattenArgs(command);

            try
            {
                FFmpegWrapper ffmpegWrapper = FFmpegWrapper.getInstance(CysavikApp.getInstance().getApplicationContext());
                ExecuteBinaryResponseHandler handler = new ExecuteBinaryResponseHandler()
                {
                    @Override
                    public void onFailure(String message)
                    {
                        // The emitter is told first, then the partially written clip is removed.
                        observer.onError(new RuntimeException(message));
                        deleteOutput();
                    }

                    @Override
                    public void onSuccess()
                    {
                        if (listener != null)
                            listener.onProgress(100);
                        // onSuccess emits the clip path; onFinish then completes the stream.
                        observer.onNext(outputPath);
                    }

                    @Override
                    public void onProgress()
                    {
                        // This flag is what the two-second check in onStart() looks at.
                        overlayStarted = true;
                        progressCount++;
                        // Example: with maxProgress 140, the 70th callback gives 50. The cap keeps
                        // the value at 99 so that only onSuccess reports 100.
                        int percents = (int) (((double) progressCount / (double) maxProgress) * 100);
                        if (percents > 99) percents = 99;
                        if (listener != null)
                            listener.onProgress(percents);
                    }

                    @Override
                    public void onStart()
                    {
                        startTime = System.currentTimeMillis();
                        // Fail if ffmpeg reports no progress within two seconds of starting
                        CysavikApp.getInstance().mainHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Reports a timeout, kills the running ffmpeg process and files a
                                // non-fatal report.
                                if (!overlayStarted)
                                {
                                    observer.onError(new RuntimeException("timeout error"));
                                    FFmpegWrapper.getInstance(CysavikApp.getInstance().getApplicationContext())
                                            .killRunningProcesses();

                                    CysavikApp.reportNonFatal(new RuntimeException("Ffmpeg start but no begin progress"));
                                }
                            }
                        }, 2000L);
                    }

                    @Override
                    public void onFinish()
                    {
                        observer.onComplete();
                    }
                };

                // Only one ffmpeg process may run through the shared wrapper at a time. If its
                // last task's process has not completed, this run fails through onError and its
                // output file is deleted.
                if (ffmpegWrapper.executeTask != null && !Util.isProcessCompleted(ffmpegWrapper.executeTask.process))
                {
                    throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
                }
                if (args.length == 0)
                {
                    throw new IllegalArgumentException("shell command cannot be empty");
                }
                // Prepend the ffmpeg binary to the arguments
                String[] fullCommand = FFmpegWrapper.concatenate(new String[]{ffmpeg.wrapper.FileUtils.getFFmpeg(ffmpegWrapper.context)}, args);
                // The task runs the command asynchronously under the wrapper's timeout and reports
                // through handler. Storing it on the wrapper is what the running check above reads
                // on the next call.
                ffmpegWrapper.executeTask = new FFmpegExecuteAsyncTask(fullCommand, ffmpegWrapper.timeout, handler);
                ffmpegWrapper.executeTask.execute(new Void[0]);
            } catch (FFmpegCommandAlreadyRunningException e)
            {
                observer.onError(e);
                deleteOutput();
            }


        } catch (Exception e)
        {
            // Any other setup failure, including a RuntimeException from addWatermark, ends the
            // stream with onError.
            observer.onError(e);
        }
    }

    /**
     * Writes an ffmpeg concat list to a fixed frames.txt under external storage, overwriting it on
     * every call, with one file line per frame for frameCount * totalIterCount frames. Write
     * errors are only printed, and the list's path is returned in every case.
     */
    private static String writeConcatList(StickerFrames stickerMovie, int totalIterCount)
    {
        File concatDir = new File(Environment.getExternalStorageDirectory() + "/.cysavik/overlay/");
        concatDir.mkdirs();

        File movie = new File(concatDir, "frames.txt");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(movie));
            int frameCount = stickerMovie.getFrameCount();
            for (int i = 0; i < frameCount * totalIterCount; i++)
            {
                // Wraps around the animation: with 24 frames and 4 loops there are 96 lines, and i
                // = 30 uses frame 6.
                int correctedIndex = i < frameCount ? i : i % frameCount;

                // Copied resource frames use the same files-directory path that runOverlay wrote
                // them to.
                String path =
                        stickerMovie.resourceIds != null ?
                                CysavikApp.getInstance().getFilesDir().getPath() + "/stickers/" + stickerMovie.resourceIds[correctedIndex] + ".png" :
                                stickerMovie.struct.getPathToFrame(correctedIndex);

                writer.println("file '" + path + "'");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null)
                writer.close();
        }
        return movie.getPath();
    }

    private enum Square { LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM}

    final void deleteOutput()
    {
        // Acts on the outputPath of the most recent run.
        new File(outputPath).delete();
    }

    // Drops empty arguments from the command
    private static String[] flattenArgs(String cmd[])
    {
        // Joins the non-empty arguments with "@@" and splits on it again, so {"a", "", "b"}
        // becomes "a@@b" and then {"a", "b"}.
        StringBuilder flat = new StringBuilder();
        for (int i = 0; i < cmd.length; i++)
        {
            if (cmd[i].isEmpty())
                continue;

            flat.append(cmd[i]);
            if (i < cmd.length - 1)
                flat.append("@@");
        }
        return flat.toString().split("@@");
    }

    private static String addWatermark(String path, Square square)
    {
        // Decodes the file at path, draws it scaled to 720x720 onto a new bitmap, paints the
        // 211x80 watermark in a bottom corner and saves the result as a quality-100 JPEG in a
        // fresh temp file. A failed compress or write deletes the temp file and throws
        // RuntimeException.
        Bitmap videoFrame = BitmapFactory.decodeFile(path);
        Bitmap resized = Bitmap.createScaledBitmap(videoFrame, SCALE_SIZE, SCALE_SIZE, true);
        Bitmap result = Bitmap.createBitmap(SCALE_SIZE, SCALE_SIZE, resized.getConfig());
        Canvas tempCanvas = new Canvas(result);
        tempCanvas.drawBitmap(resized, new Matrix(), null);

        Drawable watermark = ResourcesCompat.getDrawable(CysavikApp.getInstance().getResources(), R.drawable.cysavik_watermark, null);

        if (watermark == null)
        {
            CysavikApp.reportNonFatal(new RuntimeException("cysavik_watermark null"));
            return path;
        }

        int MARGIN = 10;
        // 720 - 10 - 80 = 630, so the 80-pixel-tall watermark ends 10 pixels above the bottom
        // edge.
        int yPos = SCALE_SIZE - MARGIN - 80;
        int xPos;

        // The watermark goes to the bottom corner on the side opposite the sticker
        switch (square)
        {
            case RIGHT_BOTTOM:
            case RIGHT_TOP:
                xPos = MARGIN;
                break;
            case LEFT_BOTTOM:
            case LEFT_TOP:
                // 720 - 211 - 10 = 499, which leaves a 10-pixel right margin for the
                // 211-pixel-wide watermark.
                xPos = SCALE_SIZE - 211 - MARGIN;
                break;
            // All four Square values are handled above, so no Square value reaches this branch.
            default:
                xPos = 0;
                yPos = 0;
        }
        watermark.setBounds(xPos, yPos, xPos + 211, yPos + 80);
        watermark.draw(tempCanvas);
        videoFrame.recycle();
        resized.recycle();

        FileOutputStream out = null;

        File modifiedFile = MediaStorage.getFreshTempFile();

        try
        {
            out = new FileOutputStream(modifiedFile);
            if (!result.compress(Bitmap.CompressFormat.JPEG, 100, out))
                throw new IOException("compress failed");
            out.flush();


            if (!result.isRecycled())
                result.recycle();

        } catch (Exception e)
        {
            e.printStackTrace();
            modifiedFile.delete();
            throw new RuntimeException(e);
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return modifiedFile.getPath();
    }

    private static int getIterCount(int frameCount, OverlayRequest request)
    {
        // Without audio, the loop count starts at minIterations. With audio, it counts loops of
        // frameCount / 30 seconds until they cover the audio duration, stopping early once within
        // 0.2. Example: 24 frames make a 0.8 loop, so a duration of 3.0 gives 4 loops. A duration
        // of 2.5 stops at 3 loops, since 2.4 is within 0.2, and the 90-frame floor below then
        // raises it to 4.
        int iterCount = request.minIterations;
        boolean playAudio = request.audio != null;
        if (playAudio)
        {
            double duration = request.audio.getDuration();
            double loopDuration = frameCount / 30.0;
            double currentDuration = loopDuration;
            iterCount = 1;

            // Repeat the sticker animation until it covers the audio
            while (currentDuration < duration && Math.abs(currentDuration - duration) > 0.2)
            {
                iterCount++;
                currentDuration += loopDuration;
            }
        }

        // Ensures at least 90 frames, which is three seconds at 30 fps; 20 frames with one loop
        // grows to 5 loops (100 frames).
        while (frameCount * iterCount < 90)
            iterCount++;

        return iterCount;
    }

    /**
     * Side of the square output frame in pixels, the width scaleForWidth maps onto, and twice the
     * 360 split used for the quadrant choice.
     */
    private static final int SCALE_SIZE = 720;

    private static int scaleForWidth(float width, int size)
    {
        // Maps a length measured in a frame width pixels wide onto SCALE_SIZE, truncating toward
        // zero.
        return (int) (size * ((float) SCALE_SIZE / width));
    }

    /**
     * Describes one render: the image path, the sticker, its size and top-left position in source
     * pixels, the source width they are measured against, optional audio and the minimum loop
     * count.
     */
    public static class OverlayRequest implements  Parcelable
    {
        private String videoPath;
        private Sticker sticker;
        private int     stickerWidth;
        private int     positionX;
        private int     positionY;
        public ChatAudio audio;
        private int sourceWidth;
        /**
         * Defaults to 1 and is not set by the public constructor; only the parcel constructor
         * changes it.
         */
        private int minIterations = 1;

        public OverlayRequest(String videoPath, Sticker sticker, int stickerWidth, int left, int top, int sourceWidth, ChatAudio audio)
        {
            super();

            this.videoPath = videoPath;
            this.sticker = sticker;
            this.stickerWidth = stickerWidth;
            this.positionX = left;
            this.positionY = top;
            this.audio = audio;
            this.sourceWidth = sourceWidth;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing one order
         * without the other misreads every later field.
         */
        protected OverlayRequest(Parcel in) {
            videoPath = in.readString();
            sticker = in.readParcelable(Sticker.class.getClassLoader());
            stickerWidth = in.readInt();
            positionX = in.readInt();
            positionY = in.readInt();
            audio = in.readParcelable(ChatAudio.class.getClassLoader());
            sourceWidth = in.readInt();
            minIterations = in.readInt();
        }

        public static final Creator<OverlayRequest> CREATOR = new Creator<OverlayRequest>() {
            @Override
            public OverlayRequest createFromParcel(Parcel in) {
                return new OverlayRequest(in);
            }

            @Override
            public OverlayRequest[] newArray(int size) {
                return new OverlayRequest[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(videoPath);
            dest.writeParcelable(sticker, flags);
            dest.writeInt(stickerWidth);
            dest.writeInt(positionX);
            dest.writeInt(positionY);
            dest.writeParcelable(audio, flags);
            dest.writeInt(sourceWidth);
            dest.writeInt(minIterations);
        }
    }

    /**
     * Receives 0 to 99 while ffmpeg reports progress, then 100 once on success.
     */
    public interface ProgressListener
    {
        void onProgress(int percent);
    }
}
