package com.britevio.eccalc.ichat.call;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.doubango.ngn.NgnApplication;

/**
 * System services the call screens use, taken from the application (NgnApplication).
 */
public final class ImsApplication {

    private ImsApplication() {
    }

    public static PowerManager getPowerManager() {
        Context context = NgnApplication.getContext();
        return context == null ? null : (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static SensorManager getSensorManager() {
        Context context = NgnApplication.getContext();
        return context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * True when the proximity sensor cannot tell near from far: there is none, or its maximum range
     * is not above 0, so a reading below it never comes.
     */
    public static boolean isBuggyProximitySensor() {
        SensorManager sensorManager = getSensorManager();
        if (sensorManager == null) {
            return true;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return sensor == null || sensor.getMaximumRange() <= 0f;
    }
}
