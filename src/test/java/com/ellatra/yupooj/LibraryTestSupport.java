/*
 * Gives every library test the same frame: the @Before and @After pair surround each test with a
 * running stub server and the system property that sends the library to it. Static helpers let
 * subclasses assert on YupooException codes and read model fields that have no getters.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;

import yupoo.stub.YupooStubServer;

/** The library tests' set-up: a fresh stub server per test with the address setting pointed at it. */
public abstract class LibraryTestSupport {
	protected YupooStubServer server;

	@Before
	public void startServer() {
		server = YupooStubServer.start(0);
		// The property is set after start because the address is known only from the running
		// server. Tests that change it rely on stopServer to clear it.
		System.setProperty("yupoo.server", server.getBaseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("yupoo.server");
	}

	interface Call {
		void run() throws Exception;
	}

	/** The call must fail with a YupooException carrying this code and message. */
	static void assertFails(String code, String message, Call call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which the YupooException catch does not take, so a
			// call that succeeds fails the test.
			fail("no YupooException");
		} catch (YupooException e) {
			assertEquals(code, e.getErrorCode());
			assertEquals(message, e.getErrorMessage());
		}
	}

	/** With the server stopped, each call must fail with a YupooException of code "-1". */
	void assertEachFailsToConnect(Call... calls) throws Exception {
		// Stopping the server first makes every call meet a refused connection, which the tests
		// expect as code -1.
		server.stop();
		for (Call call : calls) {
			try {
				call.run();
				fail("no YupooException");
			} catch (YupooException e) {
				assertEquals("-1", e.getErrorCode());
			}
		}
	}

	/** A field the model keeps without a getter, as the parser set it. */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		// getDeclaredField searches only the object's own class, and setAccessible lets its
		// private value be read.
		f.setAccessible(true);
		return f.get(o);
	}
}
