/*
 * A Gson-mapped sound: a file name and a start time.
 */
package com.pribelio.data.model;

import com.google.gson.annotations.SerializedName;

public final class SoundClip {
    @SerializedName("filename") public String filename;
    @SerializedName("start") public float start;
}
