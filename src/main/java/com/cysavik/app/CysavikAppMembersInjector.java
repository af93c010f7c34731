/*
 * Dagger members injector for CysavikApp. The constructor stores one Provider per injected field,
 * and injectMembers reads them in a fixed order. It calls get() at once for eager fields and wraps
 * the executor and scheduler providers in DoubleCheck.lazy, so those objects are built only on
 * first use. The stored providers are the only state. Each injectMembers call asks every eager
 * provider again, so whether the app gets a shared instance depends on each provider's own
 * scoping. The static inject methods skip the providers and assign one ready value.
 */
package com.cysavik.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;

import com.cysavik.app.executor.NamedThreadPoolExecutor;
import com.cysavik.data_layer.repositories.ChatRepository;
import com.cysavik.data_layer.repositories.FollowedUserRepository;
import com.cysavik.model.socket.SocketNotificationManager;
import com.cysavik.service.MessageSender;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.tutor.TutorHandler;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Fills the injected fields of CysavikApp from their providers. Each static method sets one field
 * on its own, for callers that inject a single member.
 */
public final class CysavikAppMembersInjector implements MembersInjector {
  /**
   * Supplies app.appModel. Provider field names do not always match the app field they fill, so
   * injectMembers is the place to check the mapping.
   */
  private Provider<SocketNotificationManager> modelProvider;

  private Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider;

  private Provider<DispatchingAndroidInjector<Service>> serviceInjectorProvider;

  private Provider<DispatchingAndroidInjector<BroadcastReceiver>> receiverInjectorProvider;

  /**
   * Feeds app.chatUtils.
   */
  private Provider<VoiceMessagePlayer> chatManagerProvider;

  private Provider<TutorHandler> tutorHandlerProvider;

  /**
   * Resolved eagerly into app.commonPool, unlike the four NamedThreadPoolExecutor providers that
   * follow, which are wrapped lazily.
   */
  private Provider<NamedThreadPoolExecutor> managerProvider;

  /**
   * Wrapped by DoubleCheck.lazy into app.singleThreadPool; the next three go to soundPool,
   * uncriticalPool and databasePool in that order.
   */
  private Provider<NamedThreadPoolExecutor> managerLazyProvider;

  private Provider<NamedThreadPoolExecutor> secondManagerLazyProvider;

  private Provider<NamedThreadPoolExecutor> thirdManagerLazyProvider;

  private Provider<NamedThreadPoolExecutor> fourthManagerLazyProvider;

  /**
   * The three scheduler providers are wrapped lazily into commonScheduler, stickersScheduler and
   * statusScheduler respectively.
   */
  private Provider<ScheduledExecutorService> schedulerProvider;

  private Provider<ScheduledExecutorService> secondSchedulerProvider;

  private Provider<ScheduledExecutorService> thirdSchedulerProvider;

  private Provider<NotificationManager> notificationManagerProvider;

  /**
   * Three BroadcastReceiver providers of the same type, told apart only by position:
   * notificationReceiver, referrerReceiver, networkReceiver.
   */
  private Provider<BroadcastReceiver> receiverProvider;

  private Provider<BroadcastReceiver> secondReceiverProvider;

  private Provider<BroadcastReceiver> thirdReceiverProvider;

  /**
   * Feeds app.serviceLauncher with a MessageSender.
   */
  private Provider<MessageSender> syncServiceProvider;

  /**
   * Supplies a ChatRepository, assigned to app.sessionRepository.
   */
  private Provider<ChatRepository> userRepositoryProvider;

  /**
   * Supplies a FollowedUserRepository, assigned to app.userRepository.
   */
  private Provider<FollowedUserRepository> chatRepositoryProvider;

  /**
   * Only stores the providers, so building this injector creates no dependency; nothing is
   * resolved until injectMembers. Argument order must match field order, because several
   * parameters share a type and a swap still compiles.
   */
  public CysavikAppMembersInjector(
      Provider<SocketNotificationManager> modelProvider,
      Provider<DispatchingAndroidInjector<Activity>> activityInjectorProvider,
      Provider<DispatchingAndroidInjector<Service>> serviceInjectorProvider,
      Provider<DispatchingAndroidInjector<BroadcastReceiver>> receiverInjectorProvider,
      Provider<VoiceMessagePlayer> chatManagerProvider,
      Provider<TutorHandler> tutorHandlerProvider,
      Provider<NamedThreadPoolExecutor> managerProvider,
      Provider<NamedThreadPoolExecutor> managerLazyProvider,
      Provider<NamedThreadPoolExecutor> secondManagerLazyProvider,
      Provider<NamedThreadPoolExecutor> thirdManagerLazyProvider,
      Provider<NamedThreadPoolExecutor> fourthManagerLazyProvider,
      Provider<ScheduledExecutorService> schedulerProvider,
      Provider<ScheduledExecutorService> secondSchedulerProvider,
      Provider<ScheduledExecutorService> thirdSchedulerProvider,
      Provider<NotificationManager> notificationManagerProvider,
      Provider<BroadcastReceiver> receiverProvider,
      Provider<BroadcastReceiver> secondReceiverProvider,
      Provider<BroadcastReceiver> thirdReceiverProvider,
      Provider<MessageSender> syncServiceProvider,
      Provider<ChatRepository> userRepositoryProvider,
      Provider<FollowedUserRepository> chatRepositoryProvider) {
    this.modelProvider = modelProvider;
    this.activityInjectorProvider = activityInjectorProvider;
    this.serviceInjectorProvider = serviceInjectorProvider;
    this.receiverInjectorProvider = receiverInjectorProvider;
    this.chatManagerProvider = chatManagerProvider;
    this.tutorHandlerProvider = tutorHandlerProvider;
    this.managerProvider = managerProvider;
    this.managerLazyProvider = managerLazyProvider;
    this.secondManagerLazyProvider = secondManagerLazyProvider;
    this.thirdManagerLazyProvider = thirdManagerLazyProvider;
    this.fourthManagerLazyProvider = fourthManagerLazyProvider;
    this.schedulerProvider = schedulerProvider;
    this.secondSchedulerProvider = secondSchedulerProvider;
    this.thirdSchedulerProvider = thirdSchedulerProvider;
    this.notificationManagerProvider = notificationManagerProvider;
    this.receiverProvider = receiverProvider;
    this.secondReceiverProvider = secondReceiverProvider;
    this.thirdReceiverProvider = thirdReceiverProvider;
    this.syncServiceProvider = syncServiceProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
  }

  /**
   * Assigns all 21 fields from their providers. Eager fields call get() now, so each call may
   * build that dependency. Lazy fields get a DoubleCheck wrapper that calls get() at most once, on
   * first use, and caches the result.
   */
  @Override
  public final void injectMembers(Object instance) {
    // Only a CysavikApp is accepted. Any other instance fails this cast with ClassCastException
    // before any field is set.
    CysavikApp app = (CysavikApp) instance;
    // Resolved in declaration order; a provider that throws leaves the app with only the earlier
    // fields set.
    app.appModel = modelProvider.get();
    app.activityInjector = activityInjectorProvider.get();
    app.serviceInjector = serviceInjectorProvider.get();
    app.receiverInjector = receiverInjectorProvider.get();
    app.chatUtils = chatManagerProvider.get();
    app.tutorHandler = tutorHandlerProvider.get();
    app.commonPool = managerProvider.get();
    // DoubleCheck.lazy returns a Lazy that builds the pool on its first get() and caches it
    // thread-safely, so a pool that is never requested is never created.
    app.singleThreadPool = dagger.internal.DoubleCheck.lazy(managerLazyProvider);
    app.soundPool = dagger.internal.DoubleCheck.lazy(secondManagerLazyProvider);
    app.uncriticalPool = dagger.internal.DoubleCheck.lazy(thirdManagerLazyProvider);
    app.databasePool = dagger.internal.DoubleCheck.lazy(fourthManagerLazyProvider);
    // Same lazy wrapping for the three schedulers; no ScheduledExecutorService exists until its
    // first get().
    app.commonScheduler = dagger.internal.DoubleCheck.lazy(schedulerProvider);
    app.stickersScheduler = dagger.internal.DoubleCheck.lazy(secondSchedulerProvider);
    app.statusScheduler = dagger.internal.DoubleCheck.lazy(thirdSchedulerProvider);
    app.notificationManager = notificationManagerProvider.get();
    app.notificationReceiver = receiverProvider.get();
    app.referrerReceiver = secondReceiverProvider.get();
    app.networkReceiver = thirdReceiverProvider.get();
    app.serviceLauncher = syncServiceProvider.get();
    // The ChatRepository lands in sessionRepository and the FollowedUserRepository in
    // userRepository; these assignments fix where each goes.
    app.sessionRepository = userRepositoryProvider.get();
    app.userRepository = chatRepositoryProvider.get();
  }

  /**
   * Assigns the given value as is, with no null check, so passing null clears the field; no
   * provider is consulted.
   */
  public static void injectSocketNotificationManager(CysavikApp instance,
      SocketNotificationManager appModel) {
    instance.appModel = appModel;
  }

  public static void injectActivityInjector(CysavikApp instance,
      DispatchingAndroidInjector<Activity> activityInjector) {
    instance.activityInjector = activityInjector;
  }

  public static void injectServiceInjector(CysavikApp instance,
      DispatchingAndroidInjector<Service> serviceInjector) {
    instance.serviceInjector = serviceInjector;
  }

  public static void injectReceiverInjector(CysavikApp instance,
      DispatchingAndroidInjector<BroadcastReceiver> receiverInjector) {
    instance.receiverInjector = receiverInjector;
  }

  public static void injectChatUtils(CysavikApp instance, VoiceMessagePlayer chatUtils) {
    instance.chatUtils = chatUtils;
  }

  public static void injectTutorHandler(CysavikApp instance, TutorHandler tutorHandler) {
    instance.tutorHandler = tutorHandler;
  }

  public static void injectCommonPool(CysavikApp instance, NamedThreadPoolExecutor commonPool) {
    instance.commonPool = commonPool;
  }

  /**
   * Takes a Lazy rather than an executor, so the caller decides whether creation is deferred,
   * matching what injectMembers stores in singleThreadPool.
   */
  public static void injectManagerLazy(CysavikApp instance,
      Lazy<NamedThreadPoolExecutor> singleThreadPool) {
    instance.singleThreadPool = singleThreadPool;
  }

  public static void injectSecondManagerLazy(CysavikApp instance,
      Lazy<NamedThreadPoolExecutor> soundPool) {
    instance.soundPool = soundPool;
  }

  public static void injectThirdManagerLazy(CysavikApp instance,
      Lazy<NamedThreadPoolExecutor> uncriticalPool) {
    instance.uncriticalPool = uncriticalPool;
  }

  public static void injectFourthManagerLazy(CysavikApp instance,
      Lazy<NamedThreadPoolExecutor> databasePool) {
    instance.databasePool = databasePool;
  }

  /**
   * Fills commonScheduler and expects a Lazy, like the pool setters.
   */
  public static void injectScheduler(CysavikApp instance,
      Lazy<ScheduledExecutorService> commonScheduler) {
    instance.commonScheduler = commonScheduler;
  }

  public static void injectSecondScheduler(CysavikApp instance,
      Lazy<ScheduledExecutorService> stickersScheduler) {
    instance.stickersScheduler = stickersScheduler;
  }

  public static void injectThirdScheduler(CysavikApp instance,
      Lazy<ScheduledExecutorService> statusScheduler) {
    instance.statusScheduler = statusScheduler;
  }

  public static void injectNotificationManager(CysavikApp instance,
      NotificationManager notificationManager) {
    instance.notificationManager = notificationManager;
  }

  /**
   * All three receiver setters take a BroadcastReceiver, so picking the wrong one still compiles
   * but fills another field; this one fills notificationReceiver.
   */
  public static void injectReceiver(CysavikApp instance, BroadcastReceiver notificationReceiver) {
    instance.notificationReceiver = notificationReceiver;
  }

  public static void injectSecondReceiver(CysavikApp instance, BroadcastReceiver referrerReceiver) {
    instance.referrerReceiver = referrerReceiver;
  }

  public static void injectThirdReceiver(CysavikApp instance, BroadcastReceiver networkReceiver) {
    instance.networkReceiver = networkReceiver;
  }

  /**
   * Fills serviceLauncher with a MessageSender.
   */
  public static void injectServiceLauncher(CysavikApp instance, MessageSender serviceLauncher) {
    instance.serviceLauncher = serviceLauncher;
  }

  /**
   * Takes a ChatRepository and stores it in sessionRepository.
   */
  public static void injectSessionRepository(CysavikApp instance,
      ChatRepository sessionRepository) {
    instance.sessionRepository = sessionRepository;
  }

  /**
   * Takes a FollowedUserRepository and stores it in userRepository.
   */
  public static void injectUserRepository(CysavikApp instance,
      FollowedUserRepository userRepository) {
    instance.userRepository = userRepository;
  }
}
