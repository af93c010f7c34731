/*
 * Use case that loads stories from the chosen provider and regroups them with the StoryGrouping
 * transformer into StoriesResult items. An optional error consumer is handed to the repository
 * when the stream is built, and dispose clears it.
 */
package com.cysavik.domain_layer.stories

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.repositories.StoryProvider
import com.cysavik.data_layer.repositories.StoryRepository
import com.cysavik.database2.StoryModel
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.functions.Consumer
import javax.inject.Inject

class StoriesLoader @Inject constructor(subscribeScheduler: Scheduler, observeScheduler: Scheduler,
                                        private val storyRepository: StoryRepository) :
    BaseUseCase<StoriesLoader.StoriesResult, StoriesLoader.Params>(subscribeScheduler, observeScheduler) {

    /**
     * Must be set before the stream is built; a later assignment does not reach a stream already
     * created.
     */
    var errorConsumer: Consumer<Throwable>? = null

    override fun buildObservable(parameter: Params): Flowable<StoriesResult> {
        return storyRepository.getStories(parameter.provider, true, errorConsumer)
            .compose(StoryGrouping.createTransformer())

    }

    /**
     * Dropping the consumer after dispose keeps this loader from holding the caller's error
     * handler.
     */
    override fun dispose() {
        super.dispose()
        errorConsumer = null
    }

    /**
     * isApi tells whether this batch came from the API rather than another source.
     */
    data class StoriesResult(val stories: List<StoryModel>, val isApi: Boolean)

    data class Params(val provider: StoryProvider)

    companion object {

        private val TAG = StoriesLoader::class.java.simpleName
    }
}
