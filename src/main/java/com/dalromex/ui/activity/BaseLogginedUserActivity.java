package com.dalromex.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.cysavik.app.CysavikApp;
import com.cysavik.ui.activity.ActivityHost;
import com.cysavik.ui.activity.BaseAppCompatActivity;

/**
 * Base of the screens shown to a signed-in user during a call. It follows the network: every
 * connectivity change, and every few seconds while the timer runs (during a conversation), the
 * current state is handed to processCurrentConnectionState.
 */
public abstract class BaseLogginedUserActivity extends BaseAppCompatActivity implements ActivityHost {

    /** How often the running timer checks the connection. */
    private static final long TIMER_PERIOD_MS = 5000L;

    private BroadcastReceiver connectivityReceiver;
    private boolean timerRunning;

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            if (!timerRunning) {
                return;
            }
            processCurrentConnectionState(CysavikApp.getInstance().isNetworkConnected());
            CysavikApp.getInstance().mainHandler.postDelayed(this, TIMER_PERIOD_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                processCurrentConnectionState(CysavikApp.getInstance().isNetworkConnected());
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Told whether the network is up; the call screen ends calls that lose it. */
    void processCurrentConnectionState(boolean isOnline) {
    }

    /** Starts checking the connection every few seconds. */
    public void startTimer() {
        if (timerRunning) {
            return;
        }
        timerRunning = true;
        CysavikApp.getInstance().mainHandler.postDelayed(timerTick, TIMER_PERIOD_MS);
    }

    public void stopTimer() {
        timerRunning = false;
        CysavikApp.getInstance().mainHandler.removeCallbacks(timerTick);
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        super.onDestroy();
    }
}
