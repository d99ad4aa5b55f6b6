/*
 * Drives the photo detail screen against the stub server. It covers the header with its title,
 * description, counts and owner, the paged comment list with its "more" footer, and the owner's
 * photo gallery, paged through a "default_id" tile. It also covers the favorite toggle and the
 * buttons that open other screens. start opens the screen with a session and "from" set to "main",
 * then waits until the gallery has an adapter or a toast has appeared. Several tests first change
 * the server's state, either by pointing "yupoo.server" at a failing path or by changing a photo's
 * permissions with setPerms under its owner's token.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellatra.ypdroid.utils.YPGallery;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.PhotoAction;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;

/** The photo detail screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailActivityTest extends AppTestSupport {
	/**
	 * Another user's photo; the stream and user screens are expected to receive its owner id "58".
	 */
	private static final String PHOTO = "58-81451450";

	/** Opens the detail as the contacts' photo grid on the main screen does, and waits for it. */
	static ActivityController<YPPhotoDetailActivity> start(User u, String photoId) {
		Intent intent = signedIn(new Intent().setClassName("com.ellatra.ypdroid", YPPhotoDetailActivity.class.getName()), u)
				.putExtra("photo_id", photoId).putExtra("from", "main").putExtra("is_vibrate", false);
		ActivityController<YPPhotoDetailActivity> c = Robolectric.buildActivity(YPPhotoDetailActivity.class, intent).setup();
		// Either a gallery adapter or a toast ends the wait, so opening an unknown photo returns
		// as well.
		waitFor(() -> gallery(c.get()).getAdapter() != null || ShadowToast.getLatestToast() != null);
		return c;
	}

	static YPPhotoDetailActivity open(User u, String photoId) {
		return start(u, photoId).get();
	}

	static YPGallery gallery(YPPhotoDetailActivity a) {
		return a.findViewById(R.id.photo_detail_in_stream);
	}

	static ListView comments(YPPhotoDetailActivity a) {
		return a.findViewById(R.id.detail_photo_page);
	}

	static int commentCount(YPPhotoDetailActivity a) {
		// The comment list is wrapped for its header row and its optional footer; the inner
		// adapter holds only the comments.
		return ((HeaderViewListAdapter) comments(a).getAdapter()).getWrappedAdapter().getCount();
	}

	static String text(View header, int id) {
		TextView v = header.findViewById(id);
		// Returns null for a hidden view, so tests can assert that a count or label is not shown.
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void showsPhotoCountsOwnerCommentsAndStreamWithMoreAndReload() throws Exception {
		User tester = login("tester", "secret");
		Set<Thread> before = threads();
		ActivityController<YPPhotoDetailActivity> c = start(tester, PHOTO);
		YPPhotoDetailActivity a = c.get();
		ListView list = comments(a);
		// Position 0 of the wrapped adapter is the header row.
		View header = list.getAdapter().getView(0, null, list);
		// The title sits in brackets on its own line, and the description's HTML tag is shown as
		// literal text.
		assertEquals("[West Lake in spring]\nThe lake at dusk, seen from the <b>Su causeway</b>.",
				text(header, R.id.detail_photo_desc));
		assertEquals("48" + a.getString(R.string.photo_views), text(header, R.id.detail_photo_views));
		assertEquals("12" + a.getString(R.string.photo_comments), text(header, R.id.detail_photo_comments));
		assertEquals("2" + a.getString(R.string.photo_favorite), text(header, R.id.detail_photo_favorites));
		assertEquals(null, text(header, R.id.detail_photo_notes));
		assertEquals("Lily" + a.getString(R.string.photo_upload_by), text(header, R.id.detail_owner_name));
		assertEquals(a.getString(R.string.label_photo_comments), text(header, R.id.detail_photo_comments_title));
		// The first page shows 10 of the photo's 12 comments.
		assertEquals(10, commentCount(a));
		// when the server fails, the "more" footer and the gallery's tile stay for the same pages
		YPGallery g = gallery(a);
		String up = System.getProperty("yupoo.server");
		System.setProperty("yupoo.server", up + "/down");
		Adapter adapter = list.getAdapter();
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		// Position 20 is the tile after the first 20 gallery photos. The footer and the tile are
		// both tapped while the server fails, and each failure shows its own toast.
		g.performItemClick(g.getAdapter().getView(20, null, g), 20, 20);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// The footer is kept after the failure, so the same page can be requested again.
		assertEquals(1, list.getFooterViewsCount());
		System.setProperty("yupoo.server", up);
		// the "more" footer adds the second (last) page and is not put back
		adapter.getView(adapter.getCount() - 1, null, list).performClick();
		// The second page brings the total to 12, and the footer is removed because that page was
		// the last.
		waitFor(() -> commentCount(a) == 12 && list.getFooterViewsCount() == 0);

		// lily's stream as tester sees it: 43 photos, 20 a page, then the "default_id" tile
		assertEquals("Lily" + a.getString(R.string.photo_streams),
				((TextView) a.findViewById(R.id.detail_photo_all)).getText().toString());
		// 20 photos plus the tile make 21 entries; after the tile is tapped, 40 photos plus a new
		// tile make 41.
		assertEquals(21, g.getAdapter().getCount());
		g.performItemClick(g.getAdapter().getView(20, null, g), 20, 20);
		waitFor(() -> g.getAdapter().getCount() == 41);
		assertEquals("default_id", ((Photo) g.getAdapter().getItem(40)).getPhotoid());

		// back from another screen the detail reloads, and the gallery starts again at lily's newest photo
		Adapter paged = g.getAdapter();
		c.pause().stop().restart().resume(); // restart() runs onStart too, as Android does
		// Waits for a new adapter object, compared by identity, since the count alone would not
		// change. Its first item must be the newest photo, as returned by a one-photo PeopleAction
		// request.
		waitFor(() -> g.getAdapter() != paged);
		assertEquals(21, g.getAdapter().getCount());
		assertEquals(new PeopleAction().getPhotos(tester.getAuthToken(), "58", 1, 1).get(0).getPhotoid(),
				((Photo) g.getAdapter().getItem(0)).getPhotoid());
		assertWorkersEnded(before);
	}

	@Test
	public void favoriteTogglesAndButtonsOpenTheirScreens() throws Exception {
		User tester = login("tester", "secret");
		YPPhotoDetailActivity a = open(tester, PHOTO);
		Button fav = a.findViewById(R.id.btn_add_favorite);
		// Threads are captured after opening, so only the favorite requests' workers are checked.
		Set<Thread> before = threads();
		fav.performClick();
		// The button label switches to the cancel text once the add succeeds, and the server then
		// reports isfavorite as 1.
		waitFor(() -> a.getString(R.string.photo_favorite_cancel).equals(fav.getText().toString()));
		assertEquals(1, new PhotoAction().getInfo(tester.getAuthToken(), PHOTO).getIsfavorite());
		assertEquals(a.getString(R.string.msg_add_favorite_success), ShadowToast.getTextOfLatestToast());
		fav.performClick();
		waitFor(() -> a.getString(R.string.photo_favorite).equals(fav.getText().toString()));
		assertEquals(0, new PhotoAction().getInfo(tester.getAuthToken(), PHOTO).getIsfavorite());
		assertEquals(a.getString(R.string.msg_cancel_favorite_success), ShadowToast.getTextOfLatestToast());
		assertWorkersEnded(before);

		a.findViewById(R.id.btn_add_comment).performClick();
		Intent next = nextStarted(a);
		assertEquals(YPCommentDialog.class.getName(), next.getComponent().getClassName());
		assertEquals(PHOTO, next.getStringExtra("photo_id"));
		a.findViewById(R.id.detail_photo).performClick();
		next = nextStarted(a);
		assertEquals(YPPhotoStreamActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("58", next.getStringExtra("owner_id"));
		assertEquals(PHOTO, next.getStringExtra("photo_id"));
		a.findViewById(R.id.detail_owner_icon).performClick();
		next = nextStarted(a);
		assertEquals(YPUserDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("58", next.getStringExtra("contact_id"));
		// The back-to-main menu item opens the main screen on tab 0 and finishes the detail
		// screen.
		shadowOf(a).clickMenuItem(R.id.menu_back_main);
		next = nextStarted(a);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("current_tab", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void favoriteAnswersAfterAnotherPhotoWasOpened() throws Exception {
		User tester = login("tester", "secret");
		YPPhotoDetailActivity a = open(tester, PHOTO);
		YPGallery g = gallery(a);
		// lily hides the gallery's second photo, so it fails to load and no photo is current
		new PhotoAction().setPerms("lily-token", ((Photo) g.getAdapter().getItem(1)).getPhotoid(), "0", "", "", "", "");
		Button fav = a.findViewById(R.id.btn_add_favorite);
		// The favorite tap and the gallery tap come back to back, yet the favorite still lands on
		// the photo first shown, as the isfavorite check below proves.
		fav.performClick();
		g.performItemClick(g.getAdapter().getView(1, null, g), 1, 1);
		waitFor(() -> fav.isClickable() && ShadowToast.shownToastCount() >= 2); // the second says the photo failed
		assertEquals(1, new PhotoAction().getInfo(tester.getAuthToken(), PHOTO).getIsfavorite());
		// with no photo loaded, the buttons and the photo do nothing
		fav.performClick();
		a.findViewById(R.id.btn_add_comment).performClick();
		a.findViewById(R.id.detail_photo).performClick();
		// After the failed load, none of the three taps starts a screen, and the favorite button
		// is still clickable.
		assertTrue(fav.isClickable() && nextStarted(a) == null);
	}

	@Test
	public void commentsTurnedOffHideTheCommentButton() throws Exception {
		// lily lets nobody comment on a photo that has none yet
		new PhotoAction().setPerms("lily-token", "58-81451447", "1", "0", "0", "1", "1");
		YPPhotoDetailActivity a = open(login("tester", "secret"), "58-81451447");
		ListView list = comments(a);
		View header = list.getAdapter().getView(0, null, list);
		assertEquals(View.GONE, header.findViewById(R.id.btn_add_comment).getVisibility());
		assertEquals(View.VISIBLE, header.findViewById(R.id.btn_add_favorite).getVisibility());
		// With no comments, the count is hidden, the title shows the no-comment tip, and no footer
		// is added.
		assertEquals(null, text(header, R.id.detail_photo_comments));
		assertEquals(a.getString(R.string.tips_no_comment_here), text(header, R.id.detail_photo_comments_title));
		assertEquals(0, commentCount(a));
		assertEquals(0, list.getFooterViewsCount());

		// a commentable photo opened from the gallery shows the button again
		YPGallery g = gallery(a);
		g.performItemClick(g.getAdapter().getView(0, null, g), 0, 0);
		// Ten comments appearing marks that the gallery's first photo has loaded.
		waitFor(() -> commentCount(a) == 10);
		// The same header view is checked again, so the button is shown on the existing header
		// rather than on a new one.
		assertEquals(View.VISIBLE, header.findViewById(R.id.btn_add_comment).getVisibility());
	}

	@Test
	public void ownPhotoHasNoFavoriteButtonAndUnknownPhotoShowsServerError() throws Exception {
		User tester = login("tester", "secret");
		YPPhotoDetailActivity own = open(tester, "1001-5014");
		// On the user's own photo, the favorite button is gone while commenting stays available.
		assertEquals(View.GONE, own.findViewById(R.id.btn_add_favorite).getVisibility());
		assertEquals(View.VISIBLE, own.findViewById(R.id.btn_add_comment).getVisibility());

		YPPhotoDetailActivity a = open(tester, "58-99999999");
		// This screen toasts the server's bare message, and the gallery never gets an adapter.
		assertEquals("Photo not found", ShadowToast.getTextOfLatestToast());
		assertEquals(null, gallery(a).getAdapter());
	}
}
