/*
 * Detects phone shakes from the accelerometer and reports a running shake count to one listener.
 * All state is static, so at most one listener is active in the process; start registers for
 * sensor events and stop unregisters them.
 */
package tv.tok.conference;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

class ShakeDetector
{
    interface ShakeListener
    {
        void onShake (int shakeCount);
    }

    private static boolean listening = false;
    private static SensorManager sensorManager;
    private static ShakeListener listener;
    private static long lastShakeTime;
    private static int shakeCount;

    private static final SensorEventListener sensorListener = new ShakeSensorListener ();

    /**
     * Ignored while already listening, so a second listener does not replace the first; without an
     * accelerometer nothing is registered and listening stays false, so a later start can try
     * again.
     */
    public static void start (@NonNull Context context, @NonNull ShakeListener onShake)
    {
        if (!listening)
        {
            listener = onShake;
            sensorManager = (SensorManager)context.getSystemService (Context.SENSOR_SERVICE);
            Sensor s = sensorManager.getDefaultSensor (Sensor.TYPE_ACCELEROMETER);
            if (s != null)
            {
                sensorManager.registerListener (sensorListener, s, SensorManager.SENSOR_DELAY_UI);
                listening = true;
            }
        }
    }

    public static void stop ()
    {
        if (listening)
        {
            sensorManager.unregisterListener (sensorListener);
            listening = false;
        }
    }

    private static class ShakeSensorListener implements SensorEventListener
    {
        public void onAccuracyChanged (Sensor sensor, int i) {}
        public void onSensorChanged (SensorEvent event)
        {
            if (listener != null)
            {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float Gx = x / SensorManager.GRAVITY_EARTH;
                float Gy = y / SensorManager.GRAVITY_EARTH;
                float Gz = z / SensorManager.GRAVITY_EARTH;
                // G is the acceleration magnitude in units of gravity: a device at rest reads
                // about 1, so G > 2 needs a jolt of more than twice gravity.
                float G = (float) Math.sqrt (Gx * Gx + Gy * Gy + Gz * Gz);
                if (G > 2)
                {
                    long now = System.currentTimeMillis ();

                    // ignore 2 shakes within 400ms period
                    if (lastShakeTime + 400 > now)
                        return;

                    // reset shakeCount if last shake was more than 2 seconds ago
                    if (lastShakeTime + 2000 < now)
                        shakeCount = 0;

                    // Example: shakes at 0, 500 and 1000 ms give counts 1, 2 and 3; one at 1200 is
                    // dropped without moving lastShakeTime; one at 3500 resets the count and gives
                    // 1. Because lastShakeTime starts at 0, the first shake always resets.
                    lastShakeTime = now;
                    listener.onShake (++shakeCount);
                }
            }
        }
    }
}
