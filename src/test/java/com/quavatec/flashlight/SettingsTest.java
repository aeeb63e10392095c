/*
 * Drives the Settings screen under Robolectric and checks three things: each switch and spinner
 * writes to the "Settings" shared preferences, a freshly built Settings screen shows those values
 * again, and the CameraView and Screen activities react to them. The preferences file is shared by
 * every step, so the steps must run in this order.
 */
package com.quavatec.flashlight;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * SWITCHES, SWITCH_KEYS and DEFAULTS are parallel arrays. Index 3, for example, pairs the
     * batterystatus switch with the BatteryStatus key and a default of true.
     */
    private static final int[] SWITCHES = {R.id.proximity_sensor, R.id.shake_sensor, R.id.onstart,
            R.id.batterystatus, R.id.always_show_tutorial};
    private static final String[] SWITCH_KEYS = {"Proximity", "Shake", "Flashlight", "BatteryStatus", "AlwaysShowTutorial"};
    private static final boolean[] DEFAULTS = {true, true, false, true, false};
    private static final int[] SPINNERS = {R.id.strobspeed, R.id.delay, R.id.menu_duration, R.id.menu_time};
    private static final String[] SPINNER_KEYS = {"Strob", "Delay", "MenuDuration", "MenuTime"};

    @Test
    public void switchesAndSpinnersStoreValuesShowThemAgainAndOtherScreensReadThem() {
        Device.give(true, true, true);
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0);
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("200 2000 6000 1000", settings.getString("StrobSpeed", "") + " " + settings.getString("DelayValue", "")
                + " " + settings.getString("MenuDurationValue", "") + " " + settings.getString("MenuTimeValue", ""));
        for (int i = 0; i < SWITCHES.length; i++) {
            screen.findViewById(SWITCHES[i]).performClick();
            // The read falls back to the default, so an unwritten key would fail here; the click
            // must have stored the opposite value.
            assertEquals(!DEFAULTS[i], settings.getBoolean(SWITCH_KEYS[i], DEFAULTS[i]));
        }
        int[] picks = {4, 0, 0, 2};
        for (int i = 0; i < SPINNERS.length; i++) {
            ((Spinner) screen.findViewById(SPINNERS[i])).setSelection(picks[i]);
            Device.idle(0);
            assertEquals(picks[i], settings.getInt(SPINNER_KEYS[i], -1));
        }
        // Positions 4, 0, 0 and 2 are expected to turn the derived strings from 200, 2000, 6000
        // and 1000 into 500, 500, 1000 and 1500.
        assertEquals("500 500 1000 1500", settings.getString("StrobSpeed", "") + " " + settings.getString("DelayValue", "")
                + " " + settings.getString("MenuDurationValue", "") + " " + settings.getString("MenuTimeValue", ""));

        // The second activity is built over the same preferences file, so its widgets must restore
        // the values stored above.
        screen = Robolectric.buildActivity(Settings.class).setup().get();
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(!DEFAULTS[i], ((Switch) screen.findViewById(SWITCHES[i])).isChecked());
        }
        for (int i = 0; i < SPINNERS.length; i++) {
            assertEquals(picks[i], ((Spinner) screen.findViewById(SPINNERS[i])).getSelectedItemPosition());
        }

        CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
        // BatteryStatus was switched from true to false above, so the battery level view is
        // expected hidden.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.batteryLevel).getVisibility());
        Screen light = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals(View.VISIBLE, light.findViewById(R.id.police).getVisibility());
        Device.idle(1000);
        assertEquals(View.INVISIBLE, light.findViewById(R.id.police).getVisibility());
    }
}
