/*
 * Runs one video conversion at a time on a background thread and reports progress, success or
 * errors to the registered listeners. decode checks the input file and then starts a worker
 * thread, which hands a TranscodingParams to TranscoderCore. Alongside it, a checker thread polls
 * finishedPercents every 300 ms until the shared finished flag is set. stop cancels the core,
 * waits for the worker, reports STOPPED and drops every listener, so listeners must be added again
 * after a stop.
 */
package com.cysavik.transcoder;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public class Transcoder {
	private static String TAG = Transcoder.class.getCanonicalName();
	/**
	 * Guarded by its own monitor. The emit methods iterate over a copy, so a listener added during
	 * a callback never disturbs a loop in progress.
	 */
	private final ArrayList<TranscoderListener> listeners = new ArrayList<>();
	private final TranscoderCore transcoderCore;
	private Thread worker;

	private static int statusCheckerTimeoutMs = 300;
	/**
	 * A final one-element array that serves as both the flag and its lock object. The worker
	 * writes it and the checker thread reads it.
	 */
	private final boolean[] finished = {false};

	public Transcoder(Context context) {
		transcoderCore = new TranscoderCore(context);
	}

	/**
	 * Returns at once. FILE_NOT_EXIST and BUSY are emitted on the caller's thread, but progress,
	 * success and GENERIC arrive later on the worker and checker threads.
	 */
	public void decode(final String inputFilePath,
					   final String outputFilePath,
					   final int  width,
			               final int  height,
			               final boolean  keepAspectRatio,
					   final int  bitrate,
					   final long startTime,
					   final long endTime)
	{
			File inputFile = new File(inputFilePath);
			if(inputFile.exists() == false) {
				String msg = String.format("File %s doesn't exist", inputFilePath);
				emitError(TranscoderError.Error.FILE_NOT_EXIST);
				return;
			}

			// Only one worker may run. A call while one is running reports BUSY instead of
			// starting a second one.
			if (null != worker && worker.isAlive()) {
				emitError(TranscoderError.Error.BUSY);
				return;
			}
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					// Reset before the checker starts, so a true value left over from an earlier
					// run doesn't end the new checker's loop at once.
					setFinished(false);
					// Polls the core for progress until the conversion is done
					Thread checker = new Thread(new Runnable() {
						@Override
						public void run() {
							// Each pass reports and then sleeps 300 ms, so a 1 s conversion gives
							// about four progress calls. An interrupted sleep only prints the
							// trace and polling goes on.
							while(isFinished() == false) {
								emitProgressChanged(transcoderCore.finishedPercents());
								try {
									Thread.sleep(statusCheckerTimeoutMs, 0);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					checker.start();

					boolean result = false;
					TranscodingParams params = new TranscodingParams();
					params.bitrate			 = bitrate;
					params.startTimeUs		 = startTime;
					params.endTimeUs		 = endTime;
					params.width			 = width;
					params.height			 = height;
					params.keepAspectRatio	 = keepAspectRatio;
					params.inputPath		 = inputFilePath;
					params.outputPath		 = outputFilePath;
					// Blocks until the conversion ends. A false result becomes a GENERIC error
					// below.
					result = transcoderCore.convertVideo(params);

					// The flag is set and the checker joined before the final callback, so no
					// progress call can arrive after success or error. This may add up to one 300
					// ms sleep.
					setFinished(true);
					try {
						checker.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(result) {
						emitSuccess(inputFilePath, outputFilePath);
					} else {
						emitError(TranscoderError.Error.GENERIC);
					}
				}
			});

			worker.start();
	}

	public void setListener(TranscoderListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * NOT_RUNNING only when no worker was ever started or cleanup already ran. The join blocks the
	 * caller until the worker has emitted its own success or GENERIC, so STOPPED always comes
	 * after that.
	 */
	public void stop() {
		if(null == worker) {
			emitError(TranscoderError.Error.NOT_RUNNING);
			return;
		}
		transcoderCore.cancelConversion();
		try {
			worker.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		emitError(TranscoderError.Error.STOPPED);
		cleanup();
	}

	private void emitProgressChanged(int percent) {
		String msg;

		msg = String.format("Emit progress changed: %d", percent);
		for(TranscoderListener listener : snapshotListeners()) {
			listener.onProgress(percent);
		}
	}

	private void emitSuccess(String inputPath, String outputPath) {
		for(TranscoderListener listener : snapshotListeners()){
			listener.onSuccess(inputPath, outputPath);
		}
	}

	private void emitError(TranscoderError.Error errorCode) {
		TranscoderError error = new TranscoderError(errorCode);
		String msg = "emitError - " + error.what();
		for(TranscoderListener listener : snapshotListeners()) {
			listener.onError(error);
		}
	}

	private void cleanup() {
		worker = null;
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * The list is copied under the lock so that listener callbacks run without holding it.
	 */
	private ArrayList<TranscoderListener> snapshotListeners() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	private boolean isFinished() {
		synchronized (finished) {
			return finished[0];
		}
	}

	private void setFinished(boolean value) {
		synchronized (finished) {
			finished[0] = value;
		}
	}
}
