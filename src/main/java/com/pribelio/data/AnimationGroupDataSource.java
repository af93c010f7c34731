/*
 * Serves one animation group either from the local database or from the network, each wrapped in a
 * GroupResult. The local path loads a group by id and flags it true only when it has animations
 * and the timestamp saved under the preference key is no more than a minute old. The network path
 * saves the group and its animations, writes the current time under that same key, and emits the
 * group flagged true. That shared timestamp decides whether a later local read is flagged true.
 */
package com.pribelio.data;

import com.cysavik.api.ApiService;
import com.cysavik.cache.CacheDatabase;
import com.cysavik.database1.AnimationGroup;
import com.cysavik.pref.TinyDbWrap;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeSource;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.maybe.MaybePeek;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

public final class AnimationGroupDataSource {

    public final Maybe<GroupResult> getGroupObservable(long groupId) {
        return Maybe.create(emitter -> loadGroup(groupId, emitter));
    }

    /**
     * Emits one result even when nothing is stored for the id, in which case the result holds a
     * null group.
     */
    private void loadGroup(long groupId, MaybeEmitter emitter) throws Exception {
        AnimationGroup localGroup = CacheDatabase.getCallbacks().getAnimationGroupDao().load(groupId);

        boolean needRefresh = true;
        // A missing group or one with no animations is always flagged false.
        if (localGroup == null || localGroup.getAnimations() == null || localGroup.getAnimations().size() <= 0) {
            needRefresh = false;
        } else {
            long refreshTime = TinyDbWrap.TinyDbHolder.getInstance().getLong("asdssoicvklo2dovs32", 0);
            // The absolute difference is used, so a clock set backwards is measured by distance.
            // Saved 30 s ago gives 30000, which is not over 60000, so the flag stays true; saved
            // 90 s ago flags it false.
            if (Math.abs(System.currentTimeMillis() - refreshTime) > 60 * 1000) {
                needRefresh = false;
            }
        }
        emitter.onSuccess(new GroupResult(localGroup, needRefresh));
        emitter.onComplete();
    }

    public static Maybe<GroupResult> fetchGroup() {
        Maybe<AnimationGroup> source = ApiService.getInstance().getAnimationGroupAsync();
        Consumer<AnimationGroup> save = group -> saveGroup(group);
        // stores the downloaded group in the database once it arrives
        return RxJavaPlugins.onAssembly(new MaybePeek<AnimationGroup>(source, Functions.emptyConsumer(),
                ObjectHelper.requireNonNull(save, "onSubscribe is null"), Functions.emptyConsumer(), Functions.EMPTY_ACTION,
                Functions.EMPTY_ACTION, Functions.EMPTY_ACTION)).flatMap(group -> cacheGroup(group));
    }

    /**
     * Animations are written in one transaction before the group row. Insert-or-replace overwrites
     * rows with the same ids when the group is downloaded again.
     */
    private static void saveGroup(AnimationGroup group) throws Exception {
        CacheDatabase.getCallbacks().getAnimationDao().insertOrReplaceInTx(group.getAnimations());
        CacheDatabase.getCallbacks().getAnimationGroupDao().insertOrReplace(group);
    }

    /**
     * Runs after the save step above, so the timestamp only moves forward once the data has been
     * written.
     */
    private static MaybeSource cacheGroup(AnimationGroup group) throws Exception {
        TinyDbWrap.TinyDbHolder.getInstance().putLong("asdssoicvklo2dovs32", System.currentTimeMillis());
        return Maybe.create(emitter -> emitGroupResult(group, emitter));

    }

    private static void emitGroupResult(AnimationGroup group, MaybeEmitter emitter) throws Exception {
        emitter.onSuccess(new GroupResult(group, true));
    }

    /**
     * Holds exactly one group in the list, possibly null, together with the flag passed to the
     * constructor.
     */
    public static final class GroupResult {
        private boolean fromCache;
        List<AnimationGroup> groups = new ArrayList<>();

        public GroupResult(AnimationGroup group, boolean fromCache) {
            groups.add(group);
            this.fromCache = fromCache;
        }

        public final boolean isFromCache() {
            return fromCache;
        }
    }
}
