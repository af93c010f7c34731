/*
 * A Gson-mapped animation of the named object: start and duration, which Scene adds per object,
 * frame names, and end scale, opacity, position and rotation.
 */
package com.pribelio.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SceneAnimation {
    @SerializedName("object") public String object;
    @SerializedName("start") public float start;
    @SerializedName("duration") public float duration;
    @SerializedName("frames") public List<String> frames;
    @SerializedName("endScale") public float endScale;
    @SerializedName("endOpacity") public float endOpacity;
    @SerializedName("rotation") public float rotation;
    @SerializedName("endX") public float endX;
    @SerializedName("endY") public float endY;
}
