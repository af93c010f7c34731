/*
 * Enum whose only constant is APP_TRACKER.
 */
package com.cysavik.enums;

public enum TrackerGoogleAnalytics {
    APP_TRACKER
}
