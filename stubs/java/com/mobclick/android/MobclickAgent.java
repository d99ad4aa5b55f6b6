/*
 * Stand-in for an outside analytics SDK (com.mobclick.android.MobclickAgent), which is not part
 * of this project and is not rebuilt. It keeps the static calls the activities make and only
 * logs them; nothing is collected or sent.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private MobclickAgent() {
	}

	/** Called from the launcher's onCreate; the SDK would report crashes from then on. */
	public static void onError(Context context) {
		Log.d(TAG, "onError " + name(context));
	}

	/** Called from each screen's onResume. */
	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + name(context));
	}

	/** Called from each screen's onPause. */
	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + name(context));
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getName();
	}

}
