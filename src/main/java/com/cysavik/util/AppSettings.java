package com.cysavik.util;

/**
 * The app settings the server returns for the signed-in user: the two build numbers behind the
 * forced and the optional update prompts, and the user they were read for.
 */
public class AppSettings {
    /** Builds at or below this one must update (DeprecatedPopup). */
    public int primaryValue;
    /** Builds at or below this one are offered an update (UpdatePopup). */
    public int secondaryValue;
    public long userId;
}
