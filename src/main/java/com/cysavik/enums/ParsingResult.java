/*
 * Outcome of a parse: success, unsupported action, or error.
 */
package com.cysavik.enums;

public enum ParsingResult {
    SUCCESS,
    UNSUPPORTED_ACTION,
    ERROR
}
