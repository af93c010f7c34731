/*
 * Keeps a screen-off wake lock while the light sensor reports darkness during a call session or
 * while an AudioChecker is set. The constructor sets up the wake lock and a listener. start()
 * registers that listener and stamps the start time. stop() cancels the pending recheck, drops the
 * checker, unregisters and releases the lock. Dark readings below lightBound are counted, and the
 * lock is acquired once the count reaches accuracy. A bright reading resets the count, notifies
 * the checker and releases the lock.
 */
package com.dalromex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.cysavik.app.CysavikApp;

import java.util.concurrent.ScheduledFuture;

/**
 * Watches the light sensor and holds a screen-off wake lock while it reports darkness.
 */
public class LightSensorManager {

    private SensorManager mSensorManager;
    private Sensor lightSensor;
    private PowerManager.WakeLock  wakeLock;
    private int  field= 0x00000020;
    private SensorEventListener mSensorEventListener;
    private AudioChecker mAudioChecker;
    private int lightBound = 15;
    private int accuracy = 1;
    private int hitCount = 0;
    private long start;
    private ScheduledFuture accuracyTimer;

    public LightSensorManager(final Context context) {
        try {
            // If this reflective lookup fails, field keeps its initial value as the wake lock
            // level.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }

        try {
            PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
            wakeLock = powerManager.newWakeLock(field, LightSensorManager.class.getName());

            mSensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
            // Without a light sensor the listener stays null, so start() and stop() skip
            // registration.
            lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                mSensorEventListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        // No session and no audio checker: stop listening once the 5 s grace period is over
                        if (!CallSessionManager.getInstance().existSession() && !isAudioPlaying() && System.currentTimeMillis() - (start) >= 5 * 1000) {
                            // At exactly 5000 ms after start() the event is only dropped;
                            // unregistering needs strictly more, e.g. 5001 ms.
                            if (System.currentTimeMillis() - (start) > 5 * 1000) {
                                try {
                                    mSensorManager.unregisterListener(this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    CysavikApp.reportNonFatal(e);
                                }
                            }
                            return;
                        }
                        // values[0] is the light level; with the default bound of 15, a reading of
                        // 10 counts as dark.
                        if (event.values[0] < lightBound) {
                            hitCount++;
                            prepareDarkness();
                            return;
                        }
                        // Any reading at or above the bound breaks the dark streak.
                        hitCount = 0;
                        if (wakeLock.isHeld()) {
                            if (mAudioChecker != null) {
                                // light rose above the bound
                                mAudioChecker.onLightSensorChanged(3);
                            }
                            try {
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    private void prepareDarkness() {
                        // With the default accuracy of 1, the first dark reading takes the lock at
                        // once.
                        if (hitCount >= accuracy) {
                            if (!wakeLock.isHeld()) {
                                if (mAudioChecker != null) {
                                    // light fell below the bound
                                    mAudioChecker.onLightSensorChanged(0);
                                }
                                try {
                                    wakeLock.acquire();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Below accuracy, the lock waits for more dark readings or for a
                            // recheck 1000 ms later. With accuracy 3, one dark reading gives 1,
                            // then the timer raises it to 2 and reschedules, and the next timer
                            // reaches 3 and acquires.
                            accuracyTimer = CysavikApp.getInstance().scheduleOnCommon(new Runnable() {
                                @Override
                                public void run() {
                                    new StringBuilder(" accuracyTimer check again ").append(hitCount);
                                    // A bright reading in the meantime sets hitCount to 0, so the
                                    // recheck does nothing; it also stops once the checker is
                                    // cleared.
                                    if (hitCount > 0) {
                                        hitCount++;
                                        if (mAudioChecker != null) {
                                            prepareDarkness();
                                        }
                                    }
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {

                    }
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
            CysavikApp.reportNonFatal(e);
        }
    }

    /**
     * Resets the 5 s grace window used by the listener each time listening starts.
     */
    public void start() {
        if (mSensorEventListener != null) {
            start = System.currentTimeMillis();
            mSensorManager.registerListener(mSensorEventListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (accuracyTimer != null) accuracyTimer.cancel(true);
        // Clearing the checker before unregistering stops an already-scheduled recheck from
        // calling prepareDarkness again.
        mAudioChecker = null;
        if (mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setAudioChecker(AudioChecker audioChecker) {
        this.mAudioChecker = audioChecker;
    }

    /**
     * "Playing" here means only that a checker is attached.
     */
    private boolean isAudioPlaying() {
        return mAudioChecker != null;
    }

    public void setLightBound(final int lightBound) {
        this.lightBound = lightBound;
    }

    /**
     * Number of dark hits, from readings or 1 s rechecks, needed before the wake lock is taken.
     */
    public void setAccuracy(final int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Receives 0 when darkness takes the lock and 3 when light returns while the lock is held.
     */
    public interface AudioChecker {

        void onLightSensorChanged(int light);

    }

}
