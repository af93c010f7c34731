/*
 * Contract for a stream of animation groups; AnimationGroupRepository implements it.
 */
package com.pribelio.effects;

import com.cysavik.database1.AnimationGroup;

import io.reactivex.Flowable;

public interface AnimationGroupSource {

    Flowable<AnimationGroup> getAnimationGroups();
}
