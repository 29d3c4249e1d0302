/*
 * Wraps the platform proximity sensor: create returns an instance only when the device has one,
 * start and stop register and unregister it with the SensorManager, and each reading updates near
 * before the listener runs. The listener fires on every reading rather than only on changes, so it
 * should read isNear for the current state.
 */
package tv.tok.conference.janus.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import tv.tok.AppConfig;

/**
 * Tracks whether something is near the proximity sensor and runs the listener on each reading.
 */
public class ProximitySensor implements SensorEventListener {

    private static final String TAG = AppConfig.logTag + ".ProximitySensor";

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final Runnable onStateChangeListener;
    /**
     * False until the first reading after start arrives.
     */
    private boolean near;

    private ProximitySensor(SensorManager sensorManager, Sensor sensor, Runnable onStateChangeListener) {
        this.sensorManager = sensorManager;
        this.sensor = sensor;
        this.onStateChangeListener = onStateChangeListener;
    }

    /**
     * Returns null on devices without a proximity sensor.
     */
    public static ProximitySensor create(Context context, Runnable onStateChangeListener) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor == null) {
            return null;
        }
        return new ProximitySensor(sensorManager, sensor, onStateChangeListener);
    }

    public void start() {
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        // Unregisters this listener for this sensor only; near keeps its last value after
        // stopping.
        sensorManager.unregisterListener(this, sensor);
    }

    public boolean isNear() {
        return near;
    }

    /**
     * Any distance below the sensor's maximum range counts as near.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // E.g. with a maximum range of 5.0, a reading of 0.0 sets near and a reading of 5.0 sets
        // far.
        near = event.values[0] < sensor.getMaximumRange();
        AppConfig.logDebug(TAG, "proximity: " + (near ? "near" : "far"));
        onStateChangeListener.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        AppConfig.logDebug(TAG, "accuracy changed: " + accuracy);
    }
}
