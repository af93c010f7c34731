/*
 * Records microphone audio to an AAC MPEG-4 file and turns the result into a ChatAudio entry or an
 * outcome code. RecordingTask.run carries out the whole session on the thread that calls it. It
 * sets up the MediaRecorder, starts a 100 ms progress ticker on the handler, then blocks until
 * stopRecording sets stopRequested. The flags recording, stopRequested and shouldSend are shared
 * between that thread and the caller of stopRecording. After stopping, run releases the recorder,
 * keeps or deletes the file, and posts either onAudioSaved or onRecordingResult to the app's main
 * handler.
 */
package com.cysavik.model.chat;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.cysavik.api.storage.MediaStorage;
import com.cysavik.app.CysavikApp;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.ChatAudio;
import com.cysavik.database2.ChatAudioDao;
import com.cysavik.service.download.FileUtils;

import java.io.File;

public final class AudioRecorder {

    /**
     * Read again inside each posted runnable, so clearing it before they run suppresses delivery.
     */
    public RecordingCallback callback;

    /**
     * Created anew on every run and set to null after release; the ticker reads it through a local
     * copy.
     */
    MediaRecorder recorder;
    String outputPath = null;
    /**
     * Created with the no-argument constructor, so it runs the progress ticker on the Looper of
     * the thread that constructs the AudioRecorder.
     */
    final Handler handler = new Handler();
    /**
     * One task instance is reused for every session, which is why run resets its flags first.
     */
    public final RecordingTask recordingTask = new RecordingTask();
    public RecordingProgressListener progressListener;

    /**
     * Kept as a field so removeCallbacks can cancel the same instance that was posted.
     */
    Runnable progressTicker;

    public final class RecordingTask implements Runnable {
        /**
         * Assigned twice per run; the second value, taken after start(), is the one used for
         * elapsed time and duration unless setup threw.
         */
        long startTime;

        /**
         * True from the start of run until the very end; stopRecording does nothing while it is
         * false.
         */
        public volatile boolean recording;
        volatile boolean stopRequested;

        /**
         * Set only when stopping or releasing the recorder throws.
         */
        boolean failed;

        /**
         * False means the user cancelled, and the file is deleted whatever its length.
         */
        volatile boolean shouldSend;

        @Override
        public final void run() {
            // Resets state left over from the previous session on the shared task; a stopRecording
            // call made before this point is ignored.
            failed = false;
            recording = true;
            stopRequested = false;
            File dir = new File(MediaStorage.AUDIO_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            FileUtils.createNoMediaFile(dir.getPath());
            startTime = System.currentTimeMillis();
            outputPath = dir.getPath() + "/rec_" + startTime + ".mp4";

            recorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder settings, output file,
            // prepare, start. Here that gives 64 kbps AAC at 44.1 kHz.
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(64000);
                recorder.setAudioSamplingRate(44100);

                recorder.setOutputFile(outputPath);
                recorder.prepare();
                recorder.start();

                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                // A setup failure is only reported; run still waits for a stop, and the later
                // stop() call then fails and sets failed.
                CysavikApp.reportNonFatal(e);
            }

            progressTicker = new Runnable() {
                @Override
                public final void run() {
                    if (progressListener != null) {
                        long elapsedMillis = (System.currentTimeMillis() - startTime);
                        // The recorder is copied to a local so the null check and the amplitude
                        // call use the same object; if the call throws, amplitude stays 0.
                        MediaRecorder current = recorder;
                        double amplitude = 0;
                        try {
                            if (current != null) {
                                amplitude = current.getMaxAmplitude();
                            }
                        } catch (Exception e) {
                            // recorder not started or already released
                        }
                        // Elapsed time goes out in seconds, e.g. 2500 ms gives 2.5.
                        progressListener.onProgress(elapsedMillis / 1000f, amplitude);
                    }

                    // Reschedules itself every 100 ms until removeCallbacks cancels it after the
                    // stop.
                    handler.postDelayed(this, 100);
                }
            };
            handler.post(progressTicker);

            // Polls every 30 ms and blocks this thread. If run executed on the handler's own
            // thread, the ticker could not run until the stop.
            while (!stopRequested) {
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                    CysavikApp.reportNonFatal(e);
                }
            }

            // Taken before the optional extra sleep, so that delay is not counted in the duration.
            long stopTime = System.currentTimeMillis();
            // Cancels the ticker before the recorder is stopped and released.
            handler.removeCallbacks(progressTicker);
            try {
                // short recordings wait a little before the recorder is stopped
                if (stopTime - startTime < 2000) {
                    SystemClock.sleep(500);
                }
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                // Reset and release are tried separately, so a failing reset still lets release
                // run; the recorder is nulled and the session marked failed either way.
                try {
                    if (recorder != null) {
                        recorder.reset();
                    }
                } catch (Exception e2) {
                    // ignore
                }
                try {
                    if (recorder != null) {
                        recorder.release();
                    }
                } catch (Exception e3) {
                    // ignore
                }

                recorder = null;
                failed = true;

                CysavikApp.reportNonFatal(e);
            }

            // Saves only sessions longer than 1000 ms that did not fail and were not cancelled; an
            // 800 ms recording falls through to the too-short result.
            if (stopTime - startTime > 1000 && !failed && shouldSend) {
                new StringBuilder(" record complete successful stopTime - startTime = ").append(stopTime - startTime);
                Long id = -1L;
                // Finds the lowest negative id among stored ChatAudio rows, and the new id goes
                // one below it. For example, -3 gives -4, and no negative row gives -1, so local
                // ids stay negative and distinct.
                ChatAudio newAudioId = CacheDatabase2.getCallbacks().getChatAudioDao().queryBuilder().where(
                        ChatAudioDao.Properties.Id.lt(0)
                ).orderAsc(ChatAudioDao.Properties.Id).limit(1).unique();

                if (newAudioId != null) {
                    new StringBuilder("getNewAudioId !=null, id = ").append(newAudioId.getId());
                    if (newAudioId.getId() < 0) {
                        id = newAudioId.getId() - 1;
                    }
                }
                String path = outputPath;
                String creationTime = String.valueOf(System.currentTimeMillis());
                // Rounds (ms + 500) / 1000, so 1400 ms gives 2, 2600 ms gives 3 and 1001 ms gives
                // 2.
                double duration = Math.round(((stopTime - startTime) + 500) / 1000f);
                final ChatAudio audio = new ChatAudio(id, path, creationTime, duration);

                if (callback != null) {
                    // Delivered on the main handler, with callback checked again in case it was
                    // cleared before the runnable runs.
                    CysavikApp.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (callback != null) {
                                callback.onAudioSaved(audio);
                            }
                        }
                    });
                }

            } else {
                // The file is removed in every case where no ChatAudio is produced.
                new File(outputPath).delete();

                if (callback != null) {
                    CysavikApp.getInstance().mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (callback != null) {
                                // Cancellation takes priority over failure, and failure over being
                                // too short.
                                if (!shouldSend) {
                                    // cancelled
                                    callback.onRecordingResult(1);
                                } else {
                                    if (failed) {
                                        // recorder failed
                                        callback.onRecordingResult(3);
                                    } else {
                                        // too short
                                        callback.onRecordingResult(2);
                                    }
                                }
                            }
                        }
                    });
                }
            }
            // Cleared only after the result has been posted, so stopRecording keeps setting flags
            // until this point.
            recording = false;
        }

    }

    /**
     * Writes shouldSend before stopRequested so the polling loop sees the send choice once it
     * exits; calls made while no session is running are ignored.
     */
    public final void stopRecording(boolean send) {
        if (recordingTask.recording) {
            recordingTask.shouldSend = send;
            recordingTask.stopRequested = true;
        }
    }

    /**
     * Called on the handler's thread roughly every 100 ms with elapsed seconds and the recorder's
     * maximum amplitude since the previous call.
     */
    public interface RecordingProgressListener {
        void onProgress(float seconds, double amplitude);
    }

    /**
     * onAudioSaved and onRecordingResult are posted to the app's main handler once a session ends.
     */
    public interface RecordingCallback {
        void onAudioSaved(ChatAudio record);

        void onRecordingResult(int code);

        void onRecordingStart();
    }
}
