/*
 * Turns the stream of animation groups from an AnimationGroupSource into a stream of each group's
 * animation list. The parameter passed to buildObservable is not read.
 */
package com.pribelio.effects;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.database1.AnimationGroup;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.Scheduler;

import org.reactivestreams.Publisher;

public final class AnimationGroupLoader extends BaseUseCase {

    private AnimationGroupSource source;

    public AnimationGroupLoader(Scheduler subscribeScheduler, Scheduler observerOn, AnimationGroupSource source) {
        super(subscribeScheduler, observerOn);
        this.source = source;
    }

    @Override
    protected final Flowable buildObservable(Object p) {
        return source.getAnimationGroups().flatMap((Function<AnimationGroup, Publisher<Object>>) group -> toAnimations(group));
    }

    private static Publisher toAnimations(AnimationGroup group) throws Exception {
        // A null group produces no item rather than an error.
        if (group != null) {
            return Flowable.just((Object) group.getAnimations());
        } else {
            return Flowable.empty();

        }
    }
}
