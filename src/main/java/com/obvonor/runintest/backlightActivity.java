/*
 * Runs a three-minute backlight cycling step of the run-in test, then hands control back to the
 * application. onCreate saves the current brightness and mode, forces manual mode and starts a
 * countdown timer whose ticks push a new temporary brightness to the default display each second.
 * When the timer finishes, it restores the saved brightness, asks the application to start the
 * software test and closes. onDestroy restores the saved brightness and mode. A volume-key
 * sequence tracked in exitkey can abort the whole run-in test.
 */
package com.obvonor.runintest;

import android.app.Activity;
import android.hardware.display.IDisplayManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class backlightActivity extends Activity {
	private String TAG = "backlightActivity";
	private int countTime = 0;
	private int secCountTime = 0;
	private boolean isTimeout = false;
	private IPowerManager mpower = null;
	private CountDownTimer mtimer = null;
	private TextView dispText = null;
	/**
	 * Mode read at start and written back in onDestroy, so the user's automatic or manual choice
	 * survives the test.
	 */
	private int mBnMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	private int mBrightness;
	private int mOldBrightness;
	private int exitkey = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.flags |= 0x80000000;
		getWindow().setAttributes(lp);
		setContentView(R.layout.backlight);
		mpower = IPowerManager.Stub.asInterface(ServiceManager
				.getService("power"));
		try {
			mBnMode = getBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			mOldBrightness = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		} catch (Settings.SettingNotFoundException e) {
			// Fallback on the 0–255 scale; it is divided by 255f when restored, giving 0.4.
			mOldBrightness = 102;
		}
		dispText = (TextView) findViewById(R.id.backlight_data);
		cycleStart();
	}

	@Override
	protected void onDestroy() {
		if (mtimer != null) {
			mtimer.cancel();
			countTime = 0;
		}
		if (mpower != null) {
			try {
				// Temporary brightness takes a 0–1 float, hence the division; 255 maps to 1.0.
				IDisplayManager.Stub.asInterface(ServiceManager.getService("display")).setTemporaryBrightness(Display.DEFAULT_DISPLAY, mOldBrightness / 255f);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		setBrightnessMode(mBnMode);
		super.onDestroy();
		finish();
	}

	public void cycleStart() {
		// Ticks about once a second for 180 s, so the 12-step pattern below repeats about 15
		// times.
		mtimer = new CountDownTimer(180 * 1000, 1000) {
			// This tick counter belongs to the timer object and is separate from the activity's
			// countTime field.
			private int countTime = 0;

			@Override
			public void onTick(long millisUntilFinished) {
				// One cycle ramps 20, 50, 80, 128, 158, 208, 255 and back down through 208 … 50.
				// For example, tick 14 gives 14 % 12 = 2, so brightness is 80, sent as 80 / 255f ≈
				// 0.31.
				switch (countTime % 12) {
				case 0:
					mBrightness = 20;
					break;
				case 2:
				case 10:
					mBrightness = 80;
					break;
				case 3:
				case 9:
					mBrightness = 128;
					break;
				case 4:
				case 8:
					mBrightness = 158;
					break;
				case 5:
				case 7:
					mBrightness = 208;
					break;
				case 6:
					mBrightness = 255;
					break;
				case 1:
				case 11:
					mBrightness = 50;
				}
				countTime++;
				dispText.setText(mBrightness + "");
				if (mpower != null) {
					try {
						IDisplayManager.Stub.asInterface(ServiceManager.getService("display")).setTemporaryBrightness(Display.DEFAULT_DISPLAY, mBrightness / 255f);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinish() {
				if (mpower != null) {
					try {
						IDisplayManager.Stub.asInterface(ServiceManager.getService("display")).setTemporaryBrightness(Display.DEFAULT_DISPLAY, mOldBrightness / 255f);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				countTime = 0;
				((GlobalVariableApp) getApplication()).startSoftwareTest();
				finish();
			}
		}.start();
	}

	public void cycleEnd() {
		secCountTime = 0;
		isTimeout = false;
		if (mtimer != null) {
			mtimer.cancel();
		}
	}

	/** returns the current brightness mode, or defaultValue if it is not set */
	private int getBrightnessMode(int defaultValue) {
		int brightnessMode = defaultValue;
		try {
			brightnessMode = Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException snfe) {
		}
		return brightnessMode;
	}

	private void setBrightnessMode(int mode) {
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
	}

	// the key sequence up, down, up, up, down, down, up cancels the run-in test
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GlobalVariableApp.log_dd(TAG, "onKeyDown:" + keyCode);
		// exitkey counts how many keys of the sequence have matched, from 0 to 6. Any wrong key
		// resets it to 0, and that key does not start a new match.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (exitkey == 0 || exitkey == 2 || exitkey == 3 || exitkey == 6) {
				if (exitkey == 6) {
					((GlobalVariableApp) getApplication()).stopRunInTest();
					GlobalVariableApp.isCancelTest = true;
					Toast.makeText(this, R.string.usr_cancel_reboot,
							Toast.LENGTH_SHORT).show();
					finish();
					return true;
				}
				exitkey++;
			} else {
				exitkey = 0;
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (exitkey == 1 || exitkey == 4 || exitkey == 5) {
				exitkey++;
			} else {
				exitkey = 0;
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
		// Back and Home are consumed so the test cannot be left by them; volume keys are always
		// consumed, and other keys return false for default handling.
		case KeyEvent.KEYCODE_HOME:
			return true;
		}
		return false;
	}

}
