/*
 * Runs the app from its welcome screen under Robolectric against a stub server and prints the
 * class of each screen reached. It follows the chain of started activities, launching each one,
 * until three seconds pass with no new start. Then it stops the server.
 */
package com.ellatra.ypdroid;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import yupoo.stub.YupooStubServer;

/**
 * Starts the app as Android would, under Robolectric, against an in-process stub server, and
 * prints each screen it reaches. Not a test (surefire's default includes skip it); run it with
 * mvn -B -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws InterruptedException {
		YupooStubServer server = YupooStubServer.start(0);
		// Points ParameterUtil.api at the stub, so every library request the app makes goes there.
		System.setProperty("yupoo.server", server.getBaseUrl());
		try {
			Activity screen = Robolectric.setupActivity(YPWelcomeActivity.class);
			System.out.println("screen: " + screen.getClass().getName());
			// Advances the main looper's clock five seconds, so messages that the welcome screen
			// posts with a delay get to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Start each activity the app asks for; stop when it waits 3 s without asking.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = AppTestSupport.nextStarted(screen);
				if (next != null) {
					screen = AppTestSupport.launch(next);
					System.out.println("screen: " + screen.getClass().getName());
					// Each new screen restarts the three-second wait.
					end = System.currentTimeMillis() + 3000;
				}
			}
		} finally {
			server.stop();
		}
	}
}
