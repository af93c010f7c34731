package com.cysavik.ar.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the device orientation from sensors while started, and hands out the latest one as a
 * quaternion.
 */
public abstract class OrientationProvider implements SensorEventListener {
    protected final SensorManager sensorManager;
    protected final List<Sensor> sensors = new ArrayList<>();
    protected final Quaternion currentOrientation = new Quaternion();
    private final Object lock = new Object();

    protected OrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public void start() {
        for (Sensor sensor : sensors) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /** Copies the latest orientation into out. */
    public void getQuaternion(Quaternion out) {
        synchronized (lock) {
            out.set(currentOrientation);
        }
    }

    protected void setOrientation(float x, float y, float z, float w) {
        synchronized (lock) {
            currentOrientation.set(x, y, z, w);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
