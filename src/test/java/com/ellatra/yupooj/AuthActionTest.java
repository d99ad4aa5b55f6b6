/*
 * Exercises AuthAction's four ways of getting a token from the stub server: password login, a frob
 * authorized in the browser, a mini token traded for a full token, and checking an existing token.
 * Where a browser step is needed, the test posts the stub's sign-in form over HTTP itself and then
 * lets AuthAction finish the exchange. Every token obtained is passed back to checkToken to show
 * that the server knows it.
 */
package com.ellatra.yupooj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ellatra.yupooj.model.User;

public class AuthActionTest extends LibraryTestSupport {
	private final AuthAction auth = new AuthAction();

	private static void assertUser(User u, String id, String name, String nick) {
		assertEquals(id, u.getUserID());
		assertEquals(name, u.getUserName());
		assertEquals(nick, u.getNickName());
	}

	/** What the user's browser does on the stub's sign-in page: posts the form, returns the page. */
	private String browserPost(String path, String form) throws Exception {
		// setDoOutput makes the connection send the form as a POST body. The 200 check stops the
		// test before the page is read if the sign-in page answered otherwise.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		User u = auth.login("tester", "secret");
		assertUser(u, "1001", "tester", "Tester");
		assertUser(auth.checkToken(u.getAuthToken()), "1001", "tester", "Tester");
		// The stub answers a wrong password, or an unknown user, with code 97 and this message.
		assertFails("97", "Login failed", () -> auth.login("tester", "wrong"));
	}

	@Test
	public void checkTokenKnowsTheTokensUser() throws Exception {
		User u = auth.checkToken("lily-token");
		assertEquals("lily-token", u.getAuthToken());
		assertUser(u, "58", "lily", "Lily");
		assertFails("98", "Invalid auth token", () -> auth.checkToken("no-such-token"));
	}

	@Test
	public void frobAuthorizedInTheBrowserGivesItsUsersToken() throws Exception {
		String frob = auth.getFrob();
		assertNotNull(frob);
		// Until the browser signs in, the stub holds the frob with an empty user id, and getToken
		// rejects that as code 108. The order of these steps is what the test proves.
		assertFails("108", "Invalid frob", () -> auth.getToken(frob));
		browserPost("/auth", "frob=" + frob + "&username=lily&password=lily123");
		User u = auth.getToken(frob);
		assertUser(u, "58", "lily", "Lily");
		assertUser(auth.checkToken(u.getAuthToken()), "58", "lily", "Lily");
	}

	@Test
	public void miniTokenGivesAFullToken() throws Exception {
		String page = browserPost("/auth/mini", "username=bob&password=bob123");
		// The mini token is taken from the element with id mini_token. If the page lacks it, find
		// returns false and group throws IllegalStateException.
		Matcher m = Pattern.compile("id=\"mini_token\">([^<]+)<").matcher(page);
		m.find();
		User u = auth.getFullToken(m.group(1));
		assertUser(u, "1002", "bob", "Bob");
		assertUser(auth.checkToken(u.getAuthToken()), "1002", "bob", "Bob");
	}

	@Test
	public void statusOtherThan200IsAnError() throws Exception {
		// The REST address now points at a path the server does not serve. The HTTP status and its
		// reason must reach the caller as the exception's code and message. stopServer clears the
		// property afterwards.
		System.setProperty("yupoo.server", server.getBaseUrl() + "/nothing");
		assertFails("404", "Not Found", () -> auth.checkToken("tester-token"));
	}

	@Test
	public void failedConnectionIsAnError() throws Exception {
		assertEachFailsToConnect(() -> auth.getFrob(), () -> auth.getToken("f"), () -> auth.checkToken("t"),
				() -> auth.getFullToken("m"), () -> auth.login("tester", "secret"));
	}
}
