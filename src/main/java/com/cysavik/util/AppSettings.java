package com.cysavik.util;

import com.google.gson.annotations.SerializedName;

/**
 * The app settings the server returns for the signed-in user: the two build numbers behind the
 * forced and the optional update prompts, and the user they were read for.
 */
public class AppSettings {
    /** Builds at or below this one must update (DeprecatedPopup). */
    @SerializedName("primary_value")
    public int primaryValue;
    /** Builds at or below this one are offered an update (UpdatePopup). */
    @SerializedName("secondary_value")
    public int secondaryValue;
    @SerializedName("user_id")
    public long userId;
}
