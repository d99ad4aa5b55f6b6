/*
 * Drives the photo edit screen against the stub server. It checks that the screen loads a photo's
 * title and description, writes the edited values back, and then either only finishes or, when
 * opened without a "from" extra, starts the main screen on its second tab. open builds a signed-in
 * intent and returns once the title field has filled or a toast has appeared, so each test begins
 * after the load has settled. onServer reads the photo back through PhotoAction, so the assertions
 * check what the server stored and not just what the screen shows. Input refusals and server
 * refusals must leave the screen open and the server unchanged.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;

import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

/** Editing a photo's title and description. */
@RunWith(RobolectricTestRunner.class)
public class EditPhotoActivityTest extends AppTestSupport {
	/**
	 * One of the test user's own photos; its seeded title and description are asserted before they
	 * are edited.
	 */
	private static final String PHOTO = "1001-5001";

	/**
	 * Opens the editor as its callers do: the main screen's "modify" context item (from "edit") or
	 * the upload screen (no "from"); waits for the photo to load or a toast.
	 */
	private static YPEditPhotoActivity open(User u, String photoId, boolean fromMain) {
		Intent intent = signedIn(new Intent(), u).putExtra("photo_id", photoId);
		if (fromMain) {
			// Only the main-screen path sets "from" to "edit". With it, submitting starts nothing;
			// without it, submitting starts the main screen.
			intent.putExtra("btn_vibrate", false).putExtra("from", "edit");
		}
		YPEditPhotoActivity a = Robolectric.buildActivity(YPEditPhotoActivity.class, intent).setup().get();
		// Either outcome ends the wait, so opening an unknown photo returns on its toast instead
		// of timing out. A toast alone also ends it, so callers that need a loaded photo must
		// check the fields themselves.
		waitFor(() -> title(a).length() > 0 || ShadowToast.getLatestToast() != null);
		return a;
	}

	private static EditText title(YPEditPhotoActivity a) {
		return a.findViewById(R.id.photo_edit_title);
	}

	private static EditText desc(YPEditPhotoActivity a) {
		return a.findViewById(R.id.photo_edit_description);
	}

	private static Photo onServer(String photoId) throws Exception {
		// Reads with a fixed token, separately from the screen's own session, so the assertions
		// see the stored values.
		return new PhotoAction().getInfo("tester-token", photoId);
	}

	@Test
	public void loadsAndSavesTitleAndDescriptionThenFinishes() throws Exception {
		// Threads are captured before the screen opens, so assertWorkersEnded can compare against
		// them once the load and the save are done.
		Set<Thread> before = threads();
		YPEditPhotoActivity a = open(login("tester", "secret"), PHOTO, true);
		assertWorkersEnded(before);
		assertEquals("Tea house", title(a).getText().toString());
		assertEquals("Tea house, taken on a walk.", desc(a).getText().toString());
		title(a).setText("Green tea");
		desc(a).setText("A quiet afternoon.");
		a.findViewById(R.id.btn_photo_update_submit).performClick();
		// Finishing is the sign that the save succeeded; the null from nextStarted then shows that
		// the "edit" path opens no other screen.
		waitFor(a::isFinishing);
		assertNull(nextStarted(a));
		assertEquals("Green tea", onServer(PHOTO).getTitle());
		assertEquals("A quiet afternoon.", onServer(PHOTO).getDescription());
	}

	@Test
	public void afterUploadSubmitOpensMyPhotosTab() throws Exception {
		YPEditPhotoActivity a = open(login("tester", "secret"), PHOTO, false);
		a.findViewById(R.id.btn_photo_update_submit).performClick();
		Intent next = waitForStarted(a);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		// Tab 1 is the tab that holds the user's own photos, as the main screen tests select it.
		assertEquals(1, next.getIntExtra("current_tab", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyTitleIsRefusedWithoutRequest() throws Exception {
		YPEditPhotoActivity a = open(login("tester", "secret"), PHOTO, true);
		// The empty title is refused before any request is made. The toast is asserted right after
		// the click with no wait, and the server still holds the seeded description instead of
		// "changed".
		title(a).setText("");
		desc(a).setText("changed");
		a.findViewById(R.id.btn_photo_update_submit).performClick();
		assertEquals(a.getString(R.string.tips_fill_photo_title), ShadowToast.getTextOfLatestToast());
		assertEquals("Tea house, taken on a walk.", onServer(PHOTO).getDescription());
		assertFalse(a.isFinishing());
	}

	@Test
	public void serverErrorsAreShown() throws Exception {
		User tester = login("tester", "secret");
		open(tester, "1001-9999", true);
		// For an unknown id, open returns on the toast; its text is the server's error code and
		// message in this bracketed form.
		assertEquals("ERROR[1][Photo not found]", ShadowToast.getTextOfLatestToast());

		// another user's photo loads but cannot be saved
		ShadowToast.reset();
		YPEditPhotoActivity a = open(tester, "58-81451450", true);
		a.findViewById(R.id.btn_photo_update_submit).performClick();
		// A refused save shows the retry message, a CRLF line break, and then the server's own
		// message.
		String refused = a.getString(R.string.error_tryagain) + "\r\nPermission denied";
		waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		// The seeded title is still on the server, so the refused request wrote nothing.
		assertEquals("West Lake in spring", onServer("58-81451450").getTitle());
	}
}
