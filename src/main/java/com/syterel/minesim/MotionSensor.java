/*
 * Detects a shake from accelerometer readings and, on the first one, calls play() on the running
 * activity through its static instance and stops its own updates. Readings are checked only when
 * more than 100 ms have passed since the last check.
 */
package com.syterel.minesim;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class MotionSensor extends MainActivity implements SensorEventListener {
    private static final int SHAKE_THRESHOLD = 10;
    /**
     * Starts at 0, so the first check divides by the whole epoch time and yields a speed near
     * zero, only recording a baseline.
     */
    private long lastUpdate = 0;
    private float last_x, last_y, last_z;
    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
       if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
           float x = sensorEvent.values[0];
           float y = sensorEvent.values[1];
           float z = sensorEvent.values[2];
           long currentTime = System.currentTimeMillis();
            if (currentTime-lastUpdate > 100) {
                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;
                // Rough shake speed from the change of the summed axes over time
                float speed = Math.abs(x+y+z-last_x-last_y-last_z)/diffTime * 10000;
                // With 200 ms between checks, the axis sum must change by more than 0.2 to exceed
                // 10 (0.2 / 200 * 10000 = 10).
                if (speed > SHAKE_THRESHOLD) {
                    getInstance().play();
                    // Unregisters this listener after the explosion starts, so one shake sets off
                    // only one explosion.
                    getInstance().senSensorManager.unregisterListener(this);
                }
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
