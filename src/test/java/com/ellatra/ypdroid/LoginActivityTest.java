/*
 * Drives the login screen with typed credentials against the stub server. A correct pair starts
 * the main screen with the session in its extras and in the "yupoo" preferences. A wrong password
 * shows the server's error and leaves the screen in place, and an empty password is refused before
 * any request. signIn, fromSplash and mainIntent are static, so other tests reuse them to reach a
 * signed-in main screen.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.ellatra.yupooj.AuthAction;

/** Signing in with user name and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

	/** The login screen as the splash opens it, with the name and password typed and sign-in tapped. */
	static YPLoginActivity signIn(Intent fromCaller, String user, String password) {
		// setup drives the activity to resumed, so the fields exist before text is typed into
		// them.
		YPLoginActivity login = Robolectric.buildActivity(YPLoginActivity.class, fromCaller).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login_signin).performClick();
		return login;
	}

	static Intent fromSplash() {
		// Carries "is_vibrate" as false, the way the splash screen's intent would.
		return new Intent(RuntimeEnvironment.getApplication(), YPLoginActivity.class).putExtra("is_vibrate", false);
	}

	/** The intent the login screen starts the main screen with, for tester. */
	static Intent mainIntent() {
		// Returns the intent the login screen starts, without launching it, so callers can read
		// its extras or launch it themselves.
		return waitForStarted(signIn(fromSplash(), "tester", "secret"));
	}

	@Test
	public void signInOpensMainOnFirstTabAndSavesSession() throws Exception {
		// Threads are captured before sign-in, so the check after it covers the login request's
		// workers.
		Set<Thread> before = threads();
		Intent next = mainIntent();
		assertWorkersEnded(before);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("current_tab", -1));
		assertEquals("1001", next.getStringExtra("user_id"));
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("yupoo", Context.MODE_PRIVATE)
				.getString("auth_token", null);
		// The token in the extras must equal the saved one, and checkToken confirms that it
		// belongs to the user who signed in.
		assertEquals(next.getStringExtra("auth_token"), saved);
		assertEquals("tester", new AuthAction().checkToken(saved).getUserName());
	}

	@Test
	public void wrongPasswordToastsServerErrorAndStays() {
		YPLoginActivity login = signIn(fromSplash(), "tester", "wrong");
		// The server's answer arrives later, so the test waits for a toast before reading it.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("ERROR[97][Login failed]", ShadowToast.getTextOfLatestToast());
		// No next screen and not finishing means the login screen stays for another attempt.
		assertNull(nextStarted(login));
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyPasswordToastsAndSendsNothing() {
		YPLoginActivity login = signIn(fromSplash(), "tester", "");
		assertEquals(login.getString(R.string.error_need_username_or_password), ShadowToast.getTextOfLatestToast());
		// The request runs only behind the progress dialog, which never opened.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(nextStarted(login));
	}
}
