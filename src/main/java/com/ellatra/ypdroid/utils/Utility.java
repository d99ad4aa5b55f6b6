/*
 * Static helpers used across activities: a connectivity check through ConnectivityManager, a check
 * that external storage is mounted, a short vibration for button presses, and a debug-level log
 * wrapper that ImageLoader uses.
 */
package com.ellatra.ypdroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

/**
 * Small static helpers shared by the activities: network and storage checks, the button
 * vibration and debug logging.
 */
public class Utility {

	/** How long a button press vibrates, in milliseconds. */
	private static final long VIBRATE_MILLIS = 50;

	/**
	 * The constructor is private because the class holds only static methods.
	 */
	private Utility() {
	}

	/**
	 * True when the device has an active network that is connected. Needs the
	 * ACCESS_NETWORK_STATE permission.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, and that counts as no network.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode.
		return info != null && info.isConnected();
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean checkSDCard() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which compares unequal here and gives
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Vibrates briefly for a button press. Does nothing when the setting is off or the device
	 * gave no vibrator.
	 */
	@SuppressWarnings("deprecation")
	public static void btnVibrate(Vibrator vibrator, boolean isVibrate) {
		if (isVibrate && vibrator != null) {
			// vibrate(long) is deprecated on newer API levels, which is why the method carries the
			// annotation.
			vibrator.vibrate(VIBRATE_MILLIS);
		}
	}

	/**
	 * Debug log under the given tag.
	 */
	public static void log(String tag, String msg) {
		// Output is at debug level, so ImageLoader's failures appear under its tag at that level.
		Log.d(tag, msg);
	}

}
