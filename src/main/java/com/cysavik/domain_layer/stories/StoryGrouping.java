/*
 * Turns each stories result into a deduplicated, sorted list with a fixed AR entry at the front.
 * The transformer records whether the incoming result came from the API and expands its stories.
 * It drops repeats using StoryOwnerKey, sorts the rest by the stories' own compareTo, and collects
 * them into one list. That list is wrapped again with the recorded flag.
 */
package com.cysavik.domain_layer.stories;

import android.support.annotation.NonNull;

import com.cysavik.database2.StoryModel;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Function;

import java.util.Comparator;
import java.util.List;

import org.reactivestreams.Publisher;

public class StoryGrouping {
    private static final String TAG = "d";

    /**
     * Created once when the class loads, with a generated local id; the same object is inserted
     * into every result.
     */
    public static final StoryModel arStory;

    static {
        arStory = new StoryModel();
        arStory.setType("create_ar");
        arStory.generateLocalId();
    }

    @NonNull
    static FlowableTransformer<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult> createTransformer() {
        // A one-element array lets the lambdas write and then read the flag. Each
        // createTransformer call gets its own array, shared by every stage of the chain built from
        // it.
        boolean[] apiFlags = new boolean[1];

        // Запоминаем флаг api последнего результата, убираем дубликаты, сортируем истории
        // и добавляем AR-историю первой
        return flowable -> processStories(apiFlags, flowable);
    }

    private static Publisher processStories(boolean[] apiFlags, Flowable flowable) {
        return flowable
                .map((Function<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult>) r -> recordLoadedState(apiFlags, r))
                .flatMap((Function<StoriesLoader.StoriesResult, Publisher>) StoryGrouping::groupAndSort)
                .flatMap((Function<List, Publisher>) i -> wrapResult(apiFlags, i))
                .map((Function<StoriesLoader.StoriesResult, StoriesLoader.StoriesResult>) StoryGrouping::addArStory);
    }

    private static StoriesLoader.StoriesResult recordLoadedState(boolean[] apiFlags, StoriesLoader.StoriesResult r) throws Exception {
        new StringBuilder("run = ").append(r.getStories().size()).append(" Thread = ").append(Thread.currentThread());
        apiFlags[0] = r.isApi();
        return r;
    }

    /**
     * Stories are repeats when their StoryOwnerKey objects are equal, so for "profile" stories
     * only the first one per owner survives. toList waits for the whole iterable, so each result
     * yields exactly one list.
     */
    private static Publisher groupAndSort(StoriesLoader.StoriesResult r) throws Exception {
        Flowable stories = Flowable.fromIterable(r.getStories());
        Function keySelector = story -> {
            new StringBuilder("distinct = ").append(story);
            return new StoryOwnerKey((StoryModel) story);
        };
        Flowable distinctStories = stories.distinct(keySelector);
        Comparator sortFunction = (first, second) -> {
            new StringBuilder("final sorted = ").append(first);
            return ((StoryModel) first).compareTo((StoryModel) second);
        };
        return distinctStories.sorted(sortFunction).toList().toFlowable();
    }

    /**
     * Wraps the list again with the flag recorded from the incoming result in the same chain.
     */
    private static Publisher wrapResult(boolean[] apiFlags, List i) throws Exception {
        return Flowable.just(new StoriesLoader.StoriesResult(i, apiFlags[0]));
    }

    private static StoriesLoader.StoriesResult addArStory(StoriesLoader.StoriesResult result) throws Exception {
        new StringBuilder("map = ").append(result.getStories().size());
        // Insertion works because toList produces a mutable ArrayList; the AR entry ends up first,
        // ahead of all sorted stories.
        result.getStories().add(0, arStory);
        return result;
    }
}
