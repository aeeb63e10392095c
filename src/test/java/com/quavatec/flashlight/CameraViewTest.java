/*
 * Drives the CameraView activity on the device from Device.give and checks its camera preview,
 * torch, battery texts, window brightness and display orientation. Each test begins in device(),
 * which calls start; start builds a fresh activity and replaces controller and view, so later
 * helpers always see the newest one. camera() and brightness() read the activity's state back,
 * while Device.shake, Device.sensor and Device.idle feed events and move the looper clock.
 */
package com.quavatec.flashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    /**
     * Kept so configuration changes can be pushed into the same activity that view points at.
     */
    private ActivityController<CameraView> controller;
    private CameraView view;

    @Before
    public void device() {
        Device.give(true, true, true);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(CameraView.class).setup();
        view = controller.get();
        // Robolectric's SurfaceView creates no surface by itself, so start calls surfaceCreated on
        // each registered callback with the fake holder, as a device would once the view is on
        // screen.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view.findViewById(R.id.surfaceView))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private Camera camera() {
        // Reads the activity's private camera field by reflection; the tests take null to mean the
        // camera has been let go.
        return ReflectionHelpers.getField(view, "camera");
    }

    private float brightness() {
        return view.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void surfaceStartsBackCameraPreviewWithTorchAndBattery() {
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, shadowOf(camera()).getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        assertEquals("Battery: 80%", ((TextView) view.findViewById(R.id.batteryLevel)).getText().toString());
        // BatteryStatus is switched off in the Settings preferences and a new activity is built,
        // which then hides both battery texts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit().putBoolean("BatteryStatus", false).commit();
        start();
        assertEquals(View.INVISIBLE, view.findViewById(R.id.batteryLevel).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.batteryTemperature).getVisibility());
    }

    @Test
    public void shakeAndProximityDimWindowAndStopTorchThenBringThemBack() throws Exception {
        // The sleep lets over two seconds of real time pass; FlashlightTest shows that a shake
        // sooner than that after start or after the last acted-on shake is ignored.
        Thread.sleep(2100);
        Device.shake();
        assertEquals(0, brightness(), 0.001);
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        assertNull(camera());
        Thread.sleep(2100);
        Device.shake();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0.001);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        assertTrue(shadowOf(camera()).isPreviewing());
        // A far reading, then a near one held for 2000 ms of looper time, dims the window and
        // stops the torch; a second near reading while dark shows no alert, and a far reading
        // brings both back.
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(2000);
        assertEquals(0, brightness(), 0.001);
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(2000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0.001);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // Covering for only 1000 ms, then far, leaves the torch on.
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(1000);
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.idle(1000);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void turningTheDeviceSetsDisplayOrientation() {
        // Each rotation is paired with the expected display orientation, (90 − rotation) mod 360:
        // 90° gives 0, 180° gives 270, 270° gives 180 and 0° gives 90.
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270, Surface.ROTATION_0};
        int[] degrees = {0, 270, 180, 90};
        for (int i = 0; i < 4; i++) {
            shadowOf(view.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            Configuration config = new Configuration(view.getResources().getConfiguration());
            config.orientation = i % 2 == 0 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
            controller.configurationChange(config);
            assertEquals(degrees[i], shadowOf(camera()).getDisplayOrientation());
        }
        // A configuration change while proximity has dimmed the window carries no assertion, so
        // the test only requires that it does not throw.
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(2000);
        controller.configurationChange(new Configuration(view.getResources().getConfiguration()));
    }

    @Test
    public void backRestoresBrightnessAndReleasesCamera() {
        // Held before back so release is checked on the very object the activity used.
        Camera camera = camera();
        view.onBackPressed();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(view.isFinishing());
        start();
        // Back while proximity has dimmed the window puts brightness back to
        // BRIGHTNESS_OVERRIDE_NONE.
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(2000);
        assertEquals(0, brightness(), 0.001);
        view.onBackPressed();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0.001);
    }
}
