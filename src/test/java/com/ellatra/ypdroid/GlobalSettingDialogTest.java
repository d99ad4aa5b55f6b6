/*
 * Checks the vibrate checkbox of the settings screen opened from the main screen's menu. Cancel
 * must leave the stored "is_vibrate" value alone, submit must flip it, and the value must still be
 * honoured by the login screen reached through the change-user item. toggle opens the settings,
 * asserts that the checkbox starts from the stored value, clicks it, taps the given button, and
 * expects the screen to finish. The tests read the same "yupoo" preferences file that the app
 * writes.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.CheckBox;

/** The vibrate setting, saved on submit and followed by the screens the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingDialogTest extends AppTestSupport {

	/**
	 * The app's preferences file, read directly so the tests can compare it with the checkbox.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("yupoo", Context.MODE_PRIVATE);

	/** Opens the settings from the main screen's menu, toggles vibrate and taps the button. */
	private YPGlobalSettingDialog toggle(YPMainActivity main, int button) {
		shadowOf(main).clickMenuItem(R.id.setting);
		YPGlobalSettingDialog settings = launch(nextStarted(main));
		CheckBox vibrate = settings.findViewById(R.id.vibrate_needed);
		// With nothing stored, the checkbox must start checked, matching the default of true used
		// everywhere here.
		assertEquals(prefs.getBoolean("is_vibrate", true), vibrate.isChecked());
		vibrate.performClick();
		settings.findViewById(button).performClick();
		assertTrue(settings.isFinishing());
		return settings;
	}

	@Test
	public void submitStoresToggleAndCancelDropsIt() {
		YPMainActivity main = MainActivityTest.main();
		boolean before = prefs.getBoolean("is_vibrate", true);
		// Cancel runs first, so a leftover change from it would show up as a mismatch before
		// submit is tried.
		toggle(main, R.id.cancel_button);
		assertEquals(before, prefs.getBoolean("is_vibrate", true));
		toggle(main, R.id.submit_button);
		assertEquals(!before, prefs.getBoolean("is_vibrate", true));
	}

	@Test
	public void vibrateSettingReachesLoginAfterChangeUser() {
		ActivityController<YPMainActivity> controller = Robolectric
				.buildActivity(YPMainActivity.class, LoginActivityTest.mainIntent()).setup();
		YPMainActivity main = controller.get();
		// The value is forced to false first, so the submit toggle must turn it on whatever
		// earlier tests left behind.
		prefs.edit().putBoolean("is_vibrate", false).commit();
		toggle(main, R.id.submit_button);
		assertTrue(prefs.getBoolean("is_vibrate", false));
		// The main screen is paused and resumed after the settings close, as it would be when the
		// user returns to it.
		controller.pause().resume();

		shadowOf(main).clickMenuItem(R.id.changeuser);
		YPLoginActivity login = LoginActivityTest.signIn(nextStarted(main), "tester", "secret");
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// A vibration with a positive duration shows that the login screen followed the now-true
		// setting on sign-in.
		assertTrue(shadowOf(vibrator).getMilliseconds() > 0);
		waitForStarted(login);
		assertTrue(prefs.getBoolean("is_vibrate", false));
	}
}
