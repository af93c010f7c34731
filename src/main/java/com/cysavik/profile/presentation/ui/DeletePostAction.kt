/*
 * Function object run from the delete confirmation popup: it subscribes the presenter's post
 * removal use case for one wall post, then logs an analytics event.
 */
package com.cysavik.profile.presentation.ui

import com.cysavik.database2.WallPost
import com.cysavik.profile.presentation.RemovePostConsumer
import com.cysavik.profile.presentation.RemovePostErrorConsumer
import com.cysavik.util.GoogleAnalyticsTracker

internal class DeletePostAction(private val activity: ProfileChangingActivity, private val post: WallPost)
    : () -> Unit {
    override fun invoke() {
        val presenter = activity.presenter
        presenter.removePostUseCase.subscribeWithError(post, RemovePostConsumer(presenter, post), RemovePostErrorConsumer.INSTANCE)
        // The event is logged once the removal is subscribed, whatever its outcome.
        GoogleAnalyticsTracker.sendEvent("User profile detailed",
                "Item deleted")
    }
}
