/*
 * Use case that subscribes to updated stories from StoryUpdatesManager and runs each result
 * through StoryGrouping's transformer. Each result comes out deduplicated and sorted, with the AR
 * entry first. The input object is ignored.
 */
package com.cysavik.domain_layer.stories;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.StoryUpdatesManager;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public class StoryRequestUseCase extends BaseUseCase {
    private static final String TAG = "c";

    private final StoryUpdatesManager storyRepository;

    @Inject
    public StoryRequestUseCase(Scheduler backgroundThread, Scheduler mainThread, StoryUpdatesManager storyRepository) {
        super(backgroundThread, mainThread);
        this.storyRepository = storyRepository;
    }

    @Override
    protected final Flowable buildObservable(Object object) {
         return storyRepository.getUpdatedStoriesFlowable()
                .flatMap((Function<StoriesLoader.StoriesResult, Publisher<Object>>) result -> distinctStories(result));
    }

    /**
     * Builds a new transformer for each result, so the API flag recorded for one result never
     * carries over to the next.
     */
    private static Publisher distinctStories(StoriesLoader.StoriesResult result) throws Exception {
        return Flowable.just(result)
                .compose(StoryGrouping.createTransformer());
    }
}
