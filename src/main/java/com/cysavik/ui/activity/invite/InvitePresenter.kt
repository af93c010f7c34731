/*
 * Drives the invite screen's global search: search hands the text to GlobalSearchTask and routes
 * results or errors to the attached InviteView. A TooManyRequestsException records the time and a
 * delay from the exception's waitTime, then schedules a retry on the app's main handler. Calls
 * made inside that window are dropped, but lastText still updates, so the retry searches the
 * newest text. cancelRetry removes any pending retry.
 */
package com.cysavik.ui.activity.invite

import com.cysavik.api.exception.RetrofitException
import com.cysavik.api.exception.TooManyRequestsException
import com.cysavik.app.CysavikApp
import com.cysavik.asynctask.GlobalSearchTask
import com.cysavik.basemvp.BasePresenter
import com.cysavik.database2.User

import io.reactivex.functions.Consumer

class InvitePresenter(
        val globalSearchUseCase: GlobalSearchTask
) : BasePresenter<InviteView, Void>() {

    private val tag = "InvitePresenter"

    var lastText = ""

    var lastSearchTime = 0L
    var retryDelay = 0L
    var retryTask: Runnable? = null

    fun search(text: String) {
        lastText = text
        // Skipped while the rate-limit window is open or no view is attached.
        if (System.currentTimeMillis() - lastSearchTime < retryDelay || !isViewAttached) {
            return
        }

        globalSearchUseCase.subscribeWithError(text, Consumer<List<User>> { users ->
            "global users size ${users.size} text $text"
            mvpViewNotNull.showUsers(users as MutableList<User>, text);
            lastSearchTime = 0;
            retryDelay = 0
            retryTask = null;

            // Loading is hidden only for non-empty results.
            if (!users.isEmpty()) {
                mvpViewNotNull.hideLoading();
            }
        }, Consumer<Throwable> {
            if (it is TooManyRequestsException){
                try {
                    lastSearchTime = System.currentTimeMillis()
                    // waitTime is scaled by 1000, so 1.5 becomes 1500 ms.
                    retryDelay = (it.waitTime.toFloat() * 1000.0f).toLong()
                    "time $retryDelay"
                    cancelRetry()
                    retryTask = Runnable {
                        if (isViewAttached) {
                            search(lastText)
                        }
                    }
                    CysavikApp.getInstance().mainHandler.postDelayed(retryTask!!, retryDelay)
                } catch (ignored: NumberFormatException) {
                }
            } else if (!(it is RetrofitException && it.message == "400")) {
                mvpViewNotNull.showEmptyState()
                it.printStackTrace();
            }
        })
    }

    fun cancelRetry() {
        retryTask?.let {
            CysavikApp.getInstance().getMainHandler().removeCallbacks(it)
        }
    }

}
