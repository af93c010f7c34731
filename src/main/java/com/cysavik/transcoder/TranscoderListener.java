/*
 * Callbacks through which Transcoder reports progress, success with both paths, or an error.
 */
package com.cysavik.transcoder;

public interface TranscoderListener {
	void onProgress(int percent);
	void onSuccess(String inputPath, String outputPath);
	void onError(TranscoderError error);
}
