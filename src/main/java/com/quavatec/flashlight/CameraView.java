/*
 * An Android activity that shows the back camera's preview and keeps its torch lit, and turns the
 * light and screen off or on again when the device is shaken or the proximity sensor is covered.
 * The surface callbacks open the camera and start the preview and torch. turnOffFlashLight
 * releases the camera and turnOnFlashLight reopens it when needed. A ShakeEventListener,
 * registered in onResume for both sensors, calls onShake, ProximityON and ProximityOFF, which
 * share flags that decide which sensor may act. Battery level and temperature come from a
 * broadcast receiver that is registered in onResume and unregistered in onPause, where the camera
 * is also released.
 */
package com.quavatec.flashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quavatec.flashlight.ShakeEventListener.OnShakeListener;

import java.io.IOException;
import java.util.Calendar;

public class CameraView extends Activity implements SurfaceHolder.Callback {

	private Camera							camera;
	/**
	 * Set in onCreate from the package manager. turnOffFlashLight reads it to choose between
	 * switching the torch off and showing the no-flashlight dialog.
	 */
	private Boolean							hasFlash;
	/**
	 * Cleared as soon as a proximity turn-off is scheduled and set again on uncovering, so shakes
	 * are ignored while the sensor is covered.
	 */
	private Boolean							sensorMovementOnOff;
	/**
	 * Cleared when a shake turns the light off, so covering the sensor cannot schedule another
	 * turn-off until a shake turns it back on.
	 */
	private Boolean							sensorProximityOnOff;
	/**
	 * True means the next accepted shake turns things off; false means it turns them back on.
	 */
	private Boolean							sensorMovement;
	/**
	 * The first ProximityOFF call only sets this, so that first uncovered reading does not run the
	 * turn-on path.
	 */
	private Boolean							firstStart;
	private Parameters						parameters;
	private SensorManager					sensorManager;
	private Vibrator						vibrator;
	private SurfaceView						surfaceView;
	private SurfaceHolder					surfaceHolder;
	private TextView						batteryLevel;
	private TextView						batteryTemperature;
	private SharedPreferences				settingsValues;
	private ShakeEventListener				shakeEventListener;
	private Handler							handlerProximity;
	/**
	 * Time in milliseconds of the last accepted shake toggle, or of init if none yet; different
	 * holds the elapsed time checked against 2000 ms.
	 */
	private long							newtime;
	private long							different;
	private BroadcastReceiver				mBatInfoReceiver	= new BroadcastReceiver() {

																@Override
																public void onReceive(Context ctxt,
																		Intent intent) {
																	// The level extra is shown as-is with a percent
																	// sign, and 0 is shown when the extra is missing.
																	int level = intent.getIntExtra(
																			BatteryManager.EXTRA_LEVEL, 0);
																	batteryLevel
																			.setText(getResources()
																					.getString(
																							R.string.battery_level)
																					+ " "
																					+ String.valueOf(level)
																					+ "%");
																	// The temperature extra is in tenths of a degree:
																	// 287 gives 287 / 10 = 28 and 287 % 10 = 7, shown as
																	// "28,7°C".
																	int temp = intent.getIntExtra(
																			BatteryManager.EXTRA_TEMPERATURE, 0);
																	batteryTemperature
																			.setText(getResources()
																					.getString(
																							R.string.battery_temperature)
																					+ " "
																					+ String.valueOf(temp / 10)
																					+ ","
																					+ String.valueOf(temp % 10)
																					+ "°C");
																}
															};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// Keeps the display from sleeping while the light is in use; brightness is handled
		// separately by turnOffScreen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
		setClickListeners();
		// Assigned after init and setClickListeners, before any surface callback can reach
		// turnOffFlashLight.
		hasFlash = deviceHasFlashlight();
	}

	public void init() {
		sensorMovement = true;
		sensorProximityOnOff = true;
		sensorMovementOnOff = true;
		firstStart = false;
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Camera preview needs a push-buffer surface on older platform versions.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		batteryLevel = (TextView) findViewById(R.id.batteryLevel);
		batteryTemperature = (TextView) findViewById(R.id.batteryTemperature);
		settingsValues = getSharedPreferences("Settings", MODE_PRIVATE);
		// Battery labels are shown unless the BatteryStatus setting is false. INVISIBLE keeps
		// their space in the layout.
		if (settingsValues.getBoolean("BatteryStatus", true)) {
			batteryTemperature.setVisibility(View.VISIBLE);
			batteryLevel.setVisibility(View.VISIBLE);
		} else {
			batteryLevel.setVisibility(View.INVISIBLE);
			batteryTemperature.setVisibility(View.INVISIBLE);
		}
		shakeEventListener = new ShakeEventListener();
		// Starting the clock here means shakes in the first two seconds after creation are
		// ignored.
		newtime = Calendar.getInstance().getTimeInMillis();
	}

	public void setClickListeners() {
		shakeEventListener.setOnShakeListener(new OnShakeListener() {

			public void onShake() {
				Log.i("CameraView", "Shake");
				// Shakes do nothing while a proximity turn-off holds sensorMovementOnOff false, or
				// when the Shake setting is off.
				if (sensorMovementOnOff && settingsValues.getBoolean("Shake", true)) {
					different = Calendar.getInstance().getTimeInMillis() - newtime;
					// Example: last toggle at 10000 ms and a shake at 11500 ms gives 1500, so it
					// is ignored; a shake at 12500 ms gives 2500, so it toggles the state.
					if (sensorMovement && different > 2000) {
						Toast.makeText(CameraView.this, getString(R.string.shake), Toast.LENGTH_LONG)
								.show();
						turnOffScreen();
						if (camera != null) {
							camera.stopPreview();
						}
						turnOffFlashLight();
						// Also blocks proximity handling until a shake turns the light back on.
						sensorMovement = false;
						sensorProximityOnOff = false;
						vibrator.vibrate(500);
						newtime = Calendar.getInstance().getTimeInMillis();
					} else if (different > 2000) {
						turnOnScreen();
						if (camera != null) {
							camera.startPreview();
						}
						turnOnFlashLight();
						sensorMovement = true;
						sensorProximityOnOff = true;
						vibrator.vibrate(500);
						newtime = Calendar.getInstance().getTimeInMillis();
					}
				}
			}

			// Schedules the turn-off after the DelayValue setting, which is stored as a string and
			// defaults to "2000" ms; Integer.valueOf throws on a non-numeric value.
			public void ProximityON() {
				Log.i("CameraView", "PoximityOn");
				if (sensorProximityOnOff && settingsValues.getBoolean("Proximity", true)) {
					// A new Handler is made on each call, so ProximityOFF can only cancel
					// runnables posted through the latest one.
					handlerProximity = new Handler();
					handlerProximity.postDelayed(new Runnable() {
						public void run() {
							Toast.makeText(CameraView.this, getString(R.string.proximity), Toast.LENGTH_LONG)
									.show();
							turnOffScreen();
							if (camera != null) {
								camera.stopPreview();
							}
							turnOffFlashLight();
						}
					}, Integer.valueOf(settingsValues.getString("DelayValue", "2000")));
					// Shakes are blocked at once, not after the delay.
					sensorMovementOnOff = false;

				}
			}

			public void ProximityOFF() {
				// Uncovering before the delay has passed cancels the pending turn-off.
				if (handlerProximity != null) {
					handlerProximity.removeCallbacksAndMessages(null);
				}
				if (firstStart) {
					Log.i("CameraView", "ProximityOff");
					turnOnScreen();
					if (camera != null) {
						camera.startPreview();
					}
					turnOnFlashLight();
					sensorMovementOnOff = true;
				}
				firstStart = true;
			}
		});
	}

	/**
	 * If your preview can change or rotate, take care of those events here.
	 * Make sure to stop the preview before resizing or reformatting it.
	 */
	public void refreshCamera() {
		Log.i("CameraView", "refreshCamera");
		// Without a surface there is nothing to preview on, so the camera is left as it is.
		if (surfaceHolder.getSurface() == null) {
			return;
		}
		// Stopping a preview that is not running, or calling on a null camera, throws; both are
		// swallowed so the restart below still runs.
		try {
			camera.stopPreview();
			Log.i("CameraView", "prestajem sa prikazivanjem");
		} catch (Exception e) {

		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// Called after the preview has started again, so torch mode is set on a running
			// preview.
			turnOnFlashLight();
			Log.i("CameraView", "startujm sa prikazivanjem");
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		refreshCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("CameraView", "SurfaceCreated");
		try {
			Log.i("CameraView", "Otvorio kameru");
			// If the back camera cannot be opened, camera stays null and no torch is set.
			camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
		} catch (RuntimeException ex) {
			System.err.println(ex);
			Log.i("CameraView", ex.getMessage());
			Log.i("CameraView", ex.toString());
			return;
		}
		Log.i("CameraView", "Preziveli otvaranje kamere");
		parameters = camera.getParameters();
		// Orientation is applied before the preview starts, using the mapping in
		// getScreenRotation.
		camera.setDisplayOrientation(getScreenRotation());
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			Log.i("CameraView", "Kamera startovana");
		} catch (Exception ex) {
			Log.i("CameraView", "Greska pri paljenju kamere");
			// On preview failure the camera is released and nulled, so turnOnFlashLight would try
			// to open it again later.
			camera.release();
			camera = null;
			System.err.println(ex);
			return;
		}
		turnOnFlashLight();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// This only releases the camera if torch mode is still on; see turnOffFlashLight.
		turnOffFlashLight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// While a shake or proximity turn-off has released the camera there is no preview to turn.
		if (camera == null) {
			return;
		}
		// Both orientations recompute the value from the display's actual rotation, so landscape
		// and reverse landscape get different degrees.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			camera.setDisplayOrientation(getScreenRotation());
			Log.i("CameraView", "Landscape");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(getScreenRotation());
			Log.i("CameraView", "Portret");
		}
	}

	/**
	 * Maps display rotation to a preview rotation in degrees: 0 gives 90, 90 gives 0, 180 gives
	 * 270 and 270 gives 180. Any other value gives 0.
	 */
	private int getScreenRotation() {
		int degree = 0;
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		switch (display.getRotation()) {
			case Surface.ROTATION_0: // This is display orientation
				System.out.println("SCREEN_ORIENTATION_PORTRET");
				degree = 90;
				break;
			case Surface.ROTATION_90: // This is display orientation
										// what to do in landscape
				System.out.println("SCREEN_ORIENTATION_LANDSCAPE");
				degree = 0;
				break;
			case Surface.ROTATION_180:
				System.out.println("SCREEN_ORIENTATION_REVERSE_PORTRAIT");
				degree = 270;
				break;
			case Surface.ROTATION_270:
				System.out.println("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
				degree = 180;
				break;
		}
		return degree;

	}

	/**
	 * Does nothing on devices without a flash feature. Otherwise it reopens the camera when a
	 * turn-off has released it and then switches torch mode on.
	 */
	public void turnOnFlashLight() {
Log.i("CameraView", "turnOnFlashLight");
if (deviceHasFlashlight()) {
	if (camera == null) {
		// Opening fails if the camera is in use or unavailable. The light then stays off.
		try {
			// Camera.open() with no argument opens the first back-facing camera.
			camera = Camera.open();
		} catch (RuntimeException ex) {
			Log.i("CameraView", ex.toString());
			return;
		}
		Log.i("CameraView", "kamera upaljena");

		try {
			// If attaching the surface fails, the error is logged and the preview still starts,
			// because torch mode needs a running preview.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("CameraView", "Greska pri paljenju lampe");
			Log.e("CameraView", "exception:" + e.getMessage());
			Log.e("CameraView", "exception:" + e.toString());
		}

		camera.startPreview();
	}
	parameters = camera.getParameters();
	parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
	camera.setParameters(parameters);
}
	}

	/**
	 * Only acts when torch mode is on. It then stops the preview and releases the camera, so
	 * camera becomes null and turnOnFlashLight must reopen it.
	 */
	public void turnOffFlashLight() {
Log.i("CameraView", "turnOffFlashLight");

if (camera != null && hasFlash) {
	parameters = camera.getParameters();
	if (parameters.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
		parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		camera.stopPreview();
		camera.release();
		camera = null;
	}
} else if (!hasFlash) {
	// On devices without a flash, each call shows the dialog again.
	alertDialog(getString(R.string.no_flashlight));
}
	}

	public Boolean deviceHasFlashlight() {
		PackageManager packManage = this.getPackageManager();
		if (packManage.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * BRIGHTNESS_OVERRIDE_NONE hands the window back to the system brightness and undoes
	 * turnOffScreen.
	 */
	public void turnOnScreen() {
		Log.i("CameraView", "turnOnScreen");

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(layout);
	}

	public void turnOffScreen() {
		Log.i("CameraView", "turnOffScreen");

		WindowManager.LayoutParams layout = getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_OFF dims the backlight for this window only, while
		// FLAG_KEEP_SCREEN_ON keeps it awake.
		layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
		getWindow().setAttributes(layout);
	}

	public void alertDialog(String text) {
		AlertDialog.Builder alertBox = new AlertDialog.Builder(CameraView.this);
		alertBox.setMessage(text);
		alertBox.setCancelable(true);

		alertBox.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog display = alertBox.create();
		display.show();
	}

	/**
	 * Safe to call when no camera is held. Nulling the field lets later calls to turnOnFlashLight
	 * reopen it.
	 */
	public void destroyCamera() {
		 if (camera != null) {
	            camera.release();
	            camera = null;
	     }
	}

	@Override
	public void onPause() {
		// Stops sensor and battery updates and releases the camera so other apps can open it while
		// this activity is paused.
		sensorManager.unregisterListener(shakeEventListener);
		unregisterReceiver(mBatInfoReceiver);
        destroyCamera();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// registered here so that every unregister in onPause has a matching register
		this.registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The same listener gets proximity and accelerometer events, both at the UI delay rate.
		sensorManager.registerListener(shakeEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(shakeEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		AdHelper.getInstance(this).onResume();
	}

	@Override
	public void onBackPressed() {
		// Brightness is restored before leaving, so the screen is not left dark.
		turnOnScreen();
        destroyCamera();
		// The activity exits whatever value the interstitial call returns.
		if (AdHelper.getInstance(this).showInterstitalForActionName("Back")) {
			super.onBackPressed();
		} else {
			super.onBackPressed(); 
		}

	}

}
