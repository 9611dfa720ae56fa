/*
 * Reports a shake to an OnShakeListener when accelerometer readings change sharply several samples
 * in a row. onResume registers with the first accelerometer sensor and onPause unregisters it. In
 * between, onSensorChanged samples at most every 250 ms and fires onShake after more than maxCount
 * fast samples in a row.
 */
package com.epson.ilabel;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/**
 * Sensor
 */
public class ShakeListener implements SensorEventListener {
    // sensor listener
    public interface OnShakeListener {
        public void onShake();
    }

    private SensorManager sensorManager;

    // handle user movement
    private int count;
    /**
     * The check is ++count > maxCount, so with 4 the fifth consecutive fast sample fires and the
     * count restarts.
     */
    private int maxCount = 4;
    private long beforeTime;
    private float beforeX;
    private float beforeY;
    private float beforeZ;
    /**
     * A sample counts as fast only if its computed speed is strictly above this value.
     */
    private int minSpeed = 100;
    private OnShakeListener listener;

    // sensor
    public ShakeListener(Context context) {
        // get sensor manager
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
    }

    // add listener
    public void setOnShakeListener(OnShakeListener listener) {
        this.listener = listener;
    }

    // when the sensor start
    public void onResume() {
        // list all accelerometer sensor
        List<Sensor> list = sensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, so onShake never fires.
        if (list.size() >= 1) {
            sensorManager.registerListener(this, list.get(0),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void onPause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long nowTime = System.currentTimeMillis();
            long diffTime = nowTime - beforeTime;
            // Readings within 250 ms of the last sample are dropped without moving beforeTime. The
            // first reading compares against zeros stored since construction.
            if (diffTime > 250) {
                // get the changement
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Speed is the change in x+y+z divided by elapsed milliseconds, times 10000. A
                // change of 3 over 300 ms gives 100, which is not above minSpeed and resets the
                // count.
                float speed = Math.abs(x + y + z - beforeX - beforeY - beforeZ)
                        / diffTime * 10000;
                if (speed > minSpeed) {
                    // when the speed is large enough
                    if (++count > maxCount) {
                        count = 0;
                        if (listener != null) {
                            listener.onShake();
                        }
                    }
                } else {
                    count = 0;
                }
                beforeTime = nowTime;
                beforeX = x;
                beforeY = y;
                beforeZ = z;
            }
        }
    }

}
