/*
 * Opens YPUserDetailActivity for various contacts against the server and checks the profile
 * labels, photo grid paging, contact list paging, adding and removing a contact, and navigation
 * back to main. Every test goes through open, which waits until loading is hidden and either the
 * contact-state label has text or two toasts were shown, so assertions run after the profile and
 * first photo page settle. Server-side effects are checked directly through ContactAction and
 * PeopleAction with the same token the activity was given.
 */
package com.ellatra.ypdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ellatra.ypdroid.adapter.SquarePhotoListAdapter;
import com.ellatra.yupooj.ContactAction;
import com.ellatra.yupooj.PeopleAction;
import com.ellatra.yupooj.model.Contact;
import com.ellatra.yupooj.model.Photo;

/** Another user's profile, photos grid, contacts list, add and remove contact. */
@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest extends AppTestSupport {
	private static final String TOKEN = "tester-token";
	/**
	 * ARGB colours of the add label: green while the user can be added, light gray once they are a
	 * contact.
	 */
	private static final int GREEN = 0xff2e9e44, LIGHTGRAY = 0xffc0c0c0;

	/**
	 * Opens the profile with the extras its callers put for the signed-in tester: from = "main" as
	 * YPMainActivity's contacts list and ActivityAdapter do; from = null as YPPhotoDetailActivity's
	 * owner icon. Vibration off. Waits for the profile and the first photos page to be applied (or
	 * for both loads' toasts).
	 */
	private YPUserDetailActivity open(String contactId, String from) {
		Bundle b = new Bundle();
		b.putString("user_id", "1001");
		b.putString("user_name", "tester");
		b.putString("nick_name", "Tester");
		b.putString("auth_token", TOKEN);
		b.putString("contact_id", contactId);
		b.putBoolean("btn_vibrate", false);
		if (from != null) {
			b.putString("from", from);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), YPUserDetailActivity.class).putExtras(b);
		YPUserDetailActivity a = Robolectric.buildActivity(YPUserDetailActivity.class, intent).setup().get();
		TextView state = a.findViewById(R.id.detail_user_iscontact);
		View loading = a.findViewById(R.id.detail_user_loading_view);
		// An unknown user leaves the label empty, so the toast count is the only end condition for
		// that case.
		waitFor(() -> loading.getVisibility() == View.GONE
				&& (state.getText().length() > 0 || ShadowToast.shownToastCount() >= 2));
		return a;
	}

	private static TextView text(YPUserDetailActivity a, int id) {
		return a.findViewById(id);
	}

	@Test
	public void profileShowsServerIconNicknameAndContactState() {
		YPUserDetailActivity a = open("58", null);
		assertEquals("Lily", text(a, R.id.detail_user_name).getText().toString());
		// Lily (58) is already the tester's contact, so the state reads is-contact and the button
		// offers to cancel.
		assertEquals(a.getString(R.string.label_is_contact), text(a, R.id.detail_user_iscontact).getText().toString());
		assertEquals(a.getString(R.string.label_cancel_contact), text(a, R.id.detail_user_addcontact).getText().toString());
		ImageView icon = a.findViewById(R.id.detail_user_icon);
		// lily's icon from the stub is a 48x48 picture in her colour #c0392b
		waitFor(() -> {
			Drawable d = icon.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == 0xffc0392b;
		});
	}

	@Test
	public void nonContactOwnProfileAndUnknownUser() {
		YPUserDetailActivity a = open("1006", "main");
		TextView add = text(a, R.id.detail_user_addcontact);
		assertEquals(a.getString(R.string.label_is_not_contact), text(a, R.id.detail_user_iscontact).getText().toString());
		assertEquals(a.getString(R.string.label_add_contact), add.getText().toString());
		assertEquals(GREEN, add.getCurrentTextColor());

		// 1001 is the signed-in tester's own id, so the profile shows the yourself label and hides
		// the add button.
		YPUserDetailActivity self = open("1001", null);
		assertEquals(a.getString(R.string.label_yourself), text(self, R.id.detail_user_iscontact).getText().toString());
		assertEquals(View.GONE, text(self, R.id.detail_user_addcontact).getVisibility());

		YPUserDetailActivity none = open("999999", "main");
		assertTrue(ShadowToast.showedToast("User not found"));
		assertEquals("", text(none, R.id.detail_user_name).getText().toString());
	}

	@Test
	public void photosGridPagesAndOpensPhotoDetail() throws Exception {
		YPUserDetailActivity a = open("58", null);
		GridView grid = a.findViewById(R.id.detail_user_grid_photos_view);
		// Fetching one page of 100 returns the owner's full list of 43 photos, used as the
		// expected order.
		ArrayList<Photo> all = new PeopleAction().getPhotos(TOKEN, "58", 1, 100);
		assertEquals(43, all.size());
		ListAdapter adapter = grid.getAdapter();
		assertEquals(40, adapter.getCount());
		assertEquals(all.get(0).getPhotoid(), ((Photo) adapter.getItem(0)).getPhotoid());
		// The first page fills 40 cells, the last being a default_id cell rather than a photo;
		// tapping it loads the next page.
		assertEquals("default_id", ((Photo) adapter.getItem(39)).getPhotoid());

		grid.performItemClick(adapter.getView(39, null, grid), 39, 39);
		// The load is done once the last cell is a real photo, meaning no new default_id cell
		// follows the 43 photos.
		waitFor(() -> !"default_id".equals(((Photo) adapter.getItem(adapter.getCount() - 1)).getPhotoid()));
		// every photo once: the second page starts right after the first
		assertEquals(MainActivityTest.ids(all), MainActivityTest.ids(((SquarePhotoListAdapter) adapter).getPhotos()));

		grid.performItemClick(adapter.getView(1, null, grid), 1, 1);
		Intent next = nextStarted(a);
		assertEquals(YPPhotoDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(all.get(1).getPhotoid(), next.getStringExtra("photo_id"));
		// The detail opens with the tester's token, so it loads as the signed-in user.
		assertEquals(TOKEN, next.getStringExtra("auth_token"));
	}

	@Test
	public void contactsListPagesAndOpensContact() {
		Set<Thread> before = threads();
		YPUserDetailActivity a = open("58", "main");
		ListView list = a.findViewById(R.id.detail_user_list_contact_view);
		View button = a.findViewById(R.id.btn_detail_user_contact);
		button.performClick();
		waitFor(() -> list.getAdapter() != null);
		// a second tap reloads page one under a single "more" footer
		button.performClick();
		// The button is clickable again only after the reload, so waiting on it waits out the
		// second load.
		waitFor(button::isClickable);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		assertEquals(15, adapter.getWrappedAdapter().getCount());
		// 15 contacts and one footer: position 15 is the footer, which is tapped below to fetch
		// page two.
		assertEquals(1, adapter.getFootersCount());
		assertEquals(View.VISIBLE, list.getVisibility());

		adapter.getView(15, null, list).performClick();
		waitFor(() -> adapter.getWrappedAdapter().getCount() == 16);
		// The list's own count equals the 16 contacts, so no footer row remains once the second
		// page brings just one more.
		assertEquals(16, list.getAdapter().getCount());
		// before was taken ahead of open, so this covers the profile, photo and both contact
		// loads.
		assertWorkersEnded(before);

		Contact c = (Contact) list.getItemAtPosition(15);
		list.performItemClick(list.getAdapter().getView(15, null, list), 15, 15);
		Intent next = nextStarted(a);
		assertEquals(YPUserDetailActivity.class.getName(), next.getComponent().getClassName());
		// The next profile is for the tapped contact and still carries the tester's identity and
		// token.
		assertEquals(c.getUserID(), next.getStringExtra("contact_id"));
		assertEquals("1001", next.getStringExtra("user_id"));
		assertEquals(TOKEN, next.getStringExtra("auth_token"));
	}

	@Test
	public void addThenRemoveContactChangesLabelsAndServer() throws Exception {
		YPUserDetailActivity a = open("1006", "main");
		TextView state = text(a, R.id.detail_user_iscontact), add = text(a, R.id.detail_user_addcontact);
		// a failed add (the server answers 404) brings the add label back and says so
		System.setProperty("yupoo.server", server.getBaseUrl() + "/gone");
		add.performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(a.getString(R.string.error_tryagain), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.label_add_contact), add.getText().toString());
		System.setProperty("yupoo.server", server.getBaseUrl());
		add.performClick();
		waitFor(() -> a.getString(R.string.label_is_contact).equals(state.getText().toString()));
		assertEquals(a.getString(R.string.label_cancel_contact), add.getText().toString());
		assertEquals(LIGHTGRAY, add.getCurrentTextColor());
		// The server now lists 1006 as the tester's contact; after the second tap it returns null.
		assertNotNull(new ContactAction().getContact(TOKEN, "1006"));

		add.performClick();
		waitFor(() -> a.getString(R.string.label_is_not_contact).equals(state.getText().toString()));
		assertEquals(a.getString(R.string.label_add_contact), add.getText().toString());
		assertEquals(GREEN, add.getCurrentTextColor());
		assertNull(new ContactAction().getContact(TOKEN, "1006"));
	}

	@Test
	public void menuAndBackReturnToMain() {
		YPUserDetailActivity a = open("58", null);
		shadowOf(a).clickMenuItem(R.id.menu_back_main);
		Intent next = nextStarted(a);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		// Both exits open main on tab 0 with the tester's token and finish this screen.
		assertEquals(0, next.getIntExtra("current_tab", -1));
		assertEquals(TOKEN, next.getStringExtra("auth_token"));
		assertTrue(a.isFinishing());

		YPUserDetailActivity fromMain = open("58", "main");
		assertTrue(fromMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		next = nextStarted(fromMain);
		assertEquals(YPMainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("current_tab", -1));
		assertEquals("tester", next.getStringExtra("user_name"));
		assertTrue(fromMain.isFinishing());

		YPUserDetailActivity fromPhoto = open("58", null);
		// Without from = main, the back key starts no activity.
		fromPhoto.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(nextStarted(fromPhoto));
	}
}
