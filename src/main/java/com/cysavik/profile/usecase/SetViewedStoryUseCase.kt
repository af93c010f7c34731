/*
 * Marks a story as viewed in the repository and emits Unit. For each value that call emits, it
 * asks the story updates manager to reload stories.
 */
package com.cysavik.profile.usecase

import com.cysavik.basemvp.BaseUseCase
import com.cysavik.data_layer.StoryUpdatesManager
import com.cysavik.data_layer.repositories.StoryRepository
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.Scheduler

class SetViewedStoryUseCase(
    private val storyRepository: StoryRepository,
    subscribeScheduler: Scheduler?,
    observeScheduler: Scheduler?,
    private val onGetUpdatedStories: StoryUpdatesManager
):BaseUseCase<Unit, Number>(subscribeScheduler, observeScheduler){
    private val TAG = SetViewedStoryUseCase::class.java.simpleName

    override fun buildObservable(parameter: Number?): Flowable<Unit>{
        // The Number is narrowed with toLong, so 12.7 becomes 12. A null parameter throws at the
        // !!.
        return storyRepository.setViewedStory(parameter!!.toLong())
            .map(UpdatePlayedStoriesFunction(this))
            }

    private class UpdatePlayedStoriesFunction(
        private val setViewedStoryUseCase: SetViewedStoryUseCase
    ): Function<Unit, Unit> {
        @Throws(Exception::class)
        override fun apply(it: Unit) {
            // This runs as a side effect and returns Unit, so only the reload matters downstream.
            setViewedStoryUseCase.onGetUpdatedStories.reloadStories()
        }
    }
}
