/*
 * Feeds hand-built accelerometer and proximity events straight into a ShakeEventListener and
 * records each callback as a word in calls. A whole sequence of callbacks is then compared as one
 * string.
 */
package com.quavatec.flashlight;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeEventListenerTest {

    private final StringBuilder calls = new StringBuilder();
    private final ShakeEventListener listener = new ShakeEventListener();

    @Before
    public void listen() {
        listener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                calls.append("shake ");
            }

            public void ProximityON() {
                calls.append("near ");
            }

            public void ProximityOFF() {
                calls.append("far ");
            }
        });
    }

    /**
     * Every event carries timestamp 1, so the gap in the shake test comes from real time passed in
     * Thread.sleep, not from event times.
     */
    private void reading(int type, float... values) {
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setValues(values).setTimestamp(1).build());
    }

    private void accelerometer(float force) {
        // x and y both get the force and z is zero, so a force of 20 gives a magnitude of about
        // 28.3.
        reading(Sensor.TYPE_ACCELEROMETER, force, force, 0);
    }

    @Test
    public void threeStrongQuickReadingsMakeOneShakeAndAGapStartsOver() throws Exception {
        accelerometer(20);
        accelerometer(-20);
        accelerometer(-30);
        assertEquals("", calls.toString());
        accelerometer(20);
        // The first shake is reported only on the fourth strong reading.
        assertEquals("shake ", calls.toString());
        accelerometer(20);
        accelerometer(-20);
        // After this 250 ms pause, the two readings before it no longer count, and a new shake
        // again needs four readings.
        Thread.sleep(250);
        accelerometer(20);
        accelerometer(-20);
        accelerometer(20);
        assertEquals("shake ", calls.toString());
        accelerometer(-20);
        assertEquals("shake shake ", calls.toString());
    }

    @Test
    public void proximityZeroIsNearAndAnythingElseFar() {
        reading(Sensor.TYPE_PROXIMITY, 0);
        reading(Sensor.TYPE_PROXIMITY, 5);
        // 0.5 also counts as far, so only exactly zero means near.
        reading(Sensor.TYPE_PROXIMITY, 0.5f);
        assertEquals("near far far ", calls.toString());
    }
}
