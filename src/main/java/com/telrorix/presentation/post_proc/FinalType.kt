/*
 * Content kinds, each paired with a message type string.
 */
package com.telrorix.presentation.post_proc

enum class FinalType(val messageType: String) {
    PHOTO("loaded_image"),
    VIDEO("loaded_video"),
    VIDEO_AR("video_ar");

    companion object
}
