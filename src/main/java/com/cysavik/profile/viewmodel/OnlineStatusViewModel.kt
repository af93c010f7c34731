/*
 * Tracks one user's online state and publishes it through the status LiveData. Creating it
 * registers it with EventBus and starts a main-thread loop. The loop asks the app model whether
 * the user is connected and, if not, fetches the user from the API on the common pool. EventBus
 * ChatNamesEvent deliveries and fetch results both go through onEvent. onEvent parses the user's
 * entry, updates currentUser, writes changed values through the user DAO and posts a new state.
 * currentUser is changed from whichever thread calls onEvent, and onCleared stops the loop and
 * unregisters.
 */
package com.cysavik.profile.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import com.cysavik.api.ApiService
import com.cysavik.app.CysavikApp
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.User
import com.cysavik.events.Event
import com.cysavik.util.LongPairStore
import de.greenrobot.event.EventBus

class OnlineStatusViewModel(private var currentUser: User,
                            private var online: Boolean) : ViewModel() {
    /**
     * Filled with postValue because onEvent also runs on the pool thread used by fetchUserInfo.
     */
    val status = MutableLiveData<OnlineStatusState?>()

    private val handler = Handler(Looper.getMainLooper())

    // Polls every 15 seconds; when the user is not connected, asks the API at most every 29 seconds
    private val notifierRunnable: Runnable = object : Runnable {
        // Starts at 0, so the first check that finds the user disconnected fetches at once.
        private var lastFetchTime = 0L
        override fun run() {
            val status = isUserConnected(currentUser)
            if (!status && System.currentTimeMillis() - lastFetchTime > 29 * DateUtils.SECOND_IN_MILLIS) {
                lastFetchTime = System.currentTimeMillis()
                fetchUserInfo()
            }
            " mOnlineNotifierRunnable start ${currentUser.last_online} status = $status"
            // Reposts itself, so the loop runs until onCleared removes it.
            handler.postDelayed(this, 15 * DateUtils.SECOND_IN_MILLIS)
        }
    }

    init {
        // The check keeps the instance from being registered twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        handler.post(notifierRunnable)
    }

    /**
     * When flag is set, the online field is marked and the current time is stored in LongPairStore
     * for this user's id.
     */
    fun onEvent(gotOnlineStatus: Event.ChatNamesEvent) {
        if (gotOnlineStatus.flag) {
            online = true
            LongPairStore.getInstance().put(currentUser.id, System.currentTimeMillis())
        }

        // The names map is keyed by user id. With no entry for this user, currentUser is left
        // alone but a state is still posted.
        val onlineData = gotOnlineStatus.names[currentUser.id]
        if (onlineData != null) {
            var oldOnline = currentUser.online
            val oldLastOnline = currentUser.last_online
            var online = onlineData == "true"
            var lastOnline: Long
            // The entry is either a last-online timestamp or "true"/"false"
            try {
                // For example, "1500000000000" gives that timestamp with online false, "true"
                // gives now, and "false" gives 0. Any other text is reported and also gives 0.
                lastOnline = java.lang.Long.parseLong(onlineData)
            } catch (e: NumberFormatException) {
                if (online) {
                    lastOnline = System.currentTimeMillis()
                } else if (onlineData == "false") {
                    lastOnline = 0L
                } else {
                    CysavikApp.reportRuntimeError(RuntimeException("" + " GotOnlineStatus NumberFormatException online false entry = " +
                            onlineData))
                    lastOnline = 0
                }
            }

            javaClass.simpleName
            currentUser.online = online
            // A non-zero timestamp older than the stored one is ignored. With a stored 100000 and
            // an incoming 30000, the 70000 ms gap exceeds 60000 and is reported when flag is set
            // and the user is offline.
            if (oldLastOnline > lastOnline && lastOnline != 0L) {
                if (gotOnlineStatus.flag && !online && Math.abs(oldLastOnline - lastOnline) > 60000L) {
                    CysavikApp.reportRuntimeError(RuntimeException("" + "Illegal last online: oldLastOnline = " +
                            oldLastOnline + " lastOnline " + lastOnline))
                }
            } else {
                // Online users get the current time. Offline users get the incoming timestamp, or
                // keep the old one when the incoming value is 0.
                currentUser.last_online = if (online) System.currentTimeMillis() else if (lastOnline != 0L) lastOnline
                else oldLastOnline
            }

            javaClass.simpleName
            "updateUserStatus if oldOnline =" + oldOnline + " isOnline =" + online +
                    " oldLastOnline = " + oldLastOnline + " lastOnline= " + lastOnline

            // The comparison uses the parsed value, so a "true" entry, whose lastOnline is now,
            // almost always causes a DAO update.
            if (oldOnline != online || oldLastOnline != lastOnline) {
                javaClass.simpleName
                val daoSession = CacheDatabase2.getCallbacks()
                daoSession.userDao.update(currentUser)
            }
        }

        // Posts currentUser.online rather than the parsed flag, so an ignored timestamp still
        // reports the current online value.
        status.postValue(OnlineStatusState(currentUser, currentUser.online))
    }

    override fun onCleared() {
        super.onCleared()
        handler.removeCallbacks(notifierRunnable)
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Returns false while the app model is null.
     */
    fun isUserConnected(models: User): Boolean {
        return CysavikApp.getInstance().appModel != null &&
                CysavikApp.getInstance().appModel.requestUserStatus(models.id)
    }

    private fun fetchUserInfo() {
        CysavikApp.getInstance().executeOnCommonPool(object : Runnable {
            override fun run() {
                // Any API failure is treated as no user.
                val userById: User? = try {
                    ApiService.getInstance().getUser(currentUser.id)
                } catch (ex: Exception) {
                    null
                }

                " getUserInfo complete ${userById != null}"
                val data = hashMapOf<Long, String>()
                if (userById != null) {
                    // Converts the API user into the event's string form: "true" if online,
                    // otherwise the last-online timestamp.
                    data[userById.id] = if (userById.online) "true" else userById.last_online.toString()
                    onEvent(Event.ChatNamesEvent(data, true))
                } else {
                    // A failed fetch marks a user who is currently online as offline. Passing flag
                    // false skips the LongPairStore write and the illegal-last-online report.
                    if (currentUser.online) {
                        data[currentUser.id] = "false"
                        onEvent(Event.ChatNamesEvent(data, false))
                    }
                }
            }
        })
    }

    class OnlineStatusState(val user: User, val isOnline: Boolean) {
        val fromCache = false
    }
}
