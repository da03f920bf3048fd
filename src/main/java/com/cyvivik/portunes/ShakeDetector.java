/*
 * Raises a shake callback from sensor events. A reading counts when its three-axis sum moves more
 * than 10 from the last counted reading, and counted readings must come under 200 ms apart. Three
 * of them within 400 ms of the first fire the listener.
 */
package com.cyvivik.portunes;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    private static final int SHAKE_THRESHOLD = 10;
    private static final int SHAKE_COUNT_LENGHT_THRESHOLD = 200;
    private static final int SHAKE_TOTAL_LENGHT_THRESHOLD = 400;
    
    private long firstTimeMillis = 0;
    private OnShakeListener listener;
    private int shakeCount = 0;
    private long lastTimeMillis;
    /**
     * Only counted readings update these, so each jump is measured against the last counted one.
     */
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    
    public interface OnShakeListener {
        public void onShake();
    }
    
    private void reset() {
        firstTimeMillis = 0;
        shakeCount = 0;
        lastTimeMillis = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }
    
    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        
        float dif = Math.abs(x + y + z - lastX - lastY - lastZ);
        
        if (dif > SHAKE_THRESHOLD) {
            
            long now = System.currentTimeMillis();
            
            // The first jump of a run opens it and counts at once, since now minus lastTimeMillis
            // is zero.
            if(firstTimeMillis == 0) {
                firstTimeMillis = now;
                lastTimeMillis = now;
            }

            if ((now - lastTimeMillis) < SHAKE_COUNT_LENGHT_THRESHOLD) {
                lastTimeMillis = now;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
            } else {
                // A jump 200 ms or more after the previous one drops the run and is not counted
                // itself.
                reset();
            }

            long totalDiff = now - firstTimeMillis;
            // Jumps at 0, 100 and 150 ms reach a count of 3 in 150 ms total, under 400, so the
            // listener fires; setListener must have been called before this.
            if (shakeCount >= 3) {
                if (totalDiff < SHAKE_TOTAL_LENGHT_THRESHOLD) {
                    listener.onShake();
                    reset();
                }
            }
        }
    }
}
