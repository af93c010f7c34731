package com.cysavik.domain_layer.stories;

import android.support.annotation.NonNull;

import com.cysavik.database2.StoryModel;

import io.reactivex.b.h;
import io.reactivex.g;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.flowable.f;
import io.reactivex.k;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.reactivestreams.Publisher;

public class StoryGrouping {
    private static final String TAG = "d";

    public static final StoryModel arStory;

    static {
        arStory = new StoryModel();
        arStory.setType("create_ar");
        arStory.generateLocalId();
    }

    @NonNull
    static k<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult> createTransformer() {
        boolean[] apiFlags = new boolean[1];

        // Запоминаем флаг api последнего результата, убираем дубликаты, сортируем истории
        // и добавляем AR-историю первой
        return flowable -> processStories(apiFlags, flowable);
    }

    private static Publisher processStories(boolean[] apiFlags, g flowable) {
        return flowable
                .c((h<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult>) r -> recordLoadedState(apiFlags, r))
                .a((h<StoriesLoader.StoriesResult, Publisher>) StoryGrouping::groupAndSort)
                .a((h<List, Publisher>) i -> wrapResult(apiFlags, i))
                .c((h<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult>) StoryGrouping::addArStory);
    }

    private static StoriesLoader.StoriesResult recordLoadedState(boolean[] apiFlags, StoriesLoader.StoriesResult r) throws Exception {
        new StringBuilder("run = ").append(r.stories.size()).append(" Thread = ").append(Thread.currentThread());
        apiFlags[0] = r.isApi;
        return r;
    }

    private static Publisher groupAndSort(StoriesLoader.StoriesResult r) throws Exception {
        g stories = g.a(r.stories);
        h keySelector = story -> {
            new StringBuilder("distinct = ").append(story);
            return new StoryOwnerKey((StoryModel) story);
        };
        Callable collectionSupplier = Functions.g();
        io.reactivex.internal.functions.a_2.a(keySelector, "keySelector is null");
        io.reactivex.internal.functions.a_2.a(collectionSupplier, "collectionSupplier is null");
        g distinctStories = io.reactivex.d.a_2.a(new f(stories, keySelector, collectionSupplier));
        Comparator sortFunction = (first, second) -> {
            new StringBuilder("final sorted = ").append(first);
            return ((StoryModel) first).compareTo((StoryModel) second);
        };
        io.reactivex.internal.functions.a_2.a(sortFunction, "sortFunction");
        return distinctStories.i().c().c(Functions.a(sortFunction)).b(Functions.a()).i().c();
    }

    private static Publisher wrapResult(boolean[] apiFlags, List i) throws Exception {
        return g.a(new StoriesLoader.StoriesResult(i, apiFlags[0]));
    }

    private static StoriesLoader.StoriesResult addArStory(StoriesLoader.StoriesResult result) throws Exception {
        new StringBuilder("map = ").append(result.stories.size());
        result.stories.add(0, arStory);
        return result;
    }
}
