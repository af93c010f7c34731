/*
 * Callback that reports a post-processing failure and carries no error details.
 */
package com.telrorix.presentation.post_proc

interface PostProcErrorListener {
    fun onFailure()
}
