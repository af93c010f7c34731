/*
 * Builds the editor base path once, at class load, from MediaStorage.VIDEO_DIR followed by
 * "editor/".
 */
package com.cysavik.constants;

import com.cysavik.api.storage.MediaStorage;

public final class EditorUrls {
    public static final String baseEditorUrl = MediaStorage.VIDEO_DIR + "editor/";
}
