/*
 * Holds one conversion's settings; Transcoder.decode fills it and passes it to
 * TranscoderCore.convertVideo.
 */
package com.cysavik.transcoder;

public class TranscodingParams {
	public int     bitrate;
	public long    startTimeUs;
	public long    endTimeUs;
	public int     width;
	public int     height;
	public boolean keepAspectRatio;
	public String  inputPath;
	public String  outputPath;
}
