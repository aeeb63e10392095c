/*
 * Runs a full-screen flashlight that paints the two halves of its layout and steps them through a
 * steady light, police, SOS, strobe and truck-light pattern. A menu icon click sets mode, and for
 * modes 1 to 4 it calls light() after 1000 ms. light() starts a worker thread that sleeps for the
 * mode's time and posts updateColor() to the UI thread, so isRunning, isOn, mode, position and
 * policeCounter are shared by both threads. Swipes change window brightness or background color,
 * and a long press reopens the menu, which hides itself on a timer. Sensor callbacks registered in
 * onResume darken or relight the screen, and a battery receiver fills the two battery texts.
 */
package com.quavatec.flashlight;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class Screen extends Activity implements View.OnClickListener {

    /**
     * Holds the "Settings" file. Number settings are stored as strings and read with
     * Integer.parseInt or Integer.valueOf, so a non-numeric value throws.
     */
    private SharedPreferences settingsValues;                                                        // SharedPreferences object


    private Handler handler;                                                                        // Hiding menu time counter
    private Handler handlerSwitch;                                                                    // To switch the menu time counter 1s
    private Handler handlerProximity;                                                                // Delaytime the screen turn off
    /**
     * Volatile because the worker thread reads it on each pass while clicks on the UI thread
     * change it. It starts at 0, so the first openMenu shows the bar for the steady light.
     */
    private volatile int mode;                                                                       // Which application is currently selected 0-4 possible
    private RelativeLayout firstscreen, secondscreen;                                                // The two parts of the screen, one changes temporarily if police light active
    private ImageView screenlight1, screenlight2, screenlight3, screenlight4;                        // The screen light pics on menu
    private ImageView police, SOS, stroblight, truckCarLight;                                        // The selectable settings on the menu
    private int speed;                                                                                // The speed between aninmated and changing screen colors in milliseconds
    /**
     * Volatile so that a false written on the UI thread ends the worker's while loop after its
     * current sleep.
     */
    private volatile Boolean isRunning;                                                               // The strob and the animation thread is running now or is not, it is needed to stop them
    private Boolean isOn;                                                                            // Changing the color between colors
    private Thread worker;                                                                          // The running animation thread, woken by a new pick
    /**
     * Each entry is the wait in milliseconds before the next flip of the SOS pattern. A pass uses
     * all 18 entries once, indexed by position.
     */
    private int[] sosarray = {300, 300, 300, 300, 300, 900, 900, 300, 900, 300, 900, 900, 300, 300, 300, 300, 300, 300}; // The delay of the colorchanging between the sos morse signal
    /**
     * Index into sosarray for SOS mode, from 0 to sosarray.length - 1.
     */
    private int position;
    private TextView batteryLevel, batteryTemperature;                                                // Battery data
    private PopupWindow popup;                                                                        // Popup window of tutorial
    private TextView swipeLeftRight, swipeUpDown, holdFinger;
    private float startx, finalx, starty, finaly, brightness;                                        // Variables for swiping the screen
    private int colorID;                                                                            // Current index in the colors
    private String[] colors;                                                                        // Current colors
    private int policeCounter;                                                                        // Needs for correct animation of the police mode
    private Vibrator vibrator;                                                                        // To vibrate when a shake toggles the screen
    private SensorManager sensorManager;
    private ShakeEventListener shakeEventListener;
    /**
     * Milliseconds since newtime, the last time a shake toggled the screen.
     */
    private long different;
    private long newtime;
    /**
     * True while the shake logic last left the screen lit, so the next accepted shake darkens it,
     * and false after a shake darkened it.
     */
    private Boolean sensorMovement;
    /**
     * Set to false while the proximity sensor is covered, which blocks shake handling until it is
     * uncovered.
     */
    private Boolean sensorMovementOnOff;
    /**
     * Set to false while a shake has darkened the screen, which blocks the proximity turn-off
     * until a shake relights it.
     */
    private Boolean sensorProximityOnOff;
    /**
     * The system brightness setting on its 0 to 255 scale.
     */
    private Integer oriBrightnessValue;

    private SharedPreferences.Editor editor;

    /**
     * Stays 0 until the first battery broadcast arrives, and openMenu's hiding timer keeps the
     * level text visible while it is 30 or less.
     */
    private int level;                                                                                // The current battery level


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        try
        {
            // Converts the system's 0 to 255 brightness to the window's 0 to 1 scale, e.g. 128 /
            // 255 gives about 0.50, which is where swipe steps begin. If the setting is missing,
            // brightness keeps its default 0.
            oriBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            brightness = oriBrightnessValue / 255.0F;

        }
        catch(android.provider.Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        // init must run first because it finds the views and makes the listener object that
        // setClickListeners and openMenu use.
        init();
        setClickListeners();
        openMenu();
        turnOnScreen();

    }

    public void init() {
        settingsValues = this.getSharedPreferences("Settings", Activity.MODE_PRIVATE);

        isRunning = false;
        isOn = false;
        position = 0;
        // Wait in milliseconds between strobe flips, taken once per activity creation.
        speed = Integer.parseInt(settingsValues.getString("StrobSpeed", "100"));
        policeCounter = 0;
        sensorMovement = true;
        sensorProximityOnOff = true;
        sensorMovementOnOff = true;


        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        firstscreen = (RelativeLayout) findViewById(R.id.firstscreen);
        secondscreen = (RelativeLayout) findViewById(R.id.seconscreen);

        batteryLevel = (TextView) findViewById(R.id.batteryLevel);
        batteryTemperature = (TextView) findViewById(R.id.batteryTemperature);

        screenlight1 = (ImageView) findViewById(R.id.screenlight1);
        screenlight2 = (ImageView) findViewById(R.id.screenlight2);
        screenlight3 = (ImageView) findViewById(R.id.screenlight3);
        screenlight4 = (ImageView) findViewById(R.id.screenlight4);

        police = (ImageView) findViewById(R.id.police);
        SOS = (ImageView) findViewById(R.id.SOS);
        stroblight = (ImageView) findViewById(R.id.stroblight);
        truckCarLight = (ImageView) findViewById(R.id.car_truck_light);

        shakeEventListener = new ShakeEventListener();

        colors = getResources().getStringArray(R.array.colorArray);
        // Starts one past the last index. A swipe down then leaves colorID unchanged and shows the
        // last color. A swipe up first steps it to colors.length - 1, so both directions start at
        // the last color.
        colorID = colors.length;

        // The shake timer starts here, so shakes in the first 2000 ms after start are ignored.
        newtime = Calendar.getInstance().getTimeInMillis();

        // The tutorial shows when it has never been shown or the AlwaysShowTutorial setting is on.
        // Afterwards FirstShowInScreen is saved as true, so without that setting it shows only
        // once.
        if (settingsValues.getBoolean("FirstShowInScreen", false) == false || settingsValues.getBoolean("AlwaysShowTutorial", false) == true) {
            this.showDialog();
            editor = settingsValues.edit();
            editor.remove("FirstShowInScreen");
            editor.putBoolean("FirstShowInScreen", true);
            editor.apply();
        }
    }

    public void setClickListeners() {
        screenlight1.setOnClickListener(this);
        screenlight2.setOnClickListener(this);
        screenlight3.setOnClickListener(this);
        screenlight4.setOnClickListener(this);
        police.setOnClickListener(this);
        SOS.setOnClickListener(this);
        stroblight.setOnClickListener(this);
        truckCarLight.setOnClickListener(this);



        // The same listener object gets both sensors in onResume. Shake and proximity each clear a
        // flag that blocks the other, so the screen is relit by the same kind of event that
        // darkened it.
        shakeEventListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {

            public void onShake() {

                if (sensorMovementOnOff && !isRunning) {                                                                              // If the proximity sensor is not covered and no animation is running
                    if (settingsValues.getBoolean("Shake", true)) {
                        // A shake counts only when more than 2000 ms have passed since the last
                        // accepted toggle. For example, a second shake 1500 ms after the first is
                        // ignored and does not move newtime.
                        different = Calendar.getInstance().getTimeInMillis()
                                - newtime; //milliseconds
                        if (sensorMovement && different > 2000) {
                            Toast.makeText(Screen.this, getString(R.string.shake), Toast.LENGTH_LONG).show();
                            turnOffScreen();
                            sensorMovement = false;
                            sensorProximityOnOff = false;
                            vibrator.vibrate(500);
                            newtime = Calendar.getInstance().getTimeInMillis();
                        } else if (different > 2000) {
                            turnOnScreen();
                            sensorMovement = true;
                            sensorProximityOnOff = true;
                            vibrator.vibrate(500);
                            newtime = Calendar.getInstance().getTimeInMillis();
                        }
                    }
                }
            }

            // Covering the sensor waits DelayValue ms (default 2000) and then darkens the screen.
            // Shakes are blocked at once, not only after the delay.
            public void ProximityON() {
                if (sensorProximityOnOff && !isRunning) {
                    if (settingsValues.getBoolean("Proximity", true)) {
                        handlerProximity = new Handler();                                                                     // Start the delay to turn off the screen
                        handlerProximity.postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(Screen.this, getString(R.string.proximity), Toast.LENGTH_LONG).show();
                                turnOffScreen();
                            }
                        }, Integer.valueOf(settingsValues.getString("DelayValue", "2000")));

                        sensorMovementOnOff = false;
                    }
                }
            }

            public void ProximityOFF() {
                // Uncovering before the delay has passed cancels the pending turn-off.
                if (handlerProximity != null) handlerProximity.removeCallbacksAndMessages(null);
                // Always relights the screen and reenables shakes, even when ProximityON skipped
                // its work because an animation was running or the setting was off.
                turnOnScreen();
                sensorMovementOnOff = true;
            }

        });
    }

    public void onClick(View v) {
        // A pick drops the switch that an earlier pick left pending, and wakes the running loop so
        // that it ends now, so only the newest pick runs.
        if (handlerSwitch != null) handlerSwitch.removeCallbacksAndMessages(null);
        if (worker != null) worker.interrupt();
        // The four screen-light icons do the same thing: they end the loop and light the screen
        // white at full brightness. Because mode is already 0, a last updateColor from the
        // interrupted loop matches no mode branch and changes nothing.
        if (v == screenlight1) {                                                                                        // The screen light mode
            isRunning = false;
            mode = 0;
            turnOnScreen();
        } else if (v == screenlight2) {
            isRunning = false;
            mode = 0;
            turnOnScreen();
        } else if (v == screenlight3) {
            isRunning = false;
            mode = 0;
            turnOnScreen();
        } else if (v == screenlight4) {
            isRunning = false;
            mode = 0;
            turnOnScreen();
        } else if (v == police) {                                                                                    // The police mode
            isRunning = false;
            mode = 1;
            handlerSwitch = new Handler();
            // Starting the loop only after 1000 ms lets the interrupted loop finish first; its
            // catch sets isRunning to false, and if that write came after light() set it to true,
            // it would stop the new loop as well.
            handlerSwitch.postDelayed(new Runnable() {
                public void run() {
                    light();
                }

            }, 1000);
        } else if (v == SOS) {                                                                                        // The SOS mode
            isRunning = false;
            mode = 2;
            handlerSwitch = new Handler();
            handlerSwitch.postDelayed(new Runnable() {
                public void run() {
                    // The old loop's last pass may have advanced position and flipped isOn, so
                    // each pick starts the pass from the first entry on a white screen.
                    position = 0;
                    isOn = false;
                    turnOnScreen();
                    light();
                }
            }, 1000);
        } else if (v == stroblight) {                                                                                // The strob mode
            isRunning = false;
            mode = 3;
            // Strobe flips every speed ms, using the StrobSpeed value read in init.
            handlerSwitch = new Handler();
            handlerSwitch.postDelayed(new Runnable() {
                public void run() {
                    light();
                }
            }, 1000);
        } else if (v == truckCarLight) {                                                                                // The truck light mode
            isRunning = false;
            mode = 4;
            handlerSwitch = new Handler();
            handlerSwitch.postDelayed(new Runnable() {
                public void run() {
                    light();
                }
            }, 1000);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture is judged only at ACTION_UP, from the distance to the ACTION_DOWN point. 100
        // pixels is the least distance that counts as a swipe.
        int action = event.getActionMasked();

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                startx = event.getX();
                starty = event.getY();
                break;

            case (MotionEvent.ACTION_UP):

                finalx = event.getX();
                finaly = event.getY();

                // Horizontal swipes are tested first, so a diagonal swipe that is more than 100
                // pixels on both axes changes brightness, not color. A swipe right adds 0.1, e.g.
                // 0.5 becomes 0.6, and a value of 1 or more is set to 1.
                if (startx < finalx && (finalx - startx) > 100) {
                    if (brightness < 1) {
                        brightness += 0.1;
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        layoutParams.screenBrightness = brightness;
                        getWindow().setAttributes(layoutParams);
                    } else {
                        brightness = 1;
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        layoutParams.screenBrightness = brightness;
                        getWindow().setAttributes(layoutParams);
                    }

                } else if (startx > finalx && (startx - finalx) > 100) {
                    // A swipe left subtracts 0.1 while brightness is above 0.1. Otherwise it sets
                    // 0, which is the window's lowest brightness.
                    if (brightness > 0.1) {
                        brightness -= 0.1;
                        changeBrightness(brightness);
                    } else {
                        brightness = 0;
                        changeBrightness(brightness);
                    }


                } else if (starty < finaly && (finaly - starty) > 100) {

                    // A swipe down moves to the next color in the array and stops at the last one.
                    if (colorID < colors.length - 1) {
                        colorID++;
                        firstscreen.setBackgroundColor(Color.parseColor(colors[colorID]));
                        secondscreen.setBackgroundColor(Color.parseColor(colors[colorID]));
                    } else {
                        firstscreen.setBackgroundColor(Color.parseColor(colors[colors.length - 1]));
                        secondscreen.setBackgroundColor(Color.parseColor(colors[colors.length - 1]));
                    }

                } else if (starty > finaly && (starty - finaly) > 100) {

                    // A swipe up moves to the previous color. At index 0 it shows the last color
                    // but leaves colorID at 0.
                    if (colorID > 0) {
                        colorID--;
                        firstscreen.setBackgroundColor(Color.parseColor(colors[colorID]));
                        secondscreen.setBackgroundColor(Color.parseColor(colors[colorID]));
                    } else {
                        firstscreen.setBackgroundColor(Color.parseColor(colors[colors.length - 1]));
                        secondscreen.setBackgroundColor(Color.parseColor(colors[colors.length - 1]));
                    }


                } else if (event.getEventTime() - event.getDownTime() > Integer.parseInt(settingsValues.getString("MenuTimeValue", "1000"))) {
                    openMenu();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    public void openMenu() {                                                                                        // Open the menu and show the icons of the current mode

        // Each mode hides its own icon and shows one screen-light icon as the way back: police
        // shows screenlight3, SOS screenlight2, strobe screenlight1 and truck light screenlight4.
        if (mode == 0)                                                                                                // Screen menu bar
        {
            screenlight1.setVisibility(View.INVISIBLE);
            screenlight2.setVisibility(View.INVISIBLE);
            screenlight3.setVisibility(View.INVISIBLE);
            screenlight4.setVisibility(View.INVISIBLE);

            police.setVisibility(View.VISIBLE);
            SOS.setVisibility(View.VISIBLE);
            stroblight.setVisibility(View.VISIBLE);
            truckCarLight.setVisibility(View.VISIBLE);
        } else if (mode == 1)                                                                                        // Police menu bar
        {
            screenlight1.setVisibility(View.INVISIBLE);
            screenlight2.setVisibility(View.INVISIBLE);
            screenlight3.setVisibility(View.VISIBLE);
            screenlight4.setVisibility(View.INVISIBLE);

            police.setVisibility(View.INVISIBLE);
            SOS.setVisibility(View.VISIBLE);
            stroblight.setVisibility(View.VISIBLE);
            truckCarLight.setVisibility(View.VISIBLE);
        } else if (mode == 2)                                                                                        // SOS menu bar
        {
            screenlight1.setVisibility(View.INVISIBLE);
            screenlight2.setVisibility(View.VISIBLE);
            screenlight3.setVisibility(View.INVISIBLE);
            screenlight4.setVisibility(View.INVISIBLE);

            police.setVisibility(View.VISIBLE);
            SOS.setVisibility(View.INVISIBLE);
            stroblight.setVisibility(View.VISIBLE);
            truckCarLight.setVisibility(View.VISIBLE);
        } else if (mode == 3)                                                                                        // Strob menu bar
        {
            screenlight1.setVisibility(View.VISIBLE);
            screenlight2.setVisibility(View.INVISIBLE);
            screenlight3.setVisibility(View.INVISIBLE);
            screenlight4.setVisibility(View.INVISIBLE);

            police.setVisibility(View.VISIBLE);
            SOS.setVisibility(View.VISIBLE);
            stroblight.setVisibility(View.INVISIBLE);
            truckCarLight.setVisibility(View.VISIBLE);
        } else if (mode == 4)                                                                               // Truck light menu bar
        {
            screenlight1.setVisibility(View.INVISIBLE);
            screenlight2.setVisibility(View.INVISIBLE);
            screenlight3.setVisibility(View.INVISIBLE);
            screenlight4.setVisibility(View.VISIBLE);

            police.setVisibility(View.VISIBLE);
            SOS.setVisibility(View.VISIBLE);
            stroblight.setVisibility(View.VISIBLE);
            truckCarLight.setVisibility(View.INVISIBLE);
        }

        // When BatteryStatus is off, the battery texts are not shown here, but the hiding timer
        // still hides them.
        if (settingsValues.getBoolean("BatteryStatus", true)) {                                                        // Show the current battery data if enabled in the settings
            batteryLevel.setVisibility(View.VISIBLE);
            batteryTemperature.setVisibility(View.VISIBLE);
        }

        // Hides all icons after MenuDurationValue ms (default 3000), which is also a string
        // preference. The timer of an earlier opening is dropped, so the count starts anew.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                screenlight1.setVisibility(View.INVISIBLE);
                screenlight2.setVisibility(View.INVISIBLE);
                screenlight3.setVisibility(View.INVISIBLE);
                screenlight4.setVisibility(View.INVISIBLE);

                police.setVisibility(View.INVISIBLE);
                SOS.setVisibility(View.INVISIBLE);
                stroblight.setVisibility(View.INVISIBLE);
                truckCarLight.setVisibility(View.INVISIBLE);

                batteryTemperature.setVisibility(View.INVISIBLE);
                // The level text stays visible at 30 percent or less.
                if(level>30)
                {
                    batteryLevel.setVisibility(View.INVISIBLE);
                }

            }
        }, Integer.parseInt(settingsValues.getString("MenuDurationValue", "3000")));
    }

    /**
     * Sets only this window's brightness. The system brightness setting and the brightness field
     * are left as they are.
     */
    public void changeBrightness(float br){
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = br;
        getWindow().setAttributes(layoutParams);
    }

    private void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Maps a percentage to the window's 0 to 1 scale, e.g. 40 becomes 0.4.
        lp.screenBrightness = brightness / (float) 100;
        getWindow().setAttributes(lp);
    }

    public void turnOnScreen() {                                                                                    // Turn on the screen, brightness set to maximum

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The full override applies only to this window. The brightness field is not updated, so
        // the next swipe steps from the value it last held.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(layoutParams);

        firstscreen.setBackgroundColor(Color.WHITE);
        secondscreen.setBackgroundColor(Color.WHITE);
    }

    public void turnOffScreen() {                                                                                    // Turn off the screen, brightness set to zero

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Drops the window to its lowest brightness while FLAG_KEEP_SCREEN_ON keeps the display
        // awake, so shake, proximity and touch can still light it again.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        getWindow().setAttributes(layoutParams);

        firstscreen.setBackgroundColor(Color.BLACK);
        secondscreen.setBackgroundColor(Color.BLACK);
    }

    /**
     * Each call starts a new thread. isRunning is set to true before the start, so the loop's
     * first check passes.
     */
    private void light() {
        isRunning = true;
        worker = new Thread(new Runnable() {
            public void run() {

                while (isRunning) {
                    try {

                        // The sleep sets the time each color is held: the current sosarray entry
                        // for SOS, speed for strobe, 125 ms for police and 1000 ms for truck
                        // light.
                        if (mode == 2) {
                            Thread.sleep(sosarray[position]);
                        } else if (mode == 3) {
                            Thread.sleep(speed);
                        } else if (mode == 1) {
                            Thread.sleep(125);
                        } else if (mode == 4) {
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        isRunning = false;
                    }
                    updateColor();
                    // The worker flips isOn right after posting, and the posted Runnable reads
                    // isOn when it runs on the UI thread.
                    isOn = !isOn;

                    // For example, after the wait of sosarray[17], position is the last index, so
                    // the loop stops and position goes back to 0.
                    if (mode == 2) {
                        if (position < (sosarray.length - 1)) {
                            position++;
                        } else {
                            // SOS plays one pass and then stops by itself. A full pass resets
                            // position to 0, and each SOS pick resets position and isOn.
                            isRunning = false;
                            position = 0;
                        }
                    }

                }
            }
        });
        worker.start();
    }

    private void updateColor() {

        // Views may only be changed on the UI thread, so the work is posted there and reads mode,
        // isOn and policeCounter when it runs.
        runOnUiThread(new Runnable() {
            public void run() {
                if (isOn) {
                    // SOS and strobe swap between black at the lowest brightness and white at full
                    // brightness.
                    if (mode == 2 || mode == 3) {
                        turnOffScreen();
                    } else if (mode == 1) {
                        // In police mode, lit passes count policeCounter up. Counts 0 to 15 show
                        // blue left and red right, and counts 16 to 31 show red left and blue
                        // right. At 32 the pass only resets the counter to 0 and leaves the colors
                        // as they are.
                        if (policeCounter == 0) {
                            firstscreen.setBackgroundColor(Color.BLUE);
                            secondscreen.setBackgroundColor(Color.RED);
                            policeCounter++;
                        } else if (policeCounter < 8) {
                            firstscreen.setBackgroundColor(Color.BLUE);
                            secondscreen.setBackgroundColor(Color.RED);
                            policeCounter++;
                        } else if (policeCounter < 16) {
                            firstscreen.setBackgroundColor(Color.BLUE);
                            secondscreen.setBackgroundColor(Color.RED);
                            policeCounter++;
                        } else if (policeCounter < 24) {
                            firstscreen.setBackgroundColor(Color.RED);
                            secondscreen.setBackgroundColor(Color.BLUE);
                            policeCounter++;
                        } else if (policeCounter < 32) {
                            firstscreen.setBackgroundColor(Color.RED);
                            secondscreen.setBackgroundColor(Color.BLUE);
                            policeCounter++;
                        } else if (policeCounter == 32) {
                            policeCounter = 0;
                        }
                    } else if (mode == 4) {
                        firstscreen.setBackgroundColor(Color.BLUE);
                        secondscreen.setBackgroundColor(Color.RED);
                    }

                } else {

                    if (mode == 2 || mode == 3) {
                        turnOnScreen();
                    } else if (mode == 1) {
                        // Dark passes black out one half: the first half for counts 0 to 7 and 16
                        // to 23, the second half for 8 to 15 and 24 to 31. For example, after the
                        // lit pass at 7 the counter is 8, so the next dark pass blacks out the
                        // second half.
                        if (policeCounter < 8) {
                            firstscreen.setBackgroundColor(Color.BLACK);
                        } else if (policeCounter < 16) {
                            secondscreen.setBackgroundColor(Color.BLACK);
                        } else if (policeCounter < 24) {
                            firstscreen.setBackgroundColor(Color.BLACK);
                        } else if (policeCounter < 32) {
                            secondscreen.setBackgroundColor(Color.BLACK);
                        }

                    } else if (mode == 4) {
                        firstscreen.setBackgroundColor(Color.RED);
                        secondscreen.setBackgroundColor(Color.BLUE);
                    }
                }
            }
        });
    }

    public void showDialog() {
        final Dialog dialog = new Dialog(this);                                                                            // Tutorial popup
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The tutorial cannot be dismissed by back or an outside touch, only by its close button.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.tutorial_popup);
        swipeLeftRight = (TextView) dialog.findViewById(R.id.swipeleftright);
        swipeLeftRight.setText(getResources().getString(R.string.swipe_left_right));
        swipeUpDown = (TextView) dialog.findViewById(R.id.swipeupdown);
        swipeUpDown.setText(getString(R.string.swipe_up_down));
        holdFinger = (TextView) dialog.findViewById(R.id.holdfinger);
        holdFinger.setText(getString(R.string.hold_finger));

        Button close = (Button) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Receives battery broadcasts while the activity is resumed. Because ACTION_BATTERY_CHANGED is
     * sticky, registering in onResume delivers the current state at once.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            batteryLevel.setText(getResources().getString(R.string.battery_level) + " "
                    + String.valueOf(level) + "%");

            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The temperature extra is in tenths of a degree Celsius, e.g. 312 is shown as
            // "31,2°C".
            batteryTemperature.setText(getResources().getString(R.string.battery_temperature) + " " + String.valueOf(temp / 10) + "," + String.valueOf(temp % 10) + "\u00B0C");
        }
    };

    @Override
    public void onPause() {
        // Undoes both registrations made in onResume, so each pause and resume pair registers them
        // again.
        unregisterReceiver(this.mBatInfoReceiver);
        sensorManager.unregisterListener(shakeEventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter mBatInfoFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBatInfoReceiver, mBatInfoFilter);

        // Both the proximity and accelerometer readings go to the same listener at the UI sampling
        // rate.
        sensorManager.registerListener(shakeEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(shakeEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onStop() {
        // Darkens the window and lets the worker loop end after its current sleep.
        turnOffScreen();
        isRunning = false;
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop darkened the screen, so it is lit again when the activity returns.
        turnOnScreen();
    }

    @Override
    public void onBackPressed() {

        // The back press goes through in both branches. Only the call on the AdHelper instance
        // under the action name "Back" comes first.
        if (AdHelper.getInstance(this).showInterstitalForActionName("Back")) {
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

}
