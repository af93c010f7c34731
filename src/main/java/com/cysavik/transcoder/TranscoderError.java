/*
 * Wraps one code from the Error enum and turns it into a readable message.
 */
package com.cysavik.transcoder;

public class TranscoderError {
	public enum Error {
		STOPPED,
		GENERIC,
		BUSY,
		NOT_RUNNING,
		FILE_NOT_EXIST
	}
	public TranscoderError(Error errorCode) {
		error = errorCode;
	}

	/**
	 * Each of the five codes has its own fixed text; the default branch matches none of them.
	 */
	public String what() {
		switch (error) {
			case GENERIC:
				return "Generic error";
			case BUSY:
				return "Transcoding is already running";
			case NOT_RUNNING:
				return "No transcoding is running";
			case FILE_NOT_EXIST:
				return "File doesn't exist";
			case STOPPED:
				return "Stopped";
			default:
				return "Unknown";
		}
	}

	private final Error error;
}
