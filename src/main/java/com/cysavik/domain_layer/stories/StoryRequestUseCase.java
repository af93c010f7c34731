package com.cysavik.domain_layer.stories;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.data_layer.StoryUpdatesManager;

import io.reactivex.b.h;
import io.reactivex.g;
import io.reactivex.z;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

public class StoryRequestUseCase extends BaseUseCase {
    private static final String TAG = "c";

    private final StoryUpdatesManager storyRepository;

    @Inject
    public StoryRequestUseCase(z backgroundThread, z mainThread, StoryUpdatesManager storyRepository) {
        super(backgroundThread, mainThread);
        this.storyRepository = storyRepository;
    }

    @Override
    protected final g buildObservable(Object object) {
         return storyRepository.getUpdatedStoriesFlowable()
                .a((h<StoriesLoader.StoriesResult, Publisher>) result -> distinctStories(result));
    }

    private static Publisher distinctStories(StoriesLoader.StoriesResult result) throws Exception {
        return g.a(result)
                .a(StoryGrouping.createTransformer());
    }
}
