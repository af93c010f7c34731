/*
 * Places that prepared content can be sent to or opened in.
 */
package com.telrorix.presentation.post_proc

enum class ContentDestination {
    MESSAGE,
    MEMORY,
    SHARE,
    PROFILE,
    CHAT,
    PROFILE_FROM_PROFILE
}
