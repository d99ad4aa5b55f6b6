/*
 * Drives YPPhotoStreamActivity under Robolectric with the extras a photo detail's tap sends, then
 * checks the gallery it fills from the server. open builds and sets up the activity and blocks
 * until the gallery has an adapter, so each test reads a loaded list. The tests cover three cases:
 * a photo deep in the stream is preselected and opens its detail; a photo that is missing, or not
 * given, loads the whole stream; and an unknown owner leaves the gallery empty.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.ellatra.ypdroid.utils.YPGallery;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

/** The owner's photo stream, opened from the photo detail's photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoStreamActivityTest extends AppTestSupport {

	/** Opens the stream as YPPhotoDetailActivity's photo tap does, and waits for its gallery. */
	private static YPGallery open(User u, String photoId, String ownerId) {
		Intent intent = signedIn(new Intent(), u).putExtra("photo_id", photoId).putExtra("owner_id", ownerId).putExtra("btn_vibrate", false);
		YPPhotoStreamActivity a = Robolectric.buildActivity(YPPhotoStreamActivity.class, intent).setup().get();
		YPGallery g = a.findViewById(R.id.photo_stream_gallery);
		waitFor(() -> g.getAdapter() != null);
		return g;
	}

	@Test
	public void photoPastTheFirstPagesIsSelectedAndOpensItsDetail() throws Exception {
		// as tester sees lily's stream, 58-81451420 is the 29th photo: on the third page of 10
		Set<Thread> before = threads();
		YPGallery g = open(login("tester", "secret"), "58-81451420", "58");
		assertWorkersEnded(before);
		// Loading stops once the page holding the photo arrives: three pages of 10 give 30 items,
		// and the 29th photo sits at zero-based position 28.
		assertEquals(30, g.getAdapter().getCount());
		assertEquals(28, g.getSelectedItemPosition());
		assertEquals("58-81451420", ((Photo) g.getSelectedItem()).getPhotoid());
		assertEquals("58-81451450", ((Photo) g.getAdapter().getItem(0)).getPhotoid());

		g.performItemClick(g.getAdapter().getView(28, null, g), 28, 28);
		YPPhotoStreamActivity a = (YPPhotoStreamActivity) g.getContext();
		Intent next = nextStarted(a);
		assertEquals(YPPhotoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("58-81451420", next.getStringExtra("photo_id"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void photoNotInTheStreamOrNoPhotoShowsEveryPageOnce() throws Exception {
		User tester = login("tester", "secret");
		// With no matching photo to stop at, every page of owner 58's stream loads, giving all 43
		// photos.
		assertEquals(43, open(tester, "1001-5001", "58").getAdapter().getCount());
		assertEquals(43, open(tester, null, "58").getAdapter().getCount());
	}

	@Test
	public void unknownOwnerLeavesTheGalleryEmpty() throws Exception {
		YPGallery g = open(login("tester", "secret"), "58-81451420", "9999");
		assertEquals(0, g.getAdapter().getCount());
	}
}
