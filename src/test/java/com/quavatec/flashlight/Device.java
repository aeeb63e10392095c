/*
 * Builds the fake device that the tests here run on and lets them act on it. give sets the
 * package-manager features, registers camera 0 as back-facing, starts its flash at OFF, registers
 * the chosen sensors and sends a battery broadcast; tests call it before starting an activity.
 * sensor, shake and battery feed events in, flashMode reads the outcome, and idle and watch
 * advance the main looper, watch also letting real time pass.
 */
package com.quavatec.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Plays the device under Robolectric: camera flash, back camera, sensors and battery. */
final class Device {

    private Device() {
    }

    static void give(boolean flash, boolean proximity, boolean accelerometer) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        packageManager.setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, proximity);
        packageManager.setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, accelerometer);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // flashMode reads the parameters of a newly opened camera 0, so the tests rely on those
        // being the parameters the app sets; a second give puts the flash back at OFF this way.
        Camera.open(0).getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        if (proximity) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        }
        if (accelerometer) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // Temperature is in tenths of a degree Celsius, so 312 shows as 31,2°C.
        battery(80, 312);
    }

    static void battery(int level, int temperature) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
        // Runs what the broadcast posted to the main looper, so receivers have the new values
        // before battery returns.
        idle(0);
    }

    static SensorManager sensorManager() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    static void sensor(int type, float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager().getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    /** Three strong readings in quick succession, as ShakeEventListener counts a shake. */
    static void shake() {
        for (int i = 0; i < 3; i++) {
            // Signs alternate +20, −20, +20 on x and y, about 28.3 in size per reading, with the
            // direction reversing each time.
            float force = i % 2 == 0 ? 20 : -20;
            sensor(Sensor.TYPE_ACCELEROMETER, force, force, 0);
        }
    }

    static String flashMode() {
        return Camera.open(0).getParameters().getFlashMode();
    }

    static void idle(long millis) {
        // Moves the looper clock on by millis and runs each task due by then; idle(0) runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper while a background thread works, and counts the changes of state until
     * done has held for 200 ms, or for at most millis.
     */
    static int watch(Supplier<?> state, BooleanSupplier done, long millis) throws InterruptedException {
        // state must not return null, since last.equals is called on it.
        Object last = state.get();
        int changes = 0;
        long end = System.currentTimeMillis() + millis;
        for (long now = System.currentTimeMillis(); now < end; now = System.currentTimeMillis()) {
            // Wall-clock time bounds the loop because the watched work runs on another thread;
            // each 5 ms pause is followed by idle(0) so what that thread posted is run before
            // state is read.
            Thread.sleep(5);
            idle(0);
            if (!last.equals(state.get())) {
                last = state.get();
                changes++;
            }
            if (done.getAsBoolean()) {
                // Math.min keeps later true checks from pushing the deadline on: done first true
                // at 9000 ms of a 15000 ms watch ends the loop at about 9200 ms.
                end = Math.min(end, now + 200);
            }
        }
        return changes;
    }
}
