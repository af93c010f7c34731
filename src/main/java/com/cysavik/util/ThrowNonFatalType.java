/*
 * Three named choices for how a non-fatal error should be reported.
 */
package com.cysavik.util;

public enum ThrowNonFatalType {
    SEND_TO_FABRIC_OR_CRASH_IN_DEBUG,
    SEND_TO_FABRIC,
    PRINT_CRASH_IN_DEBUG
}
