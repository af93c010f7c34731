/*
 * Loads stories from a remote API, a local story table or both, and keeps that table up to date.
 * getStories picks the source. The API path reads a stored since-time and requests newer stories.
 * It then stores any missing owner users and reports errors to an optional callback while removing
 * them from the stream. Finally it saves the server time, restores played flags, writes the
 * stories and deletes stale rows. lastServerTime is shared state that blocks a repeat request for
 * the same since-time and is reset to 0.0 by the error handlers.
 */
package com.cysavik.data_layer.repositories

import android.util.Log
import com.cysavik.api.ApiService
import com.cysavik.api.StoriesResponse
import com.cysavik.cache.CacheDatabase2
import com.cysavik.database2.StoryModel
import com.cysavik.database2.StoryModelDao
import com.cysavik.domain_layer.stories.StoriesLoader.StoriesResult
import com.cysavik.pref.TinyDbWrap
import com.cysavik.util.TimeFormatter
import io.reactivex.Flowable
import io.reactivex.Notification
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StoryRepository @Inject constructor(api: ApiService) : BaseRepository(api) {

    /**
     * Since-time of the last API request issued; a later call with the same value gets an empty
     * stream until an error handler resets it to 0.0.
     */
    private var lastServerTime: Double = 0.0

    fun getStories(fetchFrom: StoryProvider, forceUpdate: Boolean, onError: Consumer<Throwable>?): Flowable<StoriesResult> {
        return when (fetchFrom) {
            StoryProvider.API -> fetchFromApi(forceUpdate, onError)
            StoryProvider.DB -> fetchFromDb()
            // Both sources emit into one stream in arrival order; the database result carries
            // false as its second argument and the API result carries true.
            StoryProvider.DB_AND_API -> Flowable.merge(fetchFromDb(), fetchFromApi(forceUpdate, onError))
            else -> Flowable.empty<StoriesResult>()
        }
    }

    //region ..............................................Fetching.........................................................................................................................................
    private fun fetchFromApi(refreshing: Boolean, onError: Consumer<Throwable>?): Flowable<StoriesResult> {

        // The since-time that StoryResultMapper saves from the previous response's serverTime; 0.0
        // when nothing has been stored yet.
        var sinceTime = TinyDbWrap.getInstance().getDouble("s90f9s80d9f8s0df80d46")
        // Falls back to yesterday divided by 1000, e.g. 86,400,000 becomes 86,400.0, when nothing
        // is stored or a refresh is forced.
        if (sinceTime == 0.0 || refreshing) sinceTime = (TimeFormatter.getInstance().yesterday / 1000L).toDouble()

        // Skip a request for the same time that is already being loaded
        if (lastServerTime == sinceTime) return Flowable.empty()
        lastServerTime = sinceTime


        // Errors are routed to onError by ErrorCallbackMapper and then removed by
        // NoErrorPredicate, so after dematerialize a failed request just completes without an
        // item; the doOnError steps reset lastServerTime so the same since-time can be requested
        // again.
        return api.getStoriesAsync(lastServerTime).doOnError { error ->
            lastServerTime = 0.0
            Log.d(TAG, "getApiFlowable error = $error")
        }
                .map(OwnerUserFetcher())
                .toFlowable()
                .doOnError { lastServerTime = 0.0 }
                .materialize()
                .map(ErrorCallbackMapper(onError))
                .filter(NoErrorPredicate())
                .dematerialize<StoriesResponse>()
                .flatMap(StoryResultMapper())
                .map { result ->

                    val stories = result.stories
                    Log.d(TAG, "getApiFlowable map stories.size = ${stories.size} serverTime = $lastServerTime")


                    // With an empty list, recovery and insert are skipped but cleanup still runs;
                    // when refreshing, that cleanup deletes every stored story because none is in
                    // the new list.
                    if (stories.isNotEmpty()) {
                        // Profile stories already played locally keep their played state
                        val storiesForRecovering = stories
                                .filter { it.type == "profile" }
                                .filter {
                                    // Looks up the newest stored story with the same owner and
                                    // type whose longUpdated is at least the incoming one; the
                                    // incoming story counts as played if that row is played.
                                    val read = CacheDatabase2.getCallbacks().storyModelDao.queryBuilder()
                                            .where(StoryModelDao.Properties.OwnerId.eq(it.ownerId),
                                                    StoryModelDao.Properties.Type.eq(it.type),
                                                    StoryModelDao.Properties.LongUpdated.ge(it.longUpdated))
                                            .orderDesc(StoryModelDao.Properties.LongUpdated).limit(1).list()

                                    Log.d(TAG, " getApiFlowable recover read load = $read")

                                    // played is checked for null before it is read as a boolean.
                                    if (read.isNotEmpty()) return@filter read[0].played != null && read[0].played
                                    return@filter false
                                }

                        storiesForRecovering.forEach { it.played = true }

                        // insertOrReplace overwrites existing rows, so the played flags must be
                        // restored on the incoming objects before this write.
                        CacheDatabase2.getCallbacks().storyModelDao.insertOrReplaceInTx(stories)
                    }
                    // Runs after the insert; when refreshing, rows whose StoryModel is not equal
                    // to an item in the new list are deleted.
                    cleanupOldStories(stories, refreshing)
                    result
                }
                .doOnError { lastServerTime = 0.0 }
    }

    private fun fetchFromDb(): Flowable<StoriesResult> {
        return Flowable.fromCallable {

            // Prunes stories created or updated before yesterday before reading the table.
            cleanupOldStories(null, false)

            StoriesResult(loadAllStories(), false)
        }
    }
    //endregion

    fun loadAllStories(): List<StoryModel> {
        return CacheDatabase2.getCallbacks().storyModelDao.loadAll()
    }

    fun setViewedStory(storyId: Long): Flowable<Unit> {
        return Flowable.fromCallable<Unit> {
            Log.d(TAG, "setViewedStory = $storyId")

            val storyModel = CacheDatabase2.getCallbacks().storyModelDao.load(storyId)

            // Viewing one profile story marks all profile stories of the same owner as played
            if (storyModel.type == "profile") {
                // Collects every profile story of this owner, whatever its update time.
                val listProfileStories = CacheDatabase2.getCallbacks().storyModelDao.queryBuilder()
                        .where(StoryModelDao.Properties.OwnerId.eq(storyModel.ownerId),
                                StoryModelDao.Properties.Type.eq(storyModel.type))
                        .list()

                listProfileStories.forEach { it.played = true }

                Log.d(TAG, "getStories map listProfileStories.size = ${listProfileStories.size}")

                // All changed rows are written in one transaction.
                CacheDatabase2.getCallbacks().storyModelDao.updateInTx(listProfileStories)
            } else {
                storyModel.played = true
                CacheDatabase2.getCallbacks().storyModelDao.update(storyModel)
            }
        }
    }

    /**
     * For each story that has an ownerId but no owner, it fetches the user with a blocking call on
     * the stream's thread and stores it, then returns the response unchanged.
     */
    private class OwnerUserFetcher : Function<StoriesResponse, StoriesResponse> {
        override fun apply(result: StoriesResponse): StoriesResponse {

            result.stories
                    .filter { it.ownerId != null && it.owner == null }
                    .map { ApiService.getInstance().getUser(it.ownerId) }
                    .forEach { CacheDatabase2.getCallbacks().userDao.insertOrReplace(it) }
            return result
        }
    }

    /**
     * Passes each notification through unchanged and calls onError, if set, only for error
     * notifications.
     */
    private class ErrorCallbackMapper(private var onError: Consumer<Throwable>?) : Function<Notification<out Any?>, Notification<out Any?>> {
        override fun apply(materializedResult: Notification<out Any?>): Notification<out Any?> {
            val e: Throwable? = materializedResult.error
            if (e != null) {
                onError?.accept(e)

                e.printStackTrace()
            }
            return materializedResult
        }
    }

    /**
     * Keeps value and completion notifications and drops error notifications.
     */
    private class NoErrorPredicate : Predicate<Notification<out Any?>> {
        override fun test(materialized: Notification<out Any?>): Boolean {
            return !materialized.isOnError
        }
    }

    private class StoryResultMapper : Function<StoriesResponse, Flowable<StoriesResult>> {
        override fun apply(storyResult: StoriesResponse): Flowable<StoriesResult> {
            // Saves serverTime as the next since-time before the later map writes the stories.
            TinyDbWrap.getInstance().putDouble("s90f9s80d9f8s0df80d46", storyResult.serverTime)

            return Flowable.just(StoriesResult(storyResult.stories, true))
        }

    }

    //region ............................................................Cleanup.................................................................................................................
    fun cleanupOldStories(newStoriesList: List<StoryModel>?, forceLoad: Boolean) {

        // A forced load needs a non-null list because of the !!; fetchFromDb passes null with
        // false.
        val oldStories: List<StoryModel> = if (forceLoad) {
            Log.d(TAG, "getStories newStoriesList.size = ${newStoriesList!!.size}")

            val tempOldStoryList = CacheDatabase2.getCallbacks().storyModelDao.loadAll()
            tempOldStoryList.filter { oldStory -> !newStoriesList.contains(oldStory) }
        } else {
            val yesterday = TimeFormatter.getInstance().yesterday

            // Selects rows whose created or updated value is below yesterday, compared without the
            // division by 1000 used for the since-time.
            CacheDatabase2.getCallbacks().storyModelDao.queryBuilder()
                    .whereOr(StoryModelDao.Properties.LongCreated.lt(yesterday), StoryModelDao.Properties.LongUpdated.lt(yesterday))
                    .list()
        }

        Log.d(TAG, "getStories map oldStoryList.size = ${oldStories.size}")

        if (oldStories.isNotEmpty()) {
            // Deletes all selected rows in one transaction, and only when there is at least one.
            CacheDatabase2.getCallbacks().storyModelDao.deleteInTx(oldStories)
        }
    }
    //endregion

    companion object {
        private val TAG = StoryRepository::class.java.simpleName
    }
}
