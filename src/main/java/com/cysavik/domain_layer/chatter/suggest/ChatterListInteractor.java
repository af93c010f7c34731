/*
 * Loads the followed users as a stream of id-to-user maps, turns each map into a list, then
 * filters and sorts it as Params asks. buildObservable chains the repository stream, toUserList
 * and filterAndSortUsers, so every emission passes through all three in that order. Sorting by
 * local name uses a user id to local name map kept on the repository. That map is filled once from
 * the local name table, and later sorts through the same repository reuse it without reloading.
 */
package com.cysavik.domain_layer.chatter.suggest;

import com.cysavik.basemvp.BaseUseCase;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.data_layer.repositories.Provider;
import com.cysavik.database2.User;
import com.cysavik.database2.UserLocalName;
import com.cysavik.util.contacts.UserNameComparator;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.inject.Inject;

import org.reactivestreams.Publisher;

/**
 * use case to get list of chatters.
 * It is possible to specify include or not users, which have been added in persons blacklist.
 * Also is it possible to specify users should be sorted by local name of user
 */
public class ChatterListInteractor extends BaseUseCase<List<User>, ChatterListInteractor.Params> {
    private static final String TAG = "a";
    private final FollowedUserRepository repository;

    /**
     * Options handed both to the repository and to the filter step. The constructor never sets
     * sortByLocalName, so it stays false unless code in this package sets it.
     */
    public static final class Params {
        public final Provider provider;
        final boolean includeBlacklisted;
        boolean sortByLocalName;

        public Params(Provider provider, boolean includeBlacklisted) {
            this.provider = provider;
            this.includeBlacklisted = includeBlacklisted;
        }
    }

    @Override
    protected final Flowable buildObservable(Params params) {
        // The same Params object goes to the repository and to the filter step.
        return repository.getFollowedUsers(params)
                         .flatMap(ChatterListInteractor::toUserList)
                         .map(list -> this.filterAndSortUsers(params, list));
    }

    @Inject
    public ChatterListInteractor(Scheduler threadExecutor, Scheduler postExecutionThread, FollowedUserRepository repository) {
        super(threadExecutor, postExecutionThread);
        this.repository = repository;
    }

    /**
     * Copies the map's values into a new ArrayList, so the filter step can remove entries without
     * touching the map. For example, a map of 3 users gives a list of 3, in the map's iteration
     * order.
     */
    private static Publisher<List<User>> toUserList(Map<?, User> map) throws Exception {
        List<User> users = new ArrayList<>(map.size());
        users.addAll(map.values());
        return Flowable.just(users);
    }

    private List<User> filterAndSortUsers(Params params, List<User> users) {
        if (!params.includeBlacklisted) {
            for (ListIterator<User> iter = users.listIterator(); iter.hasNext(); ) {
                User followedUser = iter.next();
                // Null entries are kept; only non-null users flagged as blacklisted are dropped.
                // Removing through the iterator avoids a ConcurrentModificationException.
                if (followedUser != null && followedUser.getBlacklisted()) {
                    iter.remove();
                }
            }
        }
        if (params.sortByLocalName) {
            FollowedUserRepository repository = this.repository;
            // lazily fill the repository's user id -> local name cache
            if (repository.nameMap == null) {
                List<UserLocalName> localNames = CacheDatabase2.getCallbacks().getUserLocalNameDao().loadAll();
                repository.nameMap = new HashMap<>();
                for (UserLocalName name : localNames) {
                    repository.nameMap.put(name.getUser_id(), name.getLocal_name());
                }
            }
            // Sorts the list in place; the comparator gets the shared name map.
            Collections.sort(users, new UserNameComparator(repository.nameMap));
        }
        return users;
    }
}
