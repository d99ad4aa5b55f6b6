/*
 * Helpers for the app's Robolectric tests, which drive screens the way Android would while the
 * app's workers reach the stub server on real threads. waitFor is the core: the started-activity
 * and worker-thread helpers poll through it, running the main looper between checks. signedIn
 * builds the extras that every screen expects.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ellatra.yupooj.AuthAction;
import com.ellatra.yupooj.LibraryTestSupport;
import com.ellatra.yupooj.model.User;

/**
 * Shared set-up for the app's Robolectric tests: the library tests' stub server per test, and the
 * host's part of starting activities.
 */
public abstract class AppTestSupport extends LibraryTestSupport {

	/** Runs the main looper until the condition holds; the app's workers answer in real time. */
	public static void waitFor(BooleanSupplier condition) {
		// Twenty seconds of wall time; on timeout, fail throws an AssertionError that ends the
		// loop.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Running queued main-looper tasks first lets results posted back by workers reach the
			// UI before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the app");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The threads alive now, to be handed to {@link #assertWorkersEnded(Set)} later. */
	public static Set<Thread> threads() {
		// A copy, so threads that start or end later leave the snapshot unchanged.
		return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
	}

	/** Fails when a thread started after {@code before} is still waiting in its own message loop. */
	public static void assertWorkersEnded(Set<Thread> before) {
		// A thread counts as a lingering worker when it is absent from the snapshot and has
		// Looper.loop on its stack. The wait ends when no such thread remains.
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> !before.contains(e.getKey())
				&& Arrays.stream(e.getValue()).anyMatch(f -> "android.os.Looper".equals(f.getClassName())
						&& "loop".equals(f.getMethodName()))));
	}

	/** Signs in through the library, as the login screen does. */
	public static User login(String username, String password) throws Exception {
		return new AuthAction().login(username, password);
	}

	/** The intent with the signed-in user's extras, as every screen passes them on. */
	public static Intent signedIn(Intent intent, User u) {
		return intent.putExtra("user_id", u.getUserID()).putExtra("user_name", u.getUserName())
				.putExtra("nick_name", u.getNickName()).putExtra("auth_token", u.getAuthToken());
	}

	/** The activity the given one asked Android to start, or null. */
	public static Intent nextStarted(Activity activity) {
		// Robolectric removes the intent it returns, so a second call gives the next intent or
		// null; peekNextStartedActivity looks without removing.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent waitForStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		// The one-element array carries the result out of the lambda, which can capture only
		// effectively final locals.
		waitFor(() -> (next[0] = nextStarted(activity)) != null);
		return next[0];
	}

	/** Builds and starts the activity an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		assertNotNull(intent);
		try {
			// The intent must name a component; the class is loaded by that name, and setup takes
			// the activity through creation to resume.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
