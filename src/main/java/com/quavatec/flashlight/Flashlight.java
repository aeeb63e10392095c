/*
 * Runs a torch screen that drives the camera flash as a steady light, a strobe or a timed SOS
 * sequence, and lets shake and proximity events switch it off and on. The toggle button and the
 * strobe seek bar call turnOnFlashLight and turnOffFlashLight directly, or through a background
 * loop from startThread whose end stopThread waits for. isRunning, runSOS, counter, speed and isOn
 * are shared between the UI thread and that loop. The camera opens on first turn-on and is
 * released on pause, stop and back, while a battery receiver keeps the level and temperature
 * labels current.
 */
package com.quavatec.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.touchmenotapps.widget.radialmenu.semicircularmenu.SemiCircularRadialMenu;
import com.touchmenotapps.widget.radialmenu.semicircularmenu.SemiCircularRadialMenuItem;

import java.io.IOException;
import java.util.Calendar;

/**
 * Implements SurfaceHolder.Callback so the surface view's holder can be registered; the holder
 * serves as the camera preview target.
 */
public class Flashlight extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private Camera.Parameters parameters;
    private SurfaceHolder surfaceHolder;
    private ToggleButton toggleButton;
    private SurfaceView surfaceView;
    private SensorManager sensorManager;
    /**
     * isOn is the phase the loop applies next and flips after each toggle; sensorMovement is true
     * while an accepted shake would turn the light off; the two OnOff flags let shake and
     * proximity each lock the other out while it holds the light off; firstStart makes the first
     * proximity-off event only be recorded; runSOS selects SOS timing in the loop.
     */
    private Boolean isOn, sensorMovement, sensorProximityOnOff, sensorMovementOnOff, firstStart, runSOS;
    private ShakeEventListener shakeEventListener;
    private Boolean hasFlash, hasProximity, hasAccelerometer;
    /**
     * True while the strobe or SOS loop should keep going; the shake and proximity callbacks
     * refuse to act while it is set.
     */
    private Boolean isRunning;
    private Vibrator vibrator;
    /**
     * speed is the strobe wait in ms between toggles, counter the next index into sosarray, and
     * sensordelay the proximity turn-off delay in ms read from settings.
     */
    private int speed, counter, sensordelay;
    private SeekBar strobbar;
    private TextView strobtext, batteryLevel, batteryTemperature, widgetText, shakeText, proximityText;
    private Intent intent;
    private Thread thread;
    private SharedPreferences settingsValues;
    private SharedPreferences.Editor editor;
    private Handler handlerProximity;
    /**
     * newtime is when the last shake was accepted (or init ran); different holds the ms elapsed
     * since then for the 2000 ms check.
     */
    private long newtime, different;
    private NotificationManager notificationManager;
    private Notification notification;
    private PopupWindow popup;
    private SemiCircularRadialMenuItem mCamera, mMoreApp, mScreen, mSOS, mSettings;
    private SemiCircularRadialMenu mMenu;
    // SOS blink durations in milliseconds (short, short, short, long, long, long, short, short, short)
    private int[] sosarray = {300, 300, 300, 300, 300, 900, 900, 300, 900, 300, 900, 900, 300, 300, 300, 300, 300, 300};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AdHelper.getInstance(this).showAppStartInterstitial();
        RelativeLayout bannerR = (RelativeLayout) findViewById(R.id.adsdkContent);
        AdHelper.getInstance(this).addBanner(bannerR);
        AdHelper.getInstance(this).showStickee(this);

        // init must precede initSeekBar and setClickListeners because it binds the views and loads
        // settingsValues that they read; checkSensorsAndFlashlight sets hasFlash, which the
        // listeners consult.
        checkSensorsAndFlashlight();
        init();
        initSeekBar();
        initRadialMenu();
        setClickListeners();

        intent = getIntent();
        // The isFlashOn extra is false when the launching intent does not carry it.
        Boolean flashOn = intent.getBooleanExtra("isFlashOn", false);

        // setChecked fires the toggle listener, which turns the light on. This only works because
        // setClickListeners has already run.
        if (flashOn) {
            Log.i("FlashlightActivity", "Pali lampu iz widget-a");
            toggleButton.setChecked(true);
        }

        // If the extra already checked the button, this second setChecked(true) is no change and
        // fires no listener.
        if (settingsValues.getBoolean("Flashlight", false)) {
            Log.i("FlashlightActivity", "Pali lampu pri pokretanju aplikacije");
            toggleButton.setChecked(true);
        }

        // The tutorial shows on the first launch, while FirstShow is absent or false, and on every
        // launch while AlwaysShowTutorial is true; FirstShow is then stored as true.
        if (!settingsValues.getBoolean("FirstShow", false) || settingsValues.getBoolean("AlwaysShowTutorial", false)) {
            showDialog();
            editor = settingsValues.edit();
            editor.remove("FirstShow");
            editor.putBoolean("FirstShow", true);
            editor.apply();
        }
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering and the labels fill without waiting for a change.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Falls back to 0 when the intent lacks the level extra; the value is shown as
            // received with a percent sign.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            batteryLevel.setText(getResources().getString(R.string.battery_level) + " " + String.valueOf(level) + "%");
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 287 becomes 287 / 10 = 28 and
            // 287 % 10 = 7, shown as 28,7°C with a comma as decimal separator.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            batteryTemperature.setText(getResources().getString(R.string.battery_temperature) + " " + String.valueOf(temp / 10) + "," + String.valueOf(temp % 10) + "°C");
        }
    };

    /**
     * Reads the three hardware features into hasFlash, hasProximity and hasAccelerometer; a dialog
     * naming the missing ones appears only when the flash is absent, since every branch requires
     * !hasFlash, so a device with a flash sees nothing whatever its sensors.
     */
    public void checkSensorsAndFlashlight() {

        Camera.getNumberOfCameras();

        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        hasProximity = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
        hasAccelerometer = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);

        if (!hasFlash && hasProximity && hasAccelerometer) {
            alertDialog(getString(R.string.notflashlight));

        } else if (!hasFlash && !hasProximity && hasAccelerometer) {
            alertDialog(getString(R.string.notflashlightandproximity));

        } else if (!hasFlash && !hasAccelerometer && hasProximity) {
            alertDialog(getString(R.string.notflashlightandaccelerometer));

        } else if (!hasFlash && !hasAccelerometer && !hasProximity) {
            alertDialog(getString(R.string.notflashlightandproximityandaccelerometer));
        }
    }

    /**
     * Sets every flag to its starting value, loads the Settings preferences and the proximity
     * delay, and binds the views and system services that the rest of the class uses.
     */
    public void init() {
        isRunning = false;
        isOn = true;
        sensorMovement = true;
        sensorProximityOnOff = true;
        sensorMovementOnOff = true;
        runSOS = false;
        speed = 0;
        counter = 0;
        firstStart = false;
        settingsValues = getSharedPreferences("Settings", MODE_PRIVATE);
        // DelayValue is stored as a string with a default of 2000 ms; a stored value that is not
        // an integer makes parseInt throw NumberFormatException here.
        sensordelay = Integer.parseInt(settingsValues.getString("DelayValue", "2000"));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        strobbar = (SeekBar) findViewById(R.id.strobbar);
        toggleButton = (ToggleButton) findViewById(R.id.powerButton);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        strobtext = (TextView) findViewById(R.id.strobtext);
        batteryLevel = (TextView) findViewById(R.id.batteryLevel);
        batteryTemperature = (TextView) findViewById(R.id.batteryTemperature);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        shakeEventListener = new ShakeEventListener();
        // This one Notification object is refilled and reposted by each LEDNotification call.
        notification = new Notification();
        // Because the shake debounce measures from this time, shakes in the first 2000 ms are
        // ignored.
        newtime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Builds five menu entries, adds each to the radial menu under its own id and attaches a press
     * handler; the camera and SOS entries need hasFlash and otherwise show the missing-flash
     * dialog.
     */
    public void initRadialMenu() {
        mCamera = new SemiCircularRadialMenuItem("camera", getResources().getDrawable(R.mipmap.camera), "Lamp With Camera");
        mMoreApp = new SemiCircularRadialMenuItem("more_app", getResources().getDrawable(R.mipmap.more_apps), "More App");
        mScreen = new SemiCircularRadialMenuItem("screen", getResources().getDrawable(R.mipmap.screen), "Screen Lamp");
        mSOS = new SemiCircularRadialMenuItem("SOS", getResources().getDrawable(R.mipmap.sos), "SOS");
        mSettings = new SemiCircularRadialMenuItem("settings", getResources().getDrawable(R.mipmap.settings), "Settings");

        mMenu = (SemiCircularRadialMenu) findViewById(R.id.radial_menu);
        mMenu.addMenuItem(mCamera.getMenuID(), mCamera);
        mMenu.addMenuItem(mMoreApp.getMenuID(), mMoreApp);
        mMenu.addMenuItem(mScreen.getMenuID(), mScreen);
        mMenu.addMenuItem(mSOS.getMenuID(), mSOS);
        mMenu.addMenuItem(mSettings.getMenuID(), mSettings);

        mCamera.setOnSemiCircularRadialMenuPressed(new SemiCircularRadialMenuItem.OnSemiCircularRadialMenuPressed() {
            @Override
            public void onMenuItemPressed() {
                if (hasFlash) {
                    Intent intentData = new Intent(Flashlight.this, CameraView.class);
                    startActivity(intentData);
                    onResume();
                } else {
                    alertDialog(getString(R.string.flashlight));
                }
            }
        });

        mMoreApp.setOnSemiCircularRadialMenuPressed(new SemiCircularRadialMenuItem.OnSemiCircularRadialMenuPressed() {
            @Override
            public void onMenuItemPressed() {
                moreapp();
            }
        });

        mScreen.setOnSemiCircularRadialMenuPressed(new SemiCircularRadialMenuItem.OnSemiCircularRadialMenuPressed() {
            @Override
            public void onMenuItemPressed() {
                Intent intentData = new Intent(Flashlight.this, Screen.class);
                startActivity(intentData);
                onResume();
            }
        });

        mSOS.setOnSemiCircularRadialMenuPressed(new SemiCircularRadialMenuItem.OnSemiCircularRadialMenuPressed() {
            @Override
            public void onMenuItemPressed() {
                if (hasFlash) {
                    // stopThread joins any strobe loop and resets counter, so SOS starts at
                    // sosarray[0]; runSOS must be set after it because stopThread clears runSOS.
                    stopThread();
                    runSOS = true;
                    startThread();
                    // The steady-light controls stay hidden until the sequence completes or
                    // stopThread ends it, both of which show them again.
                    strobtext.setVisibility(View.INVISIBLE);
                    strobbar.setVisibility(View.INVISIBLE);
                    toggleButton.setVisibility(View.INVISIBLE);
                } else {
                    alertDialog(getString(R.string.flashlight));
                }
            }
        });

        mSettings.setOnSemiCircularRadialMenuPressed(new SemiCircularRadialMenuItem.OnSemiCircularRadialMenuPressed() {
            @Override
            public void onMenuItemPressed() {
                Intent intentData = new Intent(Flashlight.this, Settings.class);
                startActivity(intentData);
                onResume();
                mMenu.dismissMenu();
            }
        });
    }

    public void initSeekBar() {
        // Labels the strobe text with the bar's current progress once at startup; later updates
        // come from the listeners.
        strobtext.setText(getResources().getString(R.string.strob_text) + " " + Integer.toString(strobbar.getProgress()));
    }

    public void setClickListeners() {

        // One listener object receives both proximity and accelerometer events once onResume
        // registers it; each of its callbacks acts only while the toggle is on and no loop is
        // running.
        shakeEventListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                Log.i("FlashlightActivity", "Shake funkcija");
                // The Shake setting defaults to true, and a proximity cover that cleared
                // sensorMovementOnOff blocks shakes until uncovered.
                if (toggleButton.isChecked() && sensorMovementOnOff && !isRunning && settingsValues.getBoolean("Shake", true)) {
                    different = Calendar.getInstance().getTimeInMillis() - newtime;
                    // A shake counts only if more than 2000 ms passed since the last accepted one;
                    // one arriving 1500 ms later is dropped and leaves newtime unchanged. When
                    // sensorMovement is true it turns the light off, locks out proximity, vibrates
                    // 500 ms and starts the red LED blink.
                    if (sensorMovement && different > 2000) {
                        Toast.makeText(Flashlight.this, getString(R.string.shake), Toast.LENGTH_LONG).show();
                        turnOffFlashLight();
                        sensorMovement = false;
                        sensorProximityOnOff = false;
                        vibrator.vibrate(500);
                        LEDNotification();
                        newtime = Calendar.getInstance().getTimeInMillis();
                    } else if (different > 2000) {
                        turnOnFlashLight();
                        sensorMovement = true;
                        sensorProximityOnOff = true;
                        vibrator.vibrate(500);
                        ClearLEDNotification();
                        newtime = Calendar.getInstance().getTimeInMillis();
                    }
                }
            }

            public void ProximityON() {
                Log.i("FlashlightActivity", "Proximity On");
                // Covering the sensor schedules the turn-off after sensordelay ms but locks out
                // shake at once, before the light actually goes off.
                if (toggleButton.isChecked() && sensorProximityOnOff && !isRunning && settingsValues.getBoolean("Proximity", true)) {

                    // ProximityOFF cancels through this field, so it reaches what this latest
                    // handler posted.
                    handlerProximity = new Handler();
                    handlerProximity.postDelayed(new Runnable() {
                        public void run() {
                            turnOffFlashLight();
                            Toast.makeText(Flashlight.this, getString(R.string.proximity), Toast.LENGTH_LONG).show();
                        }
                    }, sensordelay);
                    sensorMovementOnOff = false;
                }
            }

            public void ProximityOFF() {
                Log.i("FlashlightActivity", "Proximity Off");
                // Uncovering before sensordelay has passed cancels the pending turn-off.
                if (handlerProximity != null) handlerProximity.removeCallbacksAndMessages(null);
                // The first proximity-off event after init only sets firstStart; from the second
                // on, uncovering turns the light on and lets shake act again.
                if (toggleButton.isChecked() && sensorProximityOnOff && !isRunning && settingsValues.getBoolean("Proximity", true) && firstStart) {
                    turnOnFlashLight();
                    sensorMovementOnOff = true;
                }
                firstStart = true;
            }
        });

        // Checking stops any loop and gives a steady light with the strobe reset to 0; unchecking
        // clears isRunning so a running loop finishes with its own turn-off, and turns the light
        // off. Without a flash both paths show the dialog and force the button off.
        toggleButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (hasFlash) {
                        stopThread();
                        turnOnFlashLight();
                        strobbar.setProgress(0);
                        strobtext.setText(getResources().getString(R.string.strob_text) + " 0");
                    } else {
                        alertDialog(getString(R.string.flashlight));
                        toggleButton.setChecked(false);
                    }
                } else {
                    if (hasFlash) {
                        isRunning = false;
                        strobbar.setProgress(0);
                        strobtext.setText(getResources().getString(R.string.strob_text) + " 0");
                        turnOffFlashLight();
                    } else {
                        alertDialog(getString(R.string.flashlight));
                        toggleButton.setChecked(false);
                    }
                }
            }
        });

        strobbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last value reported while dragging so the release handler can act on it;
            // starts at 0.
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValues, boolean fromUser) {
                progress = progressValues;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                strobtext.setText(getResources().getString(R.string.strob_text) + " " + Integer.toString(progress));
                // The label and mode change only on release. 0 means a steady light, and any other
                // value starts the strobe thread. With the button off, a device with a flash
                // rejects the move and resets the bar and label to 0.
                if (progress == 0 && toggleButton.isChecked()) {
                    speed = 0;
                    stopThread();
                    turnOnFlashLight();
                } else if (progress != 0 && toggleButton.isChecked()) {
                    stopThread();
                    // The wait per toggle is 1000 / progress ms in integer division: progress 4
                    // gives 250 ms, a full on-off cycle of 500 ms, and progress 3 gives 333 ms.
                    speed = 1000 / progress;
                    isRunning = true;
                    startThread();
                } else if (hasFlash) {
                    alertDialog(getString(R.string.flashlight));
                    strobbar.setProgress(0);
                    strobtext.setText(getResources().getString(R.string.strob_text) + " 0");
                }
            }
        });
    }

    public void moreapp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens a store search for the publisher named in the more_app string; startActivity
        // throws ActivityNotFoundException when no app handles market: links.
        intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.more_app)));
        startActivity(intent);
    }

    /**
     * Shows a cancelable one-button message dialog whose OK button just cancels it; every
     * missing-flash message goes through here.
     */
    public void alertDialog(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The tutorial dialog is not cancelable, so only its close button dismisses it; its three
     * texts come from string resources.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.tutorial_popup_main);

        shakeText = (TextView) dialog.findViewById(R.id.shake);
        shakeText.setText(getResources().getString(R.string.shake_text));

        proximityText = (TextView) dialog.findViewById(R.id.proximity);
        proximityText.setText(getString(R.string.proximity_text));

        widgetText = (TextView) dialog.findViewById(R.id.widget);
        widgetText.setText(getString(R.string.widget_text));

        Button button = (Button) dialog.findViewById(R.id.close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts notification 0 with the LED blinking 1000 ms on and 1000 ms off; defaults set to 0
     * adds no default sound or vibration, and FLAG_AUTO_CANCEL removes it when tapped.
     */
    private void LEDNotification() {

        // Notification id 0 is shared with ClearLEDNotification, which cancels it.
        // FLAG_SHOW_LIGHTS is what drives the LED, and ledARGB is opaque red.
        notificationManager.cancel(0);

        notification.defaults = 0;
        notification.icon = R.mipmap.screen;
        notification.ledARGB = Color.RED;
        notification.ledOnMS = 1000;
        notification.ledOffMS = 1000;
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(0, notification);
    }

    private void ClearLEDNotification() {
        notificationManager.cancel(0);
    }

    /**
     * The three surface callbacks do nothing; the holder matters only as the camera's preview
     * display.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Opens the camera and starts its preview only when no camera is held, and sets torch mode on
     * every call; the feature is checked again through deviceHasFlashlight rather than hasFlash.
     */
    public void turnOnFlashLight() {
        Log.i("FlashlightActivity", "turnOnFlashLight");
        if (deviceHasFlashlight()) {
            if (camera == null) {
                // Opening fails while another app holds the camera. The light then stays off.
                try {
                    camera = Camera.open();
                } catch (RuntimeException e) {
                    Log.i("FlashlightActivity", e.toString());
                    return;
                }
                // A failed setPreviewDisplay is only logged; the preview still starts and torch
                // mode is still set.
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("FlashlightActivity", e.toString());
                    Log.i("FlashlightActivity", e.getMessage());
                }
                camera.startPreview();
            }
            parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    /**
     * Acts only on an open camera currently in torch mode, so calling it before any turn-on or
     * with the light already off changes nothing; the camera stays open for the next turn-on.
     */
    public void turnOffFlashLight() {
        Log.i("FlashlightActivity", "turnOffFlashLight");
        if (camera != null) {
            parameters = camera.getParameters();
            if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
            }
        }
    }

    public Boolean deviceHasFlashlight() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * The loop sleeps, applies isOn through turnOnOffLight and flips isOn, so the light alternates
     * until isRunning is cleared; every caller runs stopThread first, so only one loop runs at a
     * time.
     */
    private void startThread() {
        Log.i("FlashlightActivity", "Thread startovan");
        isRunning = true;
        thread = new Thread(new Runnable() {
            public void run() {
                while (isRunning) {
                    try {
                        if (!runSOS) {
                            Thread.sleep(speed);
                        } else {
                            // In SOS mode each array entry is the wait before one toggle. counter
                            // walks the array once and is reset when the sequence completes or
                            // stopThread ends it.
                            Thread.sleep(sosarray[counter]);
                            // After the eighteenth wait counter equals sosarray.length, the flags
                            // are cleared and the controls shown again through runOnUiThread,
                            // since views may only be changed on the UI thread; the toggle for
                            // that last wait still runs before the loop exits.
                            counter++;
                            if (counter == sosarray.length) {
                                isRunning = false;
                                runSOS = false;
                                counter = 0;
                                Flashlight.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        toggleButton.setVisibility(View.VISIBLE);
                                        strobbar.setVisibility(View.VISIBLE);
                                        strobtext.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // An interrupted sleep is logged and the toggle for that pass still
                        // happens.
                        Log.e("TAG", "exception: " + e.getMessage());
                        Log.e("TAG", "exception: " + e.toString());
                    }
                    turnOnOffLight();
                    isOn = !isOn;
                }
                // Whatever phase the last toggle left, the light ends off when the loop exits.
                if (!isRunning) {
                    turnOffFlashLight();
                }
            }
        });
        thread.start();
    }

    /**
     * A loop told to stop still ends its pass and turns the light off, so that end is awaited
     * before a new loop, a steady light or the camera's release. An SOS sequence cut short ends
     * as a completed one does.
     */
    private void stopThread() {
        isRunning = false;
        try {
            if (thread != null) thread.join();
        } catch (InterruptedException e) {
            Log.e("TAG", "exception: " + e.getMessage());
        }
        runSOS = false;
        counter = 0;
        toggleButton.setVisibility(View.VISIBLE);
        strobbar.setVisibility(View.VISIBLE);
        strobtext.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the phase in isOn without changing it; the loop flips isOn after each call.
     */
    public void turnOnOffLight() {
        if (isOn) {
            turnOnFlashLight();
        } else {
            turnOffFlashLight();
        }
    }

    /**
     * Releases the camera and clears the field so the next turnOnFlashLight opens and previews it
     * again; a second call does nothing.
     */
    public void destroyCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears isRunning and registers the one listener for both sensors at UI rate; onPause
        // unregisters it.
        isRunning = false;
        sensorManager.registerListener(shakeEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(shakeEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        AdHelper.getInstance(this).onResume();
    }

    @Override
    public void onPause() {
        // Sensors are unregistered, the strobe or SOS loop ended and the camera released whenever
        // the activity leaves the foreground.
        sensorManager.unregisterListener(shakeEventListener);
        stopThread();
        destroyCamera();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Does nothing when onPause has already released the camera.
        destroyCamera();
        // The strobe or SOS loop has already ended at onPause.
        isRunning = false;
        AdHelper.getInstance(this).onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The battery receiver registered in onCreate is released with the activity.
        unregisterReceiver(mBatInfoReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Turns the light off and releases the camera before leaving; the onPause and onStop that
        // follow then find it released.
        turnOffFlashLight();
        destroyCamera();
        AdHelper.getInstance(this).showAppExitInterstitial();
        super.onBackPressed();
    }
}
