/*
 * Keeps an in-memory map of users by id, filled from the local user tables, the server's following
 * list or incremental server updates, and hands it out as Flowables chosen by a provider mode.
 * Every user change goes to the chat repository and then either straight to the EventBus or into a
 * BehaviorSubject, whose own subscriber also reposts to the EventBus. getFollowedListUpdates
 * builds that subject lazily from the first list load, and a server load error clears it so the
 * next call rebuilds it. A stored boolean preference, set after each server load, decides whether
 * a load also waits for the server or uses memory and the database only.
 */
package com.cysavik.data_layer.repositories;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.cysavik.api.ApiService;
import com.cysavik.api.response.UsersResponse;
import com.cysavik.app.CysavikApp;
import com.cysavik.asynctask.user.FollowBlacklistTask;
import com.cysavik.cache.CacheDatabase2;
import com.cysavik.database2.User;
import com.cysavik.database2.UserDao;
import com.cysavik.database2.UserFollowed;
import com.cysavik.database2.UserFollowedDao;
import com.cysavik.domain_layer.chatter.ChatterFilterInteractor.UserChangeResult;
import com.cysavik.domain_layer.chatter.suggest.ChatterListInteractor;
import com.cysavik.events.Event;
import com.cysavik.events.UserChangeEventType;
import com.cysavik.model.ErrorCallback;
import com.cysavik.model.chat.CurrentUser;
import com.cysavik.model.chat.FollowBlacklistCallback;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.ui.view.avatar.AvatarView;
import com.cysavik.util.GoogleAnalyticsTracker;
import com.cysavik.util.contacts.ContactSyncer;
import com.cysavik.util.image.ImageOptions;

import de.greenrobot.dao.query.Query;
import de.greenrobot.event.EventBus;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.single.SingleDelayWithObservable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.reactivestreams.Publisher;

@Singleton
public class FollowedUserRepository extends BaseRepository
{
	private final static String TAG = "j";

	/**
	 * Null until createUpdatesSubject runs, and set back to null when a server load fails; while
	 * null, postUserChangeEvent posts to the EventBus directly.
	 */
	@Nullable
	private BehaviorSubject<UserChangeResult<Map<Long, User>>> userMapUpdatesSubject;
	/**
	 * Null until the first load; holds every user given to updateFollowedUsers or cacheUsers,
	 * followed or not, and entries are never removed here.
	 */
	private ConcurrentHashMap<Long, User> followedUserMap;   // Cache
	public HashMap<Long, String> nameMap;
	private ChatRepository eventSender;

	@Inject
	public FollowedUserRepository(ApiService api, ChatRepository eventSender)
	{
		super(api);
		this.eventSender = eventSender;
	}

	private void resetSubject(Throwable t) throws Exception
	{
		userMapUpdatesSubject = null;
	}

	public static boolean isFeatureEnabled()
	{
		return true;
	}

	public static FollowedUserRepository getInstance()
	{
		return CysavikApp.getInstance().userRepository;
	}

	public final void onContactsFetched()
	{
		// The account check runs later on the main thread; the fetch-finished event is posted
		// right away, without waiting for it.
		CysavikApp.getInstance().mainHandler.post(FollowedUserRepository::syncContactsAccount);
		Event.UserChangeEvent userEvent = new Event.UserChangeEvent(null, UserChangeEventType.ON_CONTACTS_FETCH_FINISHED);
		postUserChangeEvent(userEvent);
	}

	private static void syncContactsAccount()
	{
		ContactSyncer.SyncerHolder.getInstance().setNeedUpdateRawContacts(false);
		AccountManager accountManager = AccountManager.get(CysavikApp.getInstance());
		Account[] accounts = accountManager.getAccountsByType("com.cysavik.messenger");
		// Only the first account of the type is checked; with no account, or one whose contacts
		// sync state is anything but 0 (unknown or syncable), the syncer flags are adjusted
		// instead.
		if (accounts.length == 0 || ContentResolver.getIsSyncable(accounts[0], ContactsContract.AUTHORITY) != 0) {
			// A completed sync is reset so raw contacts get rewritten and the sync can start
			// again; otherwise only the userFound flag is cleared.
			if (ContactSyncer.SyncerHolder.getInstance().completed) {
				ContactSyncer.SyncerHolder.getInstance().completed = false;
				ContactSyncer syncer = ContactSyncer.SyncerHolder.getInstance();
				syncer.setNeedUpdateRawContacts(true);
				syncer.setSyncStarted(false);
			} else {
				ContactSyncer.SyncerHolder.getInstance().userFound = false;
			}
		} else {
			// make the account syncable for contacts first
			ContentResolver.setIsSyncable(accounts[0], ContactsContract.AUTHORITY, 1);
		}
	}

	/**
	 * Items that are not User instances are dropped silently, so a mixed list only updates the
	 * users it holds.
	 */
	public final void updateFromList(ArrayList<Object> userList)
	{
		ArrayList<User> followedUserList = new ArrayList<>(userList.size());
		for (Object user : userList) {
			if (user instanceof User) {
				followedUserList.add((User)user);
			}
		}

		updateFollowedUsers(followedUserList);
	}

	/**
	 * Both branches put every user into the cache, but the event map carries only users whose
	 * isFollowed is true; e.g. users 1 (followed) and 2 (not) both enter the cache, while the
	 * event map holds only 1.
	 */
	public final void updateFollowedUsers(Collection<User> userList)
	{
		HashMap<Long, User> map = new HashMap<>();
		Event.UserChangeEvent userEvent;
		if (this.followedUserMap != null) {
			Iterator iterator = userList.iterator();

			while (iterator.hasNext()) {
				User user = (User)iterator.next();
				if (user.isFollowed()) {
					followedUserMap.put(user.getId(), user);
					map.put(user.getId(), user);
				} else {
					followedUserMap.put(user.getId(), user);
					map.remove(user.getId());
				}
			}
		} else {
			this.followedUserMap = new ConcurrentHashMap<>(userList.size());
			Iterator iterator = userList.iterator();

			while (iterator.hasNext()) {
				User user = (User)iterator.next();
				if (user.isFollowed()) {
					followedUserMap.put(user.getId(), user);
					map.put(user.getId(), user);
				} else {
					followedUserMap.put(user.getId(), user);
					map.remove(user.getId());
				}
			}
		}

		userEvent = new Event.UserChangeEvent(map, UserChangeEventType.FOLLOWED_UPDATED);
		postUserChangeEvent(userEvent);
	}
	/*
	  Users
	 */

	@NotNull
	public final Flowable<User> getUserSelf()
	{
		// The signed-in user is kept in the local user table as well: screens read it back through
		// CurrentUser, and a missing row counts as bad session data there.
		Flowable<User> objectPublisher = this.api.getUserSelfAsync()
			.toFlowable()
			.map(FollowedUserRepository::insertUser);
		return objectPublisher;
	}

	private User loadUserFromDb(long userId)
		throws Exception
	{
		// Despite the method name, this reads from the API; getUserFromServer then writes the
		// result into the local user table.
		User user = this.api.getUser(userId);
		return user;
	}

	@NotNull
	public final Flowable<User> getUserFromServer(long userId)
	{
		Flowable<User> source = Flowable.fromCallable(() -> {
			return loadUserFromDb(userId);
		}).map((user) -> {
			return insertUser(user);
		});
		return source;
	}

	private static User insertUser(User user)
		throws Exception
	{
		CacheDatabase2.getCallbacks().getUserDao().insertOrReplace(user);
		return user;
	}

	/*
	  Followed Users
	 */

	public final Flowable<Map<Long, User>> getFollowedUsers(ChatterListInteractor.Params params)
	{
		Object source;
		// UPDATES merges server changes since the stored timestamp; the three API modes reload the
		// full following list; DB reads local rows; any other mode uses a copy of the memory map,
		// or the database if memory is empty.
		switch (params.provider) {
			case UPDATES: {
				source = Single.fromCallable(() -> {
					return fetchUpdatedUsers();
				}).flatMap((usersResponse) -> {
					return updatesToSingle(usersResponse);
				}).toFlowable();
				break;
			}
			case API_FIRST_PAGE:
			case API_NEXT_PAGE:
			case MEMORY_AND_API_IF_MEMORY_NOT_UPDATED:
				source = loadFollowedFromServer().toFlowable();
				break;
			case DB:
				source = loadFollowedFromDb().toFlowable();
				break;
			case MEMORY_OR_DB_OR_API:
				source = loadMemoryOrDbOrApi();
				break;
			default:
				// The default branch leaves source as a Single in both cases so the shared
				// toFlowable conversion below applies to either.
				if (this.followedUserMap == null) {
					source = loadFollowedFromDb();
				} else {
					new StringBuilder("obtainLocalFollowedUsers mFollowedUserMap.size() = ")
						.append(this.followedUserMap.size());
					source = Single.fromCallable(() -> {
						return snapshotFollowedUsers();
					});
				}
				source = ((Single)source).toFlowable();
		}

		return (Flowable) source;
	}

	private Flowable<Map<Long, User>> loadMemoryOrDbOrApi()
	{
		// While the stored flag is false, no server load has finished yet, so both local and
		// server data are emitted.
		if (!TinyDbWrap.TinyDbHolder.getInstance().getBoolean("0s98dfsd0f980sdf845", false)) {
			// local result first, server result after a two second delay
			Single<Map<Long, User>> dbSingle = loadFollowedFromDb();
			Single<Map<Long, User>> serverSingle = loadFollowedFromServer();
			Observable timer = Observable.timer(2L, TimeUnit.SECONDS,
				Schedulers.computation());
			ObjectHelper.requireNonNull(timer, "other is null");
			Single<Map<Long, User>> serverFirstSource = RxJavaPlugins
				.onAssembly(new SingleDelayWithObservable(serverSingle, timer));
			// Emits the database map first, then the server map once both the server call and the
			// two-second timer are done.
			return Single.concat(dbSingle, serverFirstSource);
		}

		if (this.followedUserMap == null) {
			Flowable<Map<Long, User>> dbSingle = loadFollowedFromDb().toFlowable();
			return dbSingle;
		}

		new StringBuilder("obtainLocalFollowedUsers mFollowedUserMap.size() = ")
			.append(this.followedUserMap.size());
		// A copy is returned so later cache writes do not change a map a subscriber already holds.
		return Flowable.fromCallable(() -> {
			return snapshotFollowedUsersNow();
		});
	}

	private Map snapshotFollowedUsersNow()
		throws Exception
	{
		return new ConcurrentHashMap(this.followedUserMap);
	}

	private Map snapshotFollowedUsers()
		throws Exception
	{
		return new ConcurrentHashMap(this.followedUserMap);
	}

	@NonNull
	private Single<Map<Long, User>> loadFollowedFromDb()
	{
		// Reads rows joined to the followed table with is_followed = 1 and adds them to the memory
		// cache.
		return Single.fromCallable(FollowedUserRepository::loadLocalFollowedUsers)
			.map(list -> {
				return this.cacheUsers(list);
			});
	}

	private static List loadLocalFollowedUsers()
		throws Exception
	{
		return queryLocalFollowedUsers(true);
	}

	/**
	 * Only adds or replaces entries, so users cached earlier but missing from this list stay in
	 * the map; the returned HashMap is a copy.
	 */
	private Map cacheUsers(List list)
		throws Exception
	{
		if (!list.isEmpty()) {
			TinyDbWrap.TinyDbHolder.getInstance().flush();
		}

		if (this.followedUserMap == null) {
			this.followedUserMap = new ConcurrentHashMap<>(list.size());
		}

		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			User user = (User)iterator.next();
			followedUserMap.put(user.getId(), user);
		}

		return new HashMap(this.followedUserMap);
	}

	@NonNull
	private Single<Map<Long, User>> loadFollowedFromServer()
	{
		CysavikApp.getInstance().logTiming(TAG + " getServerFollowedUsers");
		// Runs on the io scheduler; an error clears the updates subject before it reaches the
		// subscriber.
		return Single.fromCallable(() -> fetchServerFollowedUsers())
			.subscribeOn(Schedulers.io())
			.doOnError(error -> {
				this.resetSubject(error);
			})
			.map(list -> {
				return storeServerFollowedUsers(list);
			});
	}

	private ArrayList fetchServerFollowedUsers()
		throws Exception
	{
		return api.getUserFollowing(TinyDbWrap.TinyDbHolder.getInstance().getUserId());
	}

	/**
	 * Order matters: saveFollowedUsers compares the server list with the cache before
	 * updateFollowedUsers adds the new users, which is how users that disappeared get their follow
	 * row set to false.
	 */
	private Map storeServerFollowedUsers(ArrayList followedUserListFromServer)
		throws Exception
	{
		CysavikApp.getInstance().logTiming(TAG + " getServerFollowedUsers map followedUserListFromServer.size() = " + followedUserListFromServer.size());
		if (followedUserListFromServer.size() > 0) {
			CacheDatabase2.getCallbacks().getUserDao().insertOrReplaceInTx(followedUserListFromServer);
			TinyDbWrap.TinyDbHolder.getInstance().flush();
		}

		this.saveFollowedUsers(followedUserListFromServer);
		if (!followedUserListFromServer.isEmpty()) {
			this.updateFollowedUsers(followedUserListFromServer);
		}

		// Marks that a server load has finished, which switches loadMemoryOrDbOrApi and
		// getFollowedListUpdates to their memory or database paths.
		TinyDbWrap.TinyDbHolder.getInstance().putBoolean("0s98dfsd0f980sdf845", true);
		CysavikApp.getInstance().logTiming(TAG + " getServerFollowedUsers map after");
		if (this.followedUserMap == null) {
			this.followedUserMap = new ConcurrentHashMap<>();
		}
		// Returns the live cache, not a copy, so later updates show through this map.
		return this.followedUserMap;
	}

	private UsersResponse fetchUpdatedUsers()
		throws Exception
	{
		// A value of 0.0 counts as no stored timestamp.
		double lastUpdate = TinyDbWrap.TinyDbHolder.getInstance().getDouble("ssfs8f879s78df97843");
		if (lastUpdate == 0.0D) {
			// no stored timestamp yet: start one day back, in seconds
			lastUpdate = (double)((System.currentTimeMillis() - AlarmManager.INTERVAL_DAY) / 1000);
		}

		UsersResponse updatedUsersBunch = api.getUpdatedUsers(lastUpdate);
		// The server's own time is stored, so the next request continues from the server's clock
		// rather than the device's.
		TinyDbWrap.TinyDbHolder.getInstance().putDouble("ssfs8f879s78df97843", updatedUsersBunch.serverTime);
		new StringBuilder("getUpdatedUsers updatedUsersBunch.getUserList().size() = ")
			.append(updatedUsersBunch.users.size());
		return updatedUsersBunch;
	}

	private SingleSource updatesToSingle(UsersResponse updatedUsersBunch)
		throws Exception
	{
		this.updateFollowedUsers(updatedUsersBunch.users);
		// Emits the live cache itself, including any non-followed users it holds.
		return Single.just(this.followedUserMap);
	}


	/**
	 * Writes one follow row with true for each listed user and, through markUnfollowed, one with
	 * false for each cached user not in the list; e.g. cache {1,2,3} and list [2,4] give rows 2
	 * and 4 true, 1 and 3 false.
	 */
	private void saveFollowedUsers(List<User> blackFollowedUserList)
	{
		LongSparseArray<Object> blackUserIdsSparse = new LongSparseArray<>();
		ArrayList<UserFollowed> followedUsers = new ArrayList<>();
		User user;

		// The StringBuilder in the loop update runs after each pass and only builds a string that
		// is never used.
		for (Iterator iterator = blackFollowedUserList.iterator(); iterator.hasNext(); new StringBuilder("followed getUserFollows ").append(user.getId())) {
			user = (User)iterator.next();
			blackUserIdsSparse.put(user.getId(), user);
			user.setOnlyBooleanSaveAfterFollow(true);
			followedUsers.add(new UserFollowed(user.getId(), true));
		}

		markUnfollowed(blackUserIdsSparse, followedUsers);

		if (followedUsers.size() > 0) {
			CacheDatabase2.getCallbacks().getUserFollowedDao().insertOrReplaceInTx(followedUsers);
		}

	}

	private void markUnfollowed(LongSparseArray<Object> userFollowedSparse, ArrayList<UserFollowed> userFollowed)
	{
		if (followedUserMap == null) return;

		for (Iterator iterator = this.followedUserMap.values().iterator(); iterator.hasNext(); ) {
			User user = (User)iterator.next();
			// Presence in the sparse array means the user is in the new list; any cached user
			// missing from it is marked unfollowed.
			if (userFollowedSparse.get(user.getId()) == null) {
				user.setOnlyBooleanSaveAfterFollow(false);
				userFollowed.add(new UserFollowed(user.getId(), false));
			}
		}

	}

	/**
	 * Both branches join on the followed table with is_followed = 1 and group by user id so a user
	 * with several follow rows comes back once; passing false also requires Blacklisted = 0.
	 */
	public static List<User> queryLocalFollowedUsers(boolean isFollowed)
	{
		long start = System.currentTimeMillis();
		Query<User> userBuilder;

		if (isFollowed) {
			userBuilder = CacheDatabase2.getCallbacks()
				.getUserDao()
				.queryRawCreate(" JOIN USER_FOLLOWED ctu1 ON T." +
					UserDao.Properties.Id.columnName +
					"=ctu1." +
					UserFollowedDao.Properties.User_id.columnName +
					" WHERE ctu1." +
					UserFollowedDao.Properties.Is_followed.columnName +
					"=? GROUP BY T." +
					UserDao.Properties.Id.columnName,
					1);
		} else {
			String blackListWhere = " AND " +
				UserDao.Properties.Blacklisted.columnName +
				"=?";
			userBuilder = CacheDatabase2.getCallbacks().getUserDao()
				.queryRawCreate(" JOIN USER_FOLLOWED ctu1 ON T." +
					UserDao.Properties.Id.columnName +
					"=ctu1." +
					UserFollowedDao.Properties.User_id.columnName +
					" WHERE ctu1." +
					UserFollowedDao.Properties.Is_followed.columnName +
					"=?" +
					blackListWhere +
					" GROUP BY T." +
					UserDao.Properties.Id.columnName,
					1, 0);
		}

		new StringBuilder("getLocalFollowedUsersQuery, time=")
			.append(System.currentTimeMillis() - start);
		// Copied into a new ArrayList so callers get a list they can change.
		return new ArrayList<>(userBuilder.list());
	}

	public final void refreshFromDb(User user)
	{
		User cachedUser = CacheDatabase2.getCallbacks().getUserDao().load(user.getId());
		this.mergeUserChanges(cachedUser, user);
	}

	/**
	 * Mutates both users: last_online ends up as the larger value on both, and a null followed
	 * flag becomes false before the null-cache check.
	 */
	public final void mergeUserChanges(User cachedUser, User updatedUser)
	{
		if (updatedUser.getFollowed() == null) {
			updatedUser.setFollow(false);
		}

		if (cachedUser == null) return;

		Set<UserChangeEventType> eventType = new HashSet<>();
		// E.g. cached 100 and updated 90 copies 100 into the update with no event; updated 120
		// sets the cached value to 120 and adds LAST_ONLINE_UPDATED.
		if (cachedUser.getLast_online() > updatedUser.getLast_online()) {
			updatedUser.setLast_online(cachedUser.getLast_online());
		} else if (updatedUser.getLast_online() > cachedUser.getLast_online()) {
			eventType.add(UserChangeEventType.LAST_ONLINE_UPDATED);
			cachedUser.setLast_online(updatedUser.getLast_online());
		}

		String newFullName = updatedUser.getFull_name();
		if (!TextUtils.isEmpty(newFullName) && !newFullName.equals(cachedUser.getFull_name())) {
			eventType.add(UserChangeEventType.NAME_UPDATED);
			// A name change with no avatar also counts as an avatar change, presumably because the
			// displayed placeholder depends on the name.
			if (TextUtils.isEmpty(updatedUser.getAvatar())) {
				eventType.add(UserChangeEventType.AVATAR_UPDATED);
			}
		}

		if (!TextUtils.isEmpty(updatedUser.getAvatar()) && !updatedUser.getAvatar().equals(cachedUser.getAvatar())
			|| !TextUtils.isEmpty(updatedUser.getAvatar_thumbnail()) && !updatedUser.getAvatar_thumbnail().equals(cachedUser.getAvatar_thumbnail())) {
			eventType.add(UserChangeEventType.AVATAR_UPDATED);
		}

		if (!TextUtils.isEmpty(updatedUser.getAbout()) && !updatedUser.getAbout().equals(cachedUser.getAbout())) {
			eventType.add(UserChangeEventType.STATUS_UPDATED);
		}

		// Suggestion changes are reported only when the cached user is the signed-in user.
		if (cachedUser.getSuggestion() != updatedUser.getSuggestion() && cachedUser.getId().equals(CurrentUser.getCurrentUserId())) {
			eventType.add(UserChangeEventType.SUGGEST_UPDATED);
		}

		if (!TextUtils.isEmpty(updatedUser.getType()) && !updatedUser.getType().equals(cachedUser.getType())) {
			eventType.add(UserChangeEventType.TYPE_UPDATED);
		}

		// The row is written and an event posted only when at least one tracked field changed;
		// empty strings in the update never count as changes.
		if (!eventType.isEmpty()) {
			CacheDatabase2.getCallbacks().getUserDao().update(updatedUser);
			Event.UserChangeEvent userEvent = new Event.UserChangeEvent(Event.UserChangeEvent.toUserMap(updatedUser), eventType);
			postUserChangeEvent(userEvent);
		}

	}

	public final void postUserChangeEvent(Event.UserChangeEvent userEvent)
	{
		// The chat repository is notified first in every case; the EventBus gets the event either
		// directly here or through the subject's subscriber set up in createUpdatesSubject.
		eventSender.onUserChanged(userEvent);

		if (userMapUpdatesSubject == null) {
			sendEventBusEvent(userEvent);
			return;
		}

		// The live cache goes with the event, so subscribers see the map as it is when they read
		// it.
		UserChangeResult<Map<Long, User>> result = new UserChangeResult<>(this.followedUserMap, userEvent);
		this.userMapUpdatesSubject.onNext(result);
	}

	public final Flowable<UserChangeResult<Map<Long, User>>> getFollowedListUpdates()
	{
		// Reload means a subject already exists but no server load has finished yet.
		final boolean isReload = this.userMapUpdatesSubject != null && !TinyDbWrap.TinyDbHolder.getInstance()
			.getBoolean("0s98dfsd0f980sdf845", false);
		new StringBuilder("getOnFollowedListUpdatesFlowable mOnUserMapUpdatesSubject = ")
			.append(this.userMapUpdatesSubject).append(" isReload = ").append(isReload);
		if (this.userMapUpdatesSubject != null && !isReload) {
			// flag the current value's event before handing the subject out again
			this.userMapUpdatesSubject.getValue().userEvent.replayed = true;
			return this.userMapUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
		}
		final AtomicBoolean passed = new AtomicBoolean(false);
		// With no subject, the first emission creates it with INIT_LIST; the delayed server
		// emission then finds the subject, is pushed into it as UPDATED_USER_LIST and is filtered
		// out, so only one subject Flowable is returned.
		return this.loadMemoryOrDbOrApi()
			.filter((Predicate<Map<Long, User>>) (result) -> {
				// The compare-and-set lets at most one emission reach flatMap even when both the
				// database and server maps pass the check.
				return this.notifyUpdatedUserList(isReload, result) && passed.compareAndSet(false, true);
			})
			.flatMap((Function<Map<Long, User>, Publisher<? extends UserChangeResult<Map<Long, User>>>>) (result) -> {
				return this.createUpdatesSubject(isReload, result);
			});
	}

	private boolean notifyUpdatedUserList(boolean isReload, Map result)
		throws Exception
	{
		// When the subject exists, every loaded map is pushed into it; the return value lets it
		// through only on a reload.
		if (this.userMapUpdatesSubject != null) {
			CysavikApp.getInstance().logTiming(TAG + " getOnFollowedListUpdatesFlowable (mOnUserMapUpdatesSubject != null) result.size() = " + result.size());
			Event.UserChangeEvent event = new Event.UserChangeEvent(null, UserChangeEventType.UPDATED_USER_LIST);
			this.userMapUpdatesSubject.onNext(new UserChangeResult(result, event));
			return isReload;
		}
		return true;
	}

	private Publisher createUpdatesSubject(boolean isReload, Map result)
		throws Exception
	{
		// On a reload the subject already exists and was just updated, so its current value is
		// marked replayed and it is reused.
		if (isReload) {
			this.userMapUpdatesSubject.getValue().userEvent.replayed = true;
			return this.userMapUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
		}
		CysavikApp.getInstance().logTiming(TAG + " getOnFollowedListUpdatesFlowable flatMap result.size() = " + result.size());
		Event.UserChangeEvent event = new Event.UserChangeEvent(null, UserChangeEventType.INIT_LIST);
		this.userMapUpdatesSubject = BehaviorSubject.createDefault(new UserChangeResult(result, event));
		// This subscription stays for the subject's lifetime and reposts each value, the INIT_LIST
		// one included, to the EventBus on the io scheduler.
		this.userMapUpdatesSubject
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.io())
			.doOnNext((chatter) -> {
				this.onUserMapUpdate(chatter);
			})
			.subscribe();

		return this.userMapUpdatesSubject.toFlowable(BackpressureStrategy.LATEST);
	}

	private void onUserMapUpdate(UserChangeResult chatter)
		throws Exception
	{
		sendEventBusEvent(chatter.userEvent);
	}

	private static void sendEventBusEvent(Event.UserChangeEvent userEvent)
	{
		EventBus.getDefault().post(userEvent);
		new StringBuilder("sendEventBusEvent event = ").append(userEvent);
	}

	public static void showAvatarAnimated(User user, AvatarView avatarView)
	{
		avatarView.displayUser(user, ImageOptions.getInstance().avatarOptions, true, true);
	}

	public static void showAvatarPlain(User user, AvatarView avatarView)
	{
		avatarView.displayUser(user, ImageOptions.getInstance().avatarOptions, false, false);
	}

	public static void addChannelContact(@Nullable FollowBlacklistCallback mCallback, @Nullable ErrorCallback followingStartedCallback, @NonNull User user, @Nullable ErrorCallback followingCompleted)
	{
		// The analytics event is sent only for a channel the user does not yet follow; the follow
		// task runs in every case.
		if (user.getChannel() && !user.isFollowed()) {
			GoogleAnalyticsTracker.sendEvent("Chat room", "Channel-contact added", String.valueOf(user.getId()));
		}

		new FollowBlacklistTask(mCallback, followingCompleted, followingStartedCallback)
			.executeOnAppExecutor(new User[]{user});
	}

}
