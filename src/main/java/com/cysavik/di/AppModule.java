/*
 * Provides app-wide objects tied to the CysavikApp instance: the Context, download client, chat
 * and tutor helpers, job dispatcher, event bus and preference wrapper. Scoped bindings are built
 * once per component, and the unscoped ones run their body on every injection. The download client
 * needs the Context, and the voice player and the tutor handler both take the download client, so
 * within one component those three share one client.
 */
package com.cysavik.di;

import android.content.Context;
import android.util.DisplayMetrics;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.cysavik.app.CysavikApp;
import com.cysavik.di.profile.EditorModule;
import com.cysavik.di.profile.ProfileModule;
import com.cysavik.pref.TinyDbWrap;
import com.cysavik.service.download.DownloadClient;
import com.cysavik.ui.activity.LocationTracker;
import com.cysavik.util.CacheDirHolder;
import com.cysavik.util.chat.ChatImageLoader;
import com.cysavik.util.chat.VoiceMessagePlayer;
import com.cysavik.util.tutor.TutorHandler;
import com.pribelio.data.AnimationGroupDataSource;
import com.pribelio.data.AnimationGroupRepository;

import dagger.Module;
import dagger.Provides;

import de.greenrobot.event.EventBus;

import javax.inject.Singleton;

/**
 * Because EditorModule and ProfileModule are included, installing AppModule also installs their
 * bindings.
 */
@Module(
        includes = {
                EditorModule.class,
                ProfileModule.class
        }
)
public final class AppModule {

    // Reads the app through the static CysavikApp.getInstance(), not the injected Context. The
    // binding is unscoped, so each injection gets a new holder.
    @Provides
    public final CacheDirHolder provideCacheDirHolder() {
        return new CacheDirHolder(CysavikApp.getInstance());
    }

    @Provides
    public final EventBus provideEventBus() {
        // Returns the library's process-wide default bus, so every injection sees the same bus
        // even though the binding is unscoped.
        return EventBus.getDefault();
    }

    @Provides
    public final LocationTracker provideLocationTracker() {
        return new LocationTracker();
    }

    @Provides
    public final DisplayMetrics provideDisplayMetrics(Context context) {
        // Reads the metrics from the resources of the provided Context, which provideContext makes
        // the CysavikApp itself.
        return context.getResources().getDisplayMetrics();
    }

    @Provides
    @Singleton
    public final AnimationGroupRepository provideAnimationGroupRepository() {
        return new AnimationGroupRepository(new AnimationGroupDataSource());
    }

    @Provides
    @Singleton
    public final DownloadClient provideDownloadClient(Context context) {
        return new DownloadClient(context);
    }

    @Provides
    @Singleton
    public final ChatImageLoader provideChatImageLoader() {
        return new ChatImageLoader();
    }

    @Provides
    @Singleton
    public final VoiceMessagePlayer provideVoiceMessagePlayer(DownloadClient downloadClient) {
        // The player comes from its own static getInstance accessor, which is handed the
        // component's single DownloadClient.
        return VoiceMessagePlayer.getInstance(downloadClient);
    }

    @Provides
    @Singleton
    public final TutorHandler provideTutorHandler(DownloadClient downloadClient) {
        return TutorHandler.getInstance(downloadClient);
    }

    @Provides
    @Singleton
    public final FirebaseJobDispatcher provideFirebaseJobDispatcher(Context context) {
        // The dispatcher schedules jobs through a GooglePlayDriver built on the application
        // Context.
        return new FirebaseJobDispatcher(new GooglePlayDriver(context));
    }

    // This binding is unscoped, so each injection calls TinyDbHolder.getInstance() again.
    @Provides
    public final TinyDbWrap provideTinyDbWrap() { return TinyDbWrap.TinyDbHolder.getInstance(); }

    @Provides
    @Singleton
    public final Context provideContext(CysavikApp app) { return app; }
}
