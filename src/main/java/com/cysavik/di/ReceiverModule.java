/*
 * Provides five BroadcastReceiver bindings that differ only in their @Named qualifiers. Each
 * binding creates a new receiver on every injection.
 */
package com.cysavik.di;

import android.content.BroadcastReceiver;

import com.cysavik.receiver.MediaButtonBroadcastReceiver;
import com.cysavik.receiver.NetworkStateReceiver;
import com.cysavik.receiver.NotificationReceiver;
import com.cysavik.receiver.ReferrerReceiver;
import com.dalromex.receiver.RestoreCallBroadcastReceiver;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;

@Module
public final class ReceiverModule {

    /**
     * The qualifier is the only key: an injection site must use the same name, or it cannot be
     * matched among five bindings of one type.
     */
    @Named("CallsReceiver")
    @Provides
    public final BroadcastReceiver provideCallsReceiver() {
        return new RestoreCallBroadcastReceiver();
    }

    @Named("NotificationReceiver")
    @Provides
    public final BroadcastReceiver provideNotificationReceiver() {
        return new NotificationReceiver();
    }

    @Named("ReferrerReceiver")
    @Provides
    public final BroadcastReceiver provideReferrerReceiver() {
        return new ReferrerReceiver();
    }

    @Named("NetworkReceiver")
    @Provides
    public final BroadcastReceiver provideNetworkReceiver() {
        return new NetworkStateReceiver();
    }

    /**
     * The name differs from the method: this binding is keyed MediaButtonBroadcastReceiver, not
     * MediaButtonReceiver.
     */
    @Named("MediaButtonBroadcastReceiver")
    @Provides
    public final BroadcastReceiver provideMediaButtonReceiver() {
        return new MediaButtonBroadcastReceiver();
    }
}
