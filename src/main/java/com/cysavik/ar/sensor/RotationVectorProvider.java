package com.cysavik.ar.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/** The orientation from the rotation-vector sensor. */
public class RotationVectorProvider extends OrientationProvider {
    private final float[] q = new float[4];

    public RotationVectorProvider(SensorManager sensorManager) {
        super(sensorManager);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensors.add(sensor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        // q = (w, x, y, z)
        SensorManager.getQuaternionFromVector(q, event.values);
        setOrientation(q[1], q[2], q[3], q[0]);
    }
}
