package com.pribelio.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped starting state of an object, copied by Frame(SceneObject); opacity becomes alpha.
 */
public final class SceneObject {
    @SerializedName("name") public                      String name;
    @SerializedName("rotation") float  rotation;
    @SerializedName("opacity") float   opacity;
    @SerializedName("scale") float     scale;
    @SerializedName("startX") float    startX;
    @SerializedName("startY") float    startY;
    @SerializedName("defaultSize") float defaultSize;
}
