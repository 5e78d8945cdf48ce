package sts.game;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes each accelerometer reading to the native side. In landscape the device's x and y axes
 * are swapped, so the native side always gets them in screen terms.
 */
public class Sensors
{
    public static void install(Activity activity, final boolean landscape)
    {
        SensorManager manager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null)
            return;

        manager.registerListener(new SensorEventListener() {
            public void onSensorChanged(SensorEvent event) {
                if (landscape)
                    GameActivity.Jni.setMotion(event.values[1], event.values[0]);
                else
                    GameActivity.Jni.setMotion(event.values[0], event.values[1]);
            }

            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        }, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }
}
