/*
 * Runs YPWelcomeActivity through its five-second splash and checks which screen it starts for each
 * case: no token, a stored token that is accepted or rejected, an unreachable server, a missing
 * network and an early back press. splash optionally writes auth_token into the yupoo preferences
 * before the activity is built. It then advances the main looper by five seconds so the delayed
 * decision fires, and the tests wait for the started intent.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

/** The splash screen decides where the app goes after 5 s. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTestSupport {

	private YPWelcomeActivity splash(String token) {
		if (token != null) {
			// commit writes synchronously, so the value is in place before the activity is built.
			RuntimeEnvironment.getApplication().getSharedPreferences("yupoo", Context.MODE_PRIVATE).edit()
					.putString("auth_token", token).commit();
		}
		YPWelcomeActivity activity = Robolectric.setupActivity(YPWelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return activity;
	}

	@Test
	public void withoutStoredTokenOpensLogin() {
		Intent next = waitForStarted(splash(null));
		assertEquals(YPLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backWithinTheDelayOpensNothing() {
		ActivityController<YPWelcomeActivity> c = Robolectric.buildActivity(YPWelcomeActivity.class).setup();
		c.get().onBackPressed();
		// Destroying the activity before idling shows that a back press within the delay cancels
		// the pending launch.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(nextStarted(c.get()));
	}

	@Test
	public void acceptedTokenOpensMainOnFirstTab() throws Exception {
		String token = login("tester", "secret").getAuthToken();
		Set<Thread> before = threads();
		Intent next = waitForStarted(splash(token));
		assertWorkersEnded(before);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		// A token the server accepts goes straight to main on tab 0, carrying the account's name
		// and the same token.
		assertEquals(0, next.getIntExtra("current_tab", -1));
		assertEquals("tester", next.getStringExtra("user_name"));
		assertEquals(token, next.getStringExtra("auth_token"));
	}

	@Test
	public void rejectedTokenIsResetAndLoginShown() {
		Intent next = waitForStarted(splash("no-such-token"));
		assertEquals(YPLoginActivity.class.getName(), next.getComponent().getClassName());
		// A rejected token is overwritten with the literal undefine rather than removed, and a
		// toast with the rejection text is shown.
		assertEquals("undefine", RuntimeEnvironment.getApplication()
				.getSharedPreferences("yupoo", Context.MODE_PRIVATE).getString("auth_token", null));
		assertEquals("Invalid auth token", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerKeepsTokenAndShowsLogin() {
		// Stopping the server makes the token check fail on connection, which must not erase the
		// stored token.
		server.stop();
		Intent next = waitForStarted(splash("some-token"));
		assertEquals(YPLoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("some-token", RuntimeEnvironment.getApplication()
				.getSharedPreferences("yupoo", Context.MODE_PRIVATE).getString("auth_token", null));
	}

	@Test
	public void withoutNetworkShowsDialogAndStays() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the activity show an alert and stay, starting nothing even after
		// the delay.
		shadowOf(cm).setActiveNetworkInfo(null);
		YPWelcomeActivity activity = splash(null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(nextStarted(activity));
	}
}
