/*
 * Picks the animation group with id 1 by chaining the local lookup and then the network fetch.
 * Only results flagged true are kept, and the first one is used. On an error it falls back to the
 * local lookup without the flag check, and a null group becomes an empty stream.
 */
package com.pribelio.data;

import com.cysavik.database1.AnimationGroup;
import com.pribelio.effects.AnimationGroupSource;

import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import org.reactivestreams.Publisher;

public final class AnimationGroupRepository implements AnimationGroupSource {

    private AnimationGroupDataSource dataSource;

    public AnimationGroupRepository(AnimationGroupDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public final Flowable<AnimationGroup> getAnimationGroups() {
        Flowable<AnimationGroupDataSource.GroupResult> complete = Maybe.concat(dataSource.getGroupObservable(1),
                AnimationGroupDataSource.fetchGroup());
        // A local result flagged false is dropped here, so the network result, which is always
        // flagged true, is taken instead.
        Flowable<AnimationGroupDataSource.GroupResult> cached = complete.filter((Predicate<AnimationGroupDataSource.GroupResult>) AnimationGroupDataSource.GroupResult::isFromCache);
        return cached
                .firstElement()
                .onErrorResumeNext((Function<Throwable, MaybeSource<AnimationGroupDataSource.GroupResult>>) error -> loadFromSource(1, error))
                .toFlowable()
                .flatMap((Function<AnimationGroupDataSource.GroupResult, Publisher<? extends AnimationGroup>>) result -> extractGroup(result));
    }

    private static Publisher extractGroup(AnimationGroupDataSource.GroupResult result) throws Exception {
        // The GroupResult constructor adds one entry, so index 0 always exists but may hold null.
        if (result.groups.get(0) == null) {
            return Flowable.empty();
        }
        return Flowable.just(result.groups.get(0));

    }

    private MaybeSource loadFromSource(long groupId, Throwable error) throws Exception {
        return dataSource.getGroupObservable(groupId);
    }
}
