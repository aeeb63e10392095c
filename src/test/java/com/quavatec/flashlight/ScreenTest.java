/*
 * Checks the Screen activity, which lights the display in two halves: brightness and colour
 * swipes, the hold menu and its battery texts, the police, SOS, strobe and truck modes, and shake
 * and proximity darkening. Every start sets system brightness to 128 first, so brightness checks
 * have a known base. Helpers read each half's colour and the window brightness, send swipes and
 * holds through dispatchTouchEvent, and list the visible menu icons; mode waits real and looper
 * time so a mode's loop on another thread can run.
 */
package com.quavatec.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Which screenlight icon shows follows the active mode: police 3, SOS 2, strobe 1, truck 4,
     * and none for plain white light.
     */
    private static final int[] ICONS = {R.id.screenlight1, R.id.screenlight2, R.id.screenlight3, R.id.screenlight4,
            R.id.police, R.id.SOS, R.id.stroblight, R.id.car_truck_light};

    private SharedPreferences settings;
    private Screen screen;

    @Before
    public void device() {
        Device.give(true, true, true);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
    }

    private void start() {
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, 128);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    private int color(int id) {
        // Each half's background is expected to be a ColorDrawable; anything else throws
        // ClassCastException.
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    private float brightness() {
        return screen.getWindow().getAttributes().screenBrightness;
    }

    private void swipe(float x0, float y0, float x1, float y1, long millis) {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Up carries down + millis as its event time, so millis is how long the finger was held;
        // equal start and end points make a hold with no swipe.
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private String visibleIcons() {
        StringBuilder names = new StringBuilder();
        for (int id : ICONS) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                names.append(screen.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return names.toString().trim();
    }

    /** Picks a mode; a real second passes, as on a device, for a previous loop to stop. */
    private void mode(int icon) throws InterruptedException {
        screen.findViewById(icon).performClick();
        // The real sleep lets the earlier mode's thread end; idle then runs a second of looper
        // time as well.
        Thread.sleep(1000);
        Device.idle(1000);
    }

    @Test
    public void whiteLightSwipesStepBrightnessAndColoursAndTutorialShowsOnce() {
        start();
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        assertEquals(Color.WHITE, color(R.id.seconscreen));
        assertEquals(1, brightness(), 0.001);
        TextView hold = ShadowDialog.getLatestDialog().findViewById(R.id.holdfinger);
        assertEquals(screen.getString(R.string.hold_finger), hold.getText().toString());
        // A 200 px right swipe gives 128 / 255 + 0.1 ≈ 0.602, and a left swipe returns to 128 /
        // 255 ≈ 0.502.
        swipe(50, 100, 250, 100, 100);
        assertEquals(128 / 255f + 0.1f, brightness(), 0.001);
        swipe(250, 100, 50, 100, 100);
        assertEquals(128 / 255f, brightness(), 0.001);
        String[] colors = screen.getResources().getStringArray(R.array.colorArray);
        // A down swipe puts the last colour of colorArray on the second half; each up swipe then
        // steps the first half back to index 0, one more wraps to the last, and a down swipe then
        // shows colors[1].
        swipe(100, 100, 100, 300, 100);
        assertEquals(Color.parseColor(colors[colors.length - 1]), color(R.id.seconscreen));
        for (int i = colors.length - 1; i >= 0; i--) {
            swipe(100, 300, 100, 100, 100);
            assertEquals(Color.parseColor(colors[i]), color(R.id.firstscreen));
        }
        swipe(100, 300, 100, 100, 100);
        assertEquals(Color.parseColor(colors[colors.length - 1]), color(R.id.firstscreen));
        swipe(100, 100, 100, 300, 100);
        assertEquals(Color.parseColor(colors[1]), color(R.id.firstscreen));
        // The tutorial is counted once over two starts, and an activity taken through restart
        // comes back white at full brightness.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        screen = Robolectric.buildActivity(Screen.class).setup().pause().stop().restart().start().resume().get();
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        assertEquals(1, brightness(), 0.001);
    }

    @Test
    public void holdOpensMenuThatHidesAndLowBatteryLevelStays() {
        // The menu shows at start and hides after MenuDurationValue 2000 ms; a 1600 ms hold opens
        // it with the battery texts, a 1400 ms one does not, given MenuTimeValue 1500.
        settings.edit().putString("MenuTimeValue", "1500").putString("MenuDurationValue", "2000").commit();
        start();
        assertEquals("police SOS stroblight car_truck_light", visibleIcons());
        Device.idle(2000);
        assertEquals("", visibleIcons());
        TextView level = screen.findViewById(R.id.batteryLevel);
        assertEquals(View.INVISIBLE, level.getVisibility());
        swipe(100, 100, 100, 100, 1400);
        assertEquals("", visibleIcons());
        swipe(100, 100, 100, 100, 1600);
        assertEquals("police SOS stroblight car_truck_light", visibleIcons());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batteryTemperature).getVisibility());
        // At 30% the level stays shown after the menu hides while the temperature goes; at 80%
        // with BatteryStatus off the level stays hidden.
        Device.battery(30, 300);
        assertEquals("Battery: 30%", level.getText().toString());
        Device.idle(2000);
        assertEquals(View.VISIBLE, level.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.batteryTemperature).getVisibility());
        settings.edit().putBoolean("BatteryStatus", false).commit();
        Device.battery(80, 300);
        swipe(100, 100, 100, 100, 1600);
        Device.idle(2000);
        swipe(100, 100, 100, 100, 1600);
        assertEquals(View.INVISIBLE, level.getVisibility());
    }

    @Test
    public void policeModeSwapsBlueAndRedHalvesUntilScreenLightIcon() throws Exception {
        start();
        mode(R.id.police);
        // watch with a constant state only waits until the condition has held for 200 ms; its
        // count is unused.
        Device.watch(() -> 0, () -> color(R.id.firstscreen) == Color.BLUE, 1000);
        assertEquals(Color.RED, color(R.id.seconscreen));
        Device.watch(() -> 0, () -> color(R.id.firstscreen) == Color.BLACK, 1000);
        Device.watch(() -> 0, () -> color(R.id.firstscreen) == Color.RED, 6000);
        assertEquals(Color.BLUE, color(R.id.seconscreen));
        swipe(100, 100, 100, 100, 1100);
        assertEquals("screenlight3 SOS stroblight car_truck_light", visibleIcons());
        screen.findViewById(R.id.screenlight3).performClick();
        // Choosing the screenlight icon ends police mode: no colour change for 500 ms, and white.
        assertEquals(0, Device.watch(() -> color(R.id.firstscreen), () -> false, 500));
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        // Strobe picked and straight away replaced by white light leaves isRunning false once the
        // looper reaches its next task after 999 ms.
        screen.findViewById(R.id.stroblight).performClick();
        screen.findViewById(R.id.screenlight1).performClick();
        Device.idle(999);
        shadowOf(Looper.getMainLooper()).runToNextTask();
        assertEquals(false, ReflectionHelpers.getField(screen, "isRunning"));
    }

    @Test
    public void sosModePlaysOneEighteenStepPassAndStartsOverNextTime() throws Exception {
        start();
        mode(R.id.car_truck_light);
        Thread.sleep(100);
        mode(R.id.SOS);
        // SOS gives 18 colour changes within 9000 ms, ends white and stays still; picking it again
        // starts a new pass with at least 3 changes in its first second.
        assertEquals(18, Device.watch(() -> color(R.id.firstscreen), () -> false, 9000));
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        assertEquals(0, Device.watch(() -> color(R.id.firstscreen), () -> false, 1000));
        swipe(100, 100, 100, 100, 1100);
        assertEquals("screenlight2 police stroblight car_truck_light", visibleIcons());
        mode(R.id.SOS);
        assertTrue(Device.watch(() -> color(R.id.firstscreen), () -> false, 1000) >= 3);
    }

    @Test
    public void strobeFlashesEveryStrobSpeedAndTruckLightSwapsEachSecond() throws Exception {
        settings.edit().putString("StrobSpeed", "200").commit();
        start();
        mode(R.id.stroblight);
        // StrobSpeed 200 means about one change per 200 ms, 5 in 1000 ms; 3 to 6 allows for
        // timing.
        int flashes = Device.watch(() -> color(R.id.firstscreen), () -> false, 1000);
        assertTrue("flashes " + flashes, flashes >= 3 && flashes <= 6);
        swipe(100, 100, 100, 100, 1100);
        assertEquals("screenlight1 police SOS car_truck_light", visibleIcons());
        mode(R.id.car_truck_light);
        // Truck light swaps about once a second, about 2 swaps in 2500 ms, with the two halves
        // opposite blue and red.
        int swaps = Device.watch(() -> color(R.id.firstscreen), () -> false, 2500);
        assertTrue("swaps " + swaps, swaps >= 1 && swaps <= 3);
        assertEquals(color(R.id.firstscreen) == Color.BLUE ? Color.RED : Color.BLUE, color(R.id.seconscreen));
        swipe(100, 100, 100, 100, 1100);
        assertEquals("screenlight4 police SOS stroblight", visibleIcons());
    }

    @Test
    public void shakeAndProximityDarkenAndRelightTheScreen() throws Exception {
        start();
        Thread.sleep(2100);
        // As elsewhere, shakes need over two seconds of real time between them.
        Device.shake();
        assertEquals(Color.BLACK, color(R.id.firstscreen));
        assertEquals(0, brightness(), 0.001);
        Thread.sleep(2100);
        Device.shake();
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        // With no DelayValue set, covering darkens at 2000 ms, not 1999; far relights at
        // brightness 1, and a 1000 ms cover changes nothing.
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(1999);
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        Device.idle(1);
        assertEquals(Color.BLACK, color(R.id.firstscreen));
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        assertEquals(Color.WHITE, color(R.id.firstscreen));
        assertEquals(1, brightness(), 0.001);
        Device.sensor(Sensor.TYPE_PROXIMITY, 0);
        Device.idle(1000);
        Device.sensor(Sensor.TYPE_PROXIMITY, 5);
        Device.idle(1000);
        assertEquals(Color.WHITE, color(R.id.firstscreen));
    }
}
