/*
 * Keeps a single shared stream of story results and feeds it from two sources. Update requests
 * carry a user id into one subject, and each request starts an API load whose results are pushed
 * into the result subject. reloadStories pushes a database load into the same subject. Both
 * subjects are created together by the first getUpdatedStoriesFlowable call, so calls to
 * requestUpdate or reloadStories made before then do nothing. The constructor also hands this
 * manager to MessageStatusMarker and to the chat repository.
 */
package com.cysavik.data_layer;

import android.support.annotation.Nullable;

import com.cysavik.app.CysavikApp;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.StoryProvider;
import com.cysavik.data_layer.repositories.StoryRepository;
import com.cysavik.database2.StoryModel;
import com.cysavik.domain_layer.stories.StoriesLoader;
import com.cysavik.model.chat.MessageStatusMarker;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.internal.operators.observable.ObservableFromPublisher;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryUpdatesManager {
    private static final String TAG = "a";

    private static final List<StoryModel> cachedStories = new ArrayList<>();
    private final StoryRepository storyRepository;
    private final ChatRepository chatRepository;

    /**
     * Stays null until getUpdatedStoriesFlowable first runs, and fetchSubject is set in the same
     * block, so a non-null fetchSubject means this field is also set.
     */
    @Nullable
    private PublishSubject<StoriesLoader.StoriesResult> updatedStoriesSubject;
    @Nullable
    private PublishSubject<Long> fetchSubject;

    @Inject
    public StoryUpdatesManager(StoryRepository storyRepository, ChatRepository chatRepository) {
        this.storyRepository = storyRepository;
        this.chatRepository = chatRepository;
        // These two assignments register this instance with the marker and the chat repository,
        // overwriting whatever object was registered before.
        MessageStatusMarker.getInstance().listener = this;
        this.chatRepository.dataSource = this;
    }

    private static void logUpdatedStories(StoriesLoader.StoriesResult result) throws Exception {
        new StringBuilder("mOnGetUpdatedStoriesSubject doOnNext result = ").append(result);
    }

    private Observable<StoriesLoader.StoriesResult> fetchStories(Long
                                           userId) throws Exception {
        Flowable<StoriesLoader.StoriesResult> getStories = storyRepository.getStories(StoryProvider.API, true, null);
        // converts the stories flowable to an observable
        return RxJavaPlugins.onAssembly(
                new ObservableFromPublisher<>(getStories)
        );
    }

    private void publishUpdate(StoriesLoader.StoriesResult result) throws Exception {
        // Reached only through the fetchSubject pipeline, which exists only after this subject was
        // created, so the field is non-null here.
        updatedStoriesSubject.onNext(result);
        new StringBuilder("mOnGetEmptyUpdateSubject doOnNext size = ").append(result.getStories().size()).append(" result = ")
                .append(result);
    }

    private void publishStories(StoriesLoader.StoriesResult result) throws Exception {
        updatedStoriesSubject.onNext(result);
    }

    public final void requestUpdate(long user_id) {
        // Before the first getUpdatedStoriesFlowable call the id is dropped, not queued.
        if (fetchSubject != null) {
            fetchSubject.onNext(user_id);
        }
    }

    public final void reloadStories() {
        if (updatedStoriesSubject != null) {
            // Each call opens a new one-off subscription that loads from the database on the app's
            // common pool and pushes the result straight to subscribers.
            storyRepository.getStories(StoryProvider.DB, false, null)
                    .subscribeOn(Schedulers.from(CysavikApp.getInstance().commonPool))
                    .subscribe(this::publishStories);
        }
    }

    public final Flowable<StoriesLoader.StoriesResult> getUpdatedStoriesFlowable() {
        new StringBuilder("getOnGetUpdatedStoriesFlowable mOnGetUpdatedStoriesSubject = ").append(updatedStoriesSubject);

        // Later calls skip this block and return a new Flowable over the same subject, so every
        // caller shares one stream of results.
        if (updatedStoriesSubject == null) {
            updatedStoriesSubject = PublishSubject.create();

            updatedStoriesSubject
                    .subscribeOn(Schedulers.io())
                    .doOnNext(StoryUpdatesManager::logUpdatedStories)
                    .subscribe();

            // update requests load the stories from the API and publish them
            fetchSubject = PublishSubject.create();

            // flatMap lets loads for back-to-back requests overlap, so results arrive in the order
            // the loads finish, then are published from the computation scheduler.
            fetchSubject
                    .subscribeOn(Schedulers.single())
                    .flatMap(this::fetchStories)
                    .observeOn(Schedulers.computation())
                    .doOnNext(this::publishUpdate)
                    .subscribe();
        }

        // PublishSubject gives late subscribers nothing emitted before they subscribed, and LATEST
        // keeps only the newest pending result for a slow consumer.
        return updatedStoriesSubject.toFlowable(BackpressureStrategy.LATEST);
    }
}
