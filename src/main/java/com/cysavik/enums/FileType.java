/*
 * Kinds of file: video, image, audio, or UNSUPPORTED.
 */
package com.cysavik.enums;

public enum FileType {
    VIDEO,
    IMAGE,
    AUDIO,
    UNSUPPORTED
}
