/*
 * Checks the Flashlight activity end to end on the device from Device.give: torch control, strobe
 * speeds, SOS, the radial menu, shake and proximity handling, the tutorial and the home-screen
 * widget. Each test starts with a fresh device and the Settings preferences, changes preferences
 * or sensors, builds the activity through Robolectric and reads the flash mode back with
 * Device.flashMode. Timed behaviour on other threads is sampled with Device.watch in real time,
 * while delays run on the main looper are stepped with Device.idle.
 */
package com.quavatec.flashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    private SharedPreferences settings;

    @Before
    public void device() {
        Device.give(true, true, true);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    }

    private static Flashlight start(Intent intent) {
        // setup takes the activity through create, start and resume, so each call builds and shows
        // a new activity; dialogs shown pile up in ShadowDialog within one test.
        return Robolectric.buildActivity(Flashlight.class, intent).setup().get();
    }

    private static String text(Flashlight activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the radial menu open, then taps item index of its five. */
    private static void pick(Flashlight activity, int index) {
        View menu = activity.findViewById(R.id.radial_menu);
        // r is two thirds of the smaller of half the width and the height, and item i sits at
        // angle π(i + 0.5)/5 on a half circle centred at the bottom middle: with w 400 and h 300,
        // r is about 133 and item 2 is tapped at (200, 167), straight up.
        float w = menu.getWidth(), h = menu.getHeight(), r = Math.min(w / 2, h) / 3 * 2;
        double angle = Math.PI * (index + 0.5) / 5;
        // A tap just above the bottom edge at the centre opens the menu; cos is then subtracted,
        // so item 0 (18°) lies to the left and item 4 (162°) to the right.
        tap(menu, w / 2, h - 1);
        tap(menu, (float) (w / 2 - r * Math.cos(angle)), (float) (h - r * Math.sin(angle)));
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, so release calls the listener
        // itself as the user letting go would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void startShowsControlsBatteryAndTutorialUntilStored() {
        Flashlight activity = start(new Intent());
        assertEquals("Battery: 80%", text(activity, R.id.batteryLevel));
        assertEquals("Temperature: 31,2°C", text(activity, R.id.batteryTemperature));
        assertEquals("Strobe 0", text(activity, R.id.strobtext));
        for (int id : new int[] {R.id.powerButton, R.id.strobbar, R.id.radial_menu, R.id.adsdkContent}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The tutorial is the first dialog; once closed, the next start adds none and the count
        // stays 1 until AlwaysShowTutorial forces a second.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.widget_text), ((TextView) tutorial.findViewById(R.id.widget)).getText().toString());
        assertEquals(string(R.string.shake_text), ((TextView) tutorial.findViewById(R.id.shake)).getText().toString());
        tutorial.findViewById(R.id.close).performClick();
        assertFalse(tutorial.isShowing());
        start(new Intent());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        settings.edit().putBoolean("AlwaysShowTutorial", true).commit();
        start(new Intent());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deviceWithoutFlashIsWarnedByWhatElseIsMissing() {
        int[] warnings = {R.string.notflashlight, R.string.notflashlightandproximity,
                R.string.notflashlightandaccelerometer, R.string.notflashlightandproximityandaccelerometer};
        // Rows are {proximity, accelerometer}, and each warning names what is missing besides the
        // flash; sensors registered in earlier rounds stay in the SensorManager, so the warning
        // follows the package-manager features.
        boolean[][] sensors = {{true, true}, {false, true}, {true, false}, {false, false}};
        for (int i = 0; i < 4; i++) {
            Device.give(false, sensors[i][0], sensors[i][1]);
            start(new Intent());
            assertEquals(string(warnings[i]), alert());
        }
        // The device still has no flash here: the power button warns and stays unchecked, and the
        // camera item starts no activity.
        Flashlight activity = start(new Intent());
        ToggleButton power = activity.findViewById(R.id.powerButton);
        power.performClick();
        assertEquals(string(R.string.flashlight), alert());
        assertFalse(power.isChecked());
        pick(activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(string(R.string.flashlight), alert());
    }

    @Test
    public void powerButtonTurnsTorchOnAndOff() {
        ToggleButton power = start(new Intent()).findViewById(R.id.powerButton);
        power.performClick();
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        power.performClick();
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
    }

    @Test
    public void strobeBlinksEveryThousandOverNAndZeroGivesSteadyLight() throws Exception {
        Flashlight activity = start(new Intent());
        SeekBar bar = activity.findViewById(R.id.strobbar);
        // With the torch off, moving the strobe bar warns and puts it back to 0.
        release(bar, 3);
        assertEquals(string(R.string.flashlight), alert());
        assertEquals(0, bar.getProgress());
        ToggleButton power = activity.findViewById(R.id.powerButton);
        power.performClick();
        release(bar, 4);
        Device.watch(Device::flashMode, () -> false, 500);
        release(bar, 8);
        assertEquals("Strobe 8", text(activity, R.id.strobtext));
        // Strobe 8 steps every 1000 / 8 = 125 ms, so 2000 ms gives about 16 flash-mode changes; 12
        // to 18 allows for thread timing.
        int blinks = Device.watch(Device::flashMode, () -> false, 2000);
        assertTrue("blinks " + blinks, blinks >= 12 && blinks <= 18);
        release(bar, 0);
        Device.watch(Device::flashMode, () -> false, 300);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // With strobe at 1, power off and on is expected to leave the torch on: still TORCH after
        // 1200 ms, longer than one 1000 ms step.
        release(bar, 1);
        power.performClick();
        power.performClick();
        Device.watch(Device::flashMode, () -> false, 1200);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void sosBlinksEighteenStepsOnceWithControlsHidden() throws Exception {
        ActivityController<Flashlight> controller = Robolectric.buildActivity(Flashlight.class, new Intent()).setup();
        Flashlight activity = controller.get();
        View power = activity.findViewById(R.id.powerButton);
        pick(activity, 3);
        assertEquals(View.INVISIBLE, power.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.strobbar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.strobtext).getVisibility());
        // Item 3 is SOS; starting and ending OFF, 18 changes are 9 flashes, and the watch stops
        // once the power button shows again.
        assertEquals(18, Device.watch(Device::flashMode, () -> power.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobtext).getVisibility());
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        power.performClick();
        release(activity.findViewById(R.id.strobbar), 5);
        Device.watch(Device::flashMode, () -> false, 300);
        // SOS picked while a strobe runs still plays a full pass of over 8400 ms.
        long sos = System.currentTimeMillis();
        pick(activity, 3);
        Device.watch(Device::flashMode, () -> power.getVisibility() == View.VISIBLE, 15000);
        assertTrue(System.currentTimeMillis() - sos > 8400);
        // A new pass starts here and SOS is picked again 3000 ms into it; the pass that follows
        // still lasts over 8400 ms, so it starts over.
        pick(activity, 3);
        Device.watch(Device::flashMode, () -> false, 3000);
        sos = System.currentTimeMillis();
        pick(activity, 3);
        Device.watch(Device::flashMode, () -> power.getVisibility() == View.VISIBLE, 15000);
        assertTrue(System.currentTimeMillis() - sos > 8400);
        pick(activity, 3);
        Device.watch(Device::flashMode, () -> false, 1000);
        // Opening CameraView during SOS and coming back through restart and resume shows the
        // controls again.
        pick(activity, 0);
        controller.pause().stop().restart().resume();
        assertEquals(View.VISIBLE, power.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.strobtext).getVisibility());
    }

    @Test
    public void radialMenuOpensCameraScreenSettingsAndPublisherSearch() {
        Flashlight activity = start(new Intent());
        ShadowActivity shadow = shadowOf(activity);
        // Nulls hold the places of items 1 and 3, which are checked otherwise.
        Class<?>[] screens = {CameraView.class, null, Screen.class, null, Settings.class};
        for (int i : new int[] {0, 2, 4}) {
            pick(activity, i);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        pick(activity, 1);
        assertEquals("market://search?q=pub:" + string(R.string.more_app), shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void shakeTurnsLightOffWithVibrationAndRedLedThenOnAfterTwoSeconds() throws Exception {
        Flashlight activity = start(new Intent());
        activity.findViewById(R.id.powerButton).performClick();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        Device.shake();
        // A shake right after start is ignored.
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // After over two seconds of real time a shake turns the light off, vibrates for 500 ms and
        // posts notification 0 with an opaque red LED, 0xffff0000.
        Thread.sleep(2100);
        Device.shake();
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        Notification led = shadowOf(notifications).getNotification(0);
        assertEquals(0xffff0000, led.ledARGB);
        assertTrue((led.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        assertTrue(led.icon != 0);
        // A shake within two seconds of the last is ignored; the next after the wait turns the
        // torch on and clears the notification.
        Device.shake();
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        Thread.sleep(2100);
        Device.shake();
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        assertEquals(0, shadowOf(notifications).size());
        // Shake switched off in the preferences takes effect without restarting the activity.
        settings.edit().putBoolean("Shake", false).commit();
        Thread.sleep(2100);
        Device.shake();
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void coveringProximityTurnsLightOffAfterDelayAndFirstFarReadingOnlyArms() {
        settings.edit().putString("DelayValue", "500").commit();
        Flashlight activity = start(new Intent());
        activity.findViewById(R.id.powerButton).performClick();
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        // With DelayValue 500, covering turns the light off at 500 ms, not at 499.
        Device.idle(499);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        Device.idle(1);
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        // The first far reading afterwards leaves it off; near held 500 ms, then far, turns it on
        // again, and a 250 ms cover changes nothing.
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(500);
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(250);
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.idle(500);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // Proximity switched off stops covering from acting, with no restart.
        settings.edit().putBoolean("Proximity", false).commit();
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(500);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void widgetExtraOrFlashlightSettingTurnsTorchOnAtStart() {
        start(new Intent().putExtra("isFlashOn", true));
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // A second give resets the flash to OFF, so this start shows the default with no extra.
        Device.give(true, true, true);
        start(new Intent());
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        settings.edit().putBoolean("Flashlight", true).commit();
        start(new Intent());
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void widgetTapStartsFlashlightWithTorchOn() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // createWidget runs FlashlightWidget.onUpdate, which attaches the PendingIntent the click
        // then sends.
        int widget = shadowOf(manager).createWidget(FlashlightWidget.class, R.layout.widget);
        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Flashlight.class.getName(), intent.getComponent().getClassName());
        start(intent);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
    }

    @Test
    public void pauseEndsStrobeAndBackTurnsLightOffAndFinishes() throws Exception {
        ActivityController<Flashlight> controller = Robolectric.buildActivity(Flashlight.class, new Intent()).setup();
        Flashlight activity = controller.get();
        SeekBar bar = activity.findViewById(R.id.strobbar);
        activity.findViewById(R.id.powerButton).performClick();
        release(bar, 1);
        // After pause and over two seconds of real time for the strobe to end, the camera field is
        // null.
        controller.pause();
        Thread.sleep(2100);
        assertNull(ReflectionHelpers.getField(activity, "camera"));
        controller.resume();
        release(bar, 0);
        assertEquals(FLASH_MODE_TORCH, Device.flashMode());
        // Back with the torch on turns it off, lets go of the camera and finishes.
        activity.onBackPressed();
        assertEquals(FLASH_MODE_OFF, Device.flashMode());
        assertNull(ReflectionHelpers.getField(activity, "camera"));
        assertTrue(activity.isFinishing());
    }
}
