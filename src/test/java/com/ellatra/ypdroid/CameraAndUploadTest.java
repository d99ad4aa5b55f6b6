/*
 * Drives the main screen's camera tab and the upload screen under Robolectric against the stub
 * server, checking the intents the app sends and what the server stores. cameraTab and upload
 * build each screen signed in and wait for its asynchronous load. The tests then click buttons,
 * feed results back, and check the outcome through the library actions.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;

import com.ellatra.yupooj.AlbumAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.YupooException;
import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

import yupoo.stub.media.MediaStoreStub;

/** The camera tab of the main screen (camera intent and its result); the upload screen. */
@RunWith(RobolectricTestRunner.class)
public class CameraAndUploadTest extends AppTestSupport {

	/** The main screen as the splash screen opens it for tester, after its first load, on the camera tab. */
	static YPMainActivity cameraTab() throws Exception {
		User user = login("tester", "secret");
		Intent intent = signedIn(new Intent(RuntimeEnvironment.getApplication(), YPMainActivity.class), user)
				.putExtra("current_tab", 0).putExtra("is_vibrate", true);
		YPMainActivity main = Robolectric.buildActivity(YPMainActivity.class, intent).setup().get();
		// The main screen loads on a worker; waiting until its loading view is GONE keeps the tab
		// switch from racing that load.
		waitFor(() -> main.findViewById(R.id.activity_view_loading).getVisibility() == View.GONE);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		return main;
	}

	@Test
	public void takePhotoSendsCaptureAndItsResultOpensUpload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the media store stub under the real authority, so the query below and the uri
		// carried by the capture intent both come from it.
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
		YPMainActivity main = cameraTab();
		main.findViewById(R.id.btn_take_photo).performClick();
		Intent capture = nextStarted(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Android hands the camera the media store's uri of the file:// output (target API < 30).
		Cursor row = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "_data" }, null, null, null);
		// The stub must hold a row for the capture file; its _id and _data columns give the
		// expected uri and path.
		assertTrue(row.moveToFirst());
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)),
				capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		File file = new File(row.getString(1));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Yupoo/Camera"), file.getParentFile());

		// Returns RESULT_OK as the camera would, with no data intent, so the upload_file extra
		// checked below can only come from the path chosen before the capture.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		Intent upload = nextStarted(main);
		assertEquals(YPUploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(file.getPath(), upload.getStringExtra("upload_file"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void takePhotoWithoutStorageOnlyWarns() throws Exception {
		// With storage unmounted, the click only shows a toast and no capture intent is sent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		YPMainActivity main = cameraTab();
		main.findViewById(R.id.btn_take_photo).performClick();
		assertEquals("The SD card is not mounted.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));
	}

	/** The upload screen as the album photos screen opens it for tester. */
	private static YPUploadPhotoActivity upload(User user, String file) {
		Intent intent = signedIn(new Intent(RuntimeEnvironment.getApplication(), YPUploadPhotoActivity.class), user)
				.putExtra("btn_vibrate", true).putExtra("upload_file", file);
		YPUploadPhotoActivity activity = launch(intent);
		Spinner albums = activity.findViewById(R.id.file_upload_album_selector);
		// The album list arrives from a worker, and the spinner has no adapter until then; the
		// tests read or select items only after that.
		waitFor(() -> albums.getAdapter() != null);
		return activity;
	}

	@Test
	public void uploadGoesToChosenAlbumWithChosenVisibilityThenOpensEdit() throws Exception {
		// The snapshot is taken before any screen starts, so every worker that the upload screen
		// creates counts as new for assertWorkersEnded.
		Set<Thread> before = threads();
		User user = login("tester", "secret");
		String token = user.getAuthToken();
		File jpeg = LocalAlbumsTest.jpeg("DCIM/Camera/up.jpg", 64);
		YPUploadPhotoActivity activity = upload(user, jpeg.getPath());
		Spinner spinner = activity.findViewById(R.id.file_upload_album_selector);
		List<Album> albums = new AlbumAction().getList(token, user.getUserID());
		// The spinner has one entry per album plus a leading no-album entry, so spinner item i+1
		// is album i, and item 2 is albums.get(1).
		assertEquals(albums.size() + 1, spinner.getAdapter().getCount());
		assertEquals("(no album)", spinner.getAdapter().getItem(0));
		assertEquals(albums.get(1).getTitle(), spinner.getAdapter().getItem(2));

		spinner.setSelection(2);
		// Delivers the selection callback that Android would run after setSelection.
		shadowOf(Looper.getMainLooper()).idle();
		((RadioGroup) activity.findViewById(R.id.radio_group_visibility)).check(R.id.radio_btn_visibility_limited);
		((CheckBox) activity.findViewById(R.id.photo_visibility_is_family)).setChecked(true);
		// The checks below expect limited visibility with only family ticked to store the photo as
		// not public: visible to a family member's token and hidden from a friend's.
		activity.findViewById(R.id.btn_file_upload).performClick();
		Intent edit = waitForStarted(activity);
		// The upload worker must have ended before the edit screen is taken as the final result.
		assertWorkersEnded(before);
		assertEquals(YPEditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		String id = edit.getStringExtra("photo_id");

		PhotoAction photos = new PhotoAction();
		Photo photo = photos.getInfo(token, id);
		// With no title entered, the file name is expected as the title.
		assertEquals("up.jpg", photo.getTitle());
		assertEquals(0, photo.getIsPublic());
		assertEquals(id, photos.getInfo("bob-token", id).getPhotoid()); // bob is family of tester
		try {
			photos.getInfo("lily-token", id); // lily is a friend, not family
			fail("lily should not see the photo");
		} catch (YupooException expected) {
		}
		boolean inAlbum = false;
		// The new photo must appear among the photos listed for the album chosen in the spinner.
		for (Photo p : new AlbumAction().getPhotos(token, albums.get(1).getId(), 1, 100)) {
			inAlbum |= id.equals(p.getPhotoid());
		}
		assertTrue(inAlbum);
	}

	@Test
	public void failedUploadShowsTheErrorAndStays() throws Exception {
		User user = login("tester", "secret");
		// The stub rejects this token, so the upload fails on the server side.
		user.setAuthToken("expired-token");
		YPUploadPhotoActivity activity = upload(user, LocalAlbumsTest.jpeg("DCIM/Camera/up.jpg", 64).getPath());
		activity.findViewById(R.id.btn_file_upload).performClick();
		// Waits for either outcome; peek leaves any started intent in place, so the assertNull
		// below still catches a wrong navigation.
		waitFor(() -> ShadowToast.shownToastCount() > 0 || shadowOf(activity).peekNextStartedActivity() != null);
		// The upload screen shows the server's code and message in this ERROR[code][message] form.
		assertEquals("ERROR[98][Invalid auth token]", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(activity));
	}

	@Test
	public void withoutFileUploadOnlyWarns() throws Exception {
		YPUploadPhotoActivity activity = upload(login("tester", "secret"), null);
		assertEquals("The file to upload is missing.", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btn_file_upload).performClick();
		// Clicking upload without a file must add exactly one more toast with the same text.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("The file to upload is missing.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(activity));
	}
}
